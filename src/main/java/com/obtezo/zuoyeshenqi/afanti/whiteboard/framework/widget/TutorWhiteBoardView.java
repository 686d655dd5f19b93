/*
 * Lets a finger draw strokes and replays received line details on a landscape cache bitmap, with
 * the stroke in progress drawn on top in onDraw. Touch events build a smoothed live path and a
 * list of points divided by the static scale. endStroke commits the path to the cache and reports
 * the points to the LineFinishedListener. drawDetail and drawDetails replay line details straight
 * into the cache through renderDetail. The default color, stroke width and move threshold are
 * static, so the first instance sets them and every later instance shares them.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColorUtils;
import unnamed.LogUtil;

public class TutorWhiteBoardView extends View {
    private static final float MOVE_THRESHOLD_DP = 4.0f;
    private static final float BASE_STROKE_WIDTH = 3.0f;
    /**
     * Public and static: it scales every instance's outgoing coordinates and widths. It must be
     * set before the first instance is built for strokeWidth to include it; for example, scale 1.5
     * gives a 4.5 px stroke.
     */
    public static float scale = 1.0f;
    private static final float MAX_POINTS = 20.0f;
    private static String lineColorHex;
    private static int lineColor;
    /**
     * Static, so initDefaults returns early for every instance after the first. Later views reuse
     * the first view's width, threshold and color, even if scale has changed since.
     */
    private static float strokeWidth = 0.0f;
    private static float moveThreshold = 0.0f;
    private Path path;
    private Paint bitmapPaint;
    private Canvas cacheCanvas;
    private Bitmap cacheBitmap;
    private Paint linePaint;
    private ArrayList<Point> points;
    private int lastX;
    private int lastY;
    private LineFinishedListener listener;
    private boolean touchEnabled = true;
    private boolean hasMoved = false;
    private boolean dtpMode = false;

    public TutorWhiteBoardView(Context context) {
        this(context, null);
    }

    public TutorWhiteBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.log("TAG", "TutorWhiteBoardView");
        init();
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
        strokeWidth = BASE_STROKE_WIDTH * scale;
        // Uses the first instance's display density; for example, density 2 gives an 8 px
        // threshold.
        moveThreshold = MOVE_THRESHOLD_DP * getResources().getDisplayMetrics().density;
        lineColor = 0xff96c23b;
        lineColorHex = ColorUtils.toHexColor(lineColor);
    }

    public void setLineFinishedListener(LineFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Made only for a landscape size and only while no bitmap exists; without it, strokes are
        // neither shown nor committed.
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

            // Swapping keeps the new bitmap landscape; for example, 1080x1920 becomes 1920x1080.
            if (w < h) {
                int tmp = w;
                w = h;
                h = tmp;
            }

            if (!cacheBitmap.isRecycled()) {
                cacheBitmap.recycle();
                cacheBitmap = null;
            }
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
            canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
            // The live path is drawn over the committed bitmap, so a stroke shows before endStroke
            // commits it.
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
        if (lineDetail.points == null || lineDetail.points.size() == 0)
            return;

        // A fresh Path and a copy of linePaint leave the live stroke's path and paint untouched.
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

        // One Path and one Paint are reused for every entry; renderDetail sets color, width and
        // blend mode and resets the path each time.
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
        // Without a cache canvas the detail is dropped, not queued.
        if (cacheCanvas != null) {
            paint.setColor(ColorUtils.parseColor(lineDetail.color));
            paint.setStrokeWidth(lineDetail.width);

            // DST_OUT removes existing pixels under the stroke. The else branch clears the mode
            // because the paint may come from an eraser entry.
            if (lineDetail.eraser) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            } else {
                paint.setXfermode(null);
            }

            Point point = lineDetail.points.get(0);
            linePath.moveTo(point.x, point.y);

            // Each curve uses the previous point as its control and ends at the midpoint to the
            // next point. For A,B,C the path is moveTo A, quadTo(A, mid A-B), then lineTo C.
            // Coordinates are used without scale.
            for (int i = 1; i < lineDetail.points.size() - 1; i++) {
                Point mid = lineDetail.points.get(i);
                linePath.quadTo(point.x, point.y, (point.x + mid.x) / 2f, (point.y + mid.y) / 2f);
                point = mid;
            }

            point = lineDetail.points.get(lineDetail.points.size() - 1);
            linePath.lineTo(point.x, point.y);

            cacheCanvas.drawPath(linePath, paint);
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
            // x / scale is truncated: with scale 1.5, a touch at (300, 151) is stored as (200,
            // 100).
            points.add(new Point(((int) (x / scale)), ((int) (y / scale))));
        }
    }

    private void moveStroke(int x, int y) {
        if(touchEnabled && points != null) {
            int dx = Math.abs(x - lastX);
            int dy = Math.abs(y - lastY);
            // Moves smaller than moveThreshold on both axes are left out of both the path and the
            // list.
            if (dx >= moveThreshold || dy >= moveThreshold) {
                hasMoved = true;

                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                points.add(new Point(((int) (x / scale)), ((int) (y / scale))));

                if(dtpMode) {
                    // At 20 points the list goes out as one piece, and a new list is seeded with
                    // the current point so the pieces join.
                    if (points.size() >= MAX_POINTS) {
                        // With scale unchanged since construction, (int)(4.5 / 1.5) sends width 3.
                        WBProtocolData.WBMessageLineDetail detail = new WBProtocolData.WBMessageLineDetail(points, lineColorHex, ((int) (strokeWidth / scale)));
                        listener.onLineCompleted(detail);
                        points = new ArrayList<>();
                        points.add(new Point(((int) (x / scale)), ((int) (y / scale))));
                    }
                }
            }
        }
    }

    private void endStroke() {
        if(touchEnabled && points != null) {
            // The path is committed for every stroke, taps included, and before the listener
            // checks, so drawing also happens with no listener set.
            path.lineTo(lastX, lastY);

            if (cacheCanvas != null) {
                cacheCanvas.drawPath(path, linePaint);
            }

            path.reset();

            if (listener == null)
                return;
            if (points == null || points.size() <= 0)
                return;

            // A tap reports onSinglePoint. Otherwise the points, or in dtpMode those left after
            // the last piece, go out as one detail.
            if ((points.size() == 1) && !hasMoved) {
                listener.onSinglePoint();
                return;
            } else {
                WBProtocolData.WBMessageLineDetail lineDetail = new WBProtocolData.WBMessageLineDetail(points, lineColorHex, ((int) (strokeWidth / scale)));

                listener.onLineCompleted(lineDetail);

                if(dtpMode)
                    listener.onLineFinished();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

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

        // Returning true keeps the gesture's MOVE and UP events coming to this view.
        return true;
    }

    public void releaseBitmap() {
        LogUtil.log("TAG", "tutor destroyView");
        // clearScreen first replaces the cache with a new blank bitmap, which the lines below
        // recycle and drop, leaving cacheBitmap null.
        clearScreen();
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
    }

    /**
     * onLineCompleted fires for each piece or whole stroke; onLineFinished fires only in dtpMode,
     * after the last piece.
     */
    public interface LineFinishedListener {
        void onLineCompleted(WBProtocolData.WBMessageLineDetail lineDetail);    // 单个笔迹完成回调

        void onSinglePoint();   // 点击事件

        void onLineFinished();  // 笔迹完成讫
    }
}
