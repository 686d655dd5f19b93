/*
 * Declares one callback that reports a selected int position.
 */
package unnamed;

public interface PositionCallback {
    void onPositionSelected(int position);
}
