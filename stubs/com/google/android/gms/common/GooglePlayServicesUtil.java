/*
 * Plain stand-in for Google Play services (served only as AARs), the on-device host. The
 * stand-in is present, so it answers that the services are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
