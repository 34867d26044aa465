/*
 * Plain stand-in for the Estimote SDK 0.x (not served by any registry) and its beacon service.
 * Beacons are a device, so it reports no beacon unless a caller hands some to rangedBeacons().
 */
package com.estimote.sdk;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {
	public interface ServiceReadyCallback {
		void onServiceReady();
	}

	public interface RangingListener {
		void onBeaconsDiscovered(Region region, List<Beacon> beacons);
	}

	private RangingListener mRangingListener;
	private final List<Region> mRanged = new ArrayList<Region>();
	private boolean mConnected;

	public BeaconManager(Context context) {
	}

	/**
	 * Scan timing is ignored in this stub, where the Estimote SDK hands it to its beacon service.
	 */
	public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
	}

	public void setRangingListener(RangingListener listener) {
		mRangingListener = listener;
	}

	/** The stand-in's service is always there, so it is ready at once. */
	public void connect(ServiceReadyCallback callback) {
		mConnected = true;
		callback.onServiceReady();
	}

	public void disconnect() {
		mConnected = false;
		mRanged.clear();
	}

	public void startRanging(Region region) throws RemoteException {
		if (!mConnected)
			throw new RemoteException("not connected");
		mRanged.add(region);
	}

	public void stopRanging(Region region) throws RemoteException {
		mRanged.remove(region);
	}

	/** Whether the region is being ranged. */
	public boolean isRanging(Region region) {
		return mRanged.contains(region);
	}

	/** Reports these beacons, nearest first, to the listener of each ranged region. */
	public void rangedBeacons(List<Beacon> beacons) {
		for (Region region : new ArrayList<Region>(mRanged))
			mRangingListener.onBeaconsDiscovered(region, beacons);
	}
}
