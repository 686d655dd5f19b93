/*
 * Implements a whiteboard whose strokes are kept in an offscreen cache bitmap that onDraw paints
 * before the in-progress touch path. Touch input builds a smoothed path live and commits it to the
 * cache on finger-up. Lines received as WBMessageLineDetail are rendered straight into the cache.
 * Touch points are stored divided by WhiteBoardDataManager.scale and reported through
 * LineFinishedListener. In dtp mode, 20-point segments are sent while the finger is still moving.
 * Pen colour, width and touch slop are static and shared by all instances. The cache exists only
 * after a landscape size is seen.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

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

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageLineDetail;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.ColorUtils;
import unnamed.WhiteBoardDataManager;

public class TutorWhiteBoardView extends View {


  private static final float SMALL_STROKE_WIDTH = 4f;
  private static final float DEFAULT_STROKE_WIDTH = 8f;

  /**
   * These statics are filled by the first constructor that finds strokeWidth not positive, and are
   * then shared by every instance.
   */
  private static  String penColorString;
  private static  int penColor;
  private static float strokeWidth = 0;
  private static float touchSlop = 0;
  private boolean touchDrawEnabled = true;
  private boolean hasMoved = false;

  private boolean dtpMode = false;

  /**
   * Compared against the point count of the current segment, including the carried-over start
   * point.
   */
  private static final float MIN_POINTS_PER_SEGMENT = 20;

  public void setDtpMode(boolean dtpMode) {
    this.dtpMode = dtpMode;
  }

  //====== 回调函数 =========
  public interface LineFinishedListener {
    void onLineFinished(WBMessageLineDetail lineAdded);

    void onDtpLineSent();

    void onSingleTap();
  }

  private void initDefaults() {
    // Written as a negated test so it also runs when strokeWidth is NaN. With scale 1.5 the width
    // becomes 12.
    if (!(strokeWidth > 0)) {
      strokeWidth = WhiteBoardDataManager.scale * DEFAULT_STROKE_WIDTH;
      // The slop is 4 dp in pixels, for example 8 px at density 2.
      touchSlop = 4 * getResources().getDisplayMetrics().density;
      penColor = 0xff96c23b;
      penColorString=ColorUtils.toHexColor(penColor);
    }
  }

  //===== 基本组件 ========
  private Bitmap cacheBitmap;
  private Canvas cacheCanvas;
  private Path currentPath;
  private Paint bitmapPaint;
  private Paint linePaint;

  //===== 触摸轨迹 ===
  private int lastX;
  private int lastY;
  private ArrayList<Point> currentPoints;

  //===== 监听回调 ========
  private LineFinishedListener lineListener;

  public TutorWhiteBoardView(Context context) {
    this(context, null);
  }

  public TutorWhiteBoardView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initDefaults();

    currentPath = new Path();
    bitmapPaint = new Paint(Paint.DITHER_FLAG);
    linePaint = new Paint();
    linePaint.setAntiAlias(true);
    linePaint.setDither(true);
    linePaint.setColor(penColor);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeJoin(Paint.Join.MITER);
    linePaint.setStrokeCap(Paint.Cap.ROUND);
    linePaint.setStrokeWidth(strokeWidth);
  }

  public void setLineFinishedListener(LineFinishedListener lineFinishedListener) {
    lineListener = lineFinishedListener;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // 新建时大小为0*0, 不应该创建缓存; 只在横向尺寸下创建一次
    AppLog.logInfo("SVR", "id:" + this.getId() + "w=" + w + ", h=" + h + ", oldw" + oldw + ", oldh=" + oldh);
    // The cache is created once, only for a landscape size. Later size changes keep the first
    // bitmap and its dimensions.
    if (w > 0 && h > 0 &&  w > h && cacheBitmap == null) {
      cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      cacheCanvas = new Canvas(cacheBitmap);
    }
  }

  public void clearScreen() {
    if (cacheBitmap != null) {
      int w = cacheBitmap.getWidth();
      int h = cacheBitmap.getHeight();
      // 保持横向尺寸
      if (w < h) {
        w = cacheBitmap.getHeight();
        h = cacheBitmap.getWidth();
      }

      // Releases the old pixels before the new allocation. The field is overwritten below in
      // either case.
      if (!cacheBitmap.isRecycled()) {
        cacheBitmap.recycle();
        cacheBitmap = null;
      }

      AppLog.logVerbose("SVR", "cleanScreen:" + w + "," + h);

      // Clearing means allocating a blank bitmap of the same landscape size, not erasing the old
      // one.
      cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      cacheCanvas = new Canvas(cacheBitmap);
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (cacheBitmap != null) {
      canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
      // currentPath is the stroke still under the finger. It is drawn over the cache each frame
      // until endStroke commits it.
      canvas.drawPath(currentPath, linePaint);
    }
  }

  /**
   * 是否允许本地触摸绘制
   */
  public void setTouchDrawEnable(boolean enable) {
    touchDrawEnabled = enable;
  }

  public void drawLine(WBMessageLineDetail line) {
    if (line.points != null && line.points.size() != 0) {
      // A Paint copy per line, so the line's colour, width and xfermode never change linePaint.
      renderLine(line, new Path(), new Paint(linePaint));
      invalidate();
    }
  }

  public void drawLines(List<WBMessageLineDetail> lines) {
    if (lines != null && lines.size() != 0) {
      // One Path and Paint serve the whole batch. renderLine resets the path and reassigns colour,
      // width and mode for every line, so nothing carries over.
      Path path = new Path();
      Paint paint = new Paint(linePaint);
      for (WBMessageLineDetail line : lines) {
        if (line == null || line.points == null || line.points.size() == 0) continue;
        renderLine(line, path, paint);
      }
      invalidate();
    }
  }

  public boolean isDrawingAllowed() {
    return true;
  }

  public void onPause() {
  }

  private void renderLine(WBMessageLineDetail line, Path path, Paint palette) {
    // Without a cache canvas (no landscape size yet, or after releaseCache), the line is dropped
    // and not queued.
    if (cacheCanvas != null) {
      palette.setColor(ColorUtils.parseColor(line.color));
      palette.setStrokeWidth(line.width);
      if (line.eraser) {
        // DST_OUT removes cache pixels under the stroke, making them transparent rather than
        // painting a colour.
        palette.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
      } else {
        palette.setXfermode(null);
      }

      Point prePoint, nowPoint;
      prePoint = line.points.get(0);
      path.moveTo(prePoint.x, prePoint.y);

      // Each step curves to the midpoint of the previous and current points, with the previous
      // point as control. For points A, B, C the path runs A to mid(A,B), then straight to C. With
      // two points the loop is skipped, giving a straight segment.
      for (int t = 1; t < line.points.size() - 1; ++t) {
        nowPoint = line.points.get(t);

        // Dividing by 2.0f keeps fractional midpoints, unlike the integer midpoints in moveStroke.
        path.quadTo(prePoint.x, prePoint.y,(prePoint.x + nowPoint.x) / 2.0f, (prePoint.y + nowPoint.y) / 2.0f);
        prePoint = nowPoint;
      }
      nowPoint = line.points.get(line.points.size() - 1);
      path.lineTo(nowPoint.x, nowPoint.y);
      cacheCanvas.drawPath(path, palette); // 真正绘制
      // Resets the path so a shared path in drawLines starts empty for the next line.
      path.reset();
    }
  }

  private void startStroke(int x, int y) {
    if (touchDrawEnabled) {
      currentPath.reset();

      currentPath.moveTo(x, y);
      lastX = x;
      lastY = y;

      hasMoved = false;
      // 点坐标按缩放比例还原后保存
      currentPoints = new ArrayList<Point>();
      // Stored in unscaled coordinates and truncated. With scale 2, a touch at (301,150) becomes
      // (150,75).
      currentPoints.add(new Point((int) (x / WhiteBoardDataManager.scale), (int) (y / WhiteBoardDataManager.scale)));
    }
  }

  private void moveStroke(int x, int y) {
    // A move without a recorded down is ignored, for example when drawing was disabled at
    // ACTION_DOWN.
    if (touchDrawEnabled && currentPoints != null) {
      int dx = Math.abs(x - lastX);
      int dy = Math.abs(y - lastY);

      // Small moves leave lastX/lastY unchanged, so jitter builds up until one axis moves at least
      // touchSlop from the last accepted point.
      if (dx >= touchSlop || dy >= touchSlop) {
        hasMoved = true;

        // Integer division truncates the midpoint.
        currentPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
        lastX = x;
        lastY = y;

        // 把一个点加到现有的lineDetail上
        currentPoints.add(new Point((int) (x / WhiteBoardDataManager.scale), (int) (y / WhiteBoardDataManager.scale)));

        // dtp模式下点数够了就先发送一段
        if (dtpMode && currentPoints.size() >= MIN_POINTS_PER_SEGMENT) {
          // Width goes back to unscaled units, for example 12 / 1.5 = 8.
          WBMessageLineDetail lineDetail = new WBMessageLineDetail(currentPoints, penColorString,(int) (strokeWidth / WhiteBoardDataManager.scale));
          lineListener.onLineFinished(lineDetail);

          // The new segment starts with the current point, so consecutive segments join end to
          // start.
          currentPoints = new ArrayList<Point>();
          currentPoints.add(new Point((int) (x / WhiteBoardDataManager.scale), (int) (y / WhiteBoardDataManager.scale)));

        }
      }
    }
  }

  private void endStroke() {

    if (touchDrawEnabled && currentPoints != null) {
      // Ends the path at the last accepted point and commits it to the cache with linePaint. The
      // reset then stops onDraw from drawing it a second time.
      currentPath.lineTo(lastX, lastY);

      if (cacheCanvas != null) {
        cacheCanvas.drawPath(currentPath, linePaint);
      }
      currentPath.reset();

      // 这里有一条线画成功了, currentPoints是这条线的点集合
      if (lineListener != null && currentPoints != null && currentPoints.size() > 0) {

        // hasMoved tells a real tap apart from the one-point remainder left after a dtp segment
        // was sent. That remainder is still reported as a line.
        if (currentPoints.size() == 1 && !hasMoved) {
          lineListener.onSingleTap();

          return;
        }

        WBMessageLineDetail lineDetail = new WBMessageLineDetail(currentPoints, penColorString,(int) (strokeWidth / WhiteBoardDataManager.scale));
        lineListener.onLineFinished(lineDetail);
        if (dtpMode) {
          lineListener.onDtpLineSent();
        }
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Coordinates are truncated to whole pixels before any stroke logic.
    int x = (int) event.getX();
    int y = (int) event.getY();

    // Other actions reach no case and only trigger the return below.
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
    // Returning true for every event keeps this view receiving the rest of the gesture.
    return true;
  }

  public void releaseCache() {
    // After this, onDraw, renderLine and clearScreen do nothing until onSizeChanged creates a new
    // cache for a landscape size.
    if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
      cacheBitmap.recycle();
      cacheBitmap = null;
      cacheCanvas = null;
    }
  }
}
