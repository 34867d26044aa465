/*
 * Base screen for a list of feed entries fetched from a URL, either an explicit one from the
 * intent or saved state or a configured default. onCreate restores the URL, installs the adapter
 * from getAdapter, and starts Feed.fetch. The results replace mFeed, and refreshList copies them
 * into the adapter. A tapped entry opens the screen from getEntryClass. Subclasses must supply
 * getHeader and may override the subtitle, the adapter and the detail class.
 */
package fr.solrivo.mapguide.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.solrivo.AsyncLoadImage.ImageLoader;
import fr.solrivo.data.Feed;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.R;
import fr.solrivo.view.SegmentedControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** This class is here to be able to display newsfeed and agenda or whatever is a list of multiple poi with few attributes 
 * override the abstract method to customize it.*/
public abstract class FeedActivity extends BaseActivity{
	
	/**
	 * The formatter is static, so one instance formats dates for every feed screen as
	 * day/month/year.
	 */
	protected static SimpleDateFormat sDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	public ArrayAdapter<Feed> mAdapter;
	public ArrayList<Feed> mFeed;
	Feed feedSelected = null;
	/**
	 * The same key names the URL extra in the launching intent and the value kept in saved
	 * instance state.
	 */
	String extraString = "STRING_DATA";
	/**
	 * This stays null when no URL was passed, and getFeedURLString then falls back to the
	 * configured agenda feed.
	 */
	String urlFeed = null;
	
	public ImageLoader imageLoader;
	
	protected abstract String getHeader();
	
	protected Class<AgendaHtmlViewerActivity> getEntryClass() {
		return AgendaHtmlViewerActivity.class;
	}
	
	/**
	 * Fills the date_range string with the formatted start and end dates, so an entry from 1 March
	 * to 5 March 2024 gets 01/03/2024 and 05/03/2024.
	 */
	protected String getSubtitle(Feed entry) {
		return String.format(getResources().getString(
				R.string.date_range),
				sDateFormat.format(entry.getStartDate()),
				sDateFormat.format(entry.getEndDate()));
	}
	
	@Override
	protected int getMainLayout() {
		return R.layout.newsfeed;
	}
	

	/**
	 * This is called once in onCreate, and a subclass that overrides it must still create
	 * imageLoader if it keeps FeedAdapter's image handling.
	 */
	public ArrayAdapter<Feed> getAdapter() {
        return new FeedAdapter(this, R.layout.newsfeed_cell);
	}
	
	public class FeedAdapter extends ArrayAdapter<Feed> {

		public FeedAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			// Building the adapter also sets the activity's imageLoader field, so the loader only
			// exists once getAdapter has run.
			imageLoader = new ImageLoader(context);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and a new cell is inflated only when none is offered.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.newsfeed_cell, parent, false);
			}

			Feed entry = getItem(position);
			if (entry != null) {
				TextView title = (TextView) convertView.findViewById(R.id.title);
				TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
				TextView type = (TextView) convertView.findViewById(R.id.type);
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				if (title != null) {
					title.setText(entry.getTitle());
				}
				if (subtitle != null) {
					subtitle.setText(getSubtitle(entry));
				}
				// The genre text goes through ellipsize with a limit of 20.
				if (type != null)
					type.setText( ellipsize(entry.getGenre(), 20) );
				
				if (image != null && entry.getThumbnail()!=null ){
					imageLoader.DisplayImage( entry.getThumbnail(), image);
				}
					
					
			}
			return convertView;
		}
	}
	
	/**
	 * An explicit URL takes precedence, and the config_agenda_feed resource is used only when none
	 * was given.
	 */
	protected String getFeedURLString () {
		return (urlFeed == null) ? Application.getContext().getResources().getString(R.string.config_agenda_feed) : urlFeed;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainLayout());
		// On first launch the URL comes from the intent extras. On re-creation it comes from the
		// bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
		    Bundle extras = getIntent().getExtras();
		    if(extras == null) {
		    	urlFeed = null;
		    } else {
		    	urlFeed = extras.getString(extraString);
		    }
		} else {
			urlFeed = (String) savedInstanceState.getSerializable(extraString);
		}
		
		mAdapter = getAdapter();
		ListView listView = (ListView) findViewById(R.id.list);
		if (listView != null) {
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onEntrySelected(mAdapter.getItem(position), position);
				}
			});
		}
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		if (title != null) {
			title.setText(getHeader() != null ? getHeader() : "");
		}
		
		// The first fetch begins as soon as the screen is built. If it fails, the screen closes
		// because there is nothing to list.
		Feed.fetch(new Feed.Listener() {
			@Override
			public void onSuccess(List<Feed> news) {
				onNewsReceived(news);
			}

			@Override
			public void onError(Exception error, String responseString) {
				Log.e(TAG(), "error getting newsfeed: " + responseString, error);

				finish();
			}

		}, true, getFeedURLString());
	}

	private void onNewsReceived(List<Feed> news) {
		Log.i(TAG(), "onNewsReceived: " + news.size());
		// The received list replaces any earlier one and becomes the source that refreshList
		// reads.
		mFeed = (ArrayList<Feed>) news;
		refreshList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The feed URL is kept so that a re-created screen fetches the same feed.
		outState.putSerializable(extraString, urlFeed);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean needsUserLocation() {
		return false;
	}

	@SuppressWarnings("deprecation")
	public void onTabChanged(SegmentedControl view, int tabNumber,
			int oldTabNumber, Button selectedButton, Button deselectedButton) {
		refreshList();
	}

	/**
	 * Rebuilds the adapter from mFeed in the order the entries were received.
	 */
	public void refreshList() {

		mAdapter.clear();
		for(Feed entry: mFeed){
			mAdapter.add(entry);
		}
	}
	
	/**
	 * The detail screen gets the entry id and the feed URL, under the newsfeed_entry_content key.
	 */
	public void onEntrySelected(Feed entry, int position) {
		Intent intent = new Intent(this, getEntryClass());
		intent.putExtra("newsfeed_entry_id", entry.getId() );
		intent.putExtra("newsfeed_entry_content", getFeedURLString());
		startActivity(intent);
	}
	
    /**
     * This reloads on demand, and the loading indicator is turned off on both success and failure.
     * The menu calls it with a null view.
     */
    public void onClickRefresh(View view) {
		Feed.fetch(new Feed.Listener() {
			@Override
			public void onSuccess(List<Feed> news) {
				setLoading(false);
				onNewsReceived(news);
			}

			@Override
			public void onError(Exception error, String responseString) {
				setLoading(false);
			}

		},	false, getFeedURLString());
		setLoading(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Only the refresh item is handled here, and every other item goes to the base class.
		if (item.getItemId() == R.id.menu_refresh) {
		    onClickRefresh(null);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
}
