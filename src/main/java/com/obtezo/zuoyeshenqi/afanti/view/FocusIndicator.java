/*
 * Draws a focus marker made of the four corners of a rounded square centred on a given point, on a
 * canvas supplied by the owning view. Corner arm length and half side are dp-based. setScale
 * resizes them and invalidates the view so it redraws through drawFocusIndicator. Clipping removes
 * the middle of each side, leaving a gap between the corners.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class FocusIndicator {
    private static final int ORIGINAL_LENGTH = ObtezoUtils.dpToPx(30);
    /**
     * Rounds the stroke width up to an even number, since (x + 1) & ~1 turns 3 into 4 and keeps 2
     * as 2. This makes HALF_WIDTH exactly half the stroke.
     */
    private static final int WIDTH = (ObtezoUtils.dpToPx(1) + 1) & 0x7FFFFFFE;
    private static final int GAP = ObtezoUtils.dpToPx(20);
    /**
     * Half of a side is one corner arm plus half the gap. With a 90 px arm and a 60 px gap, a side
     * is 2 * 120 = 240 px: two 90 px arms around a 60 px opening.
     */
    private static final int ORIGINAL_HALF_LENGTH = ORIGINAL_LENGTH + GAP / 2;
    private static final int HALF_WIDTH = WIDTH / 2;
    private static final int radius = ObtezoUtils.dpToPx(3);
    private int lineLength = ORIGINAL_LENGTH;
    private int halfEdgeLength = ORIGINAL_HALF_LENGTH;
    private View view;
    private Paint paint;
    private float[] points;
    /**
     * Stays 0, and so does the paint colour, until setColor is called.
     */
    private int color;
    /**
     * Stays 0 until the first setScale, and getScale reports that value.
     */
    private float scale;
    private static final String TAG = "FocusIndicator";

    public FocusIndicator(View view) {
        this.view = view;
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(WIDTH);
        paint.setAntiAlias(true);
        points = new float[32];
    }

    public void drawFocusIndicator(Point point, Canvas canvas) {
        canvas.save();

        // The outer rectangle is widened by half the stroke so the clip keeps the whole stroke
        // width.
        int left = point.x - halfEdgeLength;
        int outerLeft = left - HALF_WIDTH;
        int top = point.y - halfEdgeLength;
        int outerTop = top - HALF_WIDTH;
        int right = point.x + halfEdgeLength;
        int outerRight = right + HALF_WIDTH;
        int bottom = point.y + halfEdgeLength;
        int outerBottom = bottom + HALF_WIDTH;

        RectF outerRectF = new RectF(outerLeft, outerTop, outerRight, outerBottom);
        RectF rectF = new RectF(left, top, right, bottom);

        // Keep only the corners of the rounded rectangle.
        canvas.clipRect(outerRectF);
        // The two DIFFERENCE clips cut out a vertical and a horizontal band through the centre.
        // Only the lineLength-sized squares at each outer corner remain.
        canvas.clipRect(outerLeft + lineLength, outerTop, outerRight - lineLength, outerBottom,
                Region.Op.DIFFERENCE);
        canvas.clipRect(outerLeft, outerTop + lineLength, outerRight, outerBottom - lineLength,
                Region.Op.DIFFERENCE);

        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Restoring drops the clips so they do not affect later drawing on the same canvas.
        canvas.restore();
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public void setScale(float scale) {
        this.scale = scale;
        // The integer casts truncate, so a scale of 0.5 on a 45 px arm gives 22.
        lineLength = (int) (ORIGINAL_LENGTH * scale);
        halfEdgeLength = (int) (ORIGINAL_HALF_LENGTH * scale);
        view.invalidate();
    }

    public float getScale() {
        return scale;
    }

    public static int getOriginalHalfLength() {
        return ORIGINAL_HALF_LENGTH;
    }
}
