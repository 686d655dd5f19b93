/*
 * Abstract form of the prefs base where subclasses supply onFlush. DelegatingFlushCallback passes
 * each state to it first, then to an optional next callback, and reports itself active only when
 * that next callback exists.
 */
package unnamed;

public abstract class FlushingPrefs extends AnalyticsPrefs {

    protected abstract void onFlush(int state);

    class DelegatingFlushCallback implements FlushCallback {

        private FlushCallback next;

        public DelegatingFlushCallback(FlushCallback next) {
            this.next = next;
        }

        @Override
        public void onFlush(int state) {
            FlushingPrefs.this.onFlush(state);
            if (next != null) {
                next.onFlush(state);
            }
        }

        @Override
        public boolean isActive() {
            return next != null;
        }
    }
}
