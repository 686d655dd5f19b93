/*
 * Draws the image's drawable clipped to a parallelogram whose corners can be animated. Each
 * non-edit-mode draw first paints a filled parallelogram into a fresh bitmap from the three stored
 * corners. It then paints the drawable into a reusable mask bitmap and composites the shape over
 * it with DST_IN, so only drawable pixels under the shape remain, and draws that result inside a
 * saved layer. The corner fields have setter/getter pairs that an ObjectAnimator drives by
 * property name. The setters only store values, so a new shape appears on the next onDraw.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import unnamed.AppLog;

public class TakePicUserGuideView extends ImageView {
  private final static String TAG = TakePicUserGuideView.class.getSimpleName();
  /**
   * Shared by every instance: DST_IN keeps destination pixels only where the source has alpha,
   * scaled by that alpha.
   */
  private static final Xfermode dstInMode;

  private Paint bitmapPaint;
  static {
    dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
  }

  private Context context;

  // corners of the visible parallelogram: (x1, y1), (x2, y2), (x3, y3); the fourth is derived
  private float x1 = 0, y1 = 0, x2 = 100, y2 = 0, x3 = 0, y3 = 100;

  public TakePicUserGuideView(Context context) {
    super(context);
    init(context);
  }

  public TakePicUserGuideView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public TakePicUserGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    this.context = context;
    this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  }

  @Override
  public float getX() {
    return super.getX();
  }

  @Override
  public float getY() {
    return super.getY();
  }

  Bitmap maskBitmap;
  private WeakReference<Bitmap> cachedBitmapRef;
  Canvas maskCanvas;

  @Override
  protected void onDraw(Canvas canvas) {
    if (!isInEditMode()) {
      // Offscreen layer covering the view bounds, so the composite is drawn as one unit; the
      // matching restoreToCount closes it.
      int saveCount = canvas.saveLayer(0.0f, 0.0f, (float) getWidth(), (float) getHeight(),
          null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
              | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
      // The mask bitmap is allocated at the view's size on the first draw and then reused, cleared
      // to transparent on each later draw.
      if (maskCanvas == null || maskBitmap == null) {
        maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);
      } else {
        // reset canvas.
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      }
      // Allocates a new shape bitmap on every draw.
      Bitmap bitmap = getBitmap();
      Drawable drawable = getDrawable();
      if (drawable != null) {
        // The drawable is stretched to the full view bounds, so the corner coordinates are in view
        // pixels over the whole image.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(maskCanvas);

        bitmapPaint.reset();
        bitmapPaint.setFilterBitmap(false);
        // Only the shape bitmap's alpha matters here; its black colour never shows, it just
        // decides which drawable pixels survive.
        bitmapPaint.setXfermode(dstInMode);

        // keep only the part of the drawable covered by the path shape
        maskCanvas.drawBitmap(bitmap, 0.0f, 0.0f, bitmapPaint);

        // Clear the mode so the finished mask is drawn onto the layer with normal source-over
        // blending.
        bitmapPaint.setXfermode(null);
        canvas.drawBitmap(maskBitmap, 0.0f, 0.0f, bitmapPaint);
      }

      canvas.restoreToCount(saveCount);
    } else {
      super.onDraw(canvas);
    }
  }

  private Bitmap getBitmap() {
    return createPathBitmap(getWidth(), getHeight());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private Paint pathPaint;
  private Bitmap pathBitmap;
  private Canvas pathCanvas;

  private Path path;
  private Bitmap createPathBitmap(int width, int height) {
    if (pathPaint == null) {
      pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      pathPaint.setColor(Color.BLACK);
    }

    if (this.path == null) {
      this.path = new Path();
    } else {
      this.path.reset();
    }

    // A new bitmap replaces the previous pathBitmap on each call.
    pathBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    if (pathCanvas == null) {
      pathCanvas = new Canvas();
    }
    pathCanvas.setBitmap(pathBitmap);

    path.moveTo(x1, y1);
    path.lineTo(x2, y2);
    // The fourth corner is p2 + (p3 - p1). With the defaults (0,0), (100,0), (0,100) it is
    // (100,100), giving a 100x100 square.
    path.lineTo(x2 - x1 + x3, y2 - y1 + y3);
    path.lineTo(x3, y3);
    path.close();
    pathCanvas.drawPath(path, pathPaint);

    return pathBitmap;
  }

  private Bitmap createOvalBitmap(int width, int height) {
    // create a bitmap
    Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    RectF rectF = new RectF(0, 0, width, height);
    canvas.drawOval(rectF, paint);
    return output;
  }

  public float getX1() {
    return x1;
  }

  public void setX1(float x1) {
    this.x1 = x1;
  }

  public float getY1() {
    return y1;
  }

  public void setY1(float y1) {
    this.y1 = y1;
  }

  public float getX2() {
    return x2;
  }

  public void setX2(float x2) {
    this.x2 = x2;
  }

  public float getY2() {
    return y2;
  }

  public void setY2(float y2) {
    this.y2 = y2;
  }

  public float getX3() {
    return x3;
  }

  public void setX3(float x3) {
    this.x3 = x3;
  }

  public float getY3() {
    return y3;
  }

  public void setY3(float y3) {
    this.y3 = y3;
  }

  /**
   * Property names "x1" to "y3" are resolved to the matching setters by name, so renaming a setter
   * breaks the animation. Only x2 changes, from 0 to the width, so the fourth corner is (x2,
   * height) and the shape is a rectangle from the left edge. With width 300, halfway gives
   * (0,0)-(150,h). Width and height are read when this is called, so calling before layout yields
   * 0.
   */
  public ObjectAnimator getAnimatorFromLeftToRight() {
    PropertyValuesHolder holderX1 = PropertyValuesHolder.ofFloat("x1", 0, 0);
    PropertyValuesHolder holderY1 = PropertyValuesHolder.ofFloat("y1", 0, 0);

    PropertyValuesHolder holderX2 = PropertyValuesHolder.ofFloat("x2", 0, getWidth());
    PropertyValuesHolder holderY2 = PropertyValuesHolder.ofFloat("y2", 0, 0);

    PropertyValuesHolder holderX3 = PropertyValuesHolder.ofFloat("x3", 0, 0);
    PropertyValuesHolder holderY3 = PropertyValuesHolder.ofFloat("y3", getHeight(), getHeight());
    AppLog.logDebug("testGuide", "in getAnimatorFromLeftToRight, width:" + getWidth() + ", height:" + getHeight());
    return ObjectAnimator.ofPropertyValuesHolder(this, holderX1, holderX2, holderX3, holderY1, holderY2, holderY3);
  }
}
