package unnamed;

/**
 * Posted on the app's event bus when the main tabs are to be rebuilt; MainActivity sets up
 * its tabs again and refreshes the red points on it.
 */
public class CollectionChangedEvent {
}
