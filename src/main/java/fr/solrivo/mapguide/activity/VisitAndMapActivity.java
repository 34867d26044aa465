/*
 * Lists the POIs of the selected tour and can cross-fade to a map of the same POIs. Tours and tab
 * titles come from resource arrays named after config_string, and the segmented control's selected
 * tab picks an entry of tourIndexes. Subclasses supply position mapping, map tiles, max zoom and
 * whether to sort by distance. The anonymous POIMapController forwards to those hooks. mMapMode
 * decides whether updateCurrentPOIView fills the list or the map, and switchView clears the other
 * one. onStart refills the current view and onStop clears both.
 */
package fr.solrivo.mapguide.activity;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.data.POI;
import fr.solrivo.data.Tour;
import fr.solrivo.debug.Dump;
import fr.solrivo.deepzoom.ScreenLayout;
import fr.solrivo.mapcontroller.POIMapController;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.adapter.POIAdapter;
import fr.solrivo.view.POIPin;
import fr.solrivo.view.SegmentedControl;

import java.util.Collections;
import java.util.List;

abstract public class VisitAndMapActivity extends BaseActivity implements
		POIMapController.MapControllerListener {

	// The map and the list to display depending if map mode is selected
	POIAdapter mAdapter;
	ListView mListView;
	protected POIMapController mMapController;
	ImageView mUserPinImage;

	// State of the current activity
	protected boolean mMapMode = false;
	/**
	 * onPause saves the first visible list row here and onStart scrolls back to it. NO_POSITION
	 * means nothing has been saved.
	 */
	int mSavedPosition = NO_POSITION;

	/**
	 * Tour indexes decoded from the "_tours" array, parallel to the tab titles: tab i shows tour
	 * tourIndexes[i].
	 */
	Integer[] tourIndexes;
	SegmentedControl mSegmentedControl;

	private static final int NO_POSITION = -1;

	@Override
	protected int getMainLayout() {
		return R.layout.visit_and_map;
	}

	protected abstract PointF getPosition(Location location);

	protected abstract PointF getPosition(POI poi);

	protected abstract BitmapProvider[][][] getMapTiles();

	protected abstract int getMapMaxZoom();

	protected int getPoiCellLayoutResource() {
		return R.layout.poi_cell;
	}

	protected int getListDividerHeight() {
		return 1;
	}

	protected POIAdapter createPOIAdapter() {
		return new POIAdapter(this, getPoiCellLayoutResource(), 0, this);
	}
	
	protected int getMapContainerIdentifier() {
		return R.id.map;
	}
	
	protected boolean startWithMapMode() {
		return false;
	}

	protected abstract boolean sortByLocation();

	/**
	 * Returns null when the layout has no R.id.map view. Every use of mMapController below checks
	 * for null first.
	 */
	protected POIMapController buildMapController() {
		ScreenLayout sl = (ScreenLayout) findViewById(R.id.map);
		if (sl == null) {
			return null;
		}
		// Anonymous controller that forwards each abstract hook to this activity's abstract
		// method, so subclasses only implement those.
		return new POIMapController(getApplicationContext(), sl, this) {

			@Override
			public PointF getPosition(Location location) {
				return VisitAndMapActivity.this.getPosition(location);
			}

			@Override
			public PointF getPosition(POI poi) {
				return VisitAndMapActivity.this.getPosition(poi);
			}

			@Override
			public BitmapProvider[][][] getMapTiles() {
				return VisitAndMapActivity.this.getMapTiles();
			}

			@Override
			public int getMapMaxZoom() {
				return VisitAndMapActivity.this.getMapMaxZoom();

			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getMainLayout());

		int tours_array = 0;
		int titles_array = 0;
		TypedArray tours = null;
		TypedArray titles = null;
		if (null != config_string) {
			// Looks the arrays up by name. For a config_string of "x" these are the array
			// resources x_tours and x_titles.
			tours_array = getResources().getIdentifier(
					config_string + "_tours", "array", getPackageName());
			titles_array = getResources().getIdentifier(
					config_string + "_titles", "array", getPackageName());
			tours = getResources().obtainTypedArray(tours_array);
			titles = getResources().obtainTypedArray(titles_array);
		}

		// Only pairs present in both arrays are kept. For example, 3 tours and 2 titles give 2
		// tabs, and the third tour is ignored.
		int arraysSize = Math.min(tours.length(), titles.length());
		String[] titlesArray = new String[arraysSize];
		tourIndexes = new Integer[arraysSize];

		for (int i = 0; i < tours.length() && i < titles.length(); i++) {
			// Integer.decode also accepts "0x"/"#" hex and leading-zero octal, so "010" decodes to
			// 8, not 10.
			tourIndexes[i] = Integer.decode(tours.getString(i));
			titlesArray[i] = titles.getString(i);
		}
		// TypedArrays have to be recycled once read.
		tours.recycle();
		titles.recycle();

		mSegmentedControl = (SegmentedControl) findViewById(R.id.segmented_control);
		if (mSegmentedControl != null) {
			// Labels as many buttons as there are both titles and buttons. Extra buttons keep
			// their layout text.
			for (int i = 0; null != mSegmentedControl
					&& i < titlesArray.length
					&& i < mSegmentedControl.getButtonCount(); i++) {
				Button b = mSegmentedControl.getButtonAt(i);
				b.setText(titlesArray[i]);
			}

		}
		// With one tour or none, the tab bar is hidden.
		if (arraysSize <= 1 && mSegmentedControl != null) {
			mSegmentedControl.setVisibility(View.GONE);
		}

		// Remove debug trace
		Dump.debug = false;

		// Built after setContentView because buildMapController looks up R.id.map.
		mMapController = buildMapController();

		// To do after set map view
		mAdapter = createPOIAdapter();
		mListView = (ListView) findViewById(R.id.list);
		if (mListView != null) {
			mListView.setDividerHeight(getListDividerHeight());
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					onPOISelected(mAdapter.getItem(index));

				}

			});
		}

		// mMapMode starts false, so this call does nothing unless startWithMapMode returns true.
		// In list mode the list is filled in onStart.
		switchView(startWithMapMode(), false);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Checked with get because getInt would return 0 for a missing key. Only when
			// returnValue is present is the switch button shown, labelled with "switchName".
			if (extras.get("returnValue") != null) {
				returnValue = extras.getInt("returnValue");

				// Set button visible
				Button btn = (Button) findViewById(R.id.switch_btn);
				if (btn != null) {
					btn.setVisibility(View.VISIBLE);
					btn.setText(extras.getString("switchName"));
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Make it easy for the gc to work here
		mListView = null;
		mAdapter = null;
		tourIndexes = null;
		mSegmentedControl = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Not saved for distance-sorted lists, since updateList scrolls those back to the top
		// anyway.
		if (!sortByLocation() && mListView != null) {
			mSavedPosition = mListView.getFirstVisiblePosition();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list and the map are both cleared on stop and refilled by onStart.
		mAdapter.clear();
		if (mMapController != null) {
			mMapController.clear();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refills the view for the current mode before restoring the saved scroll position.
		updateCurrentPOIView(mMapMode, getCurrentPOIList());
		if (mSavedPosition != NO_POSITION) {
			mListView.setSelectionFromTop(mSavedPosition, 0);
		}
		if (isShowingPOIDialog() && mMapController != null) {
			mMapController.showPins(false, getCurrentDialogPOI(), 0);
		}
	}

	protected List<POI> getCurrentPOIList() {
		int tour = 0;
		int tab_idx = 0;
		if (null != mSegmentedControl) {
			// A negative selected index, such as -1, is clamped to 0, so the first tab is used.
			tab_idx = Math.max(0, mSegmentedControl.getSelectedIndex());
			
			if (tourIndexes.length <= 1) {
				mSegmentedControl.setVisibility(View.GONE);
			}
		}
		// An out-of-range tab leaves tour at 0, which is tour index 0 rather than the first tab's
		// tour.
		if (tab_idx >= 0 && tab_idx < tourIndexes.length) {
			tour = tourIndexes[tab_idx];
		}
		
		

		Tour t = ((Globals) Application.getContext()).appContent
				.getTourWithIdx(tour);
		// When sorting applies, Collections.sort reorders the list returned by getPOIs itself.
		List<POI> ret = t.getPOIs();
		if (sortByLocation()) {
			Location loc = getUserLocation();
			// With no known location, the tour's own order is kept.
			if (null != loc) {
				Collections.sort(ret, new POI.LocationComparator(loc));
			}
		}
		return ret;
	}

	void updateCurrentPOIView(boolean mapMode, List<POI> poi_list) {
		if (mapMode) {
			updateMap(poi_list);
		} else {
			updateList(poi_list);
		}

	}

	/**
	 * Clears whichever view is not in use: the adapter in map mode, the controller in list mode.
	 */
	void clearOtherPOIView(boolean mapMode) {
		if (mapMode && mAdapter != null) {
			mAdapter.clear();
		} else if (mMapController != null) {
			mMapController.clear();
		}
	}

	
	/**
	 * Does nothing when the layout has no list view.
	 */
	protected void updateList(List<POI> poi_list) {		
		if (null != mListView) {
			mAdapter.clear();
			for (POI aPOI : poi_list) {
				mAdapter.add(aPOI);
			}
			if (sortByLocation()) {
				// After a distance sort the list jumps back to its top.
				mListView.setSelectionAfterHeaderView();
			}
		}
	}

    public void onClickRefresh(View v) {
    	updateCurrentPOIView(mMapMode, getCurrentPOIList());
    }

	/**
	 * Swaps in a new controller, refills the current view from getCurrentPOIList and reapplies the
	 * dialog pin state if the POI dialog is open.
	 */
	void forcedUpdateMap(List<POI> poi_list) {
		mMapController = null;
		mMapController = buildMapController();
		updateCurrentPOIView(mMapMode, getCurrentPOIList());
		if (isShowingPOIDialog() && mMapController != null) {
			mMapController.showPins(false, getCurrentDialogPOI(), 0);
		}
	}

	/**
	 * Hands the POIs and the selected tour to the controller and places the user pin, then loads
	 * the map.
	 */
	protected void updateMap(List<POI> poi_list) {
		if (mMapController != null) {
			int tour = 0;
			int tab_idx = 0;
			/*
			 * Check out what tour to show
			 */
			tab_idx = mSegmentedControl != null ? Math.max(0, mSegmentedControl.
					getSelectedIndex()) : 0;
			
			if (tab_idx >= 0 && tab_idx < tourIndexes.length) {
				tour = tourIndexes[tab_idx];
			}
			Tour t = ((Globals) Application.getContext()).appContent
					.getTourWithIdx(tour);
			mMapController.setPOIListForTour(poi_list, t);
			mMapController.setUserPinPosition(getUserLocation(), false);
			mMapController.load();
		}
	}

	/**
	 * Resolves the selected tab to its tour with the same clamping and tour-0 fallback as
	 * getCurrentPOIList.
	 */
	protected Tour getCurrentTour() {
		int tour = 0;
		int tab_idx = 0;
		if (mSegmentedControl != null) {
			tab_idx = Math.max(0, mSegmentedControl.getSelectedIndex());
		}
		if (tab_idx >= 0 && tab_idx < tourIndexes.length) {
			tour = tourIndexes[tab_idx];
		}
		return ((Globals) Application.getContext()).appContent
				.getTourWithIdx(tour);
	}
	
	protected String getIdMap() {
		Tour t = getCurrentTour();
		// The current tour's map index as a decimal string.
		return Integer.toString(t.mapIdx);
	}

	@Override
	public void onClickPin(POIMapController controller, POIPin view) {
		Bundle bundle = new Bundle();
		bundle.putInt(DIALOG_ARG_POI_IDX, view.getPOI().getIdx());
		showDialog(DIALOG_POI, bundle);
	}

	@Override
	protected void onPOISelected(POI poi) {
		// In map mode the two-argument overload gets "hide_map_button" set to true. In list mode
		// the base behaviour applies.
		if (mMapMode) {
			Bundle b = new Bundle();
			b.putBoolean("hide_map_button", true);
			onPOISelected(poi, b);
		} else {
			super.onPOISelected(poi);
		}
	}

	public void onTabChanged(SegmentedControl controller,
			int selectedButtonIndex, int oldSelectedButtonIndex,
			Button selectedButton, Button oldSelectedButton) {

		TextView tv = (TextView) findViewById(R.id.titlebar_title);
		if (null != tv) {
			// The title takes the selected tab's label, then the current view is refilled for the
			// newly selected tour.
			tv.setText(selectedButton.getText());
		}
		updateCurrentPOIView(mMapMode, getCurrentPOIList());
	}

	public void onClickMapButton(View v) {
		switchView(!mMapMode, true);
	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise it fills the new view first, updates
	 * labels and the refresh button, then swaps visibility.
	 */
	protected void switchView(boolean mapMode, boolean animated) {
		if (mapMode != mMapMode) {
			mMapMode = mapMode;
			updateCurrentPOIView(mapMode, getCurrentPOIList());
			TextView titleText = (TextView) findViewById(R.id.titlebar_title);
			if (titleText != null) {
				// The title names the current mode, while the button names the mode it switches
				// to.
				titleText.setText(mapMode ? R.string.map : R.string.list);
				titleText.setVisibility(View.VISIBLE);
			}

			Button switchButtonText = (Button) findViewById(R.id.map_btn);
			if (switchButtonText != null) {
				switchButtonText.setText(mapMode ? R.string.list : R.string.map);
			}

			ImageButton refreshBtn = (ImageButton) findViewById(R.id.btn_refresh);
			if (refreshBtn != null) {
				// Refresh is disabled in map mode. onPrepareOptionsMenu hides the menu item too.
				refreshBtn.setEnabled(!mapMode);
			}

			final View mapContainer = findViewById(getMapContainerIdentifier());
			if (animated) {

				int duration = getResources().getInteger(
						R.integer.config_visit_crossfade_duration);
				Animation anim = null;
				// Only the list container is animated. It fades out when going to the map and
				// fades in when going back to the list, over the map container.
				if (mapMode) {
					anim = new AlphaAnimation(1.0f, 0.0f);
				} else {
					anim = new AlphaAnimation(0.0f, 1.0f);
				}
				anim.setDuration(duration);
				anim.setFillBefore(true);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (mapContainer != null) {
							// The map container is shown when the fade starts, so it sits under
							// the list as it fades.
							mapContainer.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// At the end the final visibilities are set and only then is the other
						// view cleared, so the list keeps its rows while fading out.
						if (mapContainer != null) {
							mapContainer.setVisibility(mapMode ? View.VISIBLE
									: View.GONE);
						}
						getListViewContainer().setVisibility(
								!mapMode ? View.VISIBLE : View.GONE);
						clearOtherPOIView(mapMode);
					}
				});
				// The list is made visible first so that its fade-in can be seen.
				getListViewContainer().setVisibility(View.VISIBLE);
				getListViewContainer().startAnimation(anim);
			} else {
				// Without animation, visibility changes and the other view is cleared at once.
				if (mapContainer != null) {
					mapContainer.setVisibility(mapMode ? View.VISIBLE
							: View.GONE);
				}
				View listContainer = getListViewContainer();
				if (listContainer != null) {
					listContainer.setVisibility(!mapMode ? View.VISIBLE
							: View.GONE);
				}
				clearOtherPOIView(mapMode);
			}

		}

	}

	@Override
	public boolean needsUserLocation() {
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d, Bundle bundle) {
		super.onPrepareDialog(id, d, bundle);
		switch (id) {
		case DIALOG_POI:
			if (mMapController != null) {
				mMapController.showPins(false, getCurrentDialogPOI(), 500);
			}
			break;
		}
	}

	@Override
	protected void onDismissDialogPOI(POI poi) {
		if (mMapController != null) {
			mMapController.showPins(true, poi, 500);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		if (mMapController != null) {
			mMapController.setUserPinPosition(location, true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem refresh_item = menu.findItem(R.id.menu_refresh);
		if (refresh_item != null) {
			// Refresh only makes sense for the list, so it is hidden in map mode.
			refresh_item.setVisible(!mMapMode);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == R.id.menu_refresh) {
			onClickRefresh(null);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	protected View getListViewContainer() {
		// The default container is the ListView itself. Subclasses can return a wrapping view
		// instead.
		return mListView;
	}
	
	@Override
	public void onUserInteraction(POIMapController controller) {
	}
	
	public int getSegmentedControlIndex() {
		// Returns the raw selected index, which getCurrentPOIList and getCurrentTour clamp but
		// this method does not.
		return mSegmentedControl.getSelectedIndex();
	}

}
