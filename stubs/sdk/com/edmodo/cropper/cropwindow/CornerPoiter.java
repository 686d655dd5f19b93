// Stand-in for the corner marker of the app's modified fork of the Edmodo cropper
// (com.edmodo.cropper.cropwindow.CornerPoiter); the served cropper 1.0.1 has no such class.
// Draws one pulsing corner: a filled inner circle and a ring around it, at the last coordinate.
package com.edmodo.cropper.cropwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CornerPoiter {
    private final View view;
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float innerRadius = 15.0f;
    private float borderRadius = 21.0f;

    public CornerPoiter(Context context, View view) {
        this.view = view;
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.0f);
        borderPaint.setColor(Color.WHITE);
    }

    /** Moves the corner to (x, y) and draws it there on canvas. */
    public void setCoordinate(float x, float y, Canvas canvas) {
        centerX = x;
        centerY = y;
        canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);
        canvas.drawCircle(centerX, centerY, borderRadius, borderPaint);
    }

    public void setInnerCircleColor(int color) {
        innerPaint.setColor(color);
    }

    /** Animated property "circlel": the inner circle's radius. */
    public void setCirclel(float radius) {
        innerRadius = radius;
        view.invalidate();
    }

    /** Animated property "circleb": the ring's radius. */
    public void setCircleb(float radius) {
        borderRadius = radius;
        view.invalidate();
    }

    /** Animated property "certerx": the corner's x. */
    public void setCerterx(float x) {
        centerX = x;
        view.invalidate();
    }

    /** Animated property "certery": the corner's y. */
    public void setCertery(float y) {
        centerY = y;
        view.invalidate();
    }
}
