package unnamed;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * Abstract class to handle movement of crop window handles.
 */
public abstract class HandleHelper {

    protected CropWindow cropWindow;

    public CropWindow getCropWindow() {
        return cropWindow;
    }

    private static final float UNIT_RATIO = 1.0f;

    private Edge primaryEdge;
    private Edge secondaryEdge;
    /**
     * A single shared pair for this handle. selectEdges rewrites its fields on every call, so a
     * pair returned earlier by getEdgePair also reflects a swap.
     */
    private EdgePair edgePair;

    /**
     * @param primaryEdge  The primary edge to move with the handle.
     * @param cropWindow  The crop window whose edges are moved.
     */
    HandleHelper(Edge primaryEdge, Edge secondaryEdge, CropWindow cropWindow) {
        this.primaryEdge = primaryEdge;
        this.secondaryEdge = secondaryEdge;
        edgePair = new EdgePair(primaryEdge, secondaryEdge);
        this.cropWindow = cropWindow;
    }


    /**
     * Passes UNIT_RATIO (1.0) in place of targetAspectRatio and skips any null edge.
     */
    public void moveEdges(float x, float y, Rect bmpRect, float snapRadius) {
        EdgePair activeEdges = getEdgePair();
        final Edge primaryEdge = activeEdges.primary;
        final Edge secondaryEdge = activeEdges.secondary;
        if (primaryEdge != null) {
            primaryEdge.adjustCoordinate(x, y, bmpRect, snapRadius, UNIT_RATIO);
        }
        if (secondaryEdge != null) {
            secondaryEdge.adjustCoordinate(x, y, bmpRect, snapRadius, UNIT_RATIO);
        }
    }
    /**
     * Moves the handle to the given touch point.
     *
     * @param x              The current x-coordinate of the touch point.
     * @param y              The current y-coordinate of the touch point.
     * @param bmpRect 图片四至
     */
    public abstract void moveHandle(float x, float y, float targetAspectRatio, Rect bmpRect,
            float snapRadius);

    /**
     * Gets the Edge or Edges that are currently being moved.
     */
    EdgePair getEdgePair() {

        return edgePair;
    }

    /**
     * Determines the Edge or Edges that are currently being manipulated.
     */
    EdgePair selectEdges(float x, float y, float targetAspectRatio) {

        // The roles swap only when the value is strictly greater than targetAspectRatio. The swap reads the
        // stored constructor fields, not the pair, so repeated calls never compound a swap.
        float potentialAspectRatio = calcAspectRatio(x, y);

        if (potentialAspectRatio > targetAspectRatio) {
            edgePair.primary =  secondaryEdge;
            edgePair.secondary = primaryEdge;
        } else {
            edgePair.primary = primaryEdge;
            edgePair.secondary = secondaryEdge;
        }
        return edgePair;
    }

    /**
     * Calculates the aspect ratio of the crop window with the given coordinates taking the
     * place of the unswapped Edges.
     *
     * @param x The x-coordinate to use.
     * @param y The y-coordinate to use.
     * @return The aspect ratio.
     */
    private float calcAspectRatio(float x, float y) {
        // Uses the touch point in place of the edges this handle owns and the current positions
        // for the others. It compares secondaryEdge with left and right, and primaryEdge with top
        // and bottom, so constructors must pass edges in that order.
        return AspectRatios.calculateAspectRatio(secondaryEdge == cropWindow.getEdges().left ? x : cropWindow.getEdges().left.getCoordinate(),
                primaryEdge == cropWindow.getEdges().top ? y : cropWindow.getEdges().top.getCoordinate(),
                secondaryEdge != cropWindow.getEdges().right ? cropWindow.getEdges().right.getCoordinate() :
                        x,
                primaryEdge != cropWindow.getEdges().bottom ? cropWindow.getEdges().bottom.getCoordinate() :
                        y);
    }

}
