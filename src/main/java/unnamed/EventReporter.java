/*
 * Resolves a string resource id to the event name through startPageByResId, then records it like
 * any named event.
 */
package unnamed;

/**
 * Another name for EventTracker, kept for its callers; report also takes the event name as a
 * string resource.
 */
public class EventReporter extends EventTracker {

    public static void report(int nameResId, Object owner) {
        startPageByResId(nameResId, owner);
    }
}
