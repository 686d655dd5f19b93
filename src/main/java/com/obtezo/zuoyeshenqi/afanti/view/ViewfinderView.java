/*
 * Draws a scanning overlay around a framing rectangle that is owned by a CameraManager, which must
 * be set through setCameraManager before the view is drawn or touched. onDraw darkens everything
 * outside the frame, then draws either a mask bitmap or an animated scan line with an outline and
 * corner guides, and reposts a redraw of the frame area every 10 ms. A touch focuses the camera at
 * the frame's center and sorts the touch point into a corner, edge, center or outside region.
 * Later moves resize the frame symmetrically about its center, keep it within size and surface
 * limits, and write it back to the camera manager. editMode, set by the guide setters and
 * setEditable, picks how the corners are drawn and whether touches are handled.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.camera.CameraManager;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.CornerAnimator;

public final class ViewfinderView extends View {
    /**
     * Each corner bitmap fills a 20px square pushed 3px outward, so the top-left one spans
     * frame.left-3 to frame.left+17.
     */
    private static final int CORNER_SIZE = 20;
    private static final int CORNER_OFFSET = 3;

    /**
     * Regions that getTouchRegion gives for a touch point, relative to the current frame.
     */
    public enum pos
    {
        OUT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER, TOP, BOTTOM, LEFT, RIGHT
    };


    /**
     * Set from the display metrics by each constructor call, and shared by every instance because
     * it is static.
     */
    private static float density;
    private static final int OPAQUE_ALPHA = 255;
    /**
     * The scan line moves SCAN_STEP pixels with each redraw, and a redraw is posted this many
     * milliseconds after the last.
     */
    private static final long REFRESH_DELAY_MS = 10L;
    private static final int SCAN_LINE_HEIGHT = 18;

    /**
     * Hit tolerance in pixels around corners and edges. getTouchRegion sets it to a quarter of the
     * frame's shorter side when that side is longer than 24.
     */
    private int cornerLength = 24;

    /**
     * The touch point that the next move's delta is measured from. startDrag sets it, and
     * updateDrag replaces it after each move.
     */
    private Pair<Float, Float> dragStart;

    private static final int TOUCH_RADIUS = 16;

    private static final int MIN_DRAG_SIZE = 30;

    private static final int BORDER_STEP = 5;

    private CameraManager cameraManager;
    private Paint paint;
    private Path path;
    private Bitmap maskBitmap;
    /**
     * Used outside the frame when there is no mask bitmap; maskColorDark is used when there is
     * one.
     */
    private final int maskColor = 0x60000000;
    private final int maskColorDark = 0xB0000000;
    private final int maskColorLight = 0xC1000000;
    private static final int LINE_WIDTH = 6;
    private static final int SCAN_STEP = 5;
    /**
     * 1 selects the detailed guide drawn by touchHelper, 0 the simple corner bitmaps, and -1 the
     * state set by setEditable(false).
     */
    private int editMode = 0;
    /**
     * Static, so every instance shares one drag region.
     */
    private static pos dragRegion = pos.OUT;
    /**
     * Size limits for the frame, converted from dp to pixels once when the class loads.
     */
    private static final int MIN_WIDTH = ObtezoUtils.dpToPx(45);
    private static final int MIN_HEIGHT = ObtezoUtils.dpToPx(28);
    private static final int MAX_WIDTH = ObtezoUtils.dpToPx(300);
    private static final int MAX_HEIGHT = ObtezoUtils.dpToPx(131);

    private boolean editable = true;
    private int touchSlop;
    private int scanLineY;
    private int scanLineBottom;
    /**
     * Becomes true on the first draw that has a frame, so the scan line is seeded only once.
     */
    boolean rectInitialized;
    private CornerAnimator touchHelper;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // 15dp in pixels, for example 30 at density 2.
        touchSlop = (int)(15.0f * density);
        paint = new Paint();
        paint.setStrokeWidth(1.0f);
        path = new Path();
        getResources();
        this.touchHelper = new CornerAnimator(context, this);
        // The helper is started once, here, and later receives the frame corners through
        // setCorners on each simple or detailed draw.
        this.touchHelper.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A null frame returns before postInvalidateDelayed, so the scan animation stops until
        // something else invalidates the view.
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }

        if(!rectInitialized){
            rectInitialized = true;
            // The scan line starts at the frame's top edge.
            scanLineY = frame.top;
            scanLineBottom = frame.bottom;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskBitmap != null ? maskColorDark : maskColor);
        paint.setStyle(Paint.Style.FILL);
        // Four strips cover the area above, left of, right of and below the frame. The +1 offsets
        // leave the frame's right and bottom edge pixels undarkened: with frame.right at 300, the
        // right strip starts at 301.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (maskBitmap != null) {
            // Draw the opaque result of scanning the full frame above the darkened one
            paint.setAlpha(OPAQUE_ALPHA);
            canvas.drawBitmap(maskBitmap, frame.left, frame.top, paint);
        } else {
            // Draw the moving scan line inside the frame
            Rect lineRect = new Rect();
            lineRect.left = frame.left;
            lineRect.right = frame.right;

            // If a resize has moved the frame's top below the scan line, the line is pulled down
            // to the new top.
            scanLineY = Math.max(scanLineY, frame.top);
            lineRect.top = scanLineY;
            lineRect.bottom = lineRect.top + SCAN_LINE_HEIGHT;
            // The scan-line image is drawn only while the camera is previewing, but the position
            // below still advances.
            if (cameraManager.isPreviewing()) {
                BitmapDrawable bmpDraw = (BitmapDrawable)getResources().getDrawable(R.drawable.qrcode_scan_line);
                canvas.drawBitmap(bmpDraw.getBitmap(), null, lineRect, paint);
            }
            paint.setColor(Color.WHITE);
            // The line steps 5px and wraps to the top once its bottom would reach frame.bottom.
            // With top 100 and bottom 200 it is drawn at 100, 105, up to 180, and the next step to
            // 185 gives 203, which is at least 200, so it goes back to 100.
            scanLineY += SCAN_STEP;
            if (scanLineY + SCAN_LINE_HEIGHT >= frame.bottom) {
                scanLineY = frame.top;
            }
            if(editMode != -1){
                // Outlines the frame with the 1px stroke width set in the constructor; the style
                // stays STROKE until the next draw sets FILL again.
                paint.setStyle(Paint.Style.STROKE);
                path.reset();
                path.moveTo(frame.left, frame.top);
                path.lineTo(frame.right, frame.top);
                path.lineTo(frame.right, frame.bottom);
                path.lineTo(frame.left, frame.bottom);
                path.close();
                canvas.drawPath(path, paint);
            }
            else{
                paint.setColor(0xA0666666);
                path.reset();
                path.moveTo(frame.left, frame.top);
                path.lineTo(frame.right, frame.top);
                path.lineTo(frame.right, frame.bottom);
                path.lineTo(frame.left, frame.bottom);
                path.close();
                paint.setColor(Color.WHITE);
            }

            if (editMode == 1) {
                // In detailed mode touchHelper gets the real frame corners and the canvas to draw
                // its guide.
                touchHelper.setCorners(frame.left, frame.top, frame.right, frame.bottom, canvas);
            }
            else if(editMode == 0){
                // In simple mode touchHelper gets coordinates far off the canvas instead of the
                // frame, and this view draws the four corner bitmaps itself.
                touchHelper.setCorners(-999999, -999999, -999999, -999999, canvas);
                // The corner bitmaps are fetched from resources on every draw.
                Bitmap cornerTopLeft = ((BitmapDrawable)getResources().getDrawable(R.drawable.scan_tl)).getBitmap();
                Bitmap cornerTopRight = ((BitmapDrawable)getResources().getDrawable(R.drawable.scan_tr)).getBitmap();
                Bitmap cornerBottomRight = ((BitmapDrawable)getResources().getDrawable(R.drawable.scan_br)).getBitmap();
                Bitmap cornerBottomLeft = ((BitmapDrawable)getResources().getDrawable(R.drawable.scan_bl)).getBitmap();

                // lineRect is reused for each corner. Every square is 20px, placed so that it
                // reaches 3px beyond the frame's corner.
                lineRect.left = frame.left - CORNER_OFFSET;
                lineRect.right = frame.left + CORNER_SIZE - CORNER_OFFSET;
                lineRect.top = frame.top - CORNER_OFFSET;
                lineRect.bottom = frame.top + CORNER_SIZE - CORNER_OFFSET;
                canvas.drawBitmap(cornerTopLeft, null, lineRect, paint);

                lineRect.left = frame.right - CORNER_SIZE + CORNER_OFFSET;
                lineRect.right = frame.right + CORNER_OFFSET;
                lineRect.top = frame.top - CORNER_OFFSET;
                lineRect.bottom = frame.top + CORNER_SIZE - CORNER_OFFSET;
                canvas.drawBitmap(cornerTopRight, null, lineRect, paint);

                lineRect.left = frame.right - CORNER_SIZE + CORNER_OFFSET;
                lineRect.right = frame.right + CORNER_OFFSET;
                lineRect.top = frame.bottom - CORNER_SIZE + CORNER_OFFSET;
                lineRect.bottom = frame.bottom + CORNER_OFFSET;
                canvas.drawBitmap(cornerBottomRight, null, lineRect, paint);

                lineRect.left = frame.left - CORNER_OFFSET;
                lineRect.right = frame.left + CORNER_SIZE - CORNER_OFFSET;
                lineRect.top = frame.bottom - CORNER_SIZE + CORNER_OFFSET;
                lineRect.bottom = frame.bottom + CORNER_OFFSET;
                canvas.drawBitmap(cornerBottomLeft, null, lineRect, paint);

            }
            else if(editMode == -1){
            }
            // Request another update at the animation interval, but don't repaint the entire viewfinder mask.
            postInvalidateDelayed(REFRESH_DELAY_MS,
                    frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }

    /**
     * Clearing the mask and invalidating the whole view makes the next draw take the scan-line
     * branch, which starts the redraw loop again.
     */
    public void clearOverlay(){
        maskBitmap = null;
        invalidate();
    }

    /**
     * Tests a square box, not a circle: with cornerLength 15, the point (110, 90) counts as near
     * the corner (100, 100).
     */
    private static boolean isNearCorner(float x, float y, float refX, float refY, float cornerLength)
    {
        return Math.abs(x - refX) <= cornerLength && Math.abs(y - refY) <= cornerLength;
    }

    /**
     * The ends are exclusive on x, so points at the corner columns are left to the corner checks.
     */
    private static boolean isNearHorizontalEdge(float x, float y, float leftX, float rightX, float refY, float cornerLength)
    {
        return x > leftX && x < rightX && Math.abs(y - refY) <= cornerLength;
    }

    private static boolean isNearVerticalEdge(float x, float y, float refX, float upperY, float lowerY, float cornerLength)
    {
        return Math.abs(x - refX) <= cornerLength && y > upperY && y < lowerY;
    }

    private static boolean isInsideRect(float x, float y, float leftX, float upperY, float rightX, float lowerY)
    {
        return x > leftX && x < rightX && y > upperY && y < lowerY;
    }

    /**
     * The frame is read again on each call, so the hit areas follow the latest resize. The checks
     * run in this order: corners, then top and bottom edges, then left and right edges, then the
     * inside. Overlapping areas go to the first match. For a 100x60 frame cornerLength becomes
     * 60>>2 = 15, and a touch at (l+10, t+5) is TOP_LEFT. A shorter side of 24 or less leaves
     * cornerLength at its previous value.
     */
    private pos getTouchRegion(float x, float y){
        Rect frameRect = cameraManager.getFramingRect();
        float l = frameRect.left * 1.0f;
        float t = frameRect.top * 1.0f;
        float r = frameRect.right * 1.0f;
        float b = frameRect.bottom * 1.0f;

        int widthFrame = (int)(r - l);
        int heightFrame = (int)(b - t);
        if(widthFrame <= heightFrame && widthFrame > 24) {
            cornerLength = widthFrame >> 2;
        }
        else if(heightFrame <= widthFrame && heightFrame > 24) {
            cornerLength = heightFrame >> 2;
        }

        pos result = pos.OUT;

        if (isNearCorner(x, y, l, t, cornerLength))
            result = pos.TOP_LEFT;
        else if (isNearCorner(x, y, r, t, cornerLength))
            result = pos.TOP_RIGHT;
        else if (isNearCorner(x, y, l, b, cornerLength))
            result = pos.BOTTOM_LEFT;
        else if (isNearCorner(x, y, r, b, cornerLength))
            result = pos.BOTTOM_RIGHT;
        else if (isNearHorizontalEdge(x, y, l, r, t, cornerLength))
            result = pos.TOP;
        else if (isNearHorizontalEdge(x, y, l, r, b, cornerLength))
            result = pos.BOTTOM;
        else if (isNearVerticalEdge(x, y, l, t, b, cornerLength))
            result = pos.LEFT;
        else if (isNearVerticalEdge(x, y, r, t, b, cornerLength))
            result = pos.RIGHT;
        else if (isInsideRect(x, y, l, t, r, b))
            result = pos.CENTER;

        return result;
    }

    /**
     * A touch outside the frame and its tolerance leaves dragStart as it was, and updateDrag then
     * ignores the moves.
     */
    private void startDrag(float fx, float fy)
    {
        dragRegion = getTouchRegion(fx, fy);
        if (dragRegion != pos.OUT)
        {
            dragStart = new Pair<>(fx, fy);
            clearOverlay();
        }
    }

    /**
     * The overlay is cleared only if a drag was actually under way.
     */
    private void endDrag()
    {
        if (dragRegion != pos.OUT)
        {
            dragRegion = pos.OUT;
            clearOverlay();
        }
    }

    /**
     * Returns -1 when the frame is narrower than min. Otherwise it returns 1 when the frame passes
     * the left or right edge of the surface, or is wider than MAX_WIDTH, and 0 when it fits. The
     * too-narrow test wins when both apply.
     */
    private int checkHorizontalBounds(float l, float r, int min, int maxX)
    {
        return (r - l < min) ? -1 : (l < 0.0 || r > maxX || (r - l > MAX_WIDTH)) ? 1 : 0;
    }

    private int checkVerticalBounds(float t, float b, int min, int maxY)
    {
        return (b - t < min) ? -1 : (t < 0.0 || b > maxY || (b - t > MAX_HEIGHT)) ? 1 : 0;
    }

    /**
     * CENTER and OUT change nothing, so a drag that starts inside the frame does not move it. For
     * a drag on the RIGHT edge with deltaX 8, r grows by 8 and l shrinks by 8, so the width grows
     * by 16 and the center stays put. TOP_LEFT with delta (+10, +5) narrows the frame by 20 and
     * shortens it by 10.
     */
    private void updateDrag(float fx, float fy)
    {
        if (dragRegion != pos.OUT && dragRegion != pos.CENTER)
        {
            // The surface size is the outer limit that the frame's edges are checked against.
            Point ptSize = cameraManager.getSurfaceSize();

            Rect frameRect = cameraManager.getFramingRect();
            float l = frameRect.left * 1.0f;
            float t = frameRect.top * 1.0f;
            float r = frameRect.right * 1.0f;
            float b = frameRect.bottom * 1.0f;

            float deltaX = fx - dragStart.first;
            float deltaY = fy - dragStart.second;

            // The frame is resized symmetrically around its center
            switch (dragRegion)
            {
                case TOP_LEFT:
                    b -= deltaY;
                    r -= deltaX;
                    t += deltaY;
                    l += deltaX;
                    break;
                case TOP_RIGHT:
                    b -= deltaY;
                    r += deltaX;
                    t += deltaY;
                    l -= deltaX;
                    break;
                case BOTTOM_LEFT:
                    t -= deltaY;
                    l += deltaX;
                    b += deltaY;
                    r -= deltaX;
                    break;
                case BOTTOM_RIGHT:
                    l -= deltaX;
                    t -= deltaY;
                    b += deltaY;
                    r += deltaX;
                    break;
                case TOP:
                    b -= deltaY;
                    t += deltaY;
                    break;
                case BOTTOM:
                    t -= deltaY;
                    b += deltaY;
                    break;
                case LEFT:
                    r -= deltaX;
                    l += deltaX;
                    break;
                case RIGHT:
                    r += deltaX;
                    l -= deltaX;
                    break;
                default:
                    break;
            }

            // On a violation the width becomes MIN_WIDTH or MAX_WIDTH around the current center.
            // fx returns to the previous dragStart.x, so the next move's delta is still measured
            // from there. Status 1 sets MAX_WIDTH whether the cause was a surface edge or the
            // width. The halves use integer division: 135 gives 67 on each side.
            int sts = checkHorizontalBounds(l, r, MIN_WIDTH, ptSize.x);
            if (sts != 0) {
                float centerX = (l + r) / 2;
                fx = dragStart.first;
                if(sts == -1){
                    l = centerX - MIN_WIDTH / 2;
                    r = centerX + MIN_WIDTH / 2;
                }
                else{
                    l = centerX - MAX_WIDTH / 2;
                    r = centerX + MAX_WIDTH / 2;
                }
            }

            // The same check and reset as above, applied to height with MIN_HEIGHT, MAX_HEIGHT and
            // the surface height.
            sts = checkVerticalBounds(t, b, MIN_HEIGHT, ptSize.y);
            if (sts != 0) {
                float centerY = (t + b) / 2;
                fy = dragStart.second;
                if(sts == -1){
                    t = centerY - MIN_HEIGHT / 2;
                    b = centerY + MIN_HEIGHT / 2;
                }
                else{
                    t = centerY - MAX_HEIGHT / 2;
                    b = centerY + MAX_HEIGHT / 2;
                }
            }

            // The start point advances only on an axis that passed its check.
            dragStart = new Pair<>(fx, fy);

            // The float edges are rounded to whole pixels and handed to the camera manager, and
            // the next draw and hit test read the frame from it.
            Rect newRfect = new Rect(Math.round(l), Math.round(t), Math.round(r), Math.round(b));
            cameraManager.setFramingRect(newRfect);

            clearOverlay();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled or not editable lets the event go to other handlers.
        if(!isEnabled() || !editable){
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        boolean sts = true;

        // getAction keeps the pointer-index bits, so secondary-pointer actions match no case and
        // return false.
        int actionMasked = event.getAction();
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                {
                    Rect rect = cameraManager.getFramingRect();
                    // Focuses at the frame's center wherever the touch lands. Does nothing if the
                    // framing rect is null.
                    if (rect != null) {
                        // The center is found with integer halves, so for left 101 and right 200
                        // it falls at x 150.
                        cameraManager.focusAt((rect.right + rect.left) / 2, (rect.bottom + rect.top) / 2);
                        startDrag(x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updateDrag(x, y);
                // Stops ancestors from taking the gesture while the frame is being resized;
                // ACTION_UP and ACTION_CANCEL release this again.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                endDrag();
                break;
            default:
                sts = false;
                break;
        }
        return sts;
    }

    public void setDetailedGuide(){
        editMode = 1;
    }

    public void setSimpleGuide(){
        editMode = 0;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * Returns 0 when there is no camera manager or no frame yet.
     */
    public int getBottomEdgeCoordinate(){
        int result = 0;
        if(cameraManager != null){
            Rect frame = cameraManager.getFramingRect();
            if(frame != null){
                result = frame.bottom;
            }
        }
        return result;
    }

    /**
     * Enabling always returns to the simple guide, even if the detailed guide was chosen before.
     * Disabling sets mode -1, and onTouchEvent then turns every touch away.
     */
    public void setEditable(boolean editable){
        this.editable = editable;
        if(editable){
            editMode = 0;
        }
        else{
            editMode = -1;
        }
    }
}
