/*
 * An immutable event with a single flag; the final field keeps a posted value from changing under
 * its receivers.
 */
package unnamed;

/**
 * Posted on the EventBus by the class board when the board may (true) or may not (false) zoom
 * by itself; the course screen keeps the last value.
 */
public class AutoZoomEvent {
    public final boolean enabled;

    public AutoZoomEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
