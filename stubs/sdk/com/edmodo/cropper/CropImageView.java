// Stand-in for the crop view of the app's modified fork of the Edmodo cropper
// (com.edmodo.cropper.CropImageView). The served cropper 1.0.1 has one crop window and none of
// the fork's calls (several boxes, coordinates, rotation, intro hint), so this small view draws the
// picture fitted inside it, the crop boxes of an unnamed.CropWindowManager over it, lets the user
// drag their handles and returns the chosen rectangle(s) as bitmaps.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.edmodo.cropper.cropwindow.handle.Handle;

import unnamed.CropBox;
import unnamed.CropEdges;
import unnamed.CropHandles;
import unnamed.CropInitCallback;
import unnamed.CropWindow;
import unnamed.CropWindowManager;
import unnamed.OnCropBoxRemovedListener;

public class CropImageView extends View {

    private static final float SNAP_RADIUS_DP = 3f;
    private static final float TOUCH_RADIUS_DP = 24f;

    private final CropWindowManager windowManager;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private Bitmap bitmap;
    private final Rect bitmapRect = new Rect();
    private boolean fixAspectRatio;
    private boolean overlayEnabled = true;
    private boolean multiBox;
    private boolean hinting;
    private boolean initialized;
    private int orientation;
    private CropInitCallback initCallback;
    private OnCropBoxRemovedListener removedListener;

