/*
 * Moves the left or right edge of a crop window to the touch point. It then resizes the height
 * around its vertical center to match the target aspect ratio. If top or bottom passes the snap
 * margin, that edge is snapped back into the bitmap rectangle, as long as
 * isNewRectangleOutOfBounds reports false. After a snap, the other vertical edge and the dragged
 * edge are corrected.
 */
package unnamed;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * Helper class to handle movement of the left or right crop window handles.
 */
class HorizontalHandleHelper extends HandleHelper {
    private Edge edge;

    HorizontalHandleHelper(Edge edge, CropWindow cropWindow) {
        // The edge is passed as secondary with a null primary, so the inherited moveEdges adjusts
        // only this edge.
        super(null, edge, cropWindow);
        this.edge = edge;
    }

    @Override
    public void moveHandle(float x, float y, float targetAspectRatio, Rect bmpRect,
                           float snapRadius) {
        edge.adjustCoordinate(x, y, bmpRect, snapRadius, targetAspectRatio);

        // Retain within shape.
        final float left = cropWindow.getEdges().left.getCoordinate();
        final float top = cropWindow.getEdges().top.getCoordinate();
        final float right = cropWindow.getEdges().right.getCoordinate();
        final float bottom = cropWindow.getEdges().bottom.getCoordinate();
        final float targetHeight = AspectRatios.calculateHeight(left, right, targetAspectRatio);
        final float currentHeight = bottom - top;

        // Half the height difference goes to each side. If the target height is 200 and the
        // current height is 160, the offset is 20, so top moves up 20 and bottom moves down 20.
        final float offset = (targetHeight - currentHeight) / 2;
        cropWindow.getEdges().top.setCoordinate(top - offset);
        cropWindow.getEdges().bottom.setCoordinate(bottom + offset);

        // Check top
        if (cropWindow.getEdges().top.isOutsideMargin(bmpRect, snapRadius) && !edge.isNewRectangleOutOfBounds(cropWindow.getEdges().top, bmpRect, targetAspectRatio)) {
            final float newOffset = cropWindow.getEdges().top.snapToRect(bmpRect);
            cropWindow.getEdges().bottom.offset(-newOffset);
            edge.adjustCoordinate(targetAspectRatio);
        }
        // Check bottom
        if (cropWindow.getEdges().bottom.isOutsideMargin(bmpRect, snapRadius) && !edge.isNewRectangleOutOfBounds(cropWindow.getEdges().bottom, bmpRect, targetAspectRatio)) {
            final float newOffset = cropWindow.getEdges().bottom.snapToRect(bmpRect);
            cropWindow.getEdges().top.offset(-newOffset);
            edge.adjustCoordinate(targetAspectRatio);
        }
    }
}
