package unnamed;

import com.android.volley.VolleyError;

/**
 * Listener for both outcomes of a request; subclasses override what they need. A failure reaches
 * onError, and from there onFailure.
 */
public abstract class ResponseListener<T> extends GenericVolleyListener<T> {

    @Override
    public void onError(VolleyError error) {
        onFailure(error);
    }

    public void onFailure(VolleyError error) {
    }
}
