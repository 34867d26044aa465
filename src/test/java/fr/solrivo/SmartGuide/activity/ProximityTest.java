package fr.solrivo.SmartGuide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.estimote.sdk.Beacon;

import fr.solrivo.AppIntents;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.activity.BaseActivity;
import fr.solrivo.mapguide.activity.MapActivity;
import fr.solrivo.view.POIPin;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProximityTest {

	@Test
	public void geofenceTransitionPromptsAndOpensThatPoi() {
		MapActivity map = open(intent("fr.solrivo.mapguide.intent.action.MAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
		LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("com.example.android.geofence.ACTION_GEOFENCE_TRANSITION")
				.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES").putExtra("POI_ID", "2"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.proximity_title), shadowOf(prompt).getTitle().toString());

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent player = shadowOf(map).getNextStartedActivity();
		assertEquals(2, player.getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
		assertEquals(POIViewerActivity.class.getName(), AppIntents.resolve(player));
	}

	static Bitmap layer(BeaconMapViewActivity map) {
		ViewGroup captions = (ViewGroup) ((ViewGroup) map.findViewById(R.id.map)).getChildAt(1);
		View first = captions == null ? null : captions.getChildAt(0);
		return first == null || first instanceof POIPin ? null : ((BitmapDrawable) ((ImageView) first).getDrawable()).getBitmap();
	}

	@Test
	public void nearestBeaconLaysItsFloorOverTheMapUntilTheScreenStops() {
		ActivityController<BeaconMapViewActivity> controller = AppIntents.controller(
				intent("fr.solrivo.mapguide.intent.action.BEACONMAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
		BeaconMapViewActivity map = controller.setup().get();
		assertNull(layer(map));

		BeaconMapViewActivity.beaconManager.rangedBeacons(Arrays.asList(new Beacon(2, -60, -58), new Beacon(1, -60, -80)));
		assertEquals(64, layer(map).getWidth());
		assertEquals(2, (int) map.actualBeacon.getMinor());

		controller.pause().stop();
		assertNull(layer(map));
		BeaconMapViewActivity.beaconManager.rangedBeacons(Arrays.asList(new Beacon(1, -60, -58)));
		assertEquals(2, (int) map.actualBeacon.getMinor());
	}
}
