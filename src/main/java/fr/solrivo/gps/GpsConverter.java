/*
 * Maps GPS positions to map positions using three calibration pairs.
 */
package fr.solrivo.gps;

import android.graphics.PointF;

import fr.solrivo.deepzoom.PositionConverter;

/**
 * GPS to map position, through the three-point transform of PositionConverter: each map
 * position is paired with its GPS position.
 */
public class GpsConverter extends PositionConverter {
	public GpsConverter(PointF p0, GpsPoint g0, PointF p1, GpsPoint g1, PointF p2, GpsPoint g2) {
		// Each GPS point goes first and its map position second, the reverse of this constructor's
		// order.
		super(g0, p0, g1, p1, g2, p2);
	}

	public PointF gpsToPosition(GpsPoint gps) {
		return convert(gps);
	}
}
