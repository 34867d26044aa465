/*
 * Shows a single POI on a map, found from the "poi_idx" and "tour_idx" intent extras in the global
 * app content and drawn by a MapDescriptionPOIMapController. onCreate resolves the POI and builds
 * the controller. onStart loads the map and places the pins, and onStop clears them. Tapping a pin
 * opens the POI dialog. onPrepareDialog then puts the pins into the dialog state, and
 * onDismissDialogPOI switches them back. Location updates move the user pin.
 */
package fr.solrivo.mapguide.activity;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.deepzoom.CaptionsLayout;
import fr.solrivo.deepzoom.ScreenLayout;
import fr.solrivo.mapcontroller.MapDescriptionPOIMapController;
import fr.solrivo.mapcontroller.POIMapController;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.view.POIPin;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one POI on a map. Tapping its pin opens the POI dialog, and the pins switch
 * between the dialog state and the normal state as that dialog opens and closes.
 */
public class POIMapActivity extends BaseActivity implements
		POIMapController.MapControllerListener {

	CaptionsLayout mCaptionsLayout;
	protected POI mPOI;
	POIMapController mMapController;
	ImageView mUserPinImage;

	@Override
	protected int getMainLayout() {
		return R.layout.poi_map;
	}

	protected boolean useLinkedMap() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// getIntExtra falls back to 0 when the extra is missing, so a missing poi_idx looks up POI
		// id 0.
		Integer poi_idx = i.getIntExtra("poi_idx", 0);
		Integer tour_idx = i.getIntExtra("tour_idx", 0);
		mPOI = ((Globals) Application.getContext()).appContent
				.getPOIById(poi_idx);
		currentTour = ((Globals) Application.getContext()).appContent
				.getTourWithIdx(tour_idx);

		// For an unknown POI the activity finishes before any content view or map controller is
		// created.
		if (null == mPOI) {
			Log.e(TAG(), String.format("Unknown POI id %s", poi_idx == null ? "null" : poi_idx));
			finish();
		} else {
			setContentView(getMainLayout());
			TextView text = (TextView) findViewById(R.id.titlebar_title);
			if (null != text) {
				text.setText(mPOI.getTitle());
			}
			mMapController = buildMapController();
			
			int option_color = i.getIntExtra("background_color",-1);
			// apply the background color if one was given
			if (-1 != option_color) {
				View root = findViewById(R.id.root);
				if (root != null) {
					root.setBackgroundColor(option_color);
				}
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mMapController.clear();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mMapController.load();
		// When the activity restarts with the POI dialog still open, the pins go straight into the
		// dialog state with a 0 third argument instead of the 500 used when the dialog opens.
		if (isShowingPOIDialog()) {
			mMapController.showPins(false, getCurrentDialogPOI(), 0);
		} else {
			mMapController.showPins(true, null, 0);
		}
		// The user pin starts at the last known location. Later moves come through
		// onLocationChanged, which passes true.
		mMapController.setUserPinPosition(getUserLocation(), false);
	}

	/**
	 * The POI needs at least one map point. The map is the first one, in map-point order, whose
	 * map index resolves in the app content.
	 */
	protected POIMapController buildMapController() {
		List<POI> poi_list = new ArrayList<POI>();
		poi_list.add(mPOI);
		Media.Map aMap;
		aMap = ((Globals) Application.getContext()).appContent
				.getMapWithIdx(mPOI.getMapPoints().get(0).getMapIdx());
		if (aMap == null) {
			// Index 0 was already tried above. If no map point resolves, aMap stays null and is
			// passed to the controller as is.
			for (int i = 1; i < mPOI.getMapPoints().size(); i++) {
				aMap = ((Globals) Application.getContext()).appContent
						.getMapWithIdx(mPOI.getMapPoints().get(i).getMapIdx());
				if (aMap != null) {
					break;
				}
			}
		}
		POIMapController res = new MapDescriptionPOIMapController(
				aMap, getApplicationContext(), (ScreenLayout) findViewById(R.id.map), this);
		res.setPOIListForTour(poi_list, currentTour);
		return res;
	}

	@Override
	public void onClickPin(POIMapController controller,
			POIPin poiPin) {
		Bundle bundle = new Bundle();
		bundle.putInt(DIALOG_ARG_POI_IDX, poiPin.getPOI().getIdx());
		showDialog(DIALOG_POI, bundle);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d, Bundle bundle) {
		super.onPrepareDialog(id, d, bundle);
		switch (id) {
		case DIALOG_POI:
			View v = d.findViewById(R.id.btn);
			if (v != null) {
				// The dialog's button is hidden when the dialog shows this activity's own POI.
				v.setVisibility(getCurrentDialogPOI().getIdx() == mPOI
						.getIdx() ? View.GONE : View.VISIBLE);
			}
			mMapController.showPins(false, getCurrentDialogPOI(), 500);
			break;
		}
	}

	@Override
	protected void onDismissDialogPOI(POI poi) {
		// The pins return to the normal state once the dialog for poi closes.
		mMapController.showPins(true, poi, 500);
	}

	@Override
	public boolean needsUserLocation() {
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		mMapController.setUserPinPosition(location, true);
	}

	@Override
	public void onUserInteraction(POIMapController controller) {
		
	}

}
