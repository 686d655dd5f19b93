/*
 * The no-argument form leaves the index at -1, which getIndex returns when no item was named.
 */
package unnamed;

/**
 * Posted on the event bus after a login or a change that screens showing user data must reload for;
 * the index, when given, names the item that changed.
 */
public class RefreshEvent {

    private int index = -1;

    public RefreshEvent() {
    }

    public RefreshEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
