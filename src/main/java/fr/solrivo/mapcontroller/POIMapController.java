/*
 * Builds and rebuilds the map screen. load() clears the old views, asks the subclass for tiles,
 * and adds a TilesView under a CaptionsLayout. That layout holds a pin for each placeable POI and
 * one user pin. The POI list, user location and pin state live in fields, so each load() rebuilds
 * the same picture, and setters called before load() take effect then. Zoom and scroll calls go
 * straight to the ScreenLayout.
 */
package fr.solrivo.mapcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.data.POI;
import fr.solrivo.data.Tour;
import fr.solrivo.deepzoom.CaptionsLayout;
import fr.solrivo.deepzoom.ScreenLayout;
import fr.solrivo.deepzoom.TilesView;
import fr.solrivo.geometry.Size;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.view.POIPin;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a tiled map in a ScreenLayout with a pin for each POI and one for the user. The map
 * (a TilesView) is the ScreenLayout's source; the pins sit in a CaptionsLayout stretched over
 * it. Subclasses say where POIs and locations are, as fractions (0..1) of the map's width and
 * height, and which tiles to show.
 */
public abstract class POIMapController {

	/**
	 * Callbacks to the owning screen; each passes this controller, so one listener can serve
	 * several maps.
	 */
	public interface MapControllerListener {
		void onClickPin(POIMapController controller, POIPin pin);

		void onUserInteraction(POIMapController controller);
	}

	/** Alpha of the pins other than the dialog's POI while the POI dialog is open. */
	private static final float DIMMED_PIN_ALPHA = 0.3f;

	private final Context mContext;
	private final ScreenLayout mScreenLayout;
	private final MapControllerListener mListener;

	/**
	 * Replaced by setPOIListForTour and read only by load(), so a new list shows after the next
	 * load().
	 */
	private List<POI> mPOIs = new ArrayList<POI>();
	private Location mUserLocation;
	/**
	 * Pin state and user location survive clear(), so load() reapplies them to the new pins.
	 */
	private boolean mNormalState = true;
	private POI mFocusPOI;

	/**
	 * These views exist only between load() and clear(). Outside that span they are null and mPins
	 * is empty.
	 */
	private TilesView mTilesView;
	private CaptionsLayout mCaptionsLayout;
	private ImageView mUserPin;
	private ImageView mLayer;
	private final List<POIPin> mPins = new ArrayList<POIPin>();

	public POIMapController(Context context, ScreenLayout screenLayout, MapControllerListener listener) {
		mContext = context;
		mScreenLayout = screenLayout;
		mListener = listener;
		// Every user interaction the ScreenLayout reports is passed on to the listener together
		// with this controller.
		mScreenLayout.setWatcher(new ScreenLayout.Watcher() {
			@Override
			public void onUserInteraction() {
				mListener.onUserInteraction(POIMapController.this);
			}
		});
	}

	/** Position of a location as fractions of the map, or null when it can't be placed. */
	public abstract PointF getPosition(Location location);

	/** Position of a POI as fractions of the map, or null when it can't be placed. */
	public abstract PointF getPosition(POI poi);

	/** Tiles by level (smallest first), row and column; null when there is no map. */
	public abstract BitmapProvider[][][] getMapTiles();

	public abstract int getMapMaxZoom();

