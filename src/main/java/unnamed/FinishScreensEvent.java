package unnamed;

/**
 * Posted on the event bus to close every screen derived from BackActionBarActivity.
 */
public class FinishScreensEvent {
}
