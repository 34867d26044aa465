/*
 * Shows local HTML content in a web view, with its title and start page taken from config_string
 * resources when the smartguide version is above 1. Otherwise the title is Infos and the page is
 * the path passed in the intent extra, or HTML/index.html when no path was passed. The path is
 * kept across recreation through the saved instance state.
 */
package fr.solrivo.SmartGuide.activity;

import android.os.Bundle;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.activity.WebViewActivity;

public class PracticalActivity extends WebViewActivity {
	
	/**
	 * Key used both for the intent extra and for the saved-state entry.
	 */
	private String extraString = "STRING_DATA";
	private String assetPath = null;

	@Override
	public boolean needsUserLocation() {
		return false;
	}

	@Override
	public String getActivityTitle() {
		// Both parts are needed: the version must be above 1 and config_string_title must exist;
		// otherwise the Infos string is used.
		return (getResources().getInteger(R.integer.config_smartguide_version) > 1 
				&& getResources().getIdentifier(config_string+"_title", "string", getPackageName())!=0) ? 
				(String)getResources().getText(getResources().getIdentifier(config_string+"_title", "string", getPackageName())) 
				: 
				getResources().getString(R.string.Infos);
	}
	
	@Override
	public String getIndexAssetPath() {
		// Tried in order: the configured URL, then the path from the extra, then HTML/index.html.
		return (getResources().getInteger(R.integer.config_smartguide_version) > 1 
				&& getResources().getIdentifier(config_string+"_url", "string", getPackageName())!=0) ? 
				(String)getResources().getText(getResources().getIdentifier(config_string+"_url", "string", getPackageName())) 
				: 
				assetPath == null ? "HTML/index.html" : assetPath;
	}
	
	@Override
	protected boolean newActivity() {
		// Defaults to true when no such bool resource is defined. A no_new_activity set to true
		// keeps asset links in this screen.
		return getResources().getIdentifier(config_string+"_no_new_activity", "bool", getPackageName())!=0 ? 
				!getResources().getBoolean(getResources().getIdentifier(config_string+"_no_new_activity", "bool", getPackageName())) 
				: 
				true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On first creation the path comes from the intent, and on recreation from the saved
		// state. It is set before super.onCreate so it is ready during the superclass setup.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras(); 
			if (extras == null) {
				assetPath= null;
	        } else {
	        	assetPath= extras.getString(extraString);
	        }
		} else {
			assetPath= (String) savedInstanceState.getSerializable(extraString);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(extraString, assetPath);
	}

}
