/*
 * Lets a message view holder take a listener and report whether it is selected or expanded.
 */
package unnamed;

/**
 * Actions that holders support
 */
public interface MessageActions {
    void setListener(HolderListener listener);

    boolean isSelected();

    boolean isExpanded();
}
