/*
 * Shows one news entry in detail. onCreate reads the entry id from the launching intent and
 * fetches the whole feed with this activity as listener. onSuccess picks the matching entry and
 * fills the layout's views, hiding rows whose data is absent. A missing id, a fetch error or an
 * unknown id closes the screen. The click handlers open the entry's place screen, or its purchase
 * or more-info link in whatever app the system picks.
 */
package fr.solrivo.mapguide.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.solrivo.data.NewsfeedEntry;
import fr.solrivo.mapguide.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class NewsfeedEntryActivity extends BaseActivity implements NewsfeedEntry.Listener
{
    /**
     * Taken from the newsfeed_entry_id extra and matched against the fetched entries in onSuccess.
     */
    protected String mEntryId;
    /**
     * Null until onSuccess finds the entry; getDatesString and the click handlers assume it has
     * been set.
     */
    protected NewsfeedEntry mEntry;
    /**
     * Uses the same day/month/year pattern as the list screen, with the formatter's default
     * locale.
     */
    protected static SimpleDateFormat sDateFormat =  new SimpleDateFormat("dd/MM/yyyy");

    @Override
    protected int getMainLayout() {
        return R.layout.newsfeed_entry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getMainLayout());

        mEntryId = getIntent().getStringExtra("newsfeed_entry_id");
        if (mEntryId == null) {
            Log.e(TAG(), "Missing entry id");
            finish();
            return;
        }

        // The full feed is fetched, and onSuccess picks out the wanted entry.
        NewsfeedEntry.fetch(this, true);
    }

    @Override
    public boolean needsUserLocation() {
        return false;
    }

    @Override
    public void onError(Exception exception, String error) {
        Log.e(TAG(), "Error fetching news feed", exception);
        finish();
    }

    protected int getTitleBackgroundResource() {
        // Used for the title when the genre row is hidden; returning 0 leaves the title background
        // unchanged.
        return R.drawable.table_group_single;
    }

    public String getTitleBarTitle() {
        // Null while the entry has not been loaded.
        return mEntry != null ? mEntry.getTitle() : null;
    }

    public String getDatesString() {
        return String.format(getResources().getString(R.string.date_range), sDateFormat.format(mEntry.getStartDate()), sDateFormat.format(mEntry.getEndDate()));
    }

    @Override
    public void onSuccess(List<NewsfeedEntry> news) {
        mEntry = NewsfeedEntry.filterById(news, mEntryId);
        if (mEntry == null) {
            Log.e(TAG(), "Unknown entry");
            finish();
            return;
        }

        TextView titleBarTitle = (TextView)findViewById(R.id.titlebar_title);
        if (titleBarTitle != null)
            titleBarTitle.setText(getTitleBarTitle());

        TextView title = (TextView)findViewById(R.id.title);
        if (title != null)
            title.setText(mEntry.getTitle());

        TextView genre = (TextView)findViewById(R.id.genre);
        // With no genre, the genre row is hidden and the title gets its background from
        // getTitleBackgroundResource, unless that returns 0.
        if (mEntry.getGenre() == null || mEntry.getGenre().length() == 0) {
            if (genre != null)
                genre.setVisibility(View.GONE);
            if (title != null && getTitleBackgroundResource() != 0)
                title.setBackgroundResource(getTitleBackgroundResource());
        }
        else if (genre != null) {
            genre.setText(mEntry.getGenre());
        }
        
        TextView dates = (TextView)findViewById(R.id.dates);
        if (dates != null) {
            dates.setText(getDatesString());
        }
        
        TextView description = (TextView)findViewById(R.id.description);
        if (description != null) {
            // The description is HTML: fromHtml parses it, toString drops the styling, and trim
            // removes leading and trailing whitespace such as line breaks left after paragraphs.
            description.setText(Html.fromHtml(mEntry.getDescription()).toString().trim());
        }

        Button poi = (Button)findViewById(R.id.poi);
        if (poi != null) {
            // The button shows the place's title passed to ellipsize with a limit of 50, and it is
            // hidden when the entry has no place.
            if (mEntry.getPOI() != null) {
                poi.setText(ellipsize(mEntry.getPOI().getTitle(), 50));
            }
            else {
                poi.setVisibility(View.GONE);
            }
        }

        TextView paying = (TextView)findViewById(R.id.paying);
        Button buyTickets = (Button)findViewById(R.id.buy_tickets);
        // There are three cases: a free entry shows the free label and no buy button; a paid entry
        // without a purchase link shows the paying label and no button; a paid entry with a link
        // keeps the button and hides the label.
        if (mEntry.isFree()) {
            if (buyTickets != null)
                buyTickets.setVisibility(View.GONE);
            if (paying != null)
                paying.setText(R.string.free);
        }
        else if (mEntry.getPurchaseUrl() == null || mEntry.getPurchaseUrl().length() == 0) {
            if (buyTickets != null)
                buyTickets.setVisibility(View.GONE);
            if (paying != null)
                paying.setText(R.string.paying);
        }
        else {
            if (paying != null)
                paying.setVisibility(View.GONE);
        }

        TextView audience = (TextView)findViewById(R.id.audience);
        if (audience != null)
            audience.setText(mEntry.getAudience());
        
        // Without a more-info link, the website row is hidden and the audience row gets the
        // table_group_bottom background.
        if (mEntry.getMoreInfoUrl() == null || mEntry.getMoreInfoUrl().length() == 0) {
            View website = findViewById(R.id.website);
            if (website != null)
                website.setVisibility(View.GONE);
            if (audience != null)
                audience.setBackgroundResource(R.drawable.table_group_bottom);
        }
    }
    
    public void onClickPOI(View v) {
        Intent intent = new Intent(this, POIActivity.class);
        // The place's idx is passed as the poi_idx extra.
        intent.putExtra("poi_idx", mEntry.getPOI().getIdx());
        this.startActivity(intent);
    }
    
    public void onClickBuyTickets(View v) {
        // A generic view intent lets the system choose the app that opens the purchase link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEntry.getPurchaseUrl()));
        this.startActivity(intent);
    }
    
    public void onClickMoreInfo(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEntry.getMoreInfoUrl()));
        this.startActivity(intent);
    }
}
