/*
 * Builds a new border paint on every call, so each crop window can change its own paint's colour
 * without affecting the others.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Paints of the crop windows.
 */
public class CropPaints {

    /** Stroke of a crop window's border: 3dp, white at 60% unless the window sets its colour. */
    public static Paint newBorderPaint(Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // 3dp is converted to pixels with the display metrics, which gives 9 pixels at density 3.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics()));
        paint.setColor(0x99FFFFFF);
        return paint;
    }
}
