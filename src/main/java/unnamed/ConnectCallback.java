package unnamed;

/**
 * Result of HMSAgent.connect: rst is the HMS connect result code (0 = connected).
 */
public interface ConnectCallback {
    void onConnect(int rst);
}
