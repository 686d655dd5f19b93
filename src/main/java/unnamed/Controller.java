package unnamed;

/**
 * This interface contains 3 methods:
 * {@link #start()}, {@link #stop()} and {@link #release()}.
 */
public interface Controller {
    /**
     * Start the runnable.
     */
    void start();

    /**
     * Stop the runnable.
     */
    void stop();

    /**
     * Release all the resources.
     */
    void release();
}
