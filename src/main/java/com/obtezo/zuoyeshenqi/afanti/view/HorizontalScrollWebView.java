/*
 * Compares each move's horizontal and vertical distance from the touch-down point and, while the
 * horizontal one is larger, asks the view given to setParent not to intercept. Up, cancel and
 * every other action hand interception back to that view. A Scroller given to setScroller is
 * stopped on touch-down, so its running animation ends when the finger lands.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Scroller;

/**
 * A WebView inside a list row that keeps horizontal drags (wide formulas and tables) to itself,
 * so the parent list only scrolls vertically.
 */
public class HorizontalScrollWebView extends WebView {

    private View parent;
    private Scroller scroller;
    private float downX;
    private float downY;

    public HorizontalScrollWebView(Context context) {
        super(context);
    }

    public HorizontalScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParent(View parent) {
        this.parent = parent;
    }

    public void setScroller(Scroller scroller) {
        this.scroller = scroller;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Decided again on every move, measured from the down point, so a drag that turns
                // vertical gives control back to the parent; dx 30 with dy 10 keeps the gesture,
                // dx 10 with dy 30 releases it.
                boolean horizontal = Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY);
                // Only a ViewGroup can be asked, so a null parent or a plain View is skipped.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).requestDisallowInterceptTouchEvent(horizontal);
                }
                break;
            default:
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
