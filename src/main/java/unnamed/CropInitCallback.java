/*
 * A single callback carrying the orientation, an integer Rect, and the box's x, y, width and
 * height as floats.
 */
package unnamed;

import android.graphics.Rect;

/**
 * Told by the crop view where its initial crop box lies once the picture is laid out.
 */
public interface CropInitCallback {
    void onInitCoordinate(int orientation, Rect cropRect, float x, float y, float width, float height);
}
