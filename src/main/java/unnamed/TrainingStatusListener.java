/*
 * A callback pair for the outcome of a training application: one method for success and one for
 * failure.
 */
package unnamed;

/**
 * Told by TrainingApplier when the chosen teacher turned out unavailable: onApplyFailed for a
 * teacher who went offline (203) or is busy (204).
 */
public interface TrainingStatusListener {
    void onApplySucceeded();

    void onApplyFailed();
}
