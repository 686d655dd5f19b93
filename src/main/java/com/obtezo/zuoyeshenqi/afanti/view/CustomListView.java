/*
 * A ListView that requests unbounded height when it is measured, so it reports the height of all
 * of its rows.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures to its full content height, so it does not need to scroll.
 */
public class CustomListView extends ListView {

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ignores the parent's height spec. MeasureSpec keeps the mode in the top two bits, so
     * Integer.MAX_VALUE >> 2 is the largest size that fits. With AT_MOST, the ListView measures
     * its rows up to that cap.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST
        );

        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
