/*
 * Plain stand-in for Google Play services (served only as AARs): a geofence, a circle around a
 * place that the on-device location host watches.
 */
package com.google.android.gms.location;

public interface Geofence {
	String getRequestId();
}
