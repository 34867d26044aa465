/*
 * Stand-in for the APK-expansion downloader library (not served by any registry): hands the
 * download service's messages on to a client.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;

	/** The stub connects the client to the download service that runs in this process. */
	public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
					client.onDownloadStateChanged(msg.arg1);
				} else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
					client.onDownloadProgress((DownloadProgressInfo) msg.obj);
				}
			}
		});
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				// The service class is ignored and the client gets the in-process messenger at
				// once, where the library binds that service first.
				client.onServiceConnected(DownloaderService.getMessenger());
			}

			@Override
			public void disconnect(Context c) {
				DownloaderService.removeClient(messenger);
			}
		};
	}
}
