/*
 * Stand-in for the APK-expansion downloader library (not served by any registry): sends a
 * client's requests to the download service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 2;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			@Override
			public void requestContinueDownload() {
				send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				send(msg);
			}

			private void send(Message msg) {
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
