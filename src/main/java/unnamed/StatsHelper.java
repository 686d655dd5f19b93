package unnamed;

/**
 * Another name for EventTracker, kept for its callers.
 */
public class StatsHelper extends EventTracker {
}
