/*
 * Registers geofences with the location services, all tied to one pending intent that starts
 * ReceiveTransitionsIntentService, then sends a local broadcast. Passing getRequestPendingIntent()
 * to GeofenceRemover removes them again.
 */
package fr.solrivo.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Registers geofences with the location services and tells the screen, by a local broadcast,
 * that they were added.
 */
public class GeofenceRequester {
	private final Activity mActivity;
	/**
	 * Created on first use and reused, so adding and removing share one intent.
	 */
	private PendingIntent mRequestPendingIntent;

	public GeofenceRequester(Activity activity) {
		mActivity = activity;
	}

	public void addGeofences(List<Geofence> geofences) {
		LocationServices.getGeofencingClient(mActivity).addGeofences(geofences, getRequestPendingIntent());
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.example.android.geofence.ACTION_GEOFENCES_ADDED")
				.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES"));
	}

	/** The intent the location services fire on a transition of these geofences, to ReceiveTransitionsIntentService. */
	public PendingIntent getRequestPendingIntent() {
		if (mRequestPendingIntent == null) {
			Intent transition = new Intent(mActivity, ReceiveTransitionsIntentService.class);
			// Uses request code 0 and FLAG_UPDATE_CURRENT, so a later call for the same service
			// intent yields the same pending intent with its extras updated.
			mRequestPendingIntent = PendingIntent.getService(mActivity, 0, transition, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return mRequestPendingIntent;
	}
}
