/*
 * Asks the location services to drop every geofence registered with the given pending intent, then
 * sends a local broadcast so the screen can react.
 */
package fr.solrivo.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationServices;

/**
 * Removes geofences from the location services and tells the screen, by a local broadcast, that
 * they were deleted.
 */
public class GeofenceRemover {
	private final Activity mActivity;

	public GeofenceRemover(Activity activity) {
		mActivity = activity;
	}

	public void removeGeofencesByIntent(PendingIntent pendingIntent) {
		LocationServices.getGeofencingClient(mActivity).removeGeofences(pendingIntent);
		// Sent right after the request is made, not when it completes. The action and category
		// must match the screen's receiver filter.
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.example.android.geofence.ACTION_GEOFENCES_DELETED")
				.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES"));
	}
}
