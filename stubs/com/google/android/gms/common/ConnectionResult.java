/*
 * Plain stand-in for Google Play services (served only as AARs), the on-device host.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
