/*
 * A pie-chart slice value that only hands its value and x index on to Entry.
 */
package unnamed;

/**
 * One slice value of a pie chart data set (MPAndroidChart 1.x Entry as the pie chart uses it).
 */
public class ChartEntry extends Entry {

    public ChartEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
