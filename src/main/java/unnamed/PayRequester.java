/*
 * Static access point only: the private constructor prevents instances, and getInstance returns
 * WBNetWorkManager's shared instance.
 */
package unnamed;

/**
 * The payment screens' name for the whiteboard/payment requests; the requests themselves live in
 * WBNetWorkManager.
 */
public class PayRequester {

    private PayRequester() {
    }

    public static WBNetWorkManager getInstance() {
        return WBNetWorkManager.getInstance();
    }
}
