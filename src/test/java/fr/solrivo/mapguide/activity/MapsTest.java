/*
 * Robolectric tests of the map screens: the map opened from a POI player, the tour map with its
 * tour switcher, the combined visit screen and the map data class itself. Each test opens a screen
 * through the AppIntents helpers. It then reads the pins back out of the CaptionsLayout that
 * overlays the map and checks their relative positions against fractions computed from
 * coordinates. A location fix is fed through the shadow LocationManager to check the user pin. One
 * test changes the loaded content's tour in place and puts it back in a finally block.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fr.solrivo.data.MapPoint;
import fr.solrivo.data.Media;
import fr.solrivo.data.Tour;
import fr.solrivo.deepzoom.CaptionsLayout;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.view.POIPin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	/** The content's map: 2048x1024 pixels from (47.480, -0.570) to (47.460, -0.530). */
	static float[] fractions(double lat, double lng) {
		return new float[] { (float) ((lng + 0.570) / 0.040 * 2048) / 2048, (float) ((47.480 - lat) / 0.020 * 1024) / 1024 };
	}

	/**
	 * Takes the second child of the map container and casts it, so every caller relies on the
	 * CaptionsLayout sitting at index 1; another child order gives a ClassCastException.
	 */
	static CaptionsLayout captions(Activity activity) {
		return (CaptionsLayout) ((ViewGroup) activity.findViewById(R.id.map)).getChildAt(1);
	}

	/** The pins by POI id, in order. */
	public static Map<Integer, POIPin> pins(Activity activity) {
		// LinkedHashMap keeps the layout's child order, so keySet().toString() checks both which
		// POIs are pinned and in what order. A second pin with the same POI id would replace the
		// value but keep the first position.
		Map<Integer, POIPin> pins = new LinkedHashMap<Integer, POIPin>();
		CaptionsLayout captions = captions(activity);
		// Children that are not POIPin, such as the user pin, are skipped.
		for (int i = 0; i < captions.getChildCount(); i++)
			if (captions.getChildAt(i) instanceof POIPin)
				pins.put(((POIPin) captions.getChildAt(i)).getPOI().getIdx(), (POIPin) captions.getChildAt(i));
		return pins;
	}

	/**
	 * Compares the relative position held in the CaptionsLayout params, not pixel coordinates. The
	 * 1e-3 tolerance is about two pixels across the 2048-pixel width.
	 */
	public static void assertAt(View view, float[] expected) {
		CaptionsLayout.LayoutParams lp = (CaptionsLayout.LayoutParams) view.getLayoutParams();
		assertEquals(expected[0], lp.rx, 1e-3);
		assertEquals(expected[1], lp.ry, 1e-3);
	}

	@Test
	public void poiMapShowsThePlayersPoiAndItsDialog() {
		POIActivity player = PlayerTest.player(1);
		player.findViewById(R.id.btn_map).performClick();
		// The map screen is the activity the player's map button started; only the player's own
		// POI is pinned.
		POIMapActivity map = open(shadowOf(player).getNextStartedActivity());
		Map<Integer, POIPin> pins = pins(map);
		assertEquals(1, pins.size());
		assertAt(pins.get(1), fractions(47.4715, -0.5545));

		pins.get(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Cathedral", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// On the map opened from the player, the dialog's button is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.btn).getVisibility());
	}

	@Test
	public void tourMapPinsTheTourAndOpensThePlayerFromTheDialog() {
		MapActivity map = open(intent("fr.solrivo.mapguide.intent.action.MAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
		Map<Integer, POIPin> pins = pins(map);
		// The tour map starts on the first tour's POIs, in the order 1, 2, 3.
		assertEquals("[1, 2, 3]", pins.keySet().toString());
		assertAt(pins.get(2), fractions(47.4700, -0.5600));

		// Button 1 of the segmented control switches to another tour; POI 2 belongs to both lists
		// and comes last here.
		map.getSegmentedControl().getButtonAt(1).performClick();
		assertEquals("[4, 5, 2]", pins(map).keySet().toString());

		pins(map).get(5).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Old Bridge", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// The dialog's button starts the player for the tapped POI and asks it to hide its own map
		// button.
		dialog.findViewById(R.id.btn).performClick();
		Intent player = shadowOf(map).getNextStartedActivity();
		assertEquals("fr.solrivo.mapguide.intent.action.POI_PLAYER", player.getAction());
		assertEquals(5, player.getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
		assertTrue(player.getBooleanExtra("hide_map_button", false));
	}

	@Test
	public void locationFixPlacesTheUserPinThroughTheCalibration() {
		MapActivity map = open(intent("fr.solrivo.mapguide.intent.action.MAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.470);
		fix.setLongitude(-0.550);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the shadow LocationManager. Idling the main looper delivers it, and
		// the extra second lets delayed work run before the pin is read.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View user = null;
		// The user pin is taken to be the child that is not a POIPin; if there are several, the
		// last one is kept.
		for (int i = 0; i < captions(map).getChildCount(); i++)
			if (!(captions(map).getChildAt(i) instanceof POIPin))
				user = captions(map).getChildAt(i);
		assertNotNull(user);
		assertEquals(View.VISIBLE, user.getVisibility());
		// The fix lies at the map's center: x = 0.020 / 0.040 = 0.5 and y = 0.010 / 0.020 = 0.5.
		assertAt(user, fractions(47.470, -0.550));
	}

	@Test
	public void tourWhoseMapIsMissingShowsNoMapAndTakesLocations() {
		MapActivity map = open(intent("fr.solrivo.mapguide.intent.action.MAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
		// Tour 1 is taken from the application's loaded content and changed in place, so the
		// screen opened next reads the changed value.
		Tour oldTown = ((Globals) fr.solrivo.mapguide.Application.getContext()).appContent.getTourWithIdx(1);
		// No map has index 99, so the reopened screen finds no map for the tour.
		oldTown.mapIdx = 99;
		try {
			map = open(intent("fr.solrivo.mapguide.intent.action.MAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
			// With no map the container stays empty, yet a fix, here at the default 0, 0, must
			// still be taken without failing.
			assertEquals(0, ((ViewGroup) map.findViewById(R.id.map)).getChildCount());
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		} finally {
			// Restores the tour's map index even when an assertion failed, so the shared content
			// is left as it was loaded.
			oldTown.mapIdx = 1;
		}
	}

	@Test
	public void mapsWithoutTheGeolocalizedKeyOrWithTheirCachesConvertAndSerialize() throws Exception {
		// A map with a single default MapPoint converts (0.25, 0.5) to itself.
		Media.Map plain = new Media.Map();
		plain.mapPoints.add(new MapPoint());
		assertEquals(new PointF(0.25f, 0.5f), plain.convertPoint(0.25f, 0.5f));

		// Opening the map screen loads the content, and the city map is used on screen before it
		// is serialized.
		open(intent("fr.solrivo.mapguide.intent.action.MAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
		Media.Map city = ((Globals) fr.solrivo.mapguide.Application.getContext()).appContent.getMapWithIdx(1);
		for (Media.Map map : new Media.Map[] { plain, city }) {
			// Each map goes through a Java serialization round trip; only the filename of the copy
			// is compared.
			ObjectInputStream copy = new ObjectInputStream(new ByteArrayInputStream(serialized(map)));
			assertEquals(map.filename, ((Media.Map) copy.readObject()).filename);
		}
	}

	/**
	 * Writes the object with Java serialization into an in-memory byte array; any failure to
	 * serialize reaches the test as an exception.
	 */
	static byte[] serialized(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(object);
		return bytes.toByteArray();
	}

	@Test
	public void visitScreenTogglesBetweenMapAndList() {
		VisitAndMapActivity visit = open(intent("fr.solrivo.mapguide.intent.action.VISIT_AND_MAP").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_map"));
		assertEquals("[1, 2, 3]", pins(visit).keySet().toString());
		// For (47.4690, -0.5510), x = 0.019 / 0.040 = 0.475 and y = 0.011 / 0.020 = 0.55.
		assertAt(pins(visit).get(3), fractions(47.4690, -0.5510));

		// The map button switches the visit screen to its list; one second of looper time lets
		// posted work finish before visibility is checked.
		visit.findViewById(R.id.map_btn).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = (ListView) visit.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, visit.findViewById(R.id.map).getVisibility());
		// The list holds one row for each of the three pins checked above.
		assertEquals(3, list.getAdapter().getCount());
	}
}
