/*
 * Shows a panorama image as a scrollable map beside a list of POIs, driven by resources whose
 * names start with config_string. The view either scrolls freely or follows the device heading.
 * The OrientationSensor watcher turns each azimuth into a horizontal scroll fraction for
 * mMapController, and setMapControlMode turns the current scroll back into a seed azimuth for
 * gyroscope mode. A day/night control picks which entry of the configured panorama array
 * getMapTiles loads, and getPosition places POIs as x and y fractions on that panorama. The search
 * field filters the list by accent-normalized title; its listeners are attached in onResume and
 * removed in onPause.
 */
package fr.solrivo.SmartGuide.activity;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.data.MapPoint;
import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.mapcontroller.POIMapController;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.activity.VisitAndMapActivity;
import fr.solrivo.sensors.OrientationSensor;
import fr.solrivo.utils.StringNormalizer;
import fr.solrivo.view.FoldableSegmentedControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PanoramaActivity extends VisitAndMapActivity {

	/**
	 * Chooses the day (first) or night (last) panorama in getMapTiles; onCreate sets it from the
	 * slider start value.
	 */
	boolean mMapIsDay = true;
	MapControlMode mMapControlMode = MapControlMode.FREE;
	/**
	 * Fraction of the panorama width that azimuth 0 maps to in a full 360 panorama.
	 * setMapControlMode applies the inverse.
	 */
	private static final float NORTH_FACTOR = 0.4f;

	FoldableSegmentedControl mMapControl;
	FoldableSegmentedControl mDayControl;
	
	private OrientationSensor mOrientationSensor;
	
	View mListViewContainer;
	
	TextWatcher mSearchTextWatcher;
	View.OnFocusChangeListener mSearchFieldFocusChangeListener;
	
	enum MapControlMode {
		FREE,
		GYRO,
		COMPASS
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already true while the superclass sets itself
		// up.
		mMapMode = true;
		super.onCreate(savedInstanceState);
		
		// Shows the cancel-search button only while the search field has focus.
		mSearchFieldFocusChangeListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				View cancelButton = findViewById(R.id.cancel_search_btn);
				if (cancelButton != null) {
					cancelButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				}
			}
		};
		
		mSearchTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterList(s.toString());				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		
		mOrientationSensor = new OrientationSensor(getApplicationContext(), new OrientationSensor.Watcher() {

			@Override
			public void onChange(float azimuth) {
				// A panorama narrower than 360 degrees uses the cropped layout and a half-turn
				// offset instead of NORTH_FACTOR.
				if (getResources().getInteger(R.integer.config_panorama_angle) < 360) {
					// Shifts the heading by 180 degrees, then maps it onto 0..1. For example,
					// azimuth 30 becomes 210, giving a factor of about 0.583, and azimuth 200
					// becomes 20, giving about 0.056.
					azimuth = azimuth >= 180 ? azimuth - 180 : azimuth + 180; 				
					float factor =  azimuth / 360;
					Log.i("PanoramaActivity", "factor"+factor);
					mMapController.scrollTo(factor, -1, true);
				} else{
					// The modulo wraps past the right edge. For example, azimuth 270 gives 0.75 +
					// 0.4 = 1.15, which wraps to 0.15.
					float factor = (azimuth / 360 + NORTH_FACTOR) % 1;
					mMapController.scrollTo(factor, -1, true);
				}	
				
			}
		});

		// Config titlebar title
		String titleText = getResources().getString(R.string.panorama);
		// When a configuration is set, its config_string_title string replaces the default
		// panorama title.
		if(config_string!=null){
			titleText=(String) getResources().getText(getResources().getIdentifier(config_string+"_title", "string", getPackageName()));
		}

		TextView titleBarTitle = (TextView)findViewById(R.id.titlebar_title);
		titleBarTitle.setText(titleText);

		mMapControl = (FoldableSegmentedControl)findViewById(R.id.map_control);
		if (mMapControl != null) {
			mMapControl.setSelectedButton(0);
			// Segment 1 is gyroscope and segment 2 is compass, matching onMapControlChanged; each
			// is disabled when the sensor cannot supply that mode.
			mMapControl.disableButtonAtIndex(1, !mOrientationSensor.isModeAvailable(OrientationSensor.Mode.GYROSCOPE));			
			mMapControl.disableButtonAtIndex(2, !mOrientationSensor.isModeAvailable(OrientationSensor.Mode.ORIENTATION));			
		}
		
		mDayControl = (FoldableSegmentedControl) findViewById(R.id.day_control);
		// check display toggle
		boolean displayToggle = getResources().getBoolean(getResources().getIdentifier(config_string+"_display_toggle", "bool", getPackageName()));
		if(displayToggle){
			if (mDayControl != null) {
				String startValue = (String)getResources().getText(getResources().getIdentifier(config_string+"_slider_start_value", "string", getPackageName()));
				// A start value above 0.5 means day. For example, "0.7" selects segment 0 (day)
				// and "0.5" selects segment 1 (night).
				mMapIsDay = Float.parseFloat(startValue) > 0.5;
				mDayControl.setSelectedButton(mMapIsDay ? 0 : 1);
				
				// Custom toggle text
				int elementID = getResources().getIdentifier(config_string+"_slider_left_text", "string", getPackageName());
				// getIdentifier returns 0 when the resource is absent, so the default icon stays.
				// When the resource exists, the icon is cleared and replaced by the configured
				// text.
				if(elementID>0){
					String leftText = (String)getResources().getText(elementID);
					Button leftToggle = (Button)findViewById(R.id.left_toggle);
					leftToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					leftToggle.setText(leftText);
				}
				elementID = getResources().getIdentifier(config_string+"_slider_right_text", "string", getPackageName());
				if(elementID>0){
					String rightText = (String)getResources().getText(elementID);
					Button rightToggle = (Button)findViewById(R.id.right_toggle);
					rightToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					rightToggle.setText(rightText);
				}
			}

		} else {
			mDayControl.setVisibility(View.GONE);
		}	
		
		Button buttonToList = (Button) findViewById(R.id.map_btn);
		
		// check display list button
		boolean displayList = getResources().getBoolean(getResources().getIdentifier(config_string+"_display_list", "bool", getPackageName()));	
		
		// The list button is hidden only when config_string_display_list is false.
		if (buttonToList != null && !displayList) {
			buttonToList.setVisibility(View.GONE);
		}
		
		//check if help view is visible and hidden button if necessary
		Log.i("Panorama","_help_view"+getResources().getIdentifier(config_string+"_display_help_view", "bool", getPackageName()));

		Button helpButton = (Button) findViewById(R.id.help_button);
		boolean displayHelp = getResources().getBoolean(getResources().getIdentifier(config_string+"_display_help_view", "bool", getPackageName()));
		
		if (helpButton != null && !displayHelp) {
			helpButton.setVisibility(View.GONE);
		}			

		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume returns the control to segment 0, the free-scroll choice.
		mMapControl.setSelectedButton(0);
		
		View mainLayout = findViewById(getMainLayout());
		if (mainLayout != null) {
			mainLayout.requestFocus();
		}
		
		EditText searchField = (EditText) findViewById(R.id.search_field);
		if (searchField != null) {
			searchField.setOnFocusChangeListener(mSearchFieldFocusChangeListener);
			// Added here and removed in onPause, so repeated resume cycles don't stack extra
			// watchers that would filter the list more than once.
			searchField.addTextChangedListener(mSearchTextWatcher);
			
			// Filter list with current searched POIs
			String query = getEditTextValue(searchField);
			View list = findViewById(R.id.list);
			boolean listIsVisible = list != null && list.getVisibility() == View.VISIBLE;
			// Restores the filtered list and reopens the keyboard only when the list is showing
			// and a query remains from before.
			if (listIsVisible && query != null && query.length() > 0) {
				filterList(query);				
				
				// Open keyboard
				searchField.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
		
		// One second after resume, makes the same set360(true, false) call that onMapDayChanged
		// makes before reloading.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mMapController.set360(true, false);
			}
		}, 1000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mMapControl.setSelectedButton(0);
		EditText searchField = (EditText) findViewById(R.id.search_field);
		if (searchField != null) {
			searchField.setOnFocusChangeListener(null);
			searchField.removeTextChangedListener(mSearchTextWatcher);
		}
	}
	
	@Override
	public void onClickMapButton(View v) {
		super.onClickMapButton(v);
		mMapControl.setSelectedButton(0);
	}

	@Override
	protected void switchView(boolean mapMode, boolean ignore) {
		super.switchView(mapMode, ignore);
		Button mapButton = (Button) findViewById(R.id.map_btn);
		if (mapButton != null) {
			mapButton.setText(mapMode ? R.string.list : R.string.map360);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSearchFieldFocusChangeListener = null;
	}
	
	@Override
	protected int getMainLayout() {
		// The same 360-degree test decides the sensor offset and the POI x scaling.
		return getResources().getInteger(R.integer.config_panorama_angle) < 360 ? R.layout.panorama_cropped : R.layout.panorama;
	}

	@Override
	protected int getPoiCellLayoutResource() {
		return R.layout.panorama_poi_cell;
	}

	@Override
	protected int getMapMaxZoom() {
		return 8;
	}

	@Override
	protected boolean startWithMapMode() {
		return true;
	}

	@Override
	protected BitmapProvider[][][] getMapTiles() {
		TypedArray panoramasIdx = null;
		// Without a configuration there is no panorama array, so no tiles are returned.
		if(config_string!=null){
			panoramasIdx = getResources().obtainTypedArray(getResources().getIdentifier(config_string+"_panoramas", "array", getPackageName()));
		} 
		
		if (panoramasIdx == null) {
			return null;
		}

		Media.Map map = null;
		// Day takes the first array entry and night the last. For example, the array [3, 5] gives
		// map 3 by day and map 5 by night; a one-entry array gives the same map for both.
		if (mMapIsDay) {
			map = ((Globals)Application.getContext()).appContent.getMapWithIdx(panoramasIdx.getInt(0, 0));
		} else {
			map = ((Globals)Application.getContext()).appContent.getMapWithIdx(panoramasIdx.getInt(panoramasIdx.length() - 1, 0));
		}
		if (map == null) {
			return null;
		}
		panoramasIdx.recycle();
		return map.getMapTiles();
	}

	@Override
	protected int getMapContainerIdentifier() {
		return R.id.map_container;
	}

	@Override
	protected PointF getPosition(Location location) {
		// A panorama has no geographic position, so the user's location is never placed on it.
		return null;
	}

	@Override
	protected boolean sortByLocation() {
		return false;
	}

	@Override
	protected PointF getPosition(POI poi) {
		String mapNumber = String.valueOf(getIdMap());
		MapPoint mapPoint = poi.mapPointForMapNumber(getCurrentTour().mapIdx);
		PointF position = null;
		// A POI gets a position only when its point belongs to the map shown now, with the two map
		// indexes compared as strings.
		if (mapPoint != null && mapNumber.equals(String.valueOf(mapPoint.getMapIdx()))) {
			// On a full panorama, x is doubled and only the fraction is kept. For example, mapX
			// 0.7 becomes 1.4, which gives 0.4, and mapX 0.3 becomes 0.6.
			float x = 2 * (float)mapPoint.getMapX();
			if (getResources().getInteger(R.integer.config_panorama_angle) < 360) {
				x = (float)mapPoint.getMapX();
			}
			int intX = (int)x;
			x = x - intX;				
			position = new PointF(x, (float)mapPoint.getMapY());
		}		
		return position;
	}

	@Override
	protected View getListViewContainer() {
		// Looked up once and cached on first use.
		if (mListViewContainer == null) {
			mListViewContainer = findViewById(R.id.list_container);
		}
		return mListViewContainer;
	}
	
	public void onClickCancelSearch(View v) {
		EditText searchField = (EditText) findViewById(R.id.search_field);
		if (searchField != null) {
			searchField.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			searchField.setText("");
			// Clearing the query restores the full, unfiltered POI list.
			updateList(getCurrentPOIList());			
		}
				
	}
	
	/**
	 * Keeps each POI whose normalized title contains the normalized query; POIs with a null title
	 * are dropped. An empty query keeps every titled POI, because every string contains the empty
	 * string.
	 */
	protected void filterList(String query) {
		List<POI> pois = new ArrayList<POI>();
		// Strings without accentuated characters
		String noAccentsQuery = StringNormalizer.normalize(query);		

		for (POI poi : getCurrentPOIList()) {
			String title = StringNormalizer.normalize(poi.getTitle());
			if (title != null && title.contains(noAccentsQuery)) {
				pois.add(poi);
			}
		}
		updateList(pois);
	}

	@Override
	public boolean needsUserLocation() {
		return false;
	}

	@Override
	protected void onPOISelected(POI poi) {
		// In map mode the superclass handles the selection; the list-mode path follows.
		if (mMapMode) {
			super.onPOISelected(poi);	
		} else {
			PointF position = getPosition(poi);
			// Switch to the map before scrolling so the scroll applies to the visible map. A POI
			// with no point on this panorama leaves the view where it is.
			switchView(true, true);
			if (position != null)
				mMapController.scrollTo(position.x, position.y, false);
			Bundle args = new Bundle();
			args.putInt(DIALOG_ARG_POI_IDX, poi.getIdx());
			// The POI dialog is filled in by onPrepareDialog with the subtitle of this POI.
			showDialog(DIALOG_POI, args);		
		}
	}
	
	public void onMapControlChanged(FoldableSegmentedControl control, int newPosition, int oldPosition, Button newButton, Button oldButton) {
		// Any position other than 1 or 2 falls back to free scrolling.
		switch (newPosition) {
			case 1:
				setMapControlMode(MapControlMode.GYRO);
				break;
			case 2:
				setMapControlMode(MapControlMode.COMPASS);
				break;
			default: 
				setMapControlMode(MapControlMode.FREE);
		}
	}
	
	protected void setMapControlMode(MapControlMode mode) {
		mMapControlMode = mode;
		switch (mode) {
			case GYRO:
				// Sensor updates stop while the mode and azimuth change and restart last, so the
				// first update uses the new settings.
				mOrientationSensor.setUseSensor(false);
				// Inverts the full-panorama mapping so gyroscope mode starts from the view already
				// shown. For example, scroll 0.65 gives (0.65 - 0.4) * 360 = 90 degrees.
				float azimuth = (mMapController.getScrollX() - NORTH_FACTOR) * 360;
				mOrientationSensor.setAzimuth(azimuth);
				mOrientationSensor.setMode(OrientationSensor.Mode.GYROSCOPE);
				mOrientationSensor.setUseSensor(true);
				break;
				
			case COMPASS:
				mOrientationSensor.setUseSensor(false);
				// Compass mode gets no seed azimuth; only gyroscope mode starts from the current
				// scroll.
				mOrientationSensor.setMode(OrientationSensor.Mode.ORIENTATION);
				mOrientationSensor.setUseSensor(true);
				break;
				
			default: 
				// Free mode turns the sensor off, so only touch scrolling moves the view.
				mOrientationSensor.setUseSensor(false);
				break;
		}
	}
	
	public void onMapDayChanged(FoldableSegmentedControl control, int newPosition, int oldPosition, Button newButton, Button oldButton) {
		mMapController.set360(true, false);
		// Position 0 is day, the same segment onCreate selects for day. The flag is set before
		// load(); getMapTiles reads it to choose the first or last panorama.
		mMapIsDay = newPosition == 0;
		mMapController.load();
	}
	
	public void onClickHelp(View v) {
		View help = findViewById(R.id.help_image);
		if (help != null) {
			help.setVisibility(View.VISIBLE);
		}
	}
	
	public void onClickHelpImage(View v) {
		View help = findViewById(R.id.help_image);
		if (help != null) {
			help.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected int getPOIDialogLayout() {
		return R.layout.poi_panorama_dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
			case DIALOG_POI:
				
				POI poi = getCurrentDialogPOI();
				
				TextView subtitle = (TextView)(dialog.findViewById(R.id.subtitle));
				
				if (subtitle != null) {
					subtitle.setText(poi.getSubtitle());
				}
				
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View help = findViewById(R.id.help_image);
		if (help != null) {
			// Clearing and then resetting the background makes the help view take panorama_help
			// again under the new configuration.
			help.setBackgroundDrawable(null);
			help.setBackgroundResource(R.drawable.panorama_help);
		}
		mMapController.orientationChanged();
	}

	@Override
	public void onUserInteraction(POIMapController mapController) {
		super.onUserInteraction(mapController);
		// Any user interaction with the map returns the control to free mode.
		mMapControl.setSelectedButton(0);
	}
	
	protected boolean getPanoramaSwitcher() {
		return getResources().getBoolean(R.bool.config_panorama_switcher);
	}
	
	protected BitmapProvider[][][] getFirstPanoTiles() throws IOException
	{
		// Loads the tiles of the map given by getIdMap, whatever the day/night choice.
		Media.Map map = ((Globals)Application.getContext()).appContent.getMapWithIdx(getIdMap());

		return map.getMapTiles();		
	}	
}
