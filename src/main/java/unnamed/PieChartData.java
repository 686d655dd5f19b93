/*
 * Holds the label list and the single data set as given; neither is copied, and both are fixed
 * after construction.
 */
package unnamed;

import java.util.List;

/**
 * Pie chart data (MPAndroidChart 1.x PieData): the slice labels and one data set.
 */
public class PieChartData {

    private final List<String> xVals;
    private final PieChartDataSet dataSet;

    public PieChartData(List<String> xVals, PieChartDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public PieChartDataSet getDataSet() {
        return dataSet;
    }
}
