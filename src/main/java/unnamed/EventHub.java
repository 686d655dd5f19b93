package unnamed;

/**
 * Another name for EventBus, kept for its callers (getDefault() gives the one bus).
 */
public class EventHub extends EventBus {
}
