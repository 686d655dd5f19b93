/*
 * Two interfaces with default methods that bridge Volley's listener callbacks to onSuccess and
 * onError. A listener that overrides neither method ignores the response or error.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The app's listener types for Volley requests. Each one is a Volley listener, so it can be
 * handed to any request; a subclass may implement either the Volley method (onResponse /
 * onErrorResponse) or the app's shorter one (onSuccess / onError).
 */
public class VolleyCallbacks {

    public interface ResponseListener<T> extends Response.Listener<T> {
        @Override
        default void onResponse(T response) {
            // A subclass that overrides onResponse skips this forwarding, so its onSuccess is not
            // called.
            onSuccess(response);
        }

        default void onSuccess(T response) {
        }
    }

    public interface ErrorListener extends Response.ErrorListener {
        @Override
        default void onErrorResponse(VolleyError error) {
            onError(error);
        }

        default void onError(VolleyError error) {
        }
    }
}
