/*
 * Holder built once with its labels and data set; the getters return the very references passed
 * in.
 */
package unnamed;

import java.util.List;

/**
 * Radar chart data (MPAndroidChart 1.x RadarData): the x labels (one per axis) and one data set.
 */
public class LineData {

    private final List<String> xVals;
    private final DataSet dataSet;

    public LineData(List<String> xVals, DataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