    private CropWindow touchedWindow;
    private Handle touchedHandle;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowManager = new CropWindowManager(context);
        density = context.getResources().getDisplayMetrics().density;
        hintPaint.setStyle(Paint.Style.FILL);
        hintPaint.setColor(0xCCFFFFFF);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        initialized = false;
        layoutWindows();
        invalidate();
    }

    /** Orientation handed to the CropInitCallback with the first crop box. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setmInitCoordinate(CropInitCallback callback) {
        this.initCallback = callback;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        initialized = false;
        layoutWindows();
        invalidate();
    }

    public void setEnabledCropOverlayView(boolean enabled) {
        overlayEnabled = enabled;
        invalidate();
    }

    public void setOnRemoveCroper(OnCropBoxRemovedListener listener) {
        this.removedListener = listener;
        multiBox = true;
        if (!windowManager.getFirstWindow().isCustomBounds()) {
            // no box is placed until the screen adds one
            windowManager.resetWindows(new CropBox(0, windowManager.getFirstWindow().getBorderColor(), -1, -1, -1, -1));
        }
    }

    /** Adds a box; the first box of a view without one takes the place of the empty window. */
    public void addCropBox(CropBox box) {
        CropWindow first = windowManager.getFirstWindow();
        if (windowManager.getWindows().size() == 1 && !first.isCustomBounds()) {
            windowManager.resetWindows(box);
        } else {
            windowManager.addWindow(box);
        }
        placeWindow(windowManager.findWindow(box.getId()));
        invalidate();
    }

    /** Keeps only the given box. */
    public void resetCropBoxes(CropBox box) {
        windowManager.resetWindows(box);
        placeWindow(windowManager.getFirstWindow());
        invalidate();
    }

    public void removeCropBox(int id) {
        CropWindow window = windowManager.findWindow(id);
        if (window == null) {
            return;
        }
        if (windowManager.getWindows().size() == 1) {
            windowManager.resetWindows(new CropBox(id, window.getBorderColor(), -1, -1, -1, -1));
        } else {
            windowManager.removeWindow(id);
        }
        invalidate();
        if (removedListener != null) {
            removedListener.onCropBoxRemoved(id);
        }
    }

    /** Rotates the picture clockwise by degrees and starts the crop over. */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        initialized = false;
        layoutWindows();
        invalidate();
    }

    /** The front box as {x, y, width, height} in view pixels. */
    public float[] getCoordinate() {
        CropEdges edges = windowManager.getFirstWindow().getEdges();
        float left = edges.left.getCoordinate();
        float top = edges.top.getCoordinate();
        return new float[]{left, top, edges.right.getCoordinate() - left, edges.bottom.getCoordinate() - top};
    }

    /** The picture inside the front box. */
    public Bitmap getCroppedImage() {
        return crop(windowManager.getFirstWindow());
    }

    /** The picture inside the box with this id, or null when there is none. */
    public Bitmap getCroppedImage(int id) {
        CropWindow window = windowManager.findWindow(id);
        return window == null ? null : crop(window);
    }

    /** Makes the corners of the boxes stand out, as a hint that they can be dragged. */
    public void startCornerHint() {
        hinting = true;
        invalidate();
    }

    public void stopCornerHint() {
        hinting = false;
        invalidate();
    }

    /** Lets go of the picture. */
    public void release() {
        bitmap = null;
        touchedWindow = null;
        touchedHandle = null;
    }

    private Bitmap crop(CropWindow window) {
        if (bitmap == null || bitmapRect.width() == 0 || !isPlaced(window)) {
            return null;
        }
        CropEdges edges = window.getEdges();
        float scale = bitmap.getWidth() / (float) bitmapRect.width();
        int x = clamp(Math.round((edges.left.getCoordinate() - bitmapRect.left) * scale), 0, bitmap.getWidth() - 1);
        int y = clamp(Math.round((edges.top.getCoordinate() - bitmapRect.top) * scale), 0, bitmap.getHeight() - 1);
        int w = clamp(Math.round((edges.right.getCoordinate() - edges.left.getCoordinate()) * scale), 1, bitmap.getWidth() - x);
        int h = clamp(Math.round((edges.bottom.getCoordinate() - edges.top.getCoordinate()) * scale), 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean isPlaced(CropWindow window) {
        return !multiBox || window.isCustomBounds();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initialized = false;
        layoutWindows();
    }

    /** Fits the picture in the view and places the boxes on it. */
    private void layoutWindows() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0 || initialized) {
            return;
        }
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        bitmapRect.set(left, top, left + w, top + h);
        for (CropWindow window : windowManager.getWindows()) {
            placeWindow(window);
        }
        initialized = true;
        if (initCallback != null) {
            float[] c = getCoordinate();
            initCallback.onInitCoordinate(orientation, new Rect(bitmapRect), c[0], c[1], c[2], c[3]);
        }
    }

    /** Boxes given by the screen are insets in fractions of the picture; others start 10% in. */
    private void placeWindow(CropWindow window) {
        if (window == null || bitmapRect.isEmpty()) {
            return;
        }
        CropEdges edges = window.getEdges();
        float w = bitmapRect.width();
        float h = bitmapRect.height();
        if (window.isCustomBounds()) {
            edges.left.setCoordinate(bitmapRect.left + w * window.getLeft());
            edges.top.setCoordinate(bitmapRect.top + h * window.getTop());
            edges.right.setCoordinate(bitmapRect.right - w * window.getRight());
            edges.bottom.setCoordinate(bitmapRect.bottom - h * window.getBottom());
        } else if (fixAspectRatio) {
            // Always starts as a square covering 80% of the shorter side, whereas the Edmodo
            // cropper starts a fixed-ratio window as large as the picture allows at its set ratio.
            float side = Math.min(w, h) * 0.8f;
            edges.left.setCoordinate(bitmapRect.centerX() - side / 2);
            edges.top.setCoordinate(bitmapRect.centerY() - side / 2);
            edges.right.setCoordinate(bitmapRect.centerX() + side / 2);
            edges.bottom.setCoordinate(bitmapRect.centerY() + side / 2);
        } else {
            edges.left.setCoordinate(bitmapRect.left + w * 0.1f);
            edges.top.setCoordinate(bitmapRect.top + h * 0.1f);
            edges.right.setCoordinate(bitmapRect.right - w * 0.1f);
            edges.bottom.setCoordinate(bitmapRect.bottom - h * 0.1f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        layoutWindows();
        canvas.drawBitmap(bitmap, null, bitmapRect, bitmapPaint);
        if (!overlayEnabled) {
            return;
        }
        float cornerRadius = (hinting ? 8f : 4f) * density;
        for (CropWindow window : windowManager.getWindows()) {
            if (!isPlaced(window)) {
                continue;
            }
            CropEdges edges = window.getEdges();
            float l = edges.left.getCoordinate();
            float t = edges.top.getCoordinate();
            float r = edges.right.getCoordinate();
            float b = edges.bottom.getCoordinate();
            // Draws only the outline and corner dots, whereas the Edmodo cropper also darkens the
            // picture outside the window and can draw guidelines.
            canvas.drawRect(l, t, r, b, window.getPaint());
            canvas.drawCircle(l, t, cornerRadius, hintPaint);
            canvas.drawCircle(r, t, cornerRadius, hintPaint);
            canvas.drawCircle(l, b, cornerRadius, hintPaint);
            canvas.drawCircle(r, b, cornerRadius, hintPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!overlayEnabled || bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (CropWindow window : windowManager.getWindows()) {
                    if (!isPlaced(window)) {
                        continue;
                    }
                    Handle handle = pressedHandle(window, x, y);
                    if (handle != null) {
                        touchedWindow = window;
                        touchedHandle = handle;
                        window.bringToFront();
                        invalidate();
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (touchedHandle != null) {
                    float snapRadius = SNAP_RADIUS_DP * density;
                    if (fixAspectRatio) {
                        // The ratio is always 1 here, whereas the Edmodo cropper uses the ratio
                        // set through setAspectRatio, which is 1:1 by default.
                        touchedHandle.updateCropWindow(x, y, 1f, bitmapRect, snapRadius);
                    } else {
                        touchedHandle.updateCropWindow(x, y, bitmapRect, snapRadius);
                    }
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchedHandle != null) {
                    touchedHandle = null;
                    touchedWindow = null;
                    invalidate();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** The handle of window under (x, y): a corner, a side, or the inside to move it. */
    private Handle pressedHandle(CropWindow window, float x, float y) {
        CropEdges edges = window.getEdges();
        CropHandles handles = window.getHandles();
        float radius = TOUCH_RADIUS_DP * density;
        float l = edges.left.getCoordinate();
        float t = edges.top.getCoordinate();
        float r = edges.right.getCoordinate();
        float b = edges.bottom.getCoordinate();
        boolean nearL = Math.abs(x - l) <= radius;
        boolean nearR = Math.abs(x - r) <= radius;
        boolean nearT = Math.abs(y - t) <= radius;
        boolean nearB = Math.abs(y - b) <= radius;
        boolean inX = x > l && x < r;
        boolean inY = y > t && y < b;
        if (nearL && nearT) return handles.topLeft;
        if (nearR && nearT) return handles.topRight;
        if (nearL && nearB) return handles.bottomLeft;
        if (nearR && nearB) return handles.bottomRight;
        // With a fixed ratio the sides cannot be grabbed here, whereas the Edmodo cropper keeps
        // its side handles and moves the adjacent edges so the ratio is kept.
        if (!fixAspectRatio) {
            if (nearL && inY) return handles.left;
            if (nearR && inY) return handles.right;
            if (nearT && inX) return handles.top;
            if (nearB && inX) return handles.bottom;
        }
        if (inX && inY) return handles.center;
        return null;
    }
}