	/** (Re)builds the map, the pins and the user pin from the current tiles and POIs. */
	public void load() {
		// Clearing first lets load() be called again, for a new POI list or tour, without stacking
		// views.
		clear();
		BitmapProvider[][][] tiles = getMapTiles();
		// No tiles means no map: the screen is left empty and mPins stays empty.
		if (tiles == null || tiles.length == 0)
			return;
		mScreenLayout.setMaxZoom(getMapMaxZoom());
		mTilesView = new TilesView(mContext);
		mTilesView.setTiles(tiles);
		// Index 0 puts the tiles under the captions layout added at index 1, so pins draw on top
		// of the map.
		mScreenLayout.addView(mTilesView, 0, new ScreenLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true));
		mCaptionsLayout = new CaptionsLayout(mContext);
		mScreenLayout.addView(mCaptionsLayout, 1, new ScreenLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true));

		for (final POI poi : mPOIs) {
			PointF position = getPosition(poi);
			// An unplaceable POI is skipped, so mPins can be shorter than mPOIs and holds only
			// pins that are on screen.
			if (position == null)
				continue;
			final POIPin pin = new POIPin(mContext);
			pin.setPOI(poi);
			int pinResource = poi.getPinResource();
			// A pin resource of 0 means the POI has none, and the default pin is used.
			pin.setImageResource(pinResource != 0 ? pinResource : R.drawable.map_pin);
			pin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onClickPin(POIMapController.this, pin);
				}
			});
			mCaptionsLayout.addView(pin, new CaptionsLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, position.x, position.y));
			mPins.add(pin);
		}
		// Added after the POI pins, so it draws above them. It starts at 0, 0 and is moved by
		// setUserPinPosition.
		mUserPin = new ImageView(mContext);
		mUserPin.setImageResource(R.drawable.geoloc);
		mCaptionsLayout.addView(mUserPin, new CaptionsLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
		setUserPinPosition(mUserLocation, false);
		// A duration of 0 applies the saved state to the fresh pins at once.
		showPins(mNormalState, mFocusPOI, 0);
	}

	/** Releases the map views and their bitmaps. */
	public void clear() {
		// Both layouts are created together in load(), so checking the tiles view covers the
		// captions layout too.
		if (mTilesView != null) {
			mTilesView.clearBitmaps();
			mScreenLayout.removeView(mTilesView);
			mScreenLayout.removeView(mCaptionsLayout);
		}
		mTilesView = null;
		mCaptionsLayout = null;
		mUserPin = null;
		mLayer = null;
		mPins.clear();
	}

	/**
	 * The normal state shows every pin; the dialog state dims all but the focused POI's pin.
	 * durationMs animates the change, 0 applies it at once.
	 */
	public void showPins(boolean normalState, POI focusPoi, long durationMs) {
		mNormalState = normalState;
		mFocusPOI = focusPoi;
		for (POIPin pin : mPins) {
			// In the normal state every pin is shown, so focusPoi may be null there. In the dialog
			// state with a null focus, every pin is dimmed. For example, with pins A, B, C and the
			// dialog on B: A and C go to 0.3, while B stays at 1 and is brought to the front.
			boolean shown = normalState || pin.getPOI().equals(focusPoi);
			pin.animate().alpha(shown ? 1f : DIMMED_PIN_ALPHA).setDuration(durationMs);
			if (shown && !normalState)
				pin.bringToFront();
		}
	}

	public void resetZoomAndPosition() {
		mScreenLayout.resetZoomAndPosition();
	}

	public void setPOIListForTour(List<POI> pois, Tour tour) {
		// Copied, so later changes to the caller's list don't reach the map. Each POI is told the
		// tour, which changes the shared POI objects.
		mPOIs = new ArrayList<POI>(pois);
		for (POI poi : mPOIs)
			poi.setCurrentTour(tour);
	}

	/** Places the user pin at the location, or hides it when the location can't be placed. */
	public void setUserPinPosition(Location location, boolean animated) {
		// Saved even before load(), so load() can place the pin once the map exists.
		mUserLocation = location;
		if (mUserPin == null)
			return;
		PointF position = location == null ? null : getPosition(location);
		// Hidden rather than left in place, so an unknown location leaves no stale pin on the map.
		mUserPin.setVisibility(position == null ? View.GONE : View.VISIBLE);
		if (position != null)
			mCaptionsLayout.moveCaptionView(mUserPin, position.x, position.y, animated);
	}

	/** Scrolls to factors in 0..1 of each axis; a negative factor leaves that axis. */
	public void scrollTo(float xFactor, float yFactor, boolean animated) {
		mScreenLayout.setScrollFactors(xFactor, yFactor, animated);
	}

	public void set360(boolean x360, boolean y360) {
		mScreenLayout.set360(x360, y360);
	}

	public float getScrollX() {
		return mScreenLayout.getXScrollFactor();
	}

	public void orientationChanged() {
		mScreenLayout.requestLayout();
	}

	/**
	 * Lays the image content/<layerName> over the whole map, under the pins. size is the map's
	 * full size, which the layer image covers.
	 */
	public void loadLayer(String layerName, Size size) {
		clearLayer();
		// The bitmap is fetched even when there is no map. The application context must be Globals
		// for the cast.
		Bitmap bitmap = ((Globals) mContext.getApplicationContext()).getCustomAssetManager().getGenericBitmap("content/" + layerName);
		if (mCaptionsLayout == null || bitmap == null)
			return;
		mLayer = new ImageView(mContext);
		mLayer.setScaleType(ImageView.ScaleType.FIT_XY);
		mLayer.setImageBitmap(bitmap);
		// Index 0 puts the layer under the pins. It is full size with its centre at 0.5, 0.5 of
		// the map, so it covers the whole map.
		mCaptionsLayout.addView(mLayer, 0, new CaptionsLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0.5f, 0.5f));
	}

	public void clearLayer() {
		// mLayer is set only while the captions layout exists, and clear() resets it, so the
		// removal always has a layout to act on.
		if (mLayer != null)
			mCaptionsLayout.removeView(mLayer);
		mLayer = null;
	}
}
