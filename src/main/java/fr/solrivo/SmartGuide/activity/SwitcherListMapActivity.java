/*
 * Configures the shared visit list and map screen to open in map mode, unsorted by location, with
 * its own title and background. Each map override looks up the current map by decoding getIdMap(),
 * then asks that map for tiles, the maximum zoom or converted coordinates.
 */
package fr.solrivo.SmartGuide.activity;

import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.data.MapPoint;
import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.activity.VisitAndMapActivity;

public class SwitcherListMapActivity extends VisitAndMapActivity {

	@Override
	public boolean needsUserLocation() {
		return false;
	}

	@Override
	protected PointF getPosition(POI poi) {
		// Integer.decode accepts decimal, hex with 0x or # and octal with a leading 0, and throws
		// NumberFormatException on other text.
		Media.Map map = ((Globals) Application.getContext()).appContent.getMapWithIdx(Integer
				.decode(getIdMap()));
		// Yields null when the map is unknown or the POI has no point on this map, so callers must
		// handle a missing position.
		MapPoint mapPoint = map == null ? null : poi.mapPointForMapNumber(map.idx);
		return mapPoint == null ? null : map.convertPoint((float) mapPoint.getMapX(), (float) mapPoint.getMapY());
	}

	@Override
	protected PointF getPosition(Location location) {
		Media.Map map = ((Globals) Application.getContext()).appContent.getMapWithIdx(Integer
				.decode(getIdMap()));
		// Longitude is passed as x and latitude as y to the map's own conversion.
		return map == null ? null : map.convertPoint((float) location.getLongitude(), (float) location.getLatitude());
	}

	@Override
	protected BitmapProvider[][][] getMapTiles() {
		Media.Map map = ((Globals) Application.getContext()).appContent.getMapWithIdx(Integer
				.decode(getIdMap()));
		return map == null ? null : map.getMapTiles();
	}

	@Override
	protected int getMapMaxZoom() {
		Media.Map map = ((Globals) Application.getContext()).appContent.getMapWithIdx(Integer
				.decode(getIdMap()));
		return map.getMapMaxZoom();
	}

	@Override
	protected boolean sortByLocation() {
		return false;
	}

	@Override
	protected boolean startWithMapMode() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Update activity title
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		if (title != null) {
			title.setText(R.string.title_switcher);
		}

		View rootView = findViewById(R.id.root);
		if (rootView != null) {
			rootView.setBackgroundResource(R.color.map_background_color);
		}
	}
}
