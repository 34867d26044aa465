/*
 * Robolectric tests of how the app starts. They cover the splash screen's delayed or touched
 * hand-over to the home screen, the home screen's links and menu, and its expansion-file download
 * dialogs. A last check requires the resource ids in the full R class to match those packaged. The
 * splash tests advance the main looper by set amounts of time and read the next started activity,
 * which Robolectric removes once it is read.
 */
package fr.solrivo.mapguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import fr.solrivo.SmartGuide.activity.SplashScreenActivity;
import fr.solrivo.mapguide.R;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Category the home screen's intents must carry.
	 */
	private static final String CATEGORY = "fr.solrivo.SmartGuide.intent.category.angersFRAndroid";

	@Test
	public void splashHandsOverToHomeAfterItsDelay() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Nine seconds are not enough and nothing starts yet; one more second reaches the delay,
		// which therefore lies between 9 and 10 seconds.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void touchOnSplashHandsOverAtOnceAndOnlyOnce() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// A touch starts the home screen at once; the later timer must not start it a second time.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void backOnSplashCancelsTheHandOver() {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// Pressing back and then leaving the screen must cancel the timer, so nothing starts even
		// after 10 seconds.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void homeLinkAndMenuTabStartTheirConfiguredAction() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The third tab's text starts its configured action with its config entry.
		home.findViewById(R.id.tab_button_3_text).performClick();
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals("fr.solrivo.mapguide.intent.action.QRCODE", link.getAction());
		assertTrue(link.hasCategory(CATEGORY));
		assertEquals("config_tab_qrcode", link.getStringExtra(BaseActivity.INTENT_EXTRA_CONFIG));

		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_tab_0));
		Intent tab = shadowOf(home).getNextStartedActivity();
		assertEquals("fr.solrivo.mapguide.intent.action.MAP", tab.getAction());
		assertTrue(tab.hasCategory(CATEGORY));
		assertEquals("config_tab_map", tab.getStringExtra(BaseActivity.INTENT_EXTRA_CONFIG));

		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_home));
		Intent back = shadowOf(home).getNextStartedActivity();
		// The home menu item's intent is resolved through the package manager, so it may be
		// implicit as long as it reaches HomeActivity.
		assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(back, 0).activityInfo.name);
	}

	@Test
	public void downloadProgressAndFailureShowInTheirDialogs() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The dialog is shown first so that mDownloadExpansionFilesDialog exists when progress
		// arrives.
		home.showDialog(BaseActivity.DIALOG_DOWNLOAD_EXPANSION_FILES);
		ProgressDialog progress = home.mDownloadExpansionFilesDialog;
		// The counts reach the dialog scaled down by 256. 4096 << 8 = 1,048,576 gives a max of
		// 4096, and 1024 << 8 = 262,144 gives a progress of 1024.
		home.onDownloadProgress(new DownloadProgressInfo(4096L << 8, 1024L << 8));
		assertEquals(4096, progress.getMax());
		assertEquals(1024, progress.getProgress());

		// A failed state shows an alert carrying the message for that state.
		home.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(home.getString(R.string.state_failed_unlicensed), shadowOf(error).getMessage().toString());

		// Completion clears the field and closes the progress dialog.
		home.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertNull(home.mDownloadExpansionFilesDialog);
		assertTrue(!progress.isShowing());
	}

	@Test
	public void everyPackagedResourceHasTheIdOfTheFullR() throws Exception {
		// Looks up each field of the full R class by name and type in the packaged resources and
		// requires the same id.
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		for (Class<?> type : fr.renvaria.angersFRAndroid.R.class.getClasses()) {
			// styleable holds int arrays and index constants rather than resource ids, so it is
			// skipped.
			if (type.getSimpleName().equals("styleable"))
				continue;
			for (Field field : type.getFields()) {
				// Names that are not packaged give 0 and are passed over; a mismatch reports the
				// type and field that differ.
				int found = res.getIdentifier(field.getName(), type.getSimpleName(), "fr.renvaria.angersFRAndroid");
				if (found != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), found);
					shipped++;
				}
			}
		}
		// At least one match is required, so the test cannot pass by finding nothing.
		assertNotEquals(0, shipped);
	}
}
