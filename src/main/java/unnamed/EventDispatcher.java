package unnamed;

/**
 * Another name for EventBus, kept for its callers (getDefault()/getInstance() give the one bus).
 */
public class EventDispatcher extends EventBus {
}
