package unnamed;

/**
 * Posted on the event bus when the user's feed collections change, so the collections list reloads.
 */
public class CollectChangedEvent {
}
