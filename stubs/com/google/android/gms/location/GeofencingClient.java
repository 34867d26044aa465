/*
 * Plain stand-in for Google Play services (served only as AARs): the geofencing client of the
 * on-device location host. It keeps what is registered, by the PendingIntent that a transition
 * would fire, and fires nothing by itself.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
	private final Map<PendingIntent, List<Geofence>> mRegistered = new HashMap<PendingIntent, List<Geofence>>();

	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent) {
		if (!mRegistered.containsKey(pendingIntent))
			mRegistered.put(pendingIntent, new ArrayList<Geofence>());
		mRegistered.get(pendingIntent).addAll(geofences);
	}

	public void removeGeofences(PendingIntent pendingIntent) {
		mRegistered.remove(pendingIntent);
	}

	/** What is registered for this PendingIntent, or null. */
	public List<Geofence> getGeofences(PendingIntent pendingIntent) {
		return mRegistered.get(pendingIntent);
	}
}
