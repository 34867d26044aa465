/*
 * Runs a configured list of screens in a loop and has no layout of its own. Each screen is started
 * for result with request code 1 and is told its own index in the returnValue extra. When it
 * returns RESULT_OK with that extra, the next index, wrapping to the first, is launched.
 * RESULT_CANCELED closes the switcher. The list and the way each intent is built come from named
 * resources when config_smartguide_version is above 1, and from the older action|category arrays
 * otherwise.
 */
package fr.solrivo.mapguide.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;

import fr.solrivo.mapguide.R;

/**
 * Class that forwards to the next activity from its config array.
 */
public class InfiniteSwitcherActivity extends BaseActivity {

	@Override
	protected int getMainLayout() {
		return 0;
	}

	@Override
	public boolean needsUserLocation() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen has no layout of its own and immediately launches the first configured
		// screen. A re-created switcher already has its child, which reports back as before.
		if (savedInstanceState == null)
			startNextActivity(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK)
				startNextActivity(data);
			if (resultCode == RESULT_CANCELED)
				finish();
		}
	}

	protected void startNextActivity(Intent data) {
		String action;
		String category = null;
		int resid;

		// Starting from -1 makes the first launch pick index 0.
		int currentActivity = -1;
		if (data != null) {
			currentActivity = data.getIntExtra("returnValue", 0);
		}

		TypedArray activities;
		TypedArray names;
		int nextActivity;
		String nextActivityString = null;
		
		resid = getResources().getInteger(R.integer.config_smartguide_version); 
		// Here the arrays are found through config_string, the action comes from the string named
		// after the entry with an _action suffix, and the category comes from config_app_category.
		if (resid > 1){ // new way to init the infiniviewer
			activities = getResources().obtainTypedArray(getResources().getIdentifier(	config_string+"_switcher_intent", "array", this.getPackageName()));
			names = getResources().obtainTypedArray(getResources().getIdentifier(config_string+"_switcher_names", "array", this.getPackageName()));
			// The index wraps around, so with three entries a returned index of 2 leads back to 0.
			nextActivity = (currentActivity + 1) % activities.length();
			nextActivityString = activities.getString(nextActivity);
			resid = getResources().getIdentifier(nextActivityString+"_action", "string", this.getPackageName());
			action = (String) getResources().getText(resid);
			category = getResources().getString(R.string.config_app_category);
		}
		else {// old deprecated way to init the infiniviewer
			activities = getResources().obtainTypedArray(R.array.config_switcher_intent);
			names = getResources().obtainTypedArray(R.array.config_switcher_names);
			nextActivity = (currentActivity + 1) % activities.length();
	
			String name = activities.getString(nextActivity);
			// Each old-style entry is "action" or "action|category", and any other number of parts
			// aborts the launch.
			String[] parts = name.split("\\|");
			if (parts.length > 2 || parts.length < 1) {
				Log.e(TAG(),String.format("Invalid link config %s", activities));
				return;
			}
			
			action = parts[0];
			category = null;
			if (parts.length >= 2) 
				category = parts[1];
		}


		Intent newIntent = new Intent(action);
		if (category != null) {
			newIntent.addCategory(category);
		}

		Bundle extras = new Bundle();
		// The child receives its own index and hands it back, which moves the cycle on. switchName
		// is the name of the screen after it, so with three entries the child at index 2 gets the
		// name at index 0.
		extras.putInt("returnValue", nextActivity);
		nextActivity = (nextActivity + 1) % activities.length();
		extras.putString("switchName", names.getString(nextActivity));
		newIntent.putExtras(extras);
		// In the old mode nextActivityString stays null, so the extra is only meaningful in the
		// named-resource mode.
		if (config_string != null)
			newIntent.putExtra("config_string", nextActivityString );
		
		startActivityForResult(newIntent, 1);
		names.recycle();
		activities.recycle();
	}
}
