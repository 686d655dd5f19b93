/*
 * Draws an animated face. A dot runs round a circle and leaves first one eye and then the other,
 * the mouth arc grows to half a circle and slides on, and then a last arc shrinks away. A
 * ValueAnimator drives progress from 0 to 2 per cycle and repeats without end, and onDraw picks
 * the parts to draw from that value. Before startAnimation, and whenever the animator is not
 * running, a still face with two eyes and a half-circle mouth is drawn. All shapes are drawn with
 * the canvas origin moved to the view's centre.
 */
package com.obtezo.zuoyeshenqi.afanti.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AppStyleable;

/**
 * Smile view, an animated waiting indicator.
 */
public class SmileView extends View {

    /**
     * Used to centre the drawing and as the wrap_content size; 200 px until the first layout.
     */
    int viewWidth = 200, viewHeight = 200;
    private int circleRadius = 10;
    private int strokeWidth = 2;
    Paint strokePaint, dotPaint;
    /**
     * Two circles of the same radius; the rotated one is turned 90 degrees, so its measured
     * distances begin a quarter turn further on.
     */
    Path rotatedCirclePath, plainCirclePath, currentPath;
    PathMeasure rotatedCircleMeasure, plainCircleMeasure;
    /**
     * progress -1 means the animation has not been started yet.
     */
    float pathLength, progress = -1;
    long duration = 2000;
    DrawFilter drawFilter;
    private final int color = 0xff4aadff;
    private float dotRadius;
    ValueAnimator animator;

