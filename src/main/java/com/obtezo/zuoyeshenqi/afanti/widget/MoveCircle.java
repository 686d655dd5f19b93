/*
 * Draws an arc round the view's centre and a thumb drawable that moves along it, clockwise from
 * the top with default attributes. Measuring fixes the radius, the centre and the thumb's first
 * position. After that, setProgress turns a progress value into an angle, recomputes the thumb
 * offset and requests a redraw. While the view is attached, a background thread made at each
 * attach steps the value by one every 10 ms and wraps at 360. The thumb offset fields are written
 * on that thread and read by onDraw on the UI thread.
 */
package com.obtezo.zuoyeshenqi.afanti.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obtezo.toptutor.R;

import unnamed.AppStyleable;

/**
 * Draws an arc centred in the view and a thumb drawable that circles it. While the view is attached
 * to a window, a background thread moves the thumb one degree about every 10 ms.
 */
public class MoveCircle extends View {

    private static final String TAG = MoveCircle.class.getSimpleName();
    private static int lastProgress =-1;

    private Paint arcPaint;
    private Paint thumbPaint;
    /**
     * Offset of the thumb from the view's centre, recomputed from radius and progressAngle; onDraw
     * places the thumb at the centre minus this offset.
     */
    private int thumbX;
    private int thumbY;
    private Drawable thumbDrawable;
    private int thumbWidth;

    private float thumbInset;
    /**
     * progressAngle is progress / maxValue of sweepAngle, so with both at 360 one progress step is
     * one degree.
     */
    private int maxValue = 360;
    private int progress = 0;
    private int strokeWidth = 4;
    private int arcStrokeWidth = 2;
    /**
     * In degrees; baseAngle and angleOffset shift both the arc start and the thumb angle, while
     * sweepAngle sets the arc length and the angle reached at maxValue.
     */
    private int baseAngle = 0;
    private int sweepAngle = 360;
    private int angleOffset = 0;
    private boolean drawBackground = false;
    private boolean touchInside = true;


    private int halfWidth;
    private int halfHeight;

    private boolean autoRotate = true;

    private final int startAngle = -90;
    int originX;
    int originY;
    private int animationAngle =0;
    /**
     * Zero until the first measure, so a thumb positioned before then sits at the centre.
     */
    private int radius =0;
    private float progressAngle = 0;
    private RectF arcBounds = new RectF();
    Paint progressPaint;
    private Runnable rotation;
    private Thread rotationThread;



