/*
 * Forwards action names to EventTracker; logWithMessage joins the name and the message with a
 * colon, so ("share", "{}") logs "share:{}".
 */
package unnamed;

/**
 * Counts named actions as analytics events (see EventTracker).
 */
public class StatisticsReporter {

    public static void log(String name) {
        EventTracker.track(name);
    }

    /**
     * The message (e.g. a JSON text) is kept after the name.
     */
    public static void logWithMessage(String name, String message) {
        EventTracker.track(name + ":" + message);
    }
}
