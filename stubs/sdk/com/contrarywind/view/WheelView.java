// Stand-in for com.contrarywind.view.WheelView of the Android-PickerView wheel library
// (com.contrarywind:wheelview, not served on Maven Central): a picker that shows the items of a
// WheelAdapter and keeps the selected index. Dragging scrolls it; on release it snaps to the
// nearest item through unnamed.WheelScrollTask (the library's smooth-scroll task), which posts
// 1000 (redraw) and 3000 (item selected) to getHandler(). No fling.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.WheelScrollTask;

public class WheelView extends View {
    private static final int WHAT_INVALIDATE = 1000;
    private static final int WHAT_ITEM_SELECTED = 3000;
    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private int currentItem;
    private int initPosition;
    private float totalScrollY;
    private boolean cyclic = true;
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_INVALIDATE) {
                invalidate();
            } else if (msg.what == WHAT_ITEM_SELECTED) {
                // Only recomputes currentItem here, whereas the library's WheelView also reports
                // the selected index to its OnItemSelectedListener, which this stub does not have.
                currentItem = indexAtScroll();
                invalidate();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public boolean isLoop() {
        return cyclic;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    public void setCurrentItem(int currentItem) {
        int count = getItemsCount();
        if (count > 0 && (currentItem < 0 || currentItem >= count)) {
            currentItem = cyclic ? ((currentItem % count) + count) % count
                    : Math.max(0, Math.min(count - 1, currentItem));
        }
        cancelFuture();
        this.currentItem = currentItem;
        initPosition = currentItem;
        totalScrollY = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public int getInitPosition() {
        return initPosition;
    }

    public float getTotalScrollY() {
        return totalScrollY;
    }

    public void setTotalScrollY(float totalScrollY) {
        this.totalScrollY = totalScrollY;
    }

    /** Height of one row: the text height with the library's 1.6 line spacing. */
    public float getItemHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        return (textHeight > 0 ? textHeight : paint.getTextSize()) * 1.6F;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void cancelFuture() {
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
            future = null;
        }
    }

    /** Snaps to the nearest item: scrolls back under half a row, forward over it. */
    private void smoothScroll() {
        cancelFuture();
        float itemHeight = getItemHeight();
        int offset = (int) ((totalScrollY % itemHeight + itemHeight) % itemHeight);
        if (offset > itemHeight / 2.0F) {
            offset = (int) (itemHeight - offset);
        } else {
            offset = -offset;
        }
        future = executor.scheduleWithFixedDelay(new WheelScrollTask(this, offset), 0, 10,
                TimeUnit.MILLISECONDS);
    }

    private int indexAtScroll() {
        int count = getItemsCount();
        int index = initPosition + Math.round(totalScrollY / getItemHeight());
        if (count == 0) {
            return index;
        }
        return cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelFuture();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY - event.getRawY();
                lastY = event.getRawY();
                totalScrollY += dy;
                if (!cyclic) {
                    float itemHeight = getItemHeight();
                    float top = -initPosition * itemHeight;
                    float bottom = (getItemsCount() - 1 - initPosition) * itemHeight;
                    // Stops hard at the first and last item, whereas the library's WheelView lets
                    // a drag run about a quarter row past them before holding it.
                    totalScrollY = Math.max(top, Math.min(bottom, totalScrollY));
                }
                invalidate();
                break;
            default:
                // A tap is treated like any release and only snaps to the nearest row, whereas the
                // library's WheelView scrolls a tapped row to the centre and selects it.
                smoothScroll();
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelFuture();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        float itemHeight = getItemHeight();
        int change = (int) (totalScrollY / itemHeight);
        float rest = totalScrollY % itemHeight;
        for (int row = -VISIBLE_ITEMS / 2; row <= VISIBLE_ITEMS / 2; row++) {
            int index = initPosition + change + row;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = getHeight() / 2f + row * itemHeight - rest;
            // Shows String.valueOf of each item, whereas the library's WheelView shows
            // getPickerViewText for items that implement its IPickerViewData.
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f, y, paint);
        }
    }
}
