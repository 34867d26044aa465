/*
 * Shows one agenda (event) entry as HTML in a WebView. onCreate reads the entry id and feed
 * content from the Intent, sets up the WebView's link handling and starts Feed.fetch with this
 * activity as the listener; onSuccess then finds the entry by id, fills an HTML template from
 * assets with its fields and loads it, while onError closes the screen. Links inside the page are
 * routed by scheme or extension to media players, external apps, another asset viewer, a
 * calendar-event editor, or the share dialog. The share dialog builds a text from the entry's
 * dates, title and a configured URL and sends it by email or through a matching installed app, or
 * else through a web share URL.
 */
package fr.solrivo.mapguide.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fr.solrivo.data.Feed;
import fr.solrivo.mapguide.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;

public class AgendaHtmlViewerActivity extends BaseActivity implements Feed.Listener 
{
	/**
	 * Shared by getDatesString to render both start and end dates as day/month/year.
	 */
	protected static SimpleDateFormat sDateFormat = new SimpleDateFormat ("dd/MM/yyyy");
	/**
	 * Id of the entry to show, taken from the "newsfeed_entry_id" extra and used to pick the entry
	 * out of the fetched feed.
	 */
	protected String mEntryId;
	protected Feed mEntry;

	WebView mWebView;
	
	@Override
	protected int getMainLayout() {
		return R.layout.agenda_html_viewer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(getMainLayout());

		TextView title = (TextView)findViewById(R.id.titlebar_title);
		if( title != null )
			title.setText(getActivityTitle());

		mWebView = (WebView)findViewById(R.id.webview);

		if( mWebView == null )
		{
			// finish() does not stop onCreate, so the rest of the setup sits in the else branch to
			// avoid touching a null WebView.
			Log.e(TAG(), "No webview in layout");
			finish();
		}
		else
		{

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			mEntryId = getIntent().getStringExtra("newsfeed_entry_id");
			String feedContent = getIntent().getStringExtra("newsfeed_entry_content");

			if (mEntryId == null) {
				Log.e(TAG(), "Missing entry id");
				finish();
			} else {
				// The result comes back through the Feed.Listener methods onSuccess and onError
				// below, which render the entry or close the activity.
				Feed.fetch(this, true, feedContent);
				mWebView.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// Returning true stops the WebView from loading the URL itself; only the
						// last branch defers to the default.
						boolean consumed = true;
						
						// Extension checks come before the "http" prefix check, so a remote .mp3
						// or .mp4 opens in a media player instead of a browser.
						if (url.endsWith(".mp3") || url.endsWith(".m4a")) {
							Intent i = new Intent (Intent.ACTION_VIEW);
							i.setDataAndType(Uri.parse(url), "audio/*");
							view.getContext().startActivity(i);
						} else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
							Intent i = new Intent (Intent.ACTION_VIEW);
							i.setDataAndType(Uri.parse(url), "video/*");
							view.getContext().startActivity(i);
						} else if (url.startsWith("http") || url.startsWith("mailto:") || url.startsWith("tel:")) {
							Intent i = new Intent (Intent.ACTION_VIEW);
							i.setData (Uri.parse(url));
							view.getContext().startActivity(i);
						} else if( url.startsWith("file:///android_asset/") ) {
							// Strips the asset prefix so the target viewer gets a path relative to
							// the assets folder.
							String path = url.substring("file:///android_asset/".length());
							Intent i = new Intent("fr.solrivo.mapguide.intent.action.ASSET_WEB_VIEW");
							forwardCategories(i);
							i.putExtra("activity_title", getActivityTitle()); // Keep the same title as this activity
							i.putExtra("url", path);
							startActivity(i);
						} else if (url.startsWith("agenda://")) {
							// Add to agenda
							if (mEntry != null) {
								// Opens the calendar's event editor filled with the entry's title
								// and times rather than writing the event itself.
								Intent intent = new Intent(Intent.ACTION_EDIT);
								intent.setType("vnd.android.cursor.item/event");
								intent.putExtra("beginTime", mEntry.getStartDate().getTime());
								intent.putExtra("allDay", false);
								intent.putExtra("title", mEntry.getTitle());
								if (mEntry.getEndDate() == null) {
									// With no end date the event lasts one hour: 60*60*1000 =
									// 3,600,000 ms after the start.
									intent.putExtra("endTime", mEntry.getStartDate().getTime()+60*60*1000);
								} else {
									intent.putExtra("endTime", mEntry.getEndDate().getTime());
								}
								startActivity(intent);
							}
						} else if (url.startsWith("share://")) {
							// Share
							if (mEntry != null) {
								share(mEntry);
							}
						} else {
							consumed = super.shouldOverrideUrlLoading(view, url);
						}

						return consumed;
					}
				});
				mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			}		
		}
	}

	@Override
	public boolean needsUserLocation()
	{
		return false;
	}

	public String getActivityTitle()
	{
		Intent intent = getIntent();
		// getExtras() returns null when the Intent carries no extras, so this activity must be
		// started with at least one extra.
		return intent.getExtras().getString("activity_title");
	}
	
	public String getIndexAssetPath()
	{
		Intent intent = getIntent();
		return intent.getExtras().getString("url");
	}

	@Override
	public void onSuccess(List<Feed> news)
	{
		// A null result means the id is not in the fetched list, and the screen closes.
		mEntry = Feed.filterById(news, mEntryId);

		if( mEntry == null )
		{
			Log.e(TAG(), "Unknown entry");
			finish();
		}
		else
		{
			mWebView = (WebView)findViewById(R.id.webview);
			mWebView.getSettings().setJavaScriptEnabled(true);
			
			TextView title = (TextView)findViewById(R.id.titlebar_title);
			if( title != null && mEntry.getTitle() != null )
				title.setText(mEntry.getTitle());
			
			try {
			    
			    // The template's asset file name comes from the config_html_viewer string
			    // resource.
			    InputStream is = getApplicationContext().getAssets().open(getResources().getString(R.string.config_html_viewer));

			    // The buffer is sized from available() and filled by one read() call; the bytes
			    // are decoded with the platform default charset.
			    int size = is.available();
			    byte[] buffer = new byte[size];

			    is.read(buffer);
			    is.close();

			    String html = new String(buffer);
			    // Each %…CSS% placeholder becomes an empty style when its field has text and
			    // "display: none;" otherwise, so template sections for empty fields are hidden.
			    html = html.replace("%titleCSS%", 
			    						mEntry.getTitle() != null && mEntry.getTitle().length() != 0 ? "" : "display: none;");
			    html = html.replace("%contentCSS%",
			    						mEntry.getDescription() != null && mEntry.getDescription().length() != 0 ? "" : "display: none;");
			    html = html.replace("%ratingCSS%",
			    						mEntry.getAudience() != null && mEntry.getAudience().length() != 0 ? "" : "display: none;");
				html = html.replace("%artistCSS%", 
										mEntry.getArtist() != null && mEntry.getArtist().length() != 0 ? "" : "display: none;");
				html = html.replace("%datesCSS%",
										getDatesString() != null ? "" : "display: none;");
				html = html.replace("%priceurlCSS%",
										mEntry.getPriceUrl() != null && mEntry.getPriceUrl().length() != 0 ? "" : "display: none;");
				// The location section is hidden for every entry.
				html = html.replace("%locationCSS%",
										"display: none;");
				html = html.replace("%poiCSS%",
										mEntry.getPOI() != null ? "" : "display: none;");
				html = html.replace("%categoryCSS%",
										mEntry.getGenre() != null && mEntry.getGenre().length() != 0 ? "" : "display: none;");
				html = html.replace("%imageCSS%",
									    mEntry.getImage() != null && mEntry.getImage().length() != 0 ? "" : "display: none;");
				html = html.replace("%artisturlCSS%",
										mEntry.getArtistUrl() != null && mEntry.getArtistUrl().length() != 0 ? "" : "display: none;");

	    		// Each %…HTML% placeholder is replaced with the field's text only when that field
	    		// is non-null; values go in without HTML escaping.
	    		if(mEntry.getTitle() != null) {
	    			html = html.replace("%titleHTML%", mEntry.getTitle());
		        }
		        if(mEntry.getDescription() != null) {
		            html = html.replace("%contentHTML%", mEntry.getDescription());
		        }
				if(mEntry.getArtist() != null) {
					html = html.replace("%artistHTML%", mEntry.getArtist());
				}
				if(mEntry.getGenre() != null) {
					html = html.replace("%categoryHTML%", mEntry.getGenre());
				}
				if(mEntry.getAudience() != null) {
					html = html.replace("%ratingHTML%", mEntry.getAudience());
				}
				if(getDatesString() != null) {
					html = html.replace("%datesHTML%", getDatesString());
				}
				if(mEntry.getPriceUrl() != null) {
					html = html.replace("%priceurlHTML%", mEntry.getPriceUrl());
				}
				if(mEntry.getImage() != null) {
					html = html.replace("%imageHTML%", mEntry.getImage());
				}
				if(mEntry.getArtistUrl() != null) {
					html = html.replace("%artisturlHTML%", mEntry.getArtistUrl());
				}
				if(mEntry.getPriceInfo() != null) {
					html = html.replace("%priceinfoHTML%", mEntry.getPriceInfo());
				}
				if(mEntry.getMoreInfoUrl() != null) {
					html = html.replace("%urlplusinfoHTML%", mEntry.getMoreInfoUrl());
				}

				// Each extra link becomes a button via getLinksString, after a leading spacer
				// span; with no links the placeholder is cleared.
				if (mEntry.getExtraLinks() != null && mEntry.getExtraLinks().size() > 0) {
					String finalString = "<span class=\"firstSpace\" ></span>";
					for (String extraLink: mEntry.getExtraLinks()) {
						finalString += getLinksString(extraLink);
					}

					html = html.replace("%linksHTML%", finalString);
				} else 
					html = html.replace("%linksHTML%", "");

				// The base URL makes relative references in the template, such as arrow.jpg,
				// resolve inside the assets agenda folder.
				mWebView.loadDataWithBaseURL("file:///android_asset/agenda/", html , "text/html", "utf-8", null);
		        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				mWebView.setBackgroundColor(Color.TRANSPARENT);

			} catch (IOException e) {
			    e.printStackTrace();
			}
		}
	}

	public String getLinksString(String link){
		String stringToReturn = "";

		// Expects "title:<label>|<url>"; for "title:Tickets|tickets.html" the label is "Tickets"
		// and the target is "tickets.html". Text without a '|' yields an empty string and so no
		// button.
		String[] linkDetails = link.split("\\|");
		if (linkDetails.length > 1) {
			String titleLink = linkDetails[0].replace("title:", "");
			String urlLink = linkDetails[1];
			// LINK is replaced before TEXT, so the label is inserted second and any "LINK" inside
			// it stays as typed.
			stringToReturn = "<a href=\"LINK\"><div class=\"btn\"><div class=\"btn-content btn-text\">TEXT</div><div class=\"btn-content btn-arrow\"><img src=\"arrow.jpg\" /></div></div></a>".replace("LINK", urlLink).replace("TEXT", titleLink);
		}

		return stringToReturn;
	}

	@Override
	public void onError(Exception e, String responseString)
	{
		Log.e(TAG(), "Error fetching news feed", e);
		finish();
	}

	public String getTitleBarTitle()
	{
		return mEntry != null ? mEntry.getTitle() : null;
	}

	public String getDatesString(){
		// No date range to show when a date is missing
		if (mEntry.getStartDate() == null || mEntry.getEndDate() == null)
			return null;
		// The date_range resource is a format string with two %s slots that receive the start and
		// end dates.
		return String.format(getResources().getString(R.string.date_range), sDateFormat.format(mEntry.getStartDate()), sDateFormat.format(mEntry.getEndDate()));	
	}

	public void share(final Feed entry) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Log.d("AgendaHtmlViewer", "Share!");
		// The order of this array fixes the which values in onClick: 0 is email, 1 and 2 the two
		// social options.
		CharSequence[] socialNetworks = { getString(R.string.email), getString(R.string.twitter), getString(R.string.facebook)};

		builder.setItems(socialNetworks, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
				String action = null;
				Uri uri = null;

				// postShare reads as: dates, the quoted title, a comma, then the configured share
				// URL.
				String stringToShare = getDatesString() + " \"" + entry.getTitle() + "\"";
				String shareURL = getString(R.string.shareURL);
				final String postShare = String.format("%s, %s", stringToShare, shareURL);

				Uri uriImage = Uri.parse("android.resource://" + getPackageName() + "/drawable/ic_launcher" );

				Intent share = null;
				PackageManager pm = null;


				switch (which) {
				case 0: // email
					action = Intent.ACTION_SENDTO;
					// Subject and body are URI-encoded so spaces and symbols survive the mailto
					// link.
					String mailtoStr = "mailto:?subject="+ Uri.encode(entry.getTitle()) + "&body=" + Uri.encode(postShare);
					uri = Uri.parse(mailtoStr);
					break;
				case 1: // twitter
					action = Intent.ACTION_VIEW;
					try {
						// This web URL is only a fallback; it is used when no matching installed
						// app is found below.
						String tweetURL = "http://twitter.com/intent/tweet?text=" + URLEncoder.encode(postShare, "UTF-8");
						uri = Uri.parse(tweetURL);
					} catch (UnsupportedEncodingException e) {                        
						Log.e(TAG(), "No utf-8!!", e);
					}

					share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(android.content.Intent.EXTRA_TEXT, postShare);
					// The stream extra points at the launcher icon through an android.resource
					// URI.
					share.putExtra(android.content.Intent.EXTRA_STREAM,uriImage);

					pm = getApplicationContext().getPackageManager();
					List<ResolveInfo> resolveInfos = pm.queryIntentActivities(share, 0);

					for (ResolveInfo app : resolveInfos) {
						// Only an activity with exactly this class name is used; the first match
						// is launched directly.
						if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) {
							ActivityInfo activity=app.activityInfo; 
							ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
							share.addCategory(Intent.CATEGORY_LAUNCHER);
							// NEW_TASK is required because the Intent is started from the
							// application context, which has no task of its own.
							share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							share.setComponent(name);
							
							getApplicationContext().startActivity(share);
							// Clearing action skips the web fallback at the end of onClick once an
							// app has been launched.
							action = null;
							break;
						}
					}
					break;
				case 2: // facebook
					action = Intent.ACTION_VIEW;
					try {
						// Unlike the other options, this URL carries only the share URL, not the
						// dates and title.
						String fbShare = String.format("http://m.facebook.com/sharer.php?u=%s", URLEncoder.encode(shareURL,"UTF-8") );                           
						uri = Uri.parse(fbShare);

					} catch (UnsupportedEncodingException e) {                        
						Log.e(TAG(), "No utf-8!!", e);
					}

					share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(android.content.Intent.EXTRA_TEXT, postShare);
					share.putExtra(android.content.Intent.EXTRA_STREAM,uriImage);

					pm = getApplicationContext().getPackageManager();
					List<ResolveInfo> fbResolveInfos = pm.queryIntentActivities(share, 0);

					for (ResolveInfo app : fbResolveInfos) {
						// Any resolved activity whose class name contains "facebook" counts as a
						// match.
						if (app.activityInfo.name.contains("facebook") ) {
							ActivityInfo activity=app.activityInfo; 
							ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
							share.addCategory(Intent.CATEGORY_LAUNCHER);
							share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							share.setComponent(name);
							
							getApplicationContext().startActivity(share);
							action = null;
							break;
						}
					}
					break;
				}

				// Runs only when no installed app was launched and the URI was built; if encoding
				// failed, uri stays null and nothing opens.
				if (action != null && uri != null) {
					Intent intent = new Intent(action);
					intent.setData(uri);
					startActivity(intent);
				}
			}
		});
		builder.show();
	}
}
