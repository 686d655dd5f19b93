/*
 * Holds the four edges of one crop window, each created with its side and this owning container.
 */
package unnamed;

import com.edmodo.cropper.cropwindow.edge.Edge;

public class CropEdges {

    public Edge left = new Edge(Edge.EDGE.LEFT, this);
    public Edge top = new Edge(Edge.EDGE.TOP, this);
    public Edge right = new Edge(Edge.EDGE.RIGHT, this);
    public Edge bottom = new Edge(Edge.EDGE.BOTTOM, this);

}
