package unnamed;

import unnamed.VolleyCallbacks.ErrorListener;
import unnamed.VolleyCallbacks.ResponseListener;

/**
 * Subclasses must implement both the success and the error callbacks.
 */
public abstract class GenericVolleyListener<T> implements ErrorListener, ResponseListener<T> {

}
