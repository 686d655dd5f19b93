/*
 * Implementers must supply onConnect(int). The four other callbacks are no-op defaults, so an
 * implementer overrides only the steps it needs.
 */
package unnamed;

/**
 * Connection callbacks. HMSAgent.connect reports its result through onConnect(int) (0 =
 * connected); the whiteboard screen (WhiteBoardBaseActivity) reports the steps of a session
 * through the others, which do nothing unless overridden.
 */
public interface ConnectCallback {
    void onConnect(int result);

    default void onConnect() {
    }

    default void onAccepted() {
    }

    default void onReadyToStart() {
    }

    default void onInviteAcked() {
    }
}
