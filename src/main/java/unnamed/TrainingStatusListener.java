package unnamed;

/**
 * Told by TrainingApplier when the chosen teacher turned out unavailable: the first callback for
 * a teacher who went offline (203), the second for a busy teacher (204).
 */
public interface TrainingStatusListener {
    void onApplySucceeded();

    void onApplyFailed();
}
