/*
 * An ImageView that holds one POI object through a plain getter and setter, adding no drawing or
 * behavior of its own to ImageView.
 */
package fr.solrivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import fr.solrivo.data.POI;

public class POIPin extends ImageView {

	POI mPOI;

	public POIPin(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public POIPin(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public POIPin(Context context) {
		super(context);
	}
	
	public POI getPOI() {
		return mPOI;
	}

	public void setPOI(POI mPOI) {
		this.mPOI = mPOI;
	}

}
