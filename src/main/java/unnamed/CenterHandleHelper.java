/*
 * Drags a whole crop window so its center follows the touch point without changing its size. Then,
 * on each axis, it pulls the window back inside the bitmap rectangle when an edge goes past the
 * snap margin.
 */
package unnamed;

import android.graphics.Rect;

/**
 * Helper class to handle movement of the center crop window handle.
 */
class CenterHandleHelper extends HandleHelper {


    CenterHandleHelper(CropWindow cropWindow) {
        super(null, null, cropWindow);

    }

    @Override
    public void moveEdges(float x, float y, Rect bmpRect, float snapRadius) {
        float left = cropWindow.getEdges().left.getCoordinate();
        float top = cropWindow.getEdges().top.getCoordinate();
        float right = cropWindow.getEdges().right.getCoordinate();
        float bottom = cropWindow.getEdges().bottom.getCoordinate();

        // The center is the midpoint of opposite edges. For edges 100, 100, 300, 200 it is (200,
        // 150).
        final float cropX = (left + right) / 2;
        final float cropY = (top + bottom) / 2;

        // The delta from the current center to the touch is applied to all four edges, so width
        // and height stay the same. A touch at (250, 150) gives moveX 50 and moveY 0, and the
        // edges become 150, 100, 350, 200.
        final float moveX = x - cropX;
        final float moveY = y - cropY;

        cropWindow.getEdges().left.offset(moveX);
        cropWindow.getEdges().top.offset(moveY);
        cropWindow.getEdges().right.offset(moveX);
        cropWindow.getEdges().bottom.offset(moveY);



        // Check left
        if (cropWindow.getEdges().left.isOutsideMargin(bmpRect, snapRadius)) {
            final float offset = cropWindow.getEdges().left.snapToRect(bmpRect);
            cropWindow.getEdges().right.offset(offset);

        } else if (cropWindow.getEdges().right.isOutsideMargin(bmpRect, snapRadius)) { // Check right
            final float offset = cropWindow.getEdges().right.snapToRect(bmpRect);
            cropWindow.getEdges().left.offset(offset);
        }

        // Check top
        if (cropWindow.getEdges().top.isOutsideMargin(bmpRect, snapRadius)) {
            final float offset = cropWindow.getEdges().top.snapToRect(bmpRect);
            cropWindow.getEdges().bottom.offset(offset);

        } else if (cropWindow.getEdges().bottom.isOutsideMargin(bmpRect, snapRadius)) { // Check bottom
            final float offset = cropWindow.getEdges().bottom.snapToRect(bmpRect);
            cropWindow.getEdges().top.offset(offset);
        }
    }

    @Override
    public void moveHandle(float x, float y, float targetAspectRatio, Rect bmpRect,
                           float snapRadius) {
        // targetAspectRatio is not used by the center handle.
        moveEdges(x, y, bmpRect, snapRadius);
    }
}
