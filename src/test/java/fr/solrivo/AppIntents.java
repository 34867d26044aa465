/*
 * Helpers that build an action intent with the app category, resolve it through the manifest to an
 * activity class name, and create an activity controller for it.
 */
package fr.solrivo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts screens as the app does: an implicit intent with the app category, resolved through the
 * manifest.
 */
public class AppIntents {
	public static final String CATEGORY = "fr.solrivo.SmartGuide.intent.category.angersFRAndroid";

	public static Intent intent(String action) {
		return new Intent(action).addCategory(CATEGORY);
	}

	public static String resolve(Intent intent) {
		// resolveActivity gives null when no activity matches, and the next line then fails.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return info.activityInfo.name;
	}

	public static <T extends Activity> ActivityController<T> controller(Intent intent) {
		try {
			// The cast is unchecked; a resolved class that is not a T fails only where the
			// activity is used.
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) Class.forName(resolve(intent));
			return Robolectric.buildActivity(type, intent);
		} catch (ClassNotFoundException e) {
			// A missing class fails the test as an assertion.
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T open(Intent intent) {
		// setup() runs the activity through create, start and resume.
		return AppIntents.<T>controller(intent).setup().get();
	}
}
