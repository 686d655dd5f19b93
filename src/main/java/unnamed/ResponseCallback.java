package unnamed;

/**
 * Listener for both outcomes of a request; subclasses override what they need.
 */
public abstract class ResponseCallback<T> extends ResponseListener<T> {
}
