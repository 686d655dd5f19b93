/*
 * Both notifications carry no data, so the receiver reads the current filter from its own state.
 */
package unnamed;

/**
 * Told by a teacher filter popup when it closed and when a filter choice changed.
 */
public interface FilterCallback {
    void onDismiss();

    void onFilterChanged();
}
