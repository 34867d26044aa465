/*
 * Plain stand-in for the Estimote SDK 0.x (not served by any registry): one ranged beacon, with
 * its signal strength and its calibrated power at one metre.
 */
package com.estimote.sdk;

public class Beacon {
	private final int mMinor;
	private final int mMeasuredPower;
	private final int mRssi;

	public Beacon(int minor, int measuredPower, int rssi) {
		mMinor = minor;
		mMeasuredPower = measuredPower;
		mRssi = rssi;
	}

	public int getMinor() {
		return mMinor;
	}

	public int getMeasuredPower() {
		return mMeasuredPower;
	}

	public int getRssi() {
		return mRssi;
	}
}