    /**
     * The only constructor; it takes an attribute set as layout inflation supplies.
     */
    public SmileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 2 gives 30.5, truncated to 30.
     */
    public int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleable.ViewStyleable.SmileView);
        // Integers read as dp and converted in initPaths; defaults are radius 15, stroke 5 and
        // 2000 ms.
        circleRadius = a.getInteger(0, 15);
        strokeWidth = a.getInteger(1, 5);
        duration = a.getInteger(2, 2000);
        a.recycle();
        initPaths(context);
    }

    private void initPaths(Context context) {
        // Set on the canvas in onDraw to turn on anti-aliasing and bitmap filtering for all that
        // is drawn.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        strokeWidth = dpToPx(context, strokeWidth);
        circleRadius = dpToPx(context, circleRadius);
        currentPath = new Path();
        rotatedCirclePath = new Path();
        plainCirclePath = new Path();
        rotatedCirclePath.addCircle(0, 0, circleRadius, Path.Direction.CW);
        plainCirclePath.addCircle(0, 0, circleRadius, Path.Direction.CW);
        Matrix m = new Matrix();
        m.postRotate(90);
        rotatedCirclePath.transform(m);//Rotated copy starts a quarter turn further on
        strokePaint = new Paint();
        dotPaint = new Paint();
        strokePaint.setColor(color);
        dotPaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        dotPaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        rotatedCircleMeasure = new PathMeasure();
        rotatedCircleMeasure.setPath(rotatedCirclePath, false);
        plainCircleMeasure = new PathMeasure();
        plainCircleMeasure.setPath(plainCirclePath, false);
        // Both circles share a radius, so this one length serves for segments taken from either
        // measure.
        pathLength = rotatedCircleMeasure.getLength();
        // Dots are slightly wider than the stroke: a 10 px stroke gives 5 + 2 = 7 px.
        dotRadius = (float) (strokeWidth / 2.0 + strokeWidth / 5.0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewWidth = (right - left);
            viewHeight = (bottom - top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        canvas.translate(viewWidth / 2, viewHeight / 2);
        // Still face before the first start, after reset cancels the animator, or whenever the
        // animator has stopped.
        if (progress == -1.0f || animator == null || animator != null && !animator.isRunning()) {
            drawStartFrame(canvas);
        }
        // Phases by progress: the dot runs until 0.75, the left eye shows from 0.375 and the right
        // from 0.625, the mouth grows from 0.75 to 1.25 and slides from 1.25 to 1.5, and after 1.5
        // only the last arc is drawn.
        if (0.0f < progress && progress < 0.75) {
            drawMovingDot(canvas);
        }
        if (progress > 0.375 && progress < 1.5) {
            drawEye(canvas, 0);
        }
        if (progress > 0.625 && progress < 1.5) {
            drawEye(canvas, 1);
        }
        if (progress >= 0.75 && progress <= 1.25) {
            drawSmile(canvas);
        }
        if (progress >= 1.25 && progress <= 1.5) {
            drawSmileEnd(canvas);
        }
        if (progress >= 1.5) {
            drawFinalFrame(canvas);
        }
    }

    public void drawSmile(Canvas canvas) {
        currentPath = null;
        currentPath = new Path();
        // Length grows from zero to half the circumference as progress goes from 0.75 to 1.25; at
        // 1.0 it covers a quarter.
        plainCircleMeasure.getSegment(0, (float) (pathLength * (progress - 0.75)), currentPath, true);
        canvas.drawPath(currentPath, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // For wrap_content in a dimension the stored size is used there; when neither dimension is
        // AT_MOST, super's measurement stands.
        if ((widthMode == MeasureSpec.AT_MOST) && (heightMode == MeasureSpec.AT_MOST)) {
            setMeasuredDimension(viewWidth, viewHeight);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(viewWidth, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, viewHeight);
        }
    }

    private void drawStartFrame(Canvas canvas) {
        // The same half circle the smile reaches at 1.25, with 10 px trimmed from each end.
        plainCircleMeasure.getSegment(10, pathLength / 2 - 10, currentPath, true);
        canvas.drawPath(currentPath, strokePaint);
        // Each drawing step starts from a new empty path, so no earlier segment is kept in the
        // path handed to getSegment.
        currentPath = new Path();
        drawEyes(canvas);
    }

    public void drawEyes(Canvas canvas) {
        // The eyes sit on the circle 45 degrees either side of the top, about 0.707·r left or
        // right and up.
        float dotOffset = (float) (circleRadius * Math.cos(Math.PI / 4));
        canvas.drawCircle(-dotOffset, -dotOffset, dotRadius, dotPaint);
        canvas.drawCircle(dotOffset, -dotOffset, dotRadius, dotPaint);
    }

    private void drawMovingDot(Canvas canvas) {
        // Degrees with y flipped for the screen. At 0 the dot is at the bottom (270°). At 0.375 it
        // reaches 135°, the left eye's spot, and at 0.625 it reaches 45°, the right eye's spot,
        // just when each eye starts to be drawn.
        float currentradian = (float) (270 - 360 * progress);
        canvas.drawCircle((float) (circleRadius * Math.cos(currentradian * Math.PI / 180)), (-(float) (circleRadius * Math.sin(currentradian * Math.PI / 180))), dotRadius, dotPaint);
    }

    public void drawEye(Canvas canvas, int which) {
        float dotOffset = (float) (circleRadius * Math.cos(Math.PI / 4));
        if (which == 0) {
            canvas.drawCircle(-dotOffset, -dotOffset, dotRadius, dotPaint);
        } else if (which == 1) {
            canvas.drawCircle(dotOffset, -dotOffset, dotRadius, dotPaint);
        }
    }


    public void drawSmileEnd(Canvas canvas) {
        currentPath = null;
        currentPath = new Path();
        // A half-circumference window that moves forward with progress: at 1.25 it spans 0 to 0.5
        // of the length, and at 1.5 it spans 0.25 to 0.75.
        plainCircleMeasure.getSegment((float) (pathLength * (progress - 1.25)), (float) (pathLength * (progress - 1.25) + pathLength * 0.5), currentPath, true);
        canvas.drawPath(currentPath, strokePaint);
    }

    public void drawFinalFrame(Canvas canvas) {
        currentPath = null;
        currentPath = new Path();
        // The start moves 1.5 times as fast as the end, so the arc is 0.375 of the circumference
        // at 1.5. getSegment pins stop to the path length once the end passes it at 1.875, so the
        // arc then shrinks to nothing as the start reaches the length at 2.
        rotatedCircleMeasure.getSegment((float) (0.25 * pathLength + (progress - 1.5) * 1.5 * pathLength), (float)(pathLength / 2.0 + pathLength / 8.0 + (progress - 1.5) * pathLength), currentPath, true);
        canvas.drawPath(currentPath, strokePaint);
    }

    public void startAnimation() {
        // Each call builds a new animator that reads the current duration, so setDuration affects
        // only later starts.
        animator = ValueAnimator.ofFloat(0, 2);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        // -1 is ValueAnimator.INFINITE, so the run from 0 to 2 restarts from 0 each cycle.
        animator.setRepeatCount(-1);
        animator.start();
        animator.setRepeatMode(ValueAnimator.RESTART);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Progress 0 with a cancelled animator makes onDraw show only the still face.
     */
    public void reset() {
        progress = 0.0f;
        if (animator != null) {
            animator.cancel();
        }
        postInvalidate();
    }
}
