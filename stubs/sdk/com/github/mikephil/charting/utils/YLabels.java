// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.utils.YLabels (not served): the
// number of web rings and whether the scale starts at zero.
package com.github.mikephil.charting.utils;

public class YLabels {

    int labelCount = 5;
    /**
     * The radar chart here always scales from zero, whatever this holds.
     */
    boolean startAtZero = true;

    public void setLabelCount(int count) {
        this.labelCount = count;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isStartAtZero() {
        return startAtZero;
    }
}
