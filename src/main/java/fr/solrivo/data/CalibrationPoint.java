package fr.solrivo.data;

import android.graphics.PointF;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/*
 * The calibration point class contains the real world coordinates and image coordinates
 * of a corresponding point
 */

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CalibrationPoint implements Serializable {

	float lng;
	float lat;

	float x;
	float y;

	/**
	 * The PointF x holds lat and y holds lng, the reverse of the field order.
	 */
	public PointF coordinate(){
		return new PointF(lat, lng);
	}

	public PointF point(){
		return new PointF(x, y);
	}

	
}
