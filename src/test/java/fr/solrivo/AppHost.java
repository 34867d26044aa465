/*
 * Boots the app under Robolectric from the manifest's launcher entry, then runs the main looper so
 * the launcher activity can start its successor. It builds that successor and prints the visible
 * text of its view tree.
 */
package fr.solrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of starting the app: launches the manifest's launcher with the real Globals
 * application, lets the splash hand over, and prints what the next screen shows.
 * Run with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		// The launcher activity is taken from the manifest, so the run follows whatever the app
		// declares.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + splash.getClass().getName() + " in " + splash.getApplication().getClass().getName());
		// Runs tasks posted up to 10 seconds ahead, which lets a delayed handover happen.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Null if the splash started nothing by then, in which case the next line fails.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity home = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Now showing " + home.getClass().getName() + ":");
		print(home.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden view hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		// Every level prints with the same indent, so the output is flat.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
