/*
 * A ListView that registers itself as its own scroll and touch listener and measures its height to
 * fit its rows. The height is the sum of the first SCROLL_THRESHOLD rows plus dividers, so it can
 * sit inside another scrolling ViewGroup. When the adapter holds more than SCROLL_THRESHOLD rows
 * and scrollState is SCROLL_STATE_FLING, onScroll shifts the content one pixel up and onTouch one
 * pixel down.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 对 ListView 作了改动
 *
 * setOnTouchListener 对 ListView 的滚动进行限制
 */
public class ScrollLimitListView extends ListView implements View.OnTouchListener,
        AbsListView.OnScrollListener {


    /**
     * Cap on the rows summed in onMeasure; it is also the row count above which the one-pixel
     * scroll adjustments apply.
     */
    private static final int SCROLL_THRESHOLD = 99;

    /**
     * ListView 滚动状态，初始为 -1
     */
    private int scrollState = -1;

    public ScrollLimitListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnScrollListener(this);
        // Registering itself here means any outside call to setOnScrollListener or
        // setOnTouchListener replaces these hooks.
        this.setOnTouchListener(this);
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

    }

    /**
     * Moves one pixel by scrollBy(0, -1), but only when the adapter count and scrollState checks
     * both pass.
     */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                         final int totalItemCount) {
        if (getAdapter() != null && getAdapter().getCount() > SCROLL_THRESHOLD) {
            if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                this.scrollBy(0, -1);
            }
        }
    }

    /**
     * ListView 需要在 ViewGroup 中呈现，所以重写了 onMeasure 方法让 ListView 可以全部显示
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The super call sets the measured width reused below, and gives the height used in
        // EXACTLY mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightUsed;
        if (heightMode == MeasureSpec.EXACTLY) {
            heightUsed = getMeasuredHeight();
        } else {
            ListAdapter listAdapter = getAdapter();
            if (listAdapter == null || listAdapter.isEmpty()) {
                heightUsed = 0;
            } else {
                int totalHeight = 0;
                int i = 0;
                // Measures at most SCROLL_THRESHOLD rows, each a fresh view from getView with a
                // null convertView, using the parent's measure specs.
                while (i < listAdapter.getCount() && i < SCROLL_THRESHOLD) {
                    View listItem = listAdapter.getView(i, null, this);
                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);
                    totalHeight += listItem.getMeasuredHeight();
                    i++;
                }
                // One divider per measured row. Example: 3 rows of 40 px with a 1 px divider give
                // 120 + 3 = 123.
                totalHeight += i * getDividerHeight();
                heightUsed = totalHeight;
            }

            // AT_MOST caps the sum at the parent's size; UNSPECIFIED keeps the full sum, which
            // lets a scrolling parent show every measured row.
            if (heightMode == MeasureSpec.AT_MOST && heightUsed > heightSize) {
                if (heightUsed > heightSize) {
                    heightUsed = heightSize;
                }
            }
        }
        setMeasuredDimension(getMeasuredWidth(), heightUsed);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (getAdapter() != null && getAdapter().getCount() > SCROLL_THRESHOLD) {
            if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                this.scrollBy(0, 1);
            }
        }
        // Returning false passes the event on to the list's own touch handling, so normal
        // scrolling still happens.
        return false;
    }
}
