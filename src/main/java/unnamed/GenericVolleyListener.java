package unnamed;

import unnamed.ResponseCallbacks.ErrorListener;
import unnamed.ResponseCallbacks.ResponseListener;

/**
 * Subclasses must implement both the success and the error callbacks.
 */
public abstract class GenericVolleyListener<T> implements ErrorListener, ResponseListener<T> {

}
