/*
 * Plain stand-in for Google Play services (served only as AARs): the geofencing client of the
 * on-device location host. It keeps what is registered, a geofence replacing an earlier one of
 * the same request id, and fires nothing by itself: a caller hands it the device's location.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
	private final Map<String, Geofence> mGeofences = new HashMap<String, Geofence>();
	private final Map<String, PendingIntent> mPendingIntents = new HashMap<String, PendingIntent>();

	/**
	 * Returns no Task and never fails here, unlike Play services.
	 */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent) {
		for (Geofence geofence : geofences) {
			mGeofences.put(geofence.getRequestId(), geofence);
			mPendingIntents.put(geofence.getRequestId(), pendingIntent);
		}
	}

	public void removeGeofences(PendingIntent pendingIntent) {
		mPendingIntents.values().removeAll(Collections.singleton(pendingIntent));
		mGeofences.keySet().retainAll(mPendingIntents.keySet());
	}

	/**
	 * The device is at this location: each registered geofence whose circle holds it fires its
	 * PendingIntent with an enter transition.
	 */
	public void deviceLocation(Context context, Location location) throws PendingIntent.CanceledException {
		float[] distance = new float[1];
		for (Geofence geofence : mGeofences.values()) {
			Location.distanceBetween(geofence.getLatitude(), geofence.getLongitude(), location.getLatitude(), location.getLongitude(), distance);
			// Each call inside the circle fires again, where Play services sends enter only when
			// the device crosses into it.
			if (distance[0] <= geofence.getRadius())
				mPendingIntents.get(geofence.getRequestId()).send(context, 0, GeofencingEvent.toIntent(
						Geofence.GEOFENCE_TRANSITION_ENTER, new ArrayList<Geofence>(Collections.singletonList(geofence))));
		}
	}
}
