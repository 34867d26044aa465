/*
 * Handles an alarm broadcast for the expansion file download. It takes the PendingIntent carried
 * in the intent and asks DownloaderService to start ExpansionFileDownloaderService for this
 * package if a download is still required.
 */
package fr.solrivo.data;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionFileAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    try {
	        PendingIntent pendingIntent = intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
	        DownloaderService.startDownloadServiceIfRequired(context, pendingIntent, context.getPackageName(), ExpansionFileDownloaderService.class.getName());
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        // A package name lookup failure is only logged, and the broadcast ends without
	        // starting anything.
	        Log.e(this.getClass().getName(), "Could not start download service", e);
	    }		
	}
}
