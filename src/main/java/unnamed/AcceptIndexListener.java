package unnamed;

/**
 * Marks the adapters that track which answer is being accepted.
 */
public interface AcceptIndexListener {
}
