// Stand-in for the handle of the app's modified fork of the Edmodo cropper
// (com.edmodo.cropper.cropwindow.handle.Handle). The served cropper 1.0.1 has an enum of nine
// shared handles; the fork gives every crop window its own handles (unnamed.CropHandles), each
// moving that window's edges through its unnamed.HandleHelper.
package com.edmodo.cropper.cropwindow.handle;

import android.graphics.Rect;

import unnamed.HandleHelper;

public class Handle {

    public enum HANDLE { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, LEFT, TOP, RIGHT, BOTTOM, CENTER }

    private final HandleHelper helper;
    private final HANDLE type;

    public Handle(HandleHelper helper, HANDLE type) {
        this.helper = helper;
        this.type = type;
    }

    public HANDLE getType() {
        return type;
    }

    /** Free-form drag: moves this handle's edges to the touch point. */
    public void updateCropWindow(float x, float y, Rect imageRect, float snapRadius) {
        helper.moveEdges(x, y, imageRect, snapRadius);
    }

    /** Drag keeping the window's aspect ratio. */
    public void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float snapRadius) {
        helper.moveHandle(x, y, targetAspectRatio, imageRect, snapRadius);
    }
}
