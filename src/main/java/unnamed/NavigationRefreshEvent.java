package unnamed;

/**
 * Posted on the event bus when the pad navigation must start over (another user signed in or out).
 */
public class NavigationRefreshEvent {
}
