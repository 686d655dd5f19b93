/*
 * Keeps one static Context for the API code to read its settings through. setContext must run
 * before getContext is used, since getContext returns null until then.
 */
package unnamed;

import android.content.Context;

/**
 * Holds the application context that the API settings are read through.
 */
public class ApiConfig {
    private static Context context;

    public static void setContext(Context context) {
        // The application context is preferred, so a short-lived Activity passed in is not held.
        // Only when it is null is the given context kept.
        ApiConfig.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return context;
    }
}
