// Stand-in for the edge of the app's modified fork of the Edmodo cropper
// (com.edmodo.cropper.cropwindow.edge.Edge). In the served cropper 1.0.1 Edge is an enum with one
// static set of coordinates; the fork makes it a class owned by one crop window's CropEdges, so
// several crop boxes can live side by side. Same rules as the library's Edge.
package com.edmodo.cropper.cropwindow.edge;

import android.graphics.Rect;

import unnamed.AspectRatios;
import unnamed.CropEdges;

public class Edge {

    public enum EDGE { LEFT, TOP, RIGHT, BOTTOM }

    /** Smallest width or height of a crop window, in pixels. */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private final EDGE type;
    private final CropEdges owner;
    private float coordinate;

    public Edge(EDGE type, CropEdges owner) {
        this.type = type;
        this.owner = owner;
    }

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    public void offset(float distance) {
        coordinate += distance;
    }

    public float getCoordinate() {
        return coordinate;
    }

    /** Moves this edge to the touch point, snapping to the image within snapRadius. */
    public void adjustCoordinate(float x, float y, Rect imageRect, float snapRadius, float aspectRatio) {
        switch (type) {
            case LEFT:
                coordinate = adjustLeft(x, imageRect, snapRadius, aspectRatio);
                break;
            case TOP:
                coordinate = adjustTop(y, imageRect, snapRadius, aspectRatio);
                break;
            case RIGHT:
                coordinate = adjustRight(x, imageRect, snapRadius, aspectRatio);
                break;
            case BOTTOM:
                coordinate = adjustBottom(y, imageRect, snapRadius, aspectRatio);
                break;
        }
    }

    /** Places this edge so the window keeps the given aspect ratio. */
    public void adjustCoordinate(float aspectRatio) {
        final float left = owner.left.getCoordinate();
        final float top = owner.top.getCoordinate();
        final float right = owner.right.getCoordinate();
        final float bottom = owner.bottom.getCoordinate();
        switch (type) {
            case LEFT:
                coordinate = right - AspectRatios.calculateWidth(top, bottom, aspectRatio);
                break;
            case TOP:
                coordinate = bottom - AspectRatios.calculateHeight(left, right, aspectRatio);
                break;
            case RIGHT:
                coordinate = left + AspectRatios.calculateWidth(top, bottom, aspectRatio);
                break;
            case BOTTOM:
                coordinate = top + AspectRatios.calculateHeight(left, right, aspectRatio);
                break;
        }
    }

    /** Whether snapping edge to the image and re-fitting this edge would leave the image. */
    public boolean isNewRectangleOutOfBounds(Edge edge, Rect imageRect, float aspectRatio) {
        final float offset = edge.snapOffset(imageRect);
        float left = owner.left.getCoordinate();
        float top = owner.top.getCoordinate();
        float right = owner.right.getCoordinate();
        float bottom = owner.bottom.getCoordinate();
        switch (edge.type) {
            case LEFT:
                left = imageRect.left;
                right -= offset;
                break;
            case TOP:
                top = imageRect.top;
                bottom -= offset;
                break;
            case RIGHT:
                right = imageRect.right;
                left -= offset;
                break;
            case BOTTOM:
                bottom = imageRect.bottom;
                top -= offset;
                break;
        }
        switch (type) {
            case LEFT:
                left = right - AspectRatios.calculateWidth(top, bottom, aspectRatio);
                break;
            case TOP:
                top = bottom - AspectRatios.calculateHeight(left, right, aspectRatio);
                break;
            case RIGHT:
                right = left + AspectRatios.calculateWidth(top, bottom, aspectRatio);
                break;
            case BOTTOM:
                bottom = top + AspectRatios.calculateHeight(left, right, aspectRatio);
                break;
        }
        return top < imageRect.top || left < imageRect.left
                || bottom > imageRect.bottom || right > imageRect.right;
    }

    /** Moves this edge onto the image's side; returns how far it moved. */
    public float snapToRect(Rect imageRect) {
        final float old = coordinate;
        coordinate = sideOf(imageRect);
        return coordinate - old;
    }

    /** How far snapToRect would move this edge. */
    public float snapOffset(Rect imageRect) {
        return sideOf(imageRect) - coordinate;
    }

    /** Whether this edge lies closer than margin to the image's side (or beyond it). */
    public boolean isOutsideMargin(Rect rect, float margin) {
        switch (type) {
            case LEFT:
                return coordinate - rect.left < margin;
            case TOP:
                return coordinate - rect.top < margin;
            case RIGHT:
                return rect.right - coordinate < margin;
            default:
                return rect.bottom - coordinate < margin;
        }
    }

    private float sideOf(Rect rect) {
        switch (type) {
            case LEFT:
                return rect.left;
            case TOP:
                return rect.top;
            case RIGHT:
                return rect.right;
            default:
                return rect.bottom;
        }
    }

    private float adjustLeft(float x, Rect imageRect, float snapRadius, float aspectRatio) {
        if (x - imageRect.left < snapRadius) {
            return imageRect.left;
        }
        final float right = owner.right.getCoordinate();
        float result = x;
        if (x >= right - MIN_CROP_LENGTH_PX) {
            result = Math.min(result, right - MIN_CROP_LENGTH_PX);
        }
        if ((right - x) / aspectRatio <= MIN_CROP_LENGTH_PX) {
            result = Math.min(result, right - MIN_CROP_LENGTH_PX * aspectRatio);
        }
        return result;
    }

    private float adjustRight(float x, Rect imageRect, float snapRadius, float aspectRatio) {
        if (imageRect.right - x < snapRadius) {
            return imageRect.right;
        }
        final float left = owner.left.getCoordinate();
        float result = x;
        if (x <= left + MIN_CROP_LENGTH_PX) {
            result = Math.max(result, left + MIN_CROP_LENGTH_PX);
        }
        if ((x - left) / aspectRatio <= MIN_CROP_LENGTH_PX) {
            result = Math.max(result, left + MIN_CROP_LENGTH_PX * aspectRatio);
        }
        return result;
    }

    private float adjustTop(float y, Rect imageRect, float snapRadius, float aspectRatio) {
        if (y - imageRect.top < snapRadius) {
            return imageRect.top;
        }
        final float bottom = owner.bottom.getCoordinate();
        float result = y;
        if (y >= bottom - MIN_CROP_LENGTH_PX) {
            result = Math.min(result, bottom - MIN_CROP_LENGTH_PX);
        }
        if ((bottom - y) * aspectRatio <= MIN_CROP_LENGTH_PX) {
            result = Math.min(result, bottom - MIN_CROP_LENGTH_PX / aspectRatio);
        }
        return result;
    }

    private float adjustBottom(float y, Rect imageRect, float snapRadius, float aspectRatio) {
        if (imageRect.bottom - y < snapRadius) {
            return imageRect.bottom;
        }
        final float top = owner.top.getCoordinate();
        float result = y;
        if (y <= top + MIN_CROP_LENGTH_PX) {
            result = Math.max(result, top + MIN_CROP_LENGTH_PX);
        }
        if ((y - top) * aspectRatio <= MIN_CROP_LENGTH_PX) {
            result = Math.max(result, top + MIN_CROP_LENGTH_PX / aspectRatio);
        }
        return result;
    }
}
