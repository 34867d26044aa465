/*
 * Screen without a linked map that needs no user location.
 */
package fr.solrivo.SmartGuide.activity;

import fr.solrivo.mapguide.activity.POIMapActivity;

public class PlayerToMapActivity extends POIMapActivity {
	
	@Override
	protected boolean useLinkedMap() {
		return false;
	}
	@Override
	public boolean needsUserLocation() {
		return false;
	}
}
