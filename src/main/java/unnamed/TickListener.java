/*
 * onProgress receives the counts 1 to size, and onFinished follows right after the last one.
 */
package unnamed;

/**
 * Callbacks of TickTimer: each tick's count, then the end.
 */
public interface TickListener {
    void onProgress(int progress);

    void onFinished();
}
