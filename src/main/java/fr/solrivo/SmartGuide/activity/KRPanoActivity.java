/*
 * Shows a panorama HTML page in a web view, chosen by a page name passed in the intent extras and
 * kept across recreation through the saved state. Image requests from the page are served from the
 * APK expansion zip, which is opened once and cached in a static field. All other requests fall
 * back to the default web view handling. When a page finishes loading, its title is copied into
 * the title bar.
 */
package fr.solrivo.SmartGuide.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.activity.WebViewActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class KRPanoActivity extends WebViewActivity
{
	/**
	 * Key under which the page name is read from the launching intent and written to the saved
	 * instance state.
	 */
	private String extraString =  "STRING_DATA";
	private String pageName= null;
	
	
	@Override
	public boolean needsUserLocation()
	{
		return false;
	}
	
	@Override
	public String getActivityTitle()
	{
		return getResources().getString(R.string.Infos);
	}
	
	/**
	 * Return the path to the panorama HTML page to load.
	 */
	public String getIndexAssetPath()
	{
		return "panorama/"+pageName+".html";
	}
	
	/**
	 * Opens the expansion zip on first use with the main and patch version codes from integer
	 * resources. Later calls reuse the cached file, and a null result is retried on the next call.
	 */
	public static ZipResourceFile getExpansionFile() throws IOException {
		if(sExpansionFile == null){
			int mainVersionCode = Application.getContext().getResources().getInteger(R.integer.config_expansion_file_main_version);
			int patchVersionCode = Application.getContext().getResources().getInteger(R.integer.config_expansion_file_patch_version);
			sExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(Application.getContext(), mainVersionCode, patchVersionCode);
		}

		return sExpansionFile;
	}

	static ZipResourceFile sExpansionFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    // pageName is resolved before super.onCreate runs: from the intent on a fresh start, or
	    // from the state saved by onSaveInstanceState on recreation.
	    if (savedInstanceState == null) 
	    {
	            Bundle extras = getIntent().getExtras(); 
	            if(extras == null) 
	            {
	            	pageName= null;
	            
	            }
	            else 
	            {
	            	pageName= extras.getString(extraString);
	            	
	            }
	    } 
	    else 
	    {
	    	pageName= (String) savedInstanceState.getSerializable(extraString);

	    }
		super.onCreate(savedInstanceState);
		Log.i("KRPano", "setWebViewClient "+pageName);

		mWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url)
			{
				// A page without a title leaves the title bar text unchanged.
				if( view.getTitle() != null )
				{
					TextView titleTextView = (TextView) findViewById( R.id.titlebar_title );
					if( titleTextView != null )
					{
						titleTextView.setText( view.getTitle() );
					}
				}
			}
			@SuppressLint("NewApi")
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				InputStream inputStream = null;
				try {

					ZipResourceFile expansionFile = getExpansionFile();

					// Only the last path segment of the URL is kept. For example, a URL ending in
					// panorama/img/a.jpg is looked up as content/a.jpg in the zip, so files with
					// the same name in different folders share one entry.
					File f = new File(url);
					String filename =  "content/" + f.getName();
					// Without an expansion file there is nothing to serve.
					inputStream = expansionFile == null ? null : expansionFile.getInputStream(filename);

				} catch (IOException e) {
					e.printStackTrace();
				}

				// Only URLs ending in jpg or png are answered from the zip stream, which the web
				// view then reads.
				if (url.endsWith("jpg") || url.endsWith("png"))
					return new WebResourceResponse("*", "base64", inputStream);
				else {
					// The stream opened for this request is not served, so it is closed.
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return super.shouldInterceptRequest(view, url);
				}

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back when the activity is recreated.
		outState.putSerializable(extraString, pageName);
	}

	@Override
	public void onBackPressed()
	{
		// Closes the activity directly, so the parent's back handling is not run.
		finish();
	}
}
