package unnamed;

/**
 * The status and message the server puts in the meta part (or first element) of an answer.
 */
public abstract class ApiResponse {
    public abstract int getStatus();

    public abstract String getMessage();
}
