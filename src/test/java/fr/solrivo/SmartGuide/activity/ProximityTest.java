/*
 * Tests of proximity prompts: geofence circles on the map screen and the nearest beacon's floor
 * layer on the beacon map. at() runs the whole location path in one call: it gives a location to
 * the geofencing client, runs every transition service that was started, runs the main looper, and
 * returns only the dialogs that belong to the given map. The beacon test feeds lists of ranged
 * beacons through the static beaconManager and reads the floor image from the map view's second
 * child, both while the screen runs and after it stops.
 */
package fr.solrivo.SmartGuide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.estimote.sdk.Beacon;
import com.google.android.gms.location.LocationServices;

import fr.solrivo.AppIntents;
import fr.solrivo.geofence.ReceiveTransitionsIntentService;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.activity.BaseActivity;
import fr.solrivo.mapguide.activity.MapActivity;
import fr.solrivo.view.POIPin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProximityTest {

	/** Hands the location host the device's location, runs the transitions it fires and returns this map's prompts. */
	static List<Dialog> at(MapActivity map, double latitude, double longitude) throws Exception {
		Location here = new Location("test");
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// The location is given to the client obtained for this map, which may then start the
		// transition service.
		LocationServices.getGeofencingClient(map).deviceLocation(map, here);
		// Every started service is taken off the queue; only ReceiveTransitionsIntentService
		// intents are run, each synchronously through handleIntent, and other services are
		// dropped.
		for (Intent started; (started = shadowOf(map).getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(ReceiveTransitionsIntentService.class.getName()))
				Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, started).create().handleIntent();
		// Prompts raised by the transition handling are posted, so the looper must run before the
		// shown dialogs are collected.
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> prompts = new ArrayList<Dialog>();
		// getShownDialogs covers every activity, so dialogs are kept only when the context they
		// wrap is this map; a dialog's context is a wrapper, hence getBaseContext.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (((ContextWrapper) dialog.getContext()).getBaseContext() == map)
				prompts.add(dialog);
		return prompts;
	}

	@Test
	public void enteringAPoiCirclePromptsOnceAndOpensThatPoi() throws Exception {
		MapActivity map = AppIntents.<MapActivity>controller(intent("fr.solrivo.mapguide.intent.action.MAP")
				.putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map")).setup().pause().resume().get();
		// A point outside every circle gives no prompt; the next point, inside a circle, gives
		// exactly one, with the proximity title.
		assertEquals(0, at(map, 47.4, -0.5).size());
		List<Dialog> prompts = at(map, 47.4701, -0.5601);
		assertEquals(1, prompts.size());
		AlertDialog prompt = (AlertDialog) prompts.get(0);
		assertEquals(map.getString(R.string.proximity_title), shadowOf(prompt).getTitle().toString());

		// Accepting the prompt must start the viewer for POI idx 2, checked through the action's
		// resolved class.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent player = shadowOf(map).getNextStartedActivity();
		assertEquals(2, player.getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
		assertEquals(POIViewerActivity.class.getName(), AppIntents.resolve(player));
	}

	static Bitmap layer(BeaconMapViewActivity map) {
		// The floor layer, when present, is the map view's child 1; the map view or its first
		// child may be missing.
		ViewGroup captions = (ViewGroup) ((ViewGroup) map.findViewById(R.id.map)).getChildAt(1);
		View first = captions == null ? null : captions.getChildAt(0);
		// Null means no floor: no caption layer, an empty one, or one that holds only pins.
		// Otherwise it is the bitmap of the first image view.
		return first == null || first instanceof POIPin ? null : ((BitmapDrawable) ((ImageView) first).getDrawable()).getBitmap();
	}

	@Test
	public void nearestBeaconLaysItsFloorOverTheMapUntilTheScreenStops() {
		ActivityController<BeaconMapViewActivity> controller = AppIntents.controller(
				intent("fr.solrivo.mapguide.intent.action.BEACONMAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
		BeaconMapViewActivity map = controller.setup().get();
		assertNull(layer(map));

		// Of the two beacons, the one built with 2 must win: it becomes currentBeacon and lays a
		// floor image 64 px wide.
		BeaconMapViewActivity.beaconManager.rangedBeacons(Arrays.asList(new Beacon(2, -60, -58), new Beacon(1, -60, -80)));
		assertEquals(64, layer(map).getWidth());
		assertEquals(2, (int) map.currentBeacon.getMinor());

		// After pause and stop the floor image is gone, and a later ranging result naming only
		// beacon 1 leaves currentBeacon at 2, so a stopped screen ignores ranging.
		controller.pause().stop();
		assertNull(layer(map));
		BeaconMapViewActivity.beaconManager.rangedBeacons(Arrays.asList(new Beacon(1, -60, -58)));
		assertEquals(2, (int) map.currentBeacon.getMinor());
	}
}
