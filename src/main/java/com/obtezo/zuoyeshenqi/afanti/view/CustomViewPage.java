/*
 * A ViewPager that can block finger movement to the left, to the right, or in both directions. It
 * does this by consuming move events before the pager sees them. It also catches
 * IllegalArgumentException from the pager's touch handling and prints it. At construction its
 * scroller is swapped for a FixedDurationScroller, which lets callers set how long page animations
 * take.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.lang.reflect.Field;

import unnamed.FixedDurationScroller;

/**
 * 可以设置是否允许滑动的ViewPager
 */
public class CustomViewPage extends ViewPager {

    private static final String TAG = "CustomViewPage";

    /**
     * Values for setDisableSlide; 0, the default, lets every move through.
     */
    public static int DISABLE_LEFT_SLIDE = 1;
    public static int DISABLE_RIGHT_SLIDE = 2;
    public static int DISABLE_ALL_SLIDE = 3;

    /**
     * Raw X of the previous down or move event, so each move's delta is measured from the last
     * event, not from touch-down.
     */
    private float lastTouchX;
    private int touchSlop;

    /*是否允许滑动*/
    private int disableSlide = 0;

    private OnSwipeListener swipeListener;

    private FixedDurationScroller scroller = null;

    private ViewConfiguration viewConfiguration;

    public CustomViewPage(Context context) {
        super(context);
        initScroller();
    }

    public CustomViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Swallows the IllegalArgumentException the ViewPager may throw while handling touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            // getAction() includes pointer-index bits, so only plain down and move events match
            // these cases; every other event goes straight to the pager.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = ev.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = ev.getRawX() - lastTouchX;
                    lastTouchX = ev.getRawX();
                    // Returning true consumes the move so the pager does not scroll. "All" blocks
                    // every move. "Right" blocks a move only when it goes right by more than
                    // touchSlop: from 100 to 120 with a slop of 16, the delta of 20 is blocked.
                    if (disableSlide == DISABLE_ALL_SLIDE || deltaX > touchSlop && disableSlide == DISABLE_RIGHT_SLIDE) {
                        return true;
                    } else if (deltaX < 0 && disableSlide == DISABLE_LEFT_SLIDE) {
                        if (swipeListener != null) {
                            swipeListener.onSwipe();
                        }
                        return true;
                    }
                }
            }
            // If the pager throws IllegalArgumentException here, it is printed and the event is
            // reported as not handled.
            result = super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDisableSlide(int disableSlide) {
        this.disableSlide = disableSlide;
    }

    public void setOnSlideBlockListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * Replaces ViewPager's private mScroller field by reflection so setScrollDuration can reach
     * the new scroller. The touch slop is a density-scaled pixel distance. Any exception is
     * swallowed and also skips reading touchSlop, which then stays 0.
     */
    private void initScroller() {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new FixedDurationScroller(getContext(), new DecelerateInterpolator());
            mScroller.set(this, scroller);

            viewConfiguration = viewConfiguration.get(getContext());
            touchSlop = viewConfiguration.getScaledTouchSlop();

        } catch (Exception e) {
        }
    }

    public void setScrollDuration(int duration) {
        scroller.setScrollDuration(duration);
    }

    public interface OnSwipeListener {

        void onSwipe();
    }
}
