/*
 * Base class for a server answer's status and message, which subclasses supply. getCode is only a
 * second name for getStatus.
 */
package unnamed;

/**
 * The status and message the server puts in the meta part (or first element) of an answer.
 */
public abstract class ApiResponse {
    public abstract int getStatus();

    public abstract String getMessage();

    /**
     * The status under the name some screens read it by.
     */
    public int getCode() {
        return getStatus();
    }
}
