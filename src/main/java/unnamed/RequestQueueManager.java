package unnamed;

/**
 * Another name for the app's request queue, NetworkManager, used by the teacher screens.
 */
public class RequestQueueManager {

    private RequestQueueManager() {
    }

    public static NetworkManager getInstance() {
        return NetworkManager.getInstance();
    }
}
