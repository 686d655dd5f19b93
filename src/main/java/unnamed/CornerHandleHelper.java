package unnamed;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * Helper class to handle movement of the corner crop window handles.
 */
class CornerHandleHelper extends HandleHelper {

    CornerHandleHelper(Edge primaryEdge, Edge secondaryEdge, CropWindow cropWindow) {
        super(primaryEdge, secondaryEdge, cropWindow);
    }

    @Override
    public void moveHandle(float x, float y, float targetAspectRatio, Rect bmpRect, float snapRadius) {

        // selectEdges may swap the two edges first. The primary edge takes the touch point and the
        // secondary is then adjusted with adjustCoordinate(targetAspectRatio). If the secondary then lies outside
        // the margin (isOutsideMargin), it is snapped back and the primary is adjusted again.
        final EdgePair activeEdges = selectEdges(x, y, targetAspectRatio);
        final Edge primaryEdge = activeEdges.primary;
        final Edge secondaryEdge = activeEdges.secondary;

        primaryEdge.adjustCoordinate(x, y, bmpRect, snapRadius, targetAspectRatio);
        secondaryEdge.adjustCoordinate(targetAspectRatio);
        if (secondaryEdge.isOutsideMargin(bmpRect, snapRadius)) {
            secondaryEdge.snapToRect(bmpRect);
            primaryEdge.adjustCoordinate(targetAspectRatio);

        }


    }
}
