/*
 * Plain stand-in for Google Play services (served only as AARs): the transition that the
 * on-device location host hands to a geofence's PendingIntent, read back from its intent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
	static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
	static final String EXTRA_GEOFENCES = "com.google.android.gms.location.EXTRA_GEOFENCES";

	private final int mTransition;
	private final List<Geofence> mTriggeringGeofences;

	private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
		mTransition = transition;
		mTriggeringGeofences = triggeringGeofences;
	}

	@SuppressWarnings("unchecked")
	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
				(List<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCES));
	}

	static Intent toIntent(int transition, ArrayList<Geofence> triggeringGeofences) {
		return new Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_GEOFENCES, triggeringGeofences);
	}

	public int getGeofenceTransition() {
		return mTransition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return mTriggeringGeofences;
	}
}
