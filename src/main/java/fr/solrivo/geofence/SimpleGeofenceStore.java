/*
 * Keeps no state; the constructor takes a context and ignores it.
 */
package fr.solrivo.geofence;

import android.content.Context;

/**
 * Storage for the geofences of a screen. The screens keep their geofences themselves, so it holds
 * nothing yet.
 */
public class SimpleGeofenceStore {
	public SimpleGeofenceStore(Context context) {
	}
}
