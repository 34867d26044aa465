/*
 * Shows a portrait splash screen and installs the bundled fonts as the process-wide default
 * typefaces. It then opens the home activity after ten seconds or at the first touch, whichever
 * comes first. One Handler and one Runnable carry the hand-over, so the timer, the touch handler
 * and onDestroy all act on the same pending task.
 */
package fr.solrivo.SmartGuide.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.activity.BaseActivity;
import fr.solrivo.mapguide.activity.HomeActivity;

import java.lang.reflect.Field;

public class SplashScreenActivity extends BaseActivity {
	
	/**
	 * Subclasses can override this to open another home activity, and the Runnable reads it only
	 * when it fires.
	 */
	protected Class<?> getHome() {
		return HomeActivity.class;
	}

	// Time before launching the next activity
	private final int DURATION = 10000;
	private Handler mHandler;
	private Runnable mRunnable;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.splashscreen);

		setDefaultFont();

		mHandler = new Handler();
		mRunnable = new Runnable() {
			public void run() {
				Intent intent = new Intent(SplashScreenActivity.this, getHome());
				startActivity(intent);
				finish();
			}
		};
		mHandler.postDelayed(mRunnable, DURATION);
	}

	public boolean onTouchEvent(MotionEvent evt) {
		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The timed Runnable is removed before it is run by hand, so the home activity is not
			// started a second time when the delay ends.
			mHandler.removeCallbacks(mRunnable);
			mRunnable.run();
		}
		// Returning true consumes every touch event, not only the ACTION_DOWN that triggers the
		// jump.
		return true;
	}

	/**
	 * Leaving the splash, with back for instance, cancels the pending hand-over to home.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mRunnable);
	}

	@Override
	protected int getMainLayout() {
		return R.layout.splashscreen;
	}

	@Override
	public boolean needsUserLocation() {
		return false;
	}

	private void setDefaultFont() {
		try {
			// Font paths come from string resources naming asset files. A file that cannot be
			// loaded throws here, before any reflection, so every default stays as the system set
			// it.
			Typeface bold = Typeface.createFromAsset(getAssets(), getResources().getString( R.string.config_app_typeface_bold));
			Typeface regular = Typeface.createFromAsset(getAssets(), getResources().getString( R.string.config_app_typeface_regular));

			// Reflection replaces Typeface's static defaults so views using the default typeface
			// get the app fonts. sDefaults is indexed by style: 0 normal, 1 bold, 2 italic and 3
			// bold italic; the italic entries and any font that failed keep the system's.
			final Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
			sDefaults.setAccessible(true);
			if (regular != null) {
				final Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
				DEFAULT.setAccessible(true);
				DEFAULT.set(null, regular);
				Log.i("Typeface", "regular");
			}
			if (bold != null) {
				final Field DEFAULT_BOLD = Typeface.class.getDeclaredField("DEFAULT_BOLD");
				DEFAULT_BOLD.setAccessible(true);
				DEFAULT_BOLD.set(null, bold);
				Log.i("Typeface", "bold");
			}
			Typeface[] defaults = (Typeface[]) sDefaults.get(null);
			sDefaults.set(null, new Typeface[] { regular != null ? regular : defaults[Typeface.NORMAL], bold != null ? bold : defaults[Typeface.BOLD],
					defaults[Typeface.ITALIC], defaults[Typeface.BOLD_ITALIC] });

		} catch (NoSuchFieldException e) {
			Log.e("FontError", e.toString());
		} catch (IllegalAccessException e) {
			Log.e("FontError", e.toString());
		} catch (Throwable e) {
			// Catching Throwable covers every other error as well, so font setup never interrupts
			// the splash screen.
			Log.e("FontError", e.toString());
		}
	}

}
