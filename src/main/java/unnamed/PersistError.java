/*
 * Both constructors pass straight to VolleyError, so this error travels through Volley's error
 * listeners.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * A response arrived but could not be stored.
 */
public class PersistError extends VolleyError {
    public PersistError() {
    }

    public PersistError(String message) {
        super(message);
    }
}
