/*
 * Measures with an almost unbounded AT_MOST height, so the list grows to the total height of all
 * its rows instead of scrolling.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is as tall as all its rows (settings-style list inside a ScrollView).
 */
public class LightCornerListView extends ListView {

    public LightCornerListView(Context context) {
        super(context);
    }

    public LightCornerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by two keeps the value inside MeasureSpec's size bits; otherwise it would
        // run into the top two bits, which hold the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
