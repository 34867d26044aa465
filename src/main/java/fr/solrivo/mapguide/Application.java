/*
 * Keeps one process-wide application Context for static lookup; initialize stores it only on the
 * first call, and getContext returns null until then.
 */
package fr.solrivo.mapguide;

import android.content.Context;

public abstract class Application {
    public static final String XMLNS = "http://schemas.android.com/apk/lib/fr.solrivo";

    private static Context sApplicationContext;

    public static void initialize(Context context) {
        if (sApplicationContext == null) {
            sApplicationContext = context.getApplicationContext();
        }
    }

    public static Context getContext() {
        return sApplicationContext;
    }
}
