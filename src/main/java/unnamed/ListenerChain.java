/*
 * Multicasts view touch events to a set of listeners kept in a singly linked chain of nodes, each
 * holding at most one listener. append adds a listener at the tail unless that same instance is
 * already present. remove unlinks every node holding it and returns the head, which may be new.
 * Each fire method walks from the receiving node to the end and forwards the event to every
 * non-null item. Callers must keep the head that remove returns, since removing the first listener
 * changes it.
 */
package unnamed;

// A simple linked chain listener container to support
// multicast.

class ListenerChain implements ViewEventListener {
    private ViewEventListener item;
    private ListenerChain next;

    /**
     * Compares by identity, not equals, and a null item never matches.
     */
    private boolean containsItem(ViewEventListener that) {
        return item != null && item == that;
    }

    private ListenerChain(){
    }

    public boolean hasItem(){
        return item != null;
    }

    private ViewEventListener getItem(){
        return item;
    }

    public static void append(ListenerChain self, ViewEventListener that){
        if (that == null || self == null) {
            return;
        }

        // An empty head takes the listener directly. Otherwise the walk either finds a duplicate
        // and stops, or reaches the tail and links a new node after it. Example: for chain A→B,
        // appending B returns at B, while appending C gives A→B→C.
        if (self.item != null) {
            while (self != null) {
                if (self.containsItem(that)) {
                    return;
                } else if (self.next == null) {
                    self.next = new ListenerChain();
                    self.next.item = that;
                    return;
                } else {
                    self = self.next;
                }
            }
        } else {
            self.item = that;
        }
    }

    public static ListenerChain create() {
        return new ListenerChain();
    }

    public static ListenerChain remove(ListenerChain self, ViewEventListener that) {
        ListenerChain ret = self;
        if (self == null || that == null) {
            ret = self;
        } else if (self.item == null) {
            ret = self;
        } else {
            ListenerChain cur = self;
            ListenerChain last = null;
            do {
                if (cur.containsItem(that)) {
                    // Removing at the head makes the next node the new head and ret follows it;
                    // removing A from A→B returns B.
                    if (last == null) {
                        self = cur.next; // new head.
                        cur.next = null; // gc help.
                        cur = self;

                        ret = self;
                    } else {
                        last.next = cur.next; // reset old next item.
                        cur.next = null; // gc helps.
                        cur = last.next;

                        ret = self;
                    }
                } else {
                    // step forward.
                    last = cur;
                    cur = cur.next;
                }
            } while (cur != null);

            // Removing the only listener leaves ret null, so an empty node is returned instead;
            // the result is never null when self is not null.
            if (ret == null) {
                ret = new ListenerChain();
            }
        }
        return ret;
    }

    @Override
    public void fireStart(TouchEvent e) {
        ListenerChain cur = this;
        do {
            ViewEventListener item = cur.getItem();
            if (item != null) {
                item.fireStart(e);
            }
            cur = cur.next;
        } while(cur != null);
    }

    @Override
    public void fireStop(TouchEvent e) {
        ListenerChain cur = this;
        // Returns at once when the head node is empty; the other fire methods walk the chain
        // regardless and skip empty items.
        if (!this.hasItem()) {
            return;
        }

        do {
            ViewEventListener item = cur.getItem();
            if (item != null) {
                item.fireStop(e);
            }
            cur = cur.next;
        } while(cur != null);
    }

    @Override
    public void fireUpdate(TouchEvent e) {
        ListenerChain cur = this;
        do {
            ViewEventListener item = cur.getItem();
            if (item != null) {
                item.fireUpdate(e);
            }
            cur = cur.next;
        } while(cur != null);
    }

    @Override
    public void fireRelease(TouchEvent e) {
        ListenerChain cur = this;
        do {
            ViewEventListener item = cur.getItem();
            if (item != null) {
                item.fireRelease(e);
            }
            cur = cur.next;
        } while(cur != null);
    }

    @Override
    public void fireWith(TouchEvent e, boolean on, byte toolID, Callback<byte[]> callback) {
        ListenerChain cur = this;
        do {
            ViewEventListener item = cur.getItem();
            if (item != null) {
                item.fireWith(e, on, toolID, callback);
            }
            cur = cur.next;
        } while(cur != null);
    }
}
