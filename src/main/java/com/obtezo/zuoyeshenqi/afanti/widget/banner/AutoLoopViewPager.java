/*
 * Keeps the pager turning pages on its own through a Handler on the main looper. startAutoScroll
 * posts one delayed message, and each delivery moves one page and posts the next, so exactly one
 * chain runs while autoScroll is set. dispatchTouchEvent breaks the chain on a touch down and
 * starts a new one, with a full interval, on up or cancel, but only for chains the touch broke.
 * When canScroll is false, swipes are ignored but automatic turns go on. The constructor uses
 * reflection to swap ViewPager's internal Scroller for one that scales each animation's duration
 * by a settable factor.
 */
package com.obtezo.zuoyeshenqi.afanti.widget.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * The banner pager: it moves to the next page every interval, from the last page back to the
 * first, pauses while touched, and can be locked against swiping.
 */
public class AutoLoopViewPager extends ViewPager {

    /**
     * Values for setDirection: LEFT steps to the previous page and RIGHT to the next. Any other
     * value is treated as RIGHT.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    private static final int MSG_SCROLL = 0;

    /**
     * Delay between automatic turns, in milliseconds. It is read each time the next message is
     * posted, so a new value takes effect from the following turn.
     */
    private long interval = 1500;
    private int direction = RIGHT;
    private boolean boundaryCaching;
    private boolean canScroll = true;
    private boolean autoScroll;
    /**
     * Set only when a touch down stopped a running chain, so lifting the finger restarts auto
     * scroll only if it was running before the touch.
     */
    private boolean stoppedByTouch;
    /**
     * Null when the reflection in the constructor failed; setAutoScrollDurationFactor then has no
     * effect.
     */
    private DurationScroller scroller;

    /**
     * Bound to the main looper, so scrollOnce always runs on the UI thread, whatever thread starts
     * the chain.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // stopAutoScroll clears autoScroll, so a message that still arrives does not scroll
            // and does not post a successor, and the chain ends.
            if (msg.what == MSG_SCROLL && autoScroll) {
                scrollOnce();
                // The next turn is posted only after this one, so turns are interval apart plus
                // the time the scroll itself takes to start.
                sendEmptyMessageDelayed(MSG_SCROLL, interval);
            }
        }
    };

    public AutoLoopViewPager(Context context) {
        this(context, null);
    }

    public AutoLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Both private ViewPager fields must be found. If either lookup or the set fails, the
            // catch leaves the default scroller in place.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            // The new scroller reuses ViewPager's own interpolator, so only the duration of page
            // animations changes, not their easing.
            scroller = new DurationScroller(context, (Interpolator) interpolatorField.get(null));
            // Replaces the scroller ViewPager animates with, so every later smooth page change
            // goes through DurationScroller.startScroll.
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setBoundaryCaching(boolean boundaryCaching) {
        this.boundaryCaching = boundaryCaching;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /** Slows (factor above 1) or speeds up the page change animation. */
    public void setAutoScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.factor = factor;
        }
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing pending messages first keeps repeated start calls from running two chains,
        // which would halve the interval.
        handler.removeMessages(MSG_SCROLL);
        handler.sendEmptyMessageDelayed(MSG_SCROLL, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeMessages(MSG_SCROLL);
    }

    public void startAutoLoop() {
        startAutoScroll();
    }

    public void stopAutoLoop() {
        stopAutoScroll();
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no adapter or a single page there is nothing to move to, but handleMessage still
        // posts the next turn, so the chain keeps running until stopped.
        if (count <= 1) {
            return;
        }
        int current = getCurrentItem();
        // Worked example with count 5: RIGHT from 4 gives 5, which is at or past count, so the
        // pager jumps to 0. LEFT from 0 gives -1, so it jumps to 4.
        int next = direction == LEFT ? current - 1 : current + 1;
        if (next < 0) {
            // Wrapping to the other end is done without animation, so the pager does not slide
            // back across every page in between.
            setCurrentItem(count - 1, false);
        } else if (next >= count) {
            setCurrentItem(0, false);
        } else {
            // Inside the range the move is animated, using DurationScroller's scaled duration when
            // the swap succeeded.
            setCurrentItem(next, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Only a running chain is stopped. A touch while auto scroll is off leaves stoppedByTouch
        // false, so lifting the finger does not turn auto scroll on.
        if (action == MotionEvent.ACTION_DOWN && autoScroll) {
            stoppedByTouch = true;
            stopAutoScroll();
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
            stoppedByTouch = false;
            startAutoScroll();
        }
        // The event always goes on to ViewPager, so tapping and swiping are unaffected by the
        // pause logic.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is locked, super is never asked, so the pager never takes a gesture from
        // its children.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }

    private static class DurationScroller extends Scroller {
        /**
         * Multiplier for every scroll duration: 1 keeps ViewPager's own timing, 2 doubles it and
         * 0.5 halves it.
         */
        double factor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The product is truncated to int. For example, a 250 ms scroll at factor 1.5 becomes
            // 375 ms, and at factor 0.3 it becomes 75 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
