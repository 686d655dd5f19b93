/*
 * Lays the content out to fill the row and places the menu just past its right edge, then shows or
 * hides the menu by scrolling the whole layout horizontally between 0 and the menu width. Touch
 * starts in onInterceptTouchEvent, which takes the gesture once a horizontal move passes the touch
 * slop and stops the parent from intercepting. onTouchEvent then follows the finger and, on
 * release, snaps the menu open or shut. downX, lastX and dragging are shared between the two
 * handlers.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row whose first child is the content and whose second child is a menu (the delete
 * button) lying to its right. Swiping left reveals the menu, swiping right or closeMenu hides it.
 */
public class SwipeMenuLayout extends ViewGroup {
    /**
     * Distance in pixels a finger must move before the gesture counts as a drag rather than a tap.
     */
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The measured width of the second child, or 0 when there is no menu; it is only meaningful
     * after onMeasure.
     */
    private int menuWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            // The content is forced to the full row width, and its measured height becomes the row
            // height.
            measureChild(content, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = content.getMeasuredHeight();
        }
        if (getChildCount() > 1) {
            // The menu may be at most as wide as the row and is stretched to exactly the content
            // height.
            measureChild(getChildAt(1), MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, b - t);
        }
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            // The menu is placed from width to width plus its own width, off the right edge, so it
            // stays out of sight until the layout scrolls.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance is tested, so a mainly vertical move never starts a
                // drag here; with a slop of 16, for example, a 20-pixel sideways move starts one.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Once this returns true, the rest of the gesture is taken from the child views; a tap
        // never passes the slop, so children still receive clicks.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // Claiming DOWN keeps the later MOVE and UP events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left makes lastX minus x positive and opens the menu further;
                // for example, scrollX 40, lastX 200 and x 180 give 60.
                int x = getScrollX() + (int) (lastX - ev.getX());
                // Clamped to the range 0 to menuWidth, so the row never scrolls right of the
                // content or past the end of the menu.
                scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Past half of the menu it opens fully, otherwise it closes.
                if (getScrollX() > menuWidth() / 2) {
                    // With a 120-pixel menu, a release at scrollX 61 opens it to 120, while a
                    // release at 60 closes it, because 60 is not greater than 120 / 2.
                    scrollTo(menuWidth(), 0);
                } else {
                    closeMenu();
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    public void closeMenu() {
        // Scrolling back to 0 returns the content to its place and moves the menu off to the right
        // again; the change is immediate, with no animation.
        scrollTo(0, 0);
    }
}
