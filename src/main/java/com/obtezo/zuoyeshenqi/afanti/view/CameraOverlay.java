/*
 * Draws a camera overlay with optional rule-of-thirds grid lines and a tap-to-focus indicator.
 * When focus is enabled, a tap (ACTION_UP) stores the focus point, marks focus as moving and calls
 * the listener; setFocusStatus feeds later results in. MOVING shrinks the indicator from 1.5 to 1
 * scale over 200 ms. SUCCESS and FAILED recolor it and post a delayed handler message that hides
 * it. flash separately animates the background through black and then hides the indicator.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.camera.CameraManager;

import unnamed.AppStyleable;

/**
 * Draws the camera grid and focus indicator overlay.
 */
public class CameraOverlay extends View {

    private static final String TAG = CameraOverlay.class.getSimpleName();

    /**
     * Scale the indicator starts from when focusing begins; it animates down to 1.
     */
    private static final float FOCUS_SCALE_START = 1.5f;
    /**
     * Length in milliseconds of the black flash.
     */
    private static final int FLASH_DURATION = 150;

    private Paint gridPaint;
    private ObjectAnimator flashAnimator;
    private ObjectAnimator focusAnimator;
    private boolean showGrid;

    /**
     * Message id used only to hide the indicator. FOCUS_HOLD_DELAY is how many milliseconds a
     * SUCCESS or FAILED indicator stays visible.
     */
    private static final int MSG_CLEAR_FOCUS = 53874;
    private static final int FOCUS_HOLD_DELAY = 4096;
    private boolean showFocus;
    private boolean focusEnabled;
    private CameraManager.FocusStatus focusStatus;
    private Point focusPoint;
    private FocusIndicator focusIndicator;
    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that builds the
     * view. The clear message sets showFocus to false and redraws.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEAR_FOCUS:
                    showFocus = false;
                    invalidate();
                    break;
            }
        }
    };
    private OnTapToFocusListener tapListener;

    public CameraOverlay(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CameraOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Called by every constructor. Without attributes, the grid defaults to hidden and everything
     * else is still built.
     */
    private void initAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray attr = context.obtainStyledAttributes(attributeSet, AppStyleable.ViewStyleable.CameraOverlay);
            showGrid = attr.getBoolean(0, false);
            attr.recycle();
        }

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        // The 0xa3 alpha makes the white grid lines partly transparent.
        gridPaint.setARGB(0xa3, 255, 255, 255);

        focusIndicator = new FocusIndicator(this);

        // ObjectAnimator sets the value through a setScale(float) method it finds by name on the
        // indicator, going from FOCUS_SCALE_START down to 1.
        focusAnimator = ObjectAnimator
                .ofPropertyValuesHolder(
                        focusIndicator,
                        PropertyValuesHolder.ofFloat("scale", FOCUS_SCALE_START, 1f)
                );
        focusAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        focusAnimator.setDuration(200);
    }

    public void setOnTapToFocusListener(OnTapToFocusListener listener) {
        tapListener = listener;
    }

    public void setShowGrid(boolean shouldShow) {
        showGrid = shouldShow;
        invalidate();
    }

    public void setFocusStatus(CameraManager.FocusStatus focusStatus) {
        updateFocusStatus(focusStatus, false);
    }

    private void updateFocusStatus(CameraManager.FocusStatus focusStatus, boolean immediately) {
        // Removes any pending hide first, so a clear scheduled by an earlier SUCCESS or FAILED
        // cannot hide a newer indicator.
        handler.removeMessages(MSG_CLEAR_FOCUS);
        switch (focusStatus) {
            case MOVING: {
                // A repeated MOVING from setFocusStatus changes nothing further. A tap passes
                // immediately as true, so the animation restarts anyway.
                if (this.focusStatus == CameraManager.FocusStatus.MOVING && !immediately) {
                    return;
                }
                showFocus = true;
                // Cancelling before starting runs the shrink again from 1.5, even if a previous
                // run is still going.
                focusAnimator.cancel();
                focusIndicator.setColor(Color.WHITE);
                focusAnimator.start();
                break;
            }

            case SUCCESS: {
                // end jumps the scale to its final value of 1, so the result color shows at normal
                // size.
                focusAnimator.end();
                focusIndicator.setColor(Color.rgb(0x11, 0xdb, 0x88));
                handler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS, FOCUS_HOLD_DELAY);
                break;
            }

            case FAILED: {
                focusAnimator.end();
                focusIndicator.setColor(Color.rgb(250, 102, 102));
                handler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS, FOCUS_HOLD_DELAY);
                break;
            }
        }

        // Stored after the switch, so the MOVING check above compares against the previous status.
        this.focusStatus = focusStatus;
        invalidate();
    }

    public void flash() {
        // Each call builds a new animator on View.setBackgroundColor, going transparent, opaque
        // black, then transparent again. ArgbEvaluator blends each channel rather than the raw
        // ints.
        flashAnimator = ObjectAnimator.ofInt(this, "backgroundColor", new int[]{0x00000000, 0xff000000, 0x00000000});
        flashAnimator.setEvaluator(new ArgbEvaluator());
        flashAnimator.setDuration(FLASH_DURATION);
        flashAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the focus indicator once the flash finishes.
                clear();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        flashAnimator.start();
    }

    /**
     * Creates the point lazily at the view's center; before measuring, that center is (0, 0).
     */
    private void ensureFocusPoint() {
        if (focusPoint == null) {
            focusPoint = new Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        }
    }

    /**
     * Only moves an existing point. If none exists, the next ensureFocusPoint call centers a new
     * one anyway.
     */
    public void resetFocusPoint() {
        if (focusPoint != null) {
            focusPoint.set(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        }
    }

    /**
     * Showing follows the enabled flag, but no redraw is requested here.
     */
    public void setFocusEnabled(boolean enabled) {
        focusEnabled = enabled;
        showFocus = focusEnabled;
    }

    public void clear() {
        showFocus = false;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        // Integer thirds: a 900 by 1600 view gets lines at x = 300 and 600 and at y = 533 and
        // 1067.
        int thirdOfWidth = viewWidth / 3;
        int thirdOfHeight = viewHeight / 3;

        if (showGrid) {
            canvas.drawLine(0, viewHeight - thirdOfHeight, viewWidth, viewHeight - thirdOfHeight, gridPaint);
            canvas.drawLine(0, thirdOfHeight, viewWidth, thirdOfHeight, gridPaint);
            canvas.drawLine(thirdOfWidth, 0, thirdOfWidth, viewHeight, gridPaint);
            canvas.drawLine(viewWidth - thirdOfWidth, 0, viewWidth - thirdOfWidth, viewHeight, gridPaint);
        }

        // A status is also required, so nothing is drawn before the first tap or setFocusStatus
        // call.
        if (focusEnabled && showFocus && focusStatus != null) {
            drawFocusIndicator(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!focusEnabled) {
            return super.onTouchEvent(event);
        }

        // While focus is enabled, every event is consumed. Returning true for ACTION_DOWN is what
        // lets the view receive the matching ACTION_UP.
        boolean consumed = true;

        ensureFocusPoint();

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // Coordinates are truncated to ints in view space. The same Point object is reused
                // and changed on every tap.
                focusPoint.set((int) event.getX(), (int) event.getY());
                updateFocusStatus(CameraManager.FocusStatus.MOVING, true);

                if (tapListener != null) {
                    tapListener.onTapToFocus(focusPoint);
                }
                break;
            }

        }

        return consumed;
    }

    private void drawFocusIndicator(Canvas canvas) {
        ensureFocusPoint();

        focusIndicator.drawFocusIndicator(focusPoint, canvas);
    }

    private int clamp(int x, int min, int max) {
        if (x < min) return min;
        if (x > max) return max;
        return x;
    }

    /**
     * Receives the overlay's own focus point instance, which later taps overwrite in place.
     */
    public interface OnTapToFocusListener {
        void onTapToFocus(Point point);
    }
}
