/*
 * Turns itself, and with it all its children, by setting the view's rotation to an angle kept
 * within 0 to 359 degrees.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container whose content is turned by an angle (camera guides follow the device orientation).
 */
public class RotateLayout extends FrameLayout {

    private int angle;

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngle(int angle) {
        // Example: -90 gives 270 and 450 gives 90; adding 360 before the second modulo handles
        // negative input.
        this.angle = ((angle % 360) + 360) % 360;
        setRotation(this.angle);
    }

    public int getAngle() {
        return angle;
    }
}
