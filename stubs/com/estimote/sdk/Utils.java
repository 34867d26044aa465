/*
 * Plain stand-in for the Estimote SDK 0.x (not served by any registry): how near a beacon is.
 */
package com.estimote.sdk;

public class Utils {
	public enum Proximity { UNKNOWN, IMMEDIATE, NEAR, FAR }
}
