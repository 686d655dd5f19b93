/*
 * Every public entry point leads to startPageByName, which passes the name to AnalyticsTracker
 * together with the owner when the owner implements AnalyticsNameProvider. The other methods are
 * aliases: they differ only in name, in passing no owner, or in resolving the name from a string
 * resource.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * Records analytics events on the device (AnalyticsTracker), named after the screen or
 * component given as owner when it names itself (AnalyticsNameProvider); stored events go to the
 * app's own statistics server through AnalyticsUploader.
 */
public class EventTracker {

    public static void startPageByName(String name, Object owner) {
        // An owner that does not implement AnalyticsNameProvider, null included, is passed on as
        // null.
        AnalyticsTracker.getInstance().onEvent(name,
                owner instanceof AnalyticsNameProvider ? (AnalyticsNameProvider) owner : null);
    }

    public static void startPageByResId(int nameResId, Object owner) {
        // The name is resolved through the application's global context, so no Activity is needed;
        // an unknown id throws Resources.NotFoundException.
        startPageByName(LeshangxueApplication.getGlobalContext().getString(nameResId), owner);
    }

    public static void trackEvent(String name, Object owner) {
        startPageByName(name, owner);
    }

    public static void onEvent(String name, Object owner) {
        startPageByName(name, owner);
    }

    public static void onEvent(String name) {
        startPageByName(name, null);
    }

    public static void track(String name) {
        startPageByName(name, null);
    }

    public static void report(String message, Object owner) {
        startPageByName(message, owner);
    }

    /**
     * Called when no screen is in the foreground any more: sends the stored events when online.
     */
    public static void startSession() {
        AnalyticsUploader.getInstance().uploadIfOnline();
    }
}
