/*
 * Mutable pair of edges; handle helpers reassign primary and secondary in place.
 */
package unnamed;

import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * EdgePair consisting of two Edges.
 */
public class EdgePair {

    public Edge primary;
    public Edge secondary;

    public EdgePair(Edge primary, Edge secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

}
