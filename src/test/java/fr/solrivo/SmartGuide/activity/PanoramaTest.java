/*
 * Robolectric tests of the panorama screen, each opening it through panorama(), which launches the
 * PANORAMA action with the panorama tab config and then runs the main looper for a second so the
 * screen's posted setup work has run. Before every test, deviceSensors registers an orientation
 * and a gyroscope sensor on the shadow SensorManager, so the activity finds them when it starts.
 * Results are read partly through reflection on view internals (mTileBitmaps) and compared with
 * the content held by Globals. Pin and list checks reuse MapsTest and ListsTest helpers. One test
 * edits a shared POI and puts it back in a finally block.
 */
package fr.solrivo.SmartGuide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.data.MapPoint;
import fr.solrivo.data.POI;
import fr.solrivo.deepzoom.ScreenLayout;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.activity.BaseActivity;
import fr.solrivo.mapguide.activity.ListsTest;
import fr.solrivo.mapguide.activity.MapsTest;
import fr.solrivo.view.FoldableSegmentedControl;
import fr.solrivo.view.POIPin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {
	/**
	 * The application's SensorManager, set up again before each test; the compass test uses it to
	 * find the orientation sensor and to push events to the screen's listeners.
	 */
	SensorManager sensors;

	@Before
	@SuppressWarnings("deprecation")
	public void deviceSensors() {
		// Sensors must be added before any test opens the activity, because the shadow manager
		// only returns sensors that were added to it.
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
	}

	static PanoramaActivity panorama() {
		PanoramaActivity panorama = open(intent("fr.solrivo.mapguide.intent.action.PANORAMA").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_panorama"));
		// Opening alone does not run work the screen posts to the main thread, so the looper is
		// advanced one second before the activity is handed back.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return panorama;
	}

	static Object shownTiles(PanoramaActivity panorama) {
		// Reads the private tile field of the map view's first child; the tests compare it by
		// identity with tilesOfMap, so it must be the same object the content holds, not an equal
		// copy.
		return ReflectionHelpers.getField(((ViewGroup) panorama.findViewById(R.id.map)).getChildAt(0), "mTileBitmaps");
	}

	/**
	 * Returns the tile object of the content map at idx, for assertSame against shownTiles.
	 */
	static Object tilesOfMap(int idx) {
		// The content the screens read, through the app's context holder.
		return ((Globals) fr.solrivo.mapguide.Application.getContext()).appContent.getMapWithIdx(idx).getMapTiles();
	}

	@Test
	public void opensOnItsEntryWithTheHotspotsOfTheContent() {
		PanoramaActivity panorama = panorama();
		assertEquals("Castle courtyard", ((TextView) panorama.findViewById(R.id.titlebar_title)).getText().toString());
		Map<Integer, POIPin> pins = MapsTest.pins(panorama);
		// Pins are keyed by POI idx, so only POIs 2 and 5 have a hotspot on this panorama;
		// assertAt then checks each pin at a fraction of the image, e.g. 0.4 across and 0.5 down.
		assertEquals("[2, 5]", pins.keySet().toString());
		MapsTest.assertAt(pins.get(2), new float[] { 0.4f, 0.5f });
		MapsTest.assertAt(pins.get(5), new float[] { 0.7f, 0.6f });
	}

	@Test
	public void dayNightSwitchesTheTiles() {
		PanoramaActivity panorama = panorama();
		// The panorama starts on content map 2; selecting the second segment of the day control
		// swaps the view to map 3's tiles without reopening the screen.
		assertSame(tilesOfMap(2), shownTiles(panorama));
		((FoldableSegmentedControl) panorama.findViewById(R.id.day_control)).setSelectedButton(1);
		assertSame(tilesOfMap(3), shownTiles(panorama));
	}

	@Test
	public void compassChangeScrollsTheView() {
		PanoramaActivity panorama = panorama();
		((FoldableSegmentedControl) panorama.findViewById(R.id.map_control)).setSelectedButton(2);
		// The event is sent only after the third segment of the map control is selected; the
		// expected scroll depends on that selection.
		Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// For an orientation sensor the values are azimuth, pitch and roll, so this is an azimuth
		// of 90 with the device level.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] { 90, 0, 0 }).build());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Azimuth 90 is a quarter turn past north, which lies at 0.4 of the panorama.
		float scroll = ((ScreenLayout) panorama.findViewById(R.id.map)).getXScrollFactor() % 1;
		// With north at 0.4, the quarter turn gives 0.4 + 0.25 = 0.65. The modulo drops whole
		// turns from the scroll factor, and the tolerance is 0.02.
		assertEquals(0.65f, scroll, 0.02f);
	}

	@Test
	public void searchNarrowsTheList() {
		PanoramaActivity panorama = panorama();
		panorama.findViewById(R.id.map_btn).performClick();
		// The list opened by map_btn must settle on the looper before text typed into the search
		// field can filter it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		((EditText) panorama.findViewById(R.id.search_field)).setText("bridge");
		assertEquals(Arrays.asList(5), ListsTest.shown(((ListView) panorama.findViewById(R.id.list)).getAdapter()));
	}

	@Test
	public void pickingAPoiWithoutAHotspotShowsItWithoutScrolling() {
		PanoramaActivity panorama = panorama();
		POI bridge = ((Globals) fr.solrivo.mapguide.Application.getContext()).appContent.getPOIById(5);
		// mapPoints is the POI's own list, so removing the map-2 point changes the shared content
		// that every screen reads.
		List<MapPoint> points = ReflectionHelpers.getField(bridge, "mapPoints");
		MapPoint hotspot = bridge.mapPointForMapNumber(2);
		// With its hotspot on map 2 gone, the bridge has nothing to scroll to on this panorama.
		points.remove(hotspot);
		try {
			panorama.findViewById(R.id.map_btn).performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			ListView list = (ListView) panorama.findViewById(R.id.list);
			// Clicking list position 1 must show the POI's dialog titled Old Bridge instead of
			// scrolling the view.
			list.performItemClick(null, 1, 0);
			assertEquals("Old Bridge", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		} finally {
			// The point is added back even if an assertion fails, so later tests see the bridge
			// with its hotspot.
			points.add(hotspot);
		}
	}
}
