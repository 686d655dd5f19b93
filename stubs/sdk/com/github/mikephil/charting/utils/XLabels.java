// Stand-in for MPAndroidChart 1.x com.github.mikephil.charting.utils.XLabels (not served): the
// axis label style the radar chart stand-in draws with.
package com.github.mikephil.charting.utils;

public class XLabels {

    float textSize = 10f;
    int textColor = 0xFF000000;

    /** In dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }
}
