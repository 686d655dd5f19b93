package unnamed;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * Helper class to handle movement of the top or bottom crop window handles.
 */
class VerticalHandleHelper extends HandleHelper {
    private Edge edge;

    VerticalHandleHelper(Edge edge, CropWindow cropWindow) {

        super(edge, null, cropWindow);
        this.edge = edge;

    }

    @Override
    public void moveHandle(float x, float y, float imgWidth, Rect bmpRect, float targetAspectRatio) {

        edge.a(x, y, bmpRect, targetAspectRatio, imgWidth);

        final float left = cropWindow.getEdges().left.b();
        final float top = cropWindow.getEdges().top.b();
        final float right = cropWindow.getEdges().right.b();
        final float bottom = cropWindow.getEdges().bottom.b();
        // After the top or bottom edge moves, the width is recomputed from the height and
        // imgWidth. The difference is split evenly between both sides: a target of 200 against 160
        // gives an offset of 20, so left moves -20 and right +20 and the center stays put.
        final float targetWidth = AspectRatios.calculateWidth(top, bottom, imgWidth);
        final float currentWidth = right - left;
        final float offset = (targetWidth - currentWidth) / 2;
        cropWindow.getEdges().left.a(left - offset);
        cropWindow.getEdges().right.a(right + offset);

        // Left and right are checked independently. Each correction is applied negated to the
        // opposite side, and then the moved edge is adjusted with c(imgWidth).
        if (cropWindow.getEdges().left.a(bmpRect, targetAspectRatio) && !edge.a(cropWindow.getEdges().left, bmpRect, imgWidth)) {
            final float newOffset = cropWindow.getEdges().left.a(bmpRect);

            cropWindow.getEdges().right.b(-newOffset);
            edge.c(imgWidth);
        }
        if (cropWindow.getEdges().right.a(bmpRect, targetAspectRatio) && !edge.a(cropWindow.getEdges().right, bmpRect, imgWidth)) {
            final float newOffset = cropWindow.getEdges().right.a(bmpRect);
            cropWindow.getEdges().left.b(-newOffset);
            edge.c(imgWidth);
        }
    }
}
