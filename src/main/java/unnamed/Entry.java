/*
 * Immutable chart point that pairs a float value with the position of its label on the x axis;
 * both are fixed at construction.
 */
package unnamed;

/**
 * One value of a chart data set (MPAndroidChart 1.x Entry): the value and the index of its x label.
 */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
