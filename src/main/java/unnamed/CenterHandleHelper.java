package unnamed;

import android.graphics.Rect;

/**
 * Helper class to handle movement of the center crop window handle.
 */
class CenterHandleHelper extends HandleHelper {


    /**
     * The center handle owns no edge, because it moves the whole window.
     */
    CenterHandleHelper(CropWindow cropWindow) {
        super(null, null, cropWindow);

    }

    @Override
    public void moveEdges(float x, float y, Rect bmpRect, float targetAspectRatio) {
        float left = cropWindow.getEdges().left.b();
        float top = cropWindow.getEdges().top.b();
        float right = cropWindow.getEdges().right.b();
        float bottom = cropWindow.getEdges().bottom.b();

        // The window's center is moved onto the touch point. With left 100, right 300 and x 250,
        // the center is 200 and moveX is 50; both sides get the same offset, so the width stays
        // 200.
        final float cropX = (left + right) / 2;
        final float cropY = (top + bottom) / 2;

        final float moveX = x - cropX;
        final float moveY = y - cropY;

        cropWindow.getEdges().left.b(moveX);
        cropWindow.getEdges().top.b(moveY);
        cropWindow.getEdges().right.b(moveX);
        cropWindow.getEdges().bottom.b(moveY);



        // Check left
        if (cropWindow.getEdges().left.a(bmpRect, targetAspectRatio)) {
            final float offset = cropWindow.getEdges().left.a(bmpRect);
            cropWindow.getEdges().right.b(offset);

        } else if (cropWindow.getEdges().right.a(bmpRect, targetAspectRatio)) { // Check right
            final float offset = cropWindow.getEdges().right.a(bmpRect);
            cropWindow.getEdges().left.b(offset);
        }

        // Check top
        if (cropWindow.getEdges().top.a(bmpRect, targetAspectRatio)) {
            final float offset = cropWindow.getEdges().top.a(bmpRect);
            cropWindow.getEdges().bottom.b(offset);

        } else if (cropWindow.getEdges().bottom.a(bmpRect, targetAspectRatio)) { // Check bottom
            final float offset = cropWindow.getEdges().bottom.a(bmpRect);
            cropWindow.getEdges().top.b(offset);
        }
    }

    @Override
    public void moveHandle(float x, float y, float imgWidth, Rect bmpRect,
                           float targetAspectRatio) {
        // imgWidth is not used by the center handle.
        moveEdges(x, y, bmpRect, targetAspectRatio);
    }
}
