package unnamed;

/**
 * Another name for the account/share requests of NetworkManager2.
 */
public class RequestManager {

    private RequestManager() {
    }

    public static NetworkManager2 getInstance() {
        return NetworkManager2.getInstance();
    }
}
