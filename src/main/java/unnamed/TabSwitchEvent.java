/*
 * Immutable event carrying one tab name, set at construction and never changed.
 */
package unnamed;

/**
 * Posted on the event bus when a pad navigation row is chosen; tab is one of
 * PadMainActivity.tabNames.
 */
public class TabSwitchEvent {
    public final String tab;

    public TabSwitchEvent(String tab) {
        this.tab = tab;
    }
}
