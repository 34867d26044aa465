/*
 * Assembles a query-string hit of device fields from the app's HelpersHardware, appends the
 * optional event and sub-event, and logs it at info level.
 */
package fr.solrivo.tracking;

import android.content.Context;
import android.util.Log;

import fr.solrivo.common.helpers.HelpersHardware;
import fr.solrivo.mapguide.Globals;

/**
 * Builds a tracking hit from the device snapshot of HelpersHardware and an optional event. The
 * project names no tracking endpoint, so the hit goes to the log.
 */
public class Tracking {
	private static final String TAG = "Tracking";

	private Context mContext;

	public Tracking(Context context) {
		mContext = context;
	}

	public void fireProxyTracker() {
		fireProxyTrackerWithEvent(null, null);
	}

	public void fireProxyTrackerWithEvent(String event, String subEvent) {
		Log.i(TAG, buildHit(event, subEvent));
	}

	String buildHit(String event, String subEvent) {
		// The context must be the Globals application, or the cast fails.
		HelpersHardware hw = ((Globals) mContext).helperHardware;
		StringBuilder hit = new StringBuilder()
			.append("platform=").append(hw.getPlatform())
			.append("&version=").append(hw.getVersionNumber())
			.append("&bundle=").append(hw.getBundle())
			.append("&api=").append(hw.getApiLevel())
			.append("&android_id=").append(hw.getAndroidID())
			.append("&reachability=").append(hw.getReachability())
			.append("&language=").append(hw.getLanguage())
			.append("&resolution=").append(hw.getResolution())
			.append("&guid=").append(hw.getGUID());
		// A null event or sub-event is left out, so fireProxyTracker() logs only the device
		// fields. With ("open", null) the hit ends in &event=open.
		if (event != null)
			hit.append("&event=").append(event);
		if (subEvent != null)
			hit.append("&sub_event=").append(subEvent);
		return hit.toString();
	}
}
