/*
 * Holds a course page's background as a RelativeLayout. The background can be a solid color parsed
 * from a hex string, a bitmap tiled in both directions, or any drawable set as the view's
 * background. canvasType is only stored and returned here; nothing in this class reads it.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;


@SuppressLint("AppCompatCustomView")

public class CourseBgView extends RelativeLayout {

    private int canvasType;

    public int getCanvasType() {
        return canvasType;
    }

    public void setCanvasType(int canvasType) {
        this.canvasType = canvasType;
    }

    public CourseBgView(final Context context) {
        super(context);
    }

    public CourseBgView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
     * value reaches the caller.
     */
    public void setColorBackground(final String hexColor) {
        setBackgroundColor(Color.parseColor(hexColor));
    }

    public void setRepeatBackground(final BitmapDrawable drawable) {
        // REPEAT on both axes tiles the bitmap at its own size instead of stretching it; the mode
        // is set on the passed drawable itself.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        drawable.setDither(true);
        setBackground(drawable);
    }

    public void setFillingBackground(final Drawable drawable) {
        setBackground(drawable);
    }
}
