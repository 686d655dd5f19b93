/*
 * Lets a finger draw strokes and replays received line details, committing both onto an offscreen
 * landscape bitmap that onDraw copies to the screen beneath the stroke in progress. Touch events
 * go from ACTION_DOWN to startStroke, from ACTION_MOVE to moveStroke and from ACTION_UP to
 * endStroke. These three share path, points, lastX/lastY and hasMoved, and endStroke reports the
 * points, divided by WBConfig.scale, to the LineFinishedListener. Received strokes enter through
 * drawDetail or drawDetails, and renderDetail draws them straight into the cache canvas. Nothing
 * is shown or committed until onSizeChanged has created the cache bitmap.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColorUtils;
import unnamed.LogUtil;

public class CourseWhiteBoardView extends View {
    /**
     * Minimum finger travel in dp before a move is recorded; initDefaults turns it into pixels.
     */
    private static final float MOVE_THRESHOLD_DP = 4.0f;
    private static final float BASE_STROKE_WIDTH = 10.0f;
    /**
     * In dtpMode a stroke is sent in pieces once its list reaches this many points.
     */
    private static final float MAX_POINTS = 20.0f;
    private Path path;
    private Paint bitmapPaint;
    private Canvas cacheCanvas;
    private Bitmap cacheBitmap;
    private Paint linePaint;
    private String lineColorHex;
    private int lineColor;
    /**
     * Zero means the defaults are not set yet; initDefaults returns early once this is positive.
     */
    private float strokeWidth = 0.0f;
    private float moveThreshold = 0.0f;
    /**
     * Points of the current touch stroke in scaled-down coordinates. This is null until the first
     * ACTION_DOWN with touch enabled, and moveStroke and endStroke do nothing while it is null.
     */
    private ArrayList<Point> points;
    private int lastX;
    private int lastY;
    private LineFinishedListener listener;
    private boolean touchEnabled = true;
    private boolean hasMoved = false;
    private boolean dtpMode = false;

    public CourseWhiteBoardView(Context context) {
        this(context, null);
    }

    public CourseWhiteBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * linePaint exists only after init, so this works once the view is constructed. It changes the
     * live stroke paint and the hex sent with later strokes; replayed strokes take their own
     * color.
     */
    public void setLineColor(String lineColorHex) {
        this.lineColorHex = lineColorHex;
        lineColor = Color.parseColor(lineColorHex);
        linePaint.setColor(lineColor);
    }

    public void setDtpMode(boolean dtpMode) {
        this.dtpMode = dtpMode;
    }

    private void init() {
        initDefaults();
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.MITER);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(strokeWidth);
    }

    private void initDefaults() {
        if (strokeWidth > 0)
            return;
        // Example: with WBConfig.scale 2 and density 3, the stroke is 20 px wide and the move
        // threshold is 12 px.
        strokeWidth = BASE_STROKE_WIDTH * WBConfig.scale;
        moveThreshold = MOVE_THRESHOLD_DP * getResources().getDisplayMetrics().density;
        lineColor = Color.parseColor("#42b042");
        lineColorHex = ColorUtils.toHexColor(lineColor);
    }

    public void setLineFinishedListener(LineFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtil.debug("SVR", "id:" + getId() + "w=" + w + ", h=" + h + ", oldw" + oldw + ", oldh=" + oldh);
        // The cache is made only for a landscape size and only once. Later size changes keep the
        // first bitmap, and a view that is only ever portrait never gets one, so it shows and
        // commits nothing.
        if (w > 0 && h > 0 && w > h) {
            if (cacheBitmap == null) {
                cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                cacheCanvas = new Canvas(cacheBitmap);
            }
        }
    }

    public void clearScreen() {
        if (cacheBitmap != null) {
            int w = cacheBitmap.getWidth();
            int h = cacheBitmap.getHeight();

            // Swapping makes width the larger side, so the new bitmap is landscape; for example,
            // 1080x1920 becomes 1920x1080.
            if (w < h) {
                int tmp = w;
                w = h;
                h = tmp;
            }

            if (!cacheBitmap.isRecycled()) {
                cacheBitmap.recycle();
                cacheBitmap = null;
            }
            LogUtil.log("SVR", "cleanScreen:" + w + "," + h);
            // 重置画布内容
            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // A new Canvas is needed because the old one targeted the recycled bitmap.
            cacheCanvas = new Canvas(cacheBitmap);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cacheBitmap != null) {
            // The committed bitmap is drawn first and the live path on top, so a stroke is visible
            // before endStroke commits it.
            canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, linePaint);
        }
    }

    public void setTouchDrawEnable(boolean enable) {
        touchEnabled = enable;
    }

    /**
     * 渲染绘制指令
     *
     * @param lineDetail 点集合以及线颜色等信息
     */
    public void drawDetail(WBProtocolData.WBMessageLineDetail lineDetail) {
        // Here a null or empty list is skipped; drawDetails skips such entries the same way.
        if (lineDetail.points == null || lineDetail.points.size() == 0)
            return;

        // A fresh Path and a copy of linePaint keep the replay from altering the live stroke's
        // path and paint.
        Path linePath = new Path();
        Paint paint = new Paint(linePaint);

        renderDetail(lineDetail, linePath, paint);
        invalidate();
    }

    /**
     * 渲染绘制指令
     *
     * @param lineDetails 点集合以及线颜色等信息
     */
    public void drawDetails(List<WBProtocolData.WBMessageLineDetail> lineDetails) {
        if (lineDetails == null || lineDetails.size() == 0)
            return;

        // One Path and one Paint serve every entry; renderDetail sets color, width and blend mode
        // and resets the path each time, so no setting leaks between entries. A single invalidate
        // covers the whole batch.
        Path linePath = new Path();
        Paint paint = new Paint(linePaint);

        for (WBProtocolData.WBMessageLineDetail lineDetail : lineDetails) {
            if (lineDetail == null || lineDetail.points == null || lineDetail.points.size() == 0)
                continue;

            renderDetail(lineDetail, linePath, paint);
        }
        invalidate();
    }

    public boolean isEnabledForDraw() {
        return true;
    }

    public void onPanelReady() {
    }

    private void renderDetail(WBProtocolData.WBMessageLineDetail lineDetail, Path linePath, Paint paint) {
        // Before onSizeChanged has made a cache, the detail is dropped, not queued.
        if (cacheCanvas != null) {
            paint.setColor(ColorUtils.parseColor(lineDetail.color));
            paint.setStrokeWidth(lineDetail.width);

            // DST_OUT removes existing pixels under the stroke, so an eraser stroke clears the
            // bitmap. The else branch resets the mode because drawDetails reuses the paint after
            // an eraser entry.
            if (lineDetail.eraser) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            } else {
                paint.setXfermode(null);
            }

            Point point = lineDetail.points.get(0);
            linePath.moveTo(point.x, point.y);

            // Smoothing: each curve uses the previous point as its control and ends at the
            // midpoint towards the next point. For A,B,C,D the path is moveTo A, quadTo(A, mid
            // A-B), quadTo(B, mid B-C), then lineTo D. With two points it is a straight line.
            // Coordinates are used as given, with no WBConfig.scale.
            for (int i = 1; i < lineDetail.points.size() - 1; i++) {
                Point mid = lineDetail.points.get(i);
                linePath.quadTo(point.x, point.y, (point.x + mid.x) / 2f, (point.y + mid.y) / 2f);
                point = mid;
            }

            point = lineDetail.points.get(lineDetail.points.size() - 1);
            linePath.lineTo(point.x, point.y);

            cacheCanvas.drawPath(linePath, paint);
            // The reset lets the next drawDetails entry start a separate path.
            linePath.reset();
        }
    }

    private void startStroke(int x, int y) {
        if(touchEnabled) {
            path.reset();
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
            hasMoved = false;
            points = new ArrayList<>();
            // Stored coordinates are divided by WBConfig.scale and truncated; with scale 2, a
            // touch at (301, 150) is stored as (150, 75).
            points.add(new Point(((int) (x / WBConfig.scale)), ((int) (y / WBConfig.scale))));
        }
    }

    private void moveStroke(int x, int y) {
        if(touchEnabled && points != null) {
            int dx = Math.abs(x - lastX);
            int dy = Math.abs(y - lastY);
            // A move counts only when x or y has changed by at least moveThreshold since the last
            // recorded point. Smaller moves are left out of both the path and the list, so
            // lastX/lastY stay put.
            if (dx >= moveThreshold || dy >= moveThreshold) {
                hasMoved = true;

                // Curves from the last point, as control, to the integer midpoint, matching
                // renderDetail's smoothing.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                points.add(new Point(((int) (x / WBConfig.scale)), ((int) (y / WBConfig.scale))));

                if(dtpMode) {
                    // Example: at 20 points the list is sent as one detail, and a new list starts
                    // with the current point so the next piece joins this one.
                    if (points.size() >= MAX_POINTS) {
                        // The width goes out unscaled: 10 * scale / scale, truncated to 10 while
                        // WBConfig.scale is unchanged.
                        WBProtocolData.WBMessageLineDetail detail = new WBProtocolData.WBMessageLineDetail(points, lineColorHex, ((int) (strokeWidth / WBConfig.scale)));
                        listener.onLineCompleted(detail);
                        points = new ArrayList<>();
                        points.add(new Point(((int) (x / WBConfig.scale)), ((int) (y / WBConfig.scale))));
                    }
                }
            }
        }
    }

    private void endStroke() {
        if(touchEnabled && points != null) {
            // A tap is one point with no recorded move. It reports onSinglePoint and commits
            // nothing.
            if(points.size() == 1 && !hasMoved) {
                if (listener != null)
                    listener.onSinglePoint();
            } else {
                // Ends the path at the last recorded point, commits it to the cache, then clears
                // the live path so onDraw stops drawing it on top.
                path.lineTo(lastX, lastY);

                if (cacheCanvas != null) {
                    cacheCanvas.drawPath(path, linePaint);
                }

                path.reset();

                if (listener == null)
                    return;
                if (points == null || points.size() <= 0)
                    return;

                if ((points.size() == 1) && !hasMoved) {
                    listener.onSinglePoint();
                    return;
                } else {
                    // In dtpMode this sends the points left after moveStroke's last piece,
                    // starting with that piece's final point; onLineFinished then marks the end of
                    // the whole stroke.
                    WBProtocolData.WBMessageLineDetail lineDetail = new WBProtocolData.WBMessageLineDetail(points, lineColorHex, ((int) (strokeWidth / WBConfig.scale)));

                    listener.onLineCompleted(lineDetail);

                    if(dtpMode)
                        listener.onLineFinished();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Any other action leaves the stroke state as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                moveStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                invalidate();
                break;
        }

        // Returning true, also for ACTION_DOWN, keeps the gesture's later MOVE and UP events
        // coming to this view.
        return true;
    }

    /**
     * After this, onDraw draws nothing and clearScreen does nothing until a later landscape
     * onSizeChanged makes a new bitmap.
     */
    public void releaseBitmap() {
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
    }

    /**
     * Called from the touch handlers on the UI thread: onLineCompleted for each piece or whole
     * stroke, onSinglePoint for a tap, and onLineFinished, only in dtpMode, after the last piece.
     */
    public interface LineFinishedListener {
        void onLineCompleted(WBProtocolData.WBMessageLineDetail lineDetail);    // 单个笔迹完成回调

        void onSinglePoint();   // 点击事件

        void onLineFinished();  // 笔迹完成讫
    }
}
