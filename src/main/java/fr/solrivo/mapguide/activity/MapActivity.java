package fr.solrivo.mapguide.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.data.MapPoint;
import fr.solrivo.data.POI;
import fr.solrivo.data.Tour;
import fr.solrivo.debug.Dump;
import fr.solrivo.deepzoom.ScreenLayout;
import fr.solrivo.geofence.GeofenceRemover;
import fr.solrivo.geofence.GeofenceRequester;
import fr.solrivo.geofence.GeofenceUtils;
import fr.solrivo.geofence.SimpleGeofenceStore;
import fr.solrivo.mapcontroller.POIMapController;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.view.POIPin;
import fr.solrivo.view.SegmentedControl;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract base for map screens. Subclasses supply the tiles, the maximum zoom, and the conversion
 * of locations and POIs to map coordinates. The activity also listens for pin clicks from the map
 * controller.
 */
public abstract class MapActivity extends BaseActivity implements POIMapController.MapControllerListener {

	/**
	 * Dispatches geofence broadcasts by action. It is registered in onResume with mIntentFilter and
	 * unregistered in onPause.
	 * ACTION_GEOFENCE_TRANSITION_ERROR is in the filter but matches no branch here, so it reaches
	 * the final else and is logged as an invalid action.
	 */
	public class GeofenceSampleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			/*
			 * Map the intent's action to the method that defines it
			 */
			String action = intent.getAction();

