/*
 * Plain stand-in for the Estimote SDK 0.x (not served by any registry): a beacon region, where a
 * null UUID, major or minor matches any beacon.
 */
package com.estimote.sdk;

public class Region {
	private final String mIdentifier;
	private final String mProximityUUID;
	private final Integer mMajor;
	private final Integer mMinor;

	public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
		mIdentifier = identifier;
		mProximityUUID = proximityUUID;
		mMajor = major;
		mMinor = minor;
	}

	@Override
	public String toString() {
		return mIdentifier + " " + mProximityUUID + " " + mMajor + " " + mMinor;
	}
}
