/*
 * Runs on the IntentService worker thread for each transition the location services report. It
 * turns every geofence entered into one local broadcast for the screen.
 */
package fr.solrivo.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions of the location services and tells the screen, by a local
 * broadcast, of each geofence entered, with its request id (a POI idx) as POI_ID.
 */
public class ReceiveTransitionsIntentService extends IntentService {

	public ReceiveTransitionsIntentService() {
		super("ReceiveTransitionsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// Exits and dwells are ignored; only entries reach the screen.
		if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER)
			return;
		// Several geofences entered in one event give one broadcast each, keyed by their request
		// id.
		for (Geofence geofence : event.getTriggeringGeofences())
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.android.geofence.ACTION_GEOFENCE_TRANSITION")
					.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES").putExtra("POI_ID", geofence.getRequestId()));
	}
}