			if (TextUtils.equals(action,
					"com.example.android.geofence.ACTION_GEOFENCES_ERROR")) {

				handleGeofenceError(context, intent);

			} else if (TextUtils.equals(action,
					"com.example.android.geofence.ACTION_GEOFENCES_ADDED")
					|| TextUtils.equals(action,
							"com.example.android.geofence.ACTION_GEOFENCES_DELETED")) {

				handleGeofenceStatus(context, intent);

			} else if (TextUtils.equals(action,
					"com.example.android.geofence.ACTION_GEOFENCE_TRANSITION")) {

				handleGeofenceTransition(context, intent);
				Log.i("MAPACTIVITY", " geofence transition !!!!!!");

			} else {

				// Always log as an error
				Log.e("Geofence Detection",
						getApplicationContext().getString(
								R.string.invalid_action_detail, action));
			}
		}

		private void handleGeofenceStatus(Context context, Intent intent) {
		}

		/**
		 * Asks the user whether to open the player for the POI named in the "POI_ID" extra. The
		 * dialog is built on MapActivity.this because a dialog needs an activity context, not the
		 * application context.
		 */
		private void handleGeofenceTransition(Context context, Intent intent) {
			final String poi_id = intent.getStringExtra("POI_ID");

			AlertDialog alertDialog = new AlertDialog.Builder(MapActivity.this)
					.create();

			alertDialog.setTitle(getApplicationContext().getString(
					R.string.proximity_title));
			alertDialog.setMessage(getApplicationContext().getString(
					R.string.proximity_text));
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Implicit intent resolved by both action and category, so the player
							// must declare both in its intent filter to be found.
							Intent i = new Intent(
									"fr.solrivo.mapguide.intent.action.POI_PLAYER");
							i.addCategory(getResources().getString(R.string.config_app_category));
							i.putExtra("poi_idx", Integer.parseInt(poi_id));
							Log.d("ReceiveTransitionsIntentService",
									"start activity");
							startActivity(i);
						}
					});

			alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d("ReceiveTransitionsIntentService",
									"nothing");
						}
					});

			// Showing Alert Message
			alertDialog.show();
		}

		/**
		 * Report geofence error
		 * 
		 * @param intent
		 */
		private void handleGeofenceError(Context context, Intent intent) {
			String msg = intent
					.getStringExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS");
			Log.e("Geofence Detection", msg);
		}
	}

	/*
	 * Use to set an expiration time for a geofence. After this amount of time
	 * Location Services stops tracking the geofence. Remember to unregister a
	 * geofence when you're finished with it. Otherwise, your app will use up
	 * battery. To continue monitoring a geofence indefinitely, set the
	 * expiration time to Geofence#NEVER_EXPIRE.
	 */

	private static final long SECONDS_PER_HOUR = 60;
	private static final long MILLISECONDS_PER_SECOND = 1000;
	private static final long GEOFENCE_EXPIRATION_IN_HOURS = 12;
	private static final long GEOFENCE_EXPIRATION_TIME = GEOFENCE_EXPIRATION_IN_HOURS
			* SECONDS_PER_HOUR * MILLISECONDS_PER_SECOND;
	private static final float GEOFENCE_RADIUS_IN_METERS = 50;

	// Stores the PendingIntent used to request geofence monitoring
	private GeofenceRequester mGeofenceRequester;

	// Stores the PendingIntent used to remove geofences
	private GeofenceRemover mGeofenceRemover;

	// Store the list of geofences to remove
	private List<String> mGeofenceIdsToRemove;

	// Store a list of geofences to add
	List<Geofence> mCurrentGeofences;

	// Persistent storage for geofences
	private SimpleGeofenceStore mGeofenceStorage;

	// State variables for the main Activity
	private GeofenceUtils.REQUEST_TYPE mRequestType;
	private GeofenceUtils.REMOVE_TYPE mRemoveType;

	// Decimal formats for lat/lng/radius
	private DecimalFormat mLatLngFormat;
	private DecimalFormat mRadiusFormat;

	private GeofenceSampleReceiver mBroadcastReceiver;
	private IntentFilter mIntentFilter;

	/**
	 * Dialog fragment wrapping an error dialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		// Global field to contain the error dialog
		private Dialog mDialog = null;

		/**
		 * Set the dialog to display
		 * 
		 * @param dialog
		 *            An error dialog
		 */
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		/*
		 * This method must return a Dialog to the DialogFragment.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}

	/**
	 * The main POI map controller.
	 */
	protected POIMapController mMapController;

	/**
	 * Builds the map controller. This can be override by implementers to return
	 * a different map controller than the one returned by default. To force a
	 * reset of the current map controller, reset mMapController to null and
	 * call this method.
	 * 
	 * @return the new map controller.
	 */
	protected POIMapController buildMapController() {

		// Returns null when the layout has no R.id.map. That is why every use of mMapController
		// checks for null.
		ScreenLayout screenLayout = (ScreenLayout) findViewById(R.id.map);
		if (screenLayout == null)
			return null;

		// Forwards the controller's four queries to this activity, so subclasses implement them on
		// the activity rather than on the controller.
		return new POIMapController(getApplicationContext(), screenLayout, this) {

			@Override
			public PointF getPosition(Location location) {
				return MapActivity.this.getPosition(location);
			}

			@Override
			public PointF getPosition(POI poi) {
				return MapActivity.this.getPosition(poi);
			}

			@Override
			public BitmapProvider[][][] getMapTiles() {
				return MapActivity.this.getMapTiles();
			}

			@Override
			public int getMapMaxZoom() {
				return MapActivity.this.getMapMaxZoom();
			}
		};
	}

	/**
	 * Returns the maximum zoom level, 0 being at canonical scale.
	 * 
	 * @return
	 */
	protected abstract int getMapMaxZoom();

	/**
	 * Returns the set of providers used to provide tiles for all zoom levels
	 * and locations in the map.
	 * 
	 * @return array of providers.
	 */
	protected abstract BitmapProvider[][][] getMapTiles();

	/**
	 * Creates a map coordinate corresponding to the given location. Intended
	 * for subclasses to implement to get the specific coordinates for a
	 * specific map.
	 * 
	 * @param location
	 * @return
	 */
	protected abstract PointF getPosition(Location location);

	/**
	 * Creates a map coordinate corresponding to the given POI. Intended for
	 * subclasses to implement to get the map location of the specific POI on a
	 * specific map.
	 * 
	 * @param poi
	 * @return
	 */
	protected abstract PointF getPosition(POI poi);

	@Override
	protected int getMainLayout() {
		return R.layout.map;
	}

	protected int getMapContainerIdentifier() {
		return R.id.map;
	}

	/**
	 * Parallel to the segment titles: segment i shows tour tourIndexes[i].
	 */
	protected Integer[] tourIndexes;

	protected abstract boolean sortByLocation();

	protected SegmentedControl mSegmentedControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getMainLayout());

		// Reusable formats for the latitude, longitude, and radius; uses
		// rounded, localized formats
		String pattern = getApplicationContext().getString(
				R.string.lat_lng_pattern);
		mLatLngFormat = new DecimalFormat(pattern);
		mLatLngFormat.applyLocalizedPattern(mLatLngFormat.toLocalizedPattern());
		// Get a pattern for the radius
		pattern = getApplicationContext().getString(R.string.radius_pattern);
		mRadiusFormat = new DecimalFormat(pattern);
		mRadiusFormat.applyLocalizedPattern(mRadiusFormat.toLocalizedPattern());

		mBroadcastReceiver = new GeofenceSampleReceiver();
		// Create an intent filter for the broadcast receiver
		mIntentFilter = new IntentFilter();

		// Action for broadcast Intents that report successful addition of
		// geofences
		mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");

		// Action for broadcast Intents that report successful removal of
		// geofences
		mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");

		// Action for broadcast Intents that report geofence transitions
		mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCE_TRANSITION");

		// Actions for broadcast Intents containing geofencing errors
		mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCE_TRANSITION_ERROR");
		mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
		mIntentFilter
				.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

		// Instantiate a new storage object
		mGeofenceStorage = new SimpleGeofenceStore(this);
		// Instantiate the current List of geofences
		mCurrentGeofences = new ArrayList<Geofence>();

		// Instantiate a Geofence requester
		mGeofenceRequester = new GeofenceRequester(this);
		// Instantiate a Geofence remover
		mGeofenceRemover = new GeofenceRemover(this);

		// Arrays are looked up by name, so config_string "foo" reads the resources foo_tours and
		// foo_titles.
		TypedArray idx_array = null;
		TypedArray tab_array = null;
		if (config_string != null) {
			idx_array = getResources().obtainTypedArray(
					getResources().getIdentifier(config_string + "_tours",
							"array", getPackageName()));
			tab_array = getResources().obtainTypedArray(
					getResources().getIdentifier(config_string + "_titles",
							"array", getPackageName()));
		}
		// Only entries present in both arrays are used. For example, 4 tour ids and 3 titles give
		// 3 segments.
		int len = Math.min(idx_array.length(), tab_array.length());

		String[] titles = new String[len];
		tourIndexes = new Integer[len];

		for (int i = 0; (i < idx_array.length() && i < tab_array.length()); i++) {
			// Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "010" yields 8.
			// Text that is not a number throws NumberFormatException.
			tourIndexes[i] = Integer.decode(idx_array.getString(i));
			titles[i] = tab_array.getString(i);
		}

		// The typed arrays must not be read after recycle.
		idx_array.recycle();
		tab_array.recycle();

		mSegmentedControl = (SegmentedControl) findViewById(R.id.segmented_control);

		mSegmentedControl.setChoices(titles);

		//
		// If there are no tour listed or just one, hide the segmented
		// control. Otherwise hide the title bar title and, for more than
		// three tours, size each segment to its text.
		//
		if (len <= 1) {
			mSegmentedControl.setVisibility(View.GONE);
		} else {
			// Let's hide titlebar_title if we are on a map activity
			((TextView) findViewById(R.id.titlebar_title)).setVisibility(View.GONE);
			if (titles.length > 3) {
				for (int i = 0; (mSegmentedControl != null && i < titles.length); i++) {
					Button button = mSegmentedControl.getButtonAt(i);
					button.setText(titles[i]);
					Rect bounds = new Rect();
					Paint paint = button.getPaint();
					paint.getTextBounds(titles[i], 0, titles[i].length(),
							bounds);
					// Text narrower than 30 px is raised to 30 before scaling by density. For
					// example, 40 px at density 2 gives 80, while 80 px at density 2 gives 160,
					// which is at least 150, so that button wraps its content instead.
					int width = (bounds.width() < 30 ? 30 : bounds.width());
					float density = getBaseContext().getResources()
							.getDisplayMetrics().density;
					int buttonWidth = (int) (width * density);
					if (buttonWidth >= 150) {
						buttonWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
					button.setLayoutParams(params);
				}
			}

		}

		Dump.debug = false;

		// Built only after setContentView, because buildMapController looks up R.id.map in the
		// inflated layout.
		mMapController = buildMapController();

		Bundle bundle = getIntent().getExtras();
		// The switch button is shown, labelled with "switchName", only when the launching intent
		// carries "returnValue".
		if (bundle != null && (bundle.get("returnValue") != null)) {
			Button switchButton;
			returnValue = bundle.getInt("returnValue");
			// we want to keep the switchButton visible
			switchButton = (Button) findViewById(R.id.switch_btn);

			if (switchButton != null) {
				switchButton.setVisibility(View.VISIBLE);
				switchButton.setText(bundle.getString("switchName"));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tourIndexes = null;
		mSegmentedControl = null;
	}

	@Override
	protected void onResume() {

		super.onResume();

		/*
		 * Register the broadcast receiver to receive status updates and to
		 * handle errors
		 */
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBroadcastReceiver, mIntentFilter);

		// Start and stop are gated by the same boolean resource, so every resume that adds
		// geofences is matched by a pause that removes them.
		if (getResources().getBoolean(R.bool.config_set_geofencing))
			setGeofencing();
	}

	/*
	 * Stops geofencing when the Activity is paused.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

		if (getResources().getBoolean(R.bool.config_set_geofencing))
			stopGeofencing();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The controller is cleared on stop. onStart rebuilds its content through updateMap and
		// load.
		if (mMapController != null)
			mMapController.clear();
	}

	/**
	 * Sets up the tour map when starting up the activity.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		updateMap(getCurrentPOIList());
		if (mMapController != null)
			mMapController.load();

		// If a POI dialog is still open after a restart, the pins are focused on that POI again,
		// with 0 instead of the 500 used when the dialog is prepared or dismissed.
		if (isShowingPOIDialog() && mMapController != null)
			mMapController.showPins(false, getCurrentDialogPOI(), 0);
	}

	/**
	 * Records the request type as ADD and hands the requester a fresh mCurrentGeofences list, one
	 * geofence around the first map point of each POI of the tour,
	 * only while helperHardware reports a connection to services. The catch covers a request made
	 * while an earlier one is still pending.
	 */
	public void setGeofencing() {
		mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
		mCurrentGeofences = new ArrayList<Geofence>();
		Globals app = (Globals) getApplicationContext();
		if (app.helperHardware.getIsConnectedToServices()) {
			// If Google Play Services is available
			for (POI poi : getCurrentPOIList()) {
				MapPoint first = poi.getMapPoints().get(0);
				// A POI without a position (-1) gets no geofence.
				if (first.getMapX() != -1) {
					mCurrentGeofences.add(new Geofence.Builder()
							.setRequestId(String.valueOf(poi.getIdx()))
							.setCircularRegion(first.getMapY(), first.getMapX(), GEOFENCE_RADIUS_IN_METERS)
							.setExpirationDuration(GEOFENCE_EXPIRATION_TIME)
							.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
				}
			}
			Log.i("MAPACTIVITY", "Try to add geofences " );
			try {
				mGeofenceRequester.addGeofences(mCurrentGeofences);
			} catch (UnsupportedOperationException e) {
				// Notify user that previous request hasn't finished.
				Log.e("MAPACTIVITY", "ERROR: "
						+ R.string.add_geofences_already_requested_error);

			}

		} else {
			Log.e("MAPACTIVITY", "Geofence not available");
		}

	}

	/**
	 * Removes geofences by the requester's PendingIntent, so everything added through
	 * mGeofenceRequester is removed in one call.
	 */
	protected void stopGeofencing() {
		Globals app = (Globals) getApplicationContext();
		if (app.helperHardware.getIsConnectedToServices()) {
			mRemoveType = GeofenceUtils.REMOVE_TYPE.INTENT;
			Log.i("MAPACTIVITY", "Try to remove geofences " );
			try {
				mGeofenceRemover.removeGeofencesByIntent(mGeofenceRequester
						.getRequestPendingIntent());
			} catch (UnsupportedOperationException e) {
				// Notify user that previous request hasn't finished.
				Log.e("MAPACTIVITY", "ERROR: "
						+ R.string.remove_geofences_already_requested_error);
			}
		}

	}

	/**
	 * Collections.sort orders the list returned by getPOIs in place, nearest first. Without a
	 * known user location, the tour order is kept.
	 */
	protected List<POI> getCurrentPOIList() {
		List<POI> result = getCurrentTour().getPOIs();
		if (sortByLocation()) {
			Location loc = getUserLocation();
			if (loc != null) {
				Collections.sort(result, new POI.LocationComparator(loc));
			}
		}

		return result;
	}

	/**
	 * Discards the current controller and builds a new one, then reloads the current tour and
	 * restores pin focus if a POI dialog is open.
	 */
	void forcedUpdateMap(List<POI> poiList) {

		// Reset the map
		mMapController = null;
		mMapController = buildMapController();

		updateMap(getCurrentPOIList());

		if (isShowingPOIDialog() && mMapController != null)
			mMapController.showPins(false, getCurrentDialogPOI(), 0);
	}

	/**
	 * Update the map with new locations.
	 * 
	 * @param poiList
	 */
	protected void updateMap(List<POI> poiList) {

		// Zoom and position are reset before the new POI list is set. The user pin is placed with
		// false here, whereas onLocationChanged passes true.
		if (mMapController != null) {
			mMapController.resetZoomAndPosition();

			mMapController.setPOIListForTour(poiList, getCurrentTour());
			mMapController.setUserPinPosition(getUserLocation(), false);

			mMapController.load();

		}
	}

	/**
	 * A negative selection such as -1 is clamped to 0, and a position past the end keeps tour idx
	 * 0. idx is a tour idx for getTourWithIdx, not a segment position.
	 */
	protected Tour getCurrentTour() {

		Integer idx = 0;
		int selectedIdx = 0;

		if (mSegmentedControl != null) {
			selectedIdx = Math.max(0, mSegmentedControl.getSelectedIndex());
		}

		if (selectedIdx >= 0 && selectedIdx < tourIndexes.length)
			idx = tourIndexes[selectedIdx];

		return ((Globals) Application.getContext()).appContent
				.getTourWithIdx(idx);
	}

	/**
	 * The map index as a decimal string, so mapIdx 3 gives "3".
	 */
	protected String getIdMap() {
		return Integer.toString(getCurrentTour().mapIdx);
	}

	//
	// MapControllerListener implementation
	//

	@Override
	public void onClickPin(POIMapController controller, POIPin poiPin) {
		// The POI dialog is the one onPrepareDialog handles to focus the pins on the chosen POI.
		Bundle args = new Bundle();
		args.putInt(DIALOG_ARG_POI_IDX, poiPin.getPOI().getIdx());
		showDialog(DIALOG_POI, args);
	}

	@Override
	public void onUserInteraction(POIMapController controller) {

	}

	@Override
	protected void onPOISelected(POI poi) {
		// Map pois launch should hide the map button
		Bundle opts = new Bundle();
		opts.putBoolean("hide_map_button", true);

		onPOISelected(poi, opts);
	}

	public void onTabChanged(SegmentedControl segmentedButton, int currentIndex,
			int previousIdx, Button currentButton, Button previousButton) {

		// The tour is read back from the segmented control's selection, so the map reloads the tab
		// just chosen.
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		if (title != null)
			title.setText(currentButton.getText());

		updateMap(getCurrentPOIList());
	}

	@Override
	public boolean needsUserLocation() {
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);

		switch (id) {
		case DIALOG_POI:
			if (mMapController != null)
				mMapController.showPins(false, getCurrentDialogPOI(), 500);
			break;
		}

	}

	@Override
	protected void onDismissDialogPOI(POI poi) {
		if (mMapController != null)
			mMapController.showPins(true, poi, 500);
	}

	//
	// Location hook
	//

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		if (mMapController != null)
			mMapController.setUserPinPosition(location, true);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// menu_refresh is made visible only on map screens, and the item may be absent from the
		// menu.
		MenuItem item = menu.findItem(R.id.menu_refresh);
		if (item != null) {
			item.setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The view argument is not read, which lets onOptionsItemSelected pass null.
	 */
	public void onClickRefresh(View view) {
		updateMap(getCurrentPOIList());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.menu_refresh:
			onClickRefresh(null);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public SegmentedControl getSegmentedControl() {
		return mSegmentedControl;
	}

}
