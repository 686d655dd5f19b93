/*
 * Keeps the caller's entries and label, plus a slice gap and a colour list that start as 0 and
 * empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie chart (MPAndroidChart 1.x PieDataSet) with their colours.
 */
public class PieChartDataSet {

    private final List<ChartEntry> entries;
    private final String label;
    private float sliceSpace;
    private List<Integer> colors = new ArrayList<Integer>();

    public PieChartDataSet(List<ChartEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<ChartEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setSliceSpace(float degrees) {
        this.sliceSpace = degrees;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /**
     * @return the colour of slice i; colours repeat when there are fewer than slices.
     */
    public int getColor(int i) {
        // With no colours set it falls back to ColorTemplate.COLORS; with three colours, slice 4
        // gets colors.get(1), since 4 % 3 = 1.
        return colors.isEmpty() ? ColorTemplate.COLORS[i % ColorTemplate.COLORS.length] : colors.get(i % colors.size());
    }
}
