/*
 * Lets callers write NetworkCallbacks.SuccessListener wherever VolleyCallbacks.ResponseListener is
 * expected.
 */
package unnamed;

/**
 * The same listener types as {@link VolleyCallbacks}; the success side is named SuccessListener.
 */
public class NetworkCallbacks extends VolleyCallbacks {

    public interface SuccessListener<T> extends VolleyCallbacks.ResponseListener<T> {
    }
}
