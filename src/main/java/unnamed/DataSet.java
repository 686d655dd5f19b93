/*
 * Holds a radar chart's entry list and label, both fixed at construction. Colour, fill and line
 * width can be changed before drawing; by default a set uses the colour below, no fill and lines
 * of width 1.
 */
package unnamed;

import java.util.List;

/**
 * The values of a radar chart (MPAndroidChart 1.x RadarDataSet) with how they are drawn.
 */
public class DataSet {

    private final List<Entry> entries;
    private final String label;
    /**
     * An opaque ARGB value, used until setColor is called.
     */
    private int color = 0xFF8CEAFF;
    private boolean drawFilled;
    private float lineWidth = 1f;

    public DataSet(List<Entry> entries, String label) {
        // The list is stored as given, not copied, so later changes to it show up in the data set.
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDrawFilled() {
        return drawFilled;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }
}
