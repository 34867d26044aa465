/*
 * Stand-in for the APK-expansion downloader library (not served by any registry): what a client
 * asks of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	void requestContinueDownload();

	void onClientUpdated(Messenger clientMessenger);
}
