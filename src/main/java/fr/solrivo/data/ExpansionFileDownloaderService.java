package fr.solrivo.data;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file download service, started by BaseActivity and by
 * ExpansionFileAlarmReceiver.
 */
public class ExpansionFileDownloaderService extends DownloaderService {
}
