package unnamed;

/**
 * Listener for both outcomes of a request; subclasses override what they need. A failure reaches
 * onError, and from there onFailure (both inherited from GenericVolleyListener).
 */
public abstract class ResponseListener<T> extends GenericVolleyListener<T> {
}
