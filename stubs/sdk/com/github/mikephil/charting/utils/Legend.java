// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.utils.Legend (not served in this
// version): the legend settings the app sets, read by the chart stand-ins when they draw.
package com.github.mikephil.charting.utils;

public class Legend {

    public enum LegendPosition { RIGHT_OF_CHART, RIGHT_OF_CHART_CENTER }

    public enum LegendForm { LINE }

    LegendPosition position = LegendPosition.RIGHT_OF_CHART;
    LegendForm form;
    int textColor = 0xFF000000;
    float xEntrySpace = 6f;
    float yEntrySpace = 5f;
    float textSize = 9f;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setXEntrySpace(float space) {
        this.xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        this.yEntrySpace = space;
    }

    /** In dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public LegendPosition getPosition() {
        return position;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }

    public float getTextSize() {
        return textSize;
    }
}
