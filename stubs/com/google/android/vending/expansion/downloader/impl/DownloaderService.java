/*
 * Plain stand-in for the APK-expansion download service (not served by any registry). The real
 * one asks Google Play's licence server for the files to download; that server can't be had, and
 * this stand-in's licence check always refuses, so a required download ends in the unlicensed
 * failure state. It runs in this process: clients reach it through its messenger.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private static int sState = IDownloaderClient.STATE_IDLE;
	private static final List<Messenger> sClients = new ArrayList<Messenger>();
	private static Messenger sMessenger;

	/**
	 * A download is required whenever this is called (the caller checked the files first). The
	 * licence check runs at once and is refused.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			String serviceClassPackage, String serviceClassName) throws PackageManager.NameNotFoundException {
		// The package lookup serves only to throw NameNotFoundException; the pending intent and
		// service names are ignored, where the library passes the intent to the named service and
		// starts it.
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
	}

	private static void setState(int state) {
		sState = state;
		for (Messenger client : new ArrayList<Messenger>(sClients))
			sendState(client);
	}

	private static void sendState(Messenger client) {
		try {
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, sState, 0));
		} catch (RemoteException e) {
			sClients.remove(client);
		}
	}

	public static synchronized Messenger getMessenger() {
		if (sMessenger == null) {
			sMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
						if (!sClients.contains(msg.replyTo))
							sClients.add(msg.replyTo);
						sendState(msg.replyTo);
					} else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD) {
						// Continuing means checking the licence again, which is refused again.
						setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
					}
				}
			});
		}
		return sMessenger;
	}

	public static void removeClient(Messenger client) {
		sClients.remove(client);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getMessenger().getBinder();
	}
}
