/*
 * Carries one mode value that cannot be changed after construction. The constants name 1 as
 * passive and 2 as active, but any int is accepted.
 */
package unnamed;

public class WhiteBoardStateEvent {

    public static final int MODE_PASSIVE = 1;
    public static final int MODE_ACTIVE = 2;

    private int mode = MODE_PASSIVE;

    public WhiteBoardStateEvent(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
