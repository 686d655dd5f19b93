package unnamed;

import com.android.volley.VolleyError;

import unnamed.VolleyCallbacks.ErrorListener;
import unnamed.VolleyCallbacks.ResponseListener;

/**
 * Both Volley listeners in one: a subclass implements the success callback (onResponse or
 * onSuccess) and the error callback (onErrorResponse, onError or onFailure). A failure reaches
 * onError, and from there onFailure.
 */
public abstract class GenericVolleyListener<T> implements ErrorListener, ResponseListener<T> {

    @Override
    public void onError(VolleyError error) {
        onFailure(error);
    }

    public void onFailure(VolleyError error) {
    }
}
