/*
 * Places POIs and the user on one map of the content, converting both through the map's
 * convertPoint. It also supplies that map's tiles and maximum zoom to POIMapController.
 */
package fr.solrivo.mapcontroller;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.data.MapPoint;
import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.deepzoom.ScreenLayout;

/**
 * Map controller bound to one map of the content. With no map it shows nothing.
 */
public class MapDescriptionPOIMapController extends POIMapController {
	private final Media.Map mMap;

	public MapDescriptionPOIMapController(Media.Map map, Context context, ScreenLayout screenLayout, MapControllerListener listener) {
		super(context, screenLayout, listener);
		mMap = map;
	}

	@Override
	public PointF getPosition(Location location) {
		// convertPoint takes the longitude first.
		return mMap == null ? null : mMap.convertPoint((float) location.getLongitude(), (float) location.getLatitude());
	}

	@Override
	public PointF getPosition(POI poi) {
		// A POI with no point on this map gets null, and load() then gives it no pin.
		MapPoint mapPoint = mMap == null ? null : poi.mapPointForMapNumber(mMap.idx);
		return mapPoint == null ? null : mMap.convertPoint((float) mapPoint.getMapX(), (float) mapPoint.getMapY());
	}

	@Override
	public BitmapProvider[][][] getMapTiles() {
		// Null makes load() stop before building any view.
		return mMap == null ? null : mMap.getMapTiles();
	}

	@Override
	public int getMapMaxZoom() {
		// With no map the zoom is 0; load() never reads it then, as it stops on the null tiles.
		return mMap == null ? 0 : mMap.getMapMaxZoom();
	}
}
