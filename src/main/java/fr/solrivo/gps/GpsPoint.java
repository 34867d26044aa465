/*
 * Wraps a latitude and longitude in a PointF so PositionConverter can take it as a point.
 */
package fr.solrivo.gps;

import android.graphics.PointF;

/**
 * A GPS position as a point: x holds the latitude and y the longitude, as
 * CalibrationPoint.coordinate() gives them.
 */
public class GpsPoint extends PointF {
	public GpsPoint(float latitude, float longitude) {
		super(latitude, longitude);
	}
}
