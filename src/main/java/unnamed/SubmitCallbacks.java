/*
 * Namespace for the Listener interface; the class holds no state or methods of its own.
 */
package unnamed;

/**
 * Callbacks of adapters whose rows hold the submit form and answer pages.
 */
public class SubmitCallbacks {

    public interface Listener {
        /** True for a row whose views must keep their own look when a skin is applied. */
        boolean shouldSkipSkin(int position);
    }
}
