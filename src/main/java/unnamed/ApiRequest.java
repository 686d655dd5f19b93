package unnamed;

/**
 * Base class providing the url for a request.
 */
public abstract class ApiRequest {
    /**
     * Each request type returns the endpoint it is sent to.
     */
    public abstract String getUrl();
}
