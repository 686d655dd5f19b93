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
    public void moveHandle(float x, float y, float targetAspectRatio, Rect bmpRect, float snapRadius) {

        edge.adjustCoordinate(x, y, bmpRect, snapRadius, targetAspectRatio);

        final float left = cropWindow.getEdges().left.getCoordinate();
        final float top = cropWindow.getEdges().top.getCoordinate();
        final float right = cropWindow.getEdges().right.getCoordinate();
        final float bottom = cropWindow.getEdges().bottom.getCoordinate();
        // After the top or bottom edge moves, the width is recomputed from the height and
        // targetAspectRatio. The difference is split evenly between both sides: a target of 200 against 160
        // gives an offset of 20, so left moves -20 and right +20 and the center stays put.
        final float targetWidth = AspectRatios.calculateWidth(top, bottom, targetAspectRatio);
        final float currentWidth = right - left;
        final float offset = (targetWidth - currentWidth) / 2;
        cropWindow.getEdges().left.setCoordinate(left - offset);
        cropWindow.getEdges().right.setCoordinate(right + offset);

        // Left and right are checked independently. Each correction is applied negated to the
        // opposite side, and then the moved edge is adjusted with adjustCoordinate(targetAspectRatio).
        if (cropWindow.getEdges().left.isOutsideMargin(bmpRect, snapRadius) && !edge.isNewRectangleOutOfBounds(cropWindow.getEdges().left, bmpRect, targetAspectRatio)) {
            final float newOffset = cropWindow.getEdges().left.snapToRect(bmpRect);

            cropWindow.getEdges().right.offset(-newOffset);
            edge.adjustCoordinate(targetAspectRatio);
        }
        if (cropWindow.getEdges().right.isOutsideMargin(bmpRect, snapRadius) && !edge.isNewRectangleOutOfBounds(cropWindow.getEdges().right, bmpRect, targetAspectRatio)) {
            final float newOffset = cropWindow.getEdges().right.snapToRect(bmpRect);
            cropWindow.getEdges().left.offset(-newOffset);
            edge.adjustCoordinate(targetAspectRatio);
        }
    }
}
