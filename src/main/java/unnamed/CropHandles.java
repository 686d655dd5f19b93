package unnamed;

import com.edmodo.cropper.cropwindow.handle.Handle;

/**
 * 所以handle的集合
 */

public class CropHandles {
    CropWindow cropWindow;

    public Handle topLeft;
    public Handle topRight;
    public Handle bottomLeft;
    public Handle bottomRight;
    public Handle left;
    public Handle top;
    public Handle right;
    public Handle bottom;
    public Handle center;

    /**
     * Corner handles pass top or bottom as primary and left or right as secondary, the order
     * calcAspectRatio relies on. Horizontal handles pass their edge as secondary and vertical handles
     * as primary, for the same reason. This constructor reads getEdges(), so the edges must
     * already exist.
     */
    public CropHandles(CropWindow cropWindow) {
        this.cropWindow = cropWindow;
        final CropEdges edges = this.cropWindow.getEdges();
        topLeft = new Handle(new CornerHandleHelper
                (edges.top, edges.left,cropWindow), Handle.HANDLE.TOP_LEFT);
        topRight = new Handle(new CornerHandleHelper
                (edges.top, edges.right, cropWindow), Handle.HANDLE.TOP_RIGHT);
        bottomLeft = new Handle(new CornerHandleHelper
                (edges.bottom, edges.left, cropWindow), Handle.HANDLE.BOTTOM_LEFT);
        bottomRight = new Handle(new CornerHandleHelper
                (edges.bottom, edges.right, cropWindow), Handle.HANDLE.BOTTOM_RIGHT);
        left = new Handle(new HorizontalHandleHelper(edges.left, cropWindow), Handle.HANDLE.LEFT);
        top = new Handle(new VerticalHandleHelper(edges.top, cropWindow), Handle.HANDLE.TOP);
        right = new Handle(new HorizontalHandleHelper(edges.right, cropWindow), Handle.HANDLE.RIGHT);
        bottom = new Handle(new VerticalHandleHelper(edges.bottom, cropWindow), Handle.HANDLE.BOTTOM);
        center = new Handle(new CenterHandleHelper(cropWindow), Handle.HANDLE.CENTER);
    }
}