    public MoveCircle(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MoveCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, R.attr.seekArcStyle);
    }

    public MoveCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    /**
     * Reads the styleable by index, each value falling back to the field's current default, then
     * builds the paints and the rotation task.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        Resources res = getResources();
        float density = context.getResources().getDisplayMetrics().density;
        progressPaint = new Paint();
        progressPaint.setColor(Color.parseColor("#40B3E4"));
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(25);
        int progressColor = Color.parseColor("#40B3E4");

        thumbDrawable = res.getDrawable(R.drawable.whiteboard_connect_anim);
        // The cast requires the resource to be a bitmap drawable. This width, from the resource
        // thumb even if an attribute replaces the thumb below, is what onMeasure subtracts from
        // the radius.
        thumbWidth = ((BitmapDrawable) thumbDrawable).getBitmap().getWidth();

        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, AppStyleable.ViewStyleable.SeekArc, defStyle, 0);
            Drawable progressThumb = array.getDrawable(
                    0);
            if(progressThumb != null) {
                thumbDrawable = progressThumb;
            }

            maxValue = array.getInteger(2, maxValue);
            progress = array.getInteger(5, progress);
            strokeWidth = (int) array.getDimension(3, strokeWidth);

            arcStrokeWidth = (int) array.getDimension(4, arcStrokeWidth);
            baseAngle = array.getInt(7, baseAngle);
            sweepAngle = array.getInt(8, sweepAngle);
            angleOffset = array.getInt(6, angleOffset);

            drawBackground = array.getBoolean(11, drawBackground);
            touchInside = array.getBoolean(12, touchInside);
            autoRotate = array.getBoolean(13, autoRotate);

            progressColor = array.getColor(9, progressColor);

            array.recycle();
        }

        int thumbHalfheight = thumbDrawable.getIntrinsicHeight() / 2;
        int thumbHalfWidth = thumbDrawable.getIntrinsicWidth() / 2;
        // Bounds centred on (0,0), so translating the canvas to a point draws the thumb centred on
        // that point.
        thumbDrawable.setBounds(-thumbHalfWidth, -thumbHalfheight, thumbHalfWidth, thumbHalfheight);


        arcPaint = new Paint();
        arcPaint.setColor(progressColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcStrokeWidth);

        thumbPaint = new Paint();
        thumbPaint.setColor(progressColor);
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(strokeWidth);

        // Run by a thread from attach to detach; the interrupt at detach ends the loop. It calls
        // setProgress off the UI thread, which is why setProgress uses postInvalidate.
        rotation = new Runnable() {

            @Override
            public void run() {

                while(true) {
                    animationAngle++;

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Wrapping before setProgress means the values passed run 1 to 359 and then 0,
                    // never 360.
                    if(animationAngle == 360){
                        animationAngle  =0;
                    }
                    setProgress(animationAngle , true);
                }
            }

        };

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh thread on each attach, because a Thread cannot be started again once its run has
        // returned at detach.
        rotationThread = new Thread(rotation);
        rotationThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // If the thread is not sleeping at that moment, the interrupt flag stays set and its next
        // sleep throws at once, so the loop still ends.
        rotationThread.interrupt();
        super.onDetachedFromWindow();
    }
    Thread animThread = new Thread() {

        @Override
        public void run() {
            for(int i=0;i<=360;i++){
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setProgress(i, true);
            }
            super.run();
        }

    };

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // arcBounds is centred on (0,0), so after this translate the arc is centred in the view.
        canvas.translate(originX, originY);

        RectF oval = new RectF(10, 10, 300, 300);

        // Canvas angles start at 3 o'clock and grow clockwise, so subtracting 90 starts the arc at
        // 12 o'clock when base and offset are zero; with sweep 360 the whole circle is drawn.
        int arcStart = baseAngle - 90 + angleOffset;
        int arcSweep = sweepAngle;


        canvas.drawArc(arcBounds, arcStart, arcSweep, false, arcPaint);
        canvas.restore();
        // Moves to the centre minus the thumb offset. With defaults the thumb angle is
        // progressAngle + 90: at 0 the offset is (0, radius), putting the thumb at the top; at 90
        // it is (-radius, 0), putting it at the right edge.
        canvas.translate(halfWidth - thumbX, halfHeight - thumbY);
        thumbDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        halfWidth = (int) (width * 0.5f);
        halfHeight = (int) (height * 0.5f);

        // Example: a 200×200 view with no left padding and a 40 px thumb bitmap gives 100 - 20 =
        // 80, keeping the thumb inside the view; only left padding is subtracted.
        radius = (Math.min(width, height) - getPaddingLeft()) / 2 - thumbWidth/2;
        arcBounds.set(-radius, -radius, radius, radius);

        int arcStart = (int) progressAngle + baseAngle + angleOffset + 90;

        thumbX = (int) (radius * Math.cos(Math.toRadians(arcStart)));
        thumbY = (int) (radius * Math.sin(Math.toRadians(arcStart)));

        setTouchInSide(touchInside);
        originX = halfWidth;
        originY = halfHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (thumbDrawable != null && thumbDrawable.isStateful()) {
            int[] state = getDrawableState();
            thumbDrawable.setState(state);
        }
        invalidate();
    }

    /**
     * Derives thumbInset from the radius as last measured: a quarter of it when true, otherwise
     * the radius less the smaller thumb half-size; radius 80 with a 40×40 thumb gives 20 or 60.
     */
    public void setTouchInSide(boolean isEnabled) {


        int thumbHalfHeight = thumbDrawable.getIntrinsicHeight() / 2;
        int thumbHalfWidth = thumbDrawable.getIntrinsicWidth() / 2;
        touchInside = isEnabled;
        if (this.touchInside) {
            thumbInset = radius/4.00f;
        } else {
            thumbInset = radius - Math.min(thumbHalfWidth, thumbHalfHeight);
        }
    }
    private void updateThumbPosition() {
        int thumbAngle = (int) (baseAngle + progressAngle + angleOffset + 90);
        thumbX = (int) (radius * Math.cos(Math.toRadians(thumbAngle)));
        thumbY = (int) (radius * Math.sin(Math.toRadians(thumbAngle)));

    }

    private void setProgress(int progress, boolean fromUser) {

        if( progress != lastProgress){
            if (progress > maxValue) {
                progress = maxValue;
            }
            if (this.progress < 0) {
                progress = 0;
            }
            this.progress = progress;

            // Example with maxValue 360 and sweepAngle 360: 45 gives 45 degrees, and 400 is first
            // clamped to 360 for a full sweep.
            progressAngle = ((float) this.progress / maxValue) * sweepAngle;

            updateThumbPosition();

            postInvalidate();
        }

    }
}
