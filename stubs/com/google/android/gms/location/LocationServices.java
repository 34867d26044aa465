/*
 * Plain stand-in for Google Play services (served only as AARs): the entry to the on-device
 * location host, one per process.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
	private static final GeofencingClient sGeofencingClient = new GeofencingClient();

	public static GeofencingClient getGeofencingClient(Context context) {
		return sGeofencingClient;
	}
}
