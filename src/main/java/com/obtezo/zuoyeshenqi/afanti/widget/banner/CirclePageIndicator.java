/*
 * Draws one dot per adapter page, centred as a row in the view, with the current page's dot in
 * full white and the others in half-transparent white. setViewPager subscribes to page selections,
 * and each selection stores the new position and invalidates, so onDraw repaints from currentPage.
 * Nothing is drawn until a pager with an adapter is attached.
 */
package com.obtezo.zuoyeshenqi.afanti.widget.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a pager, the dot of the current page filled.
 */
public class CirclePageIndicator extends View {

    /**
     * Paint for the dots of pages that are not selected.
     */
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels: 3 density-independent pixels, for example 9 px at density 3.
     */
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * context.getResources().getDisplayMetrics().density;
        pagePaint.setColor(Color.parseColor("#80ffffff"));
        fillPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager view) {
        viewPager = view;
        // Each call adds a further listener to the given pager. A listener is never removed here.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        // Takes the pager's current page at once, so the right dot is filled before the first page
        // change.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        // The count is read on every draw, so a change in the adapter's size shows at the next
        // invalidate.
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Dot centres are 3 radii apart, which leaves a gap of one radius between neighbouring
        // dots.
        float spacing = radius * 3;
        // Total row width is count diameters plus (count - 1) gaps of one radius. For example,
        // with count 3 and radius 3 this is 18 + 6 = 24.
        float total = count * 2 * radius + (count - 1) * (spacing - 2 * radius);
        // Centre of the first dot. In a 100 px wide view with the numbers above, left = (100 - 24)
        // / 2 + 3 = 41, so the centres are at 41, 50 and 59, and the row spans 38 to 62.
        float left = (getWidth() - total) / 2f + radius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, i == currentPage ? fillPaint : pagePaint);
        }
    }
}
