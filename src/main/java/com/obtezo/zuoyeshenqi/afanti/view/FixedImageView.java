/*
 * An ImageView that sets one side from the aspect ratio of its image whenever the parent fixes
 * only the other side exactly. On each measure pass, onMeasure gets a bitmap from the current
 * drawable through toBitmap and recomputes ratio from it. It then rewrites the loose measure spec
 * as EXACTLY before handing both specs to ImageView. When no bitmap can be obtained, the specs
 * pass through unchanged.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedImageView extends ImageView {
    private ScaleType scaleType = ScaleType.FIT_XY;
    /**
     * Width divided by height. onMeasure overwrites it whenever the drawable yields a bitmap, so
     * getRatio returns the last computed or set value.
     */
    private float ratio = 1.0f;
    private Bitmap bitmap;

    public FixedImageView(Context context) {
        super(context);
    }

    public FixedImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public FixedImageView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        bitmap = toBitmap(getDrawable());
        if (bitmap != null) {
            // The 1.0 factor forces floating-point division, so a 400x200 bitmap gives 2.0 instead
            // of an integer quotient.
            ratio = (float) (1.0 * bitmap.getWidth() / bitmap.getHeight());

            int modeW = MeasureSpec.getMode(widthMeasureSpec);
            int modeH = MeasureSpec.getMode(heightMeasureSpec);

            // Padding is removed, so the derived side is computed from the content area only.
            int sizeW = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                    - getPaddingRight();
            int sizeH = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop()
                    - getPaddingBottom();

            // Width is fixed and height is free: a 300 px content width with ratio 2.0 gives
            // (int)(150 + 0.5) = 150, and the +0.5 rounds to nearest. The ratio != 0 test avoids
            // dividing by zero for a zero-width bitmap.
            if (modeW == MeasureSpec.EXACTLY && modeH != MeasureSpec.EXACTLY && ratio != 0.0f) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (sizeW / ratio + 0.5f),
                        MeasureSpec.EXACTLY);
            } else if (modeW != MeasureSpec.EXACTLY && modeH == MeasureSpec.EXACTLY
                    && ratio != 0.0f) {
                // Height is fixed and width is free: a 150 px content height with ratio 2.0 gives
                // a width of 300.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (sizeH * ratio + 0.5f),
                        MeasureSpec.EXACTLY);
            }
        }
        // If both sides or neither side are EXACTLY, the original specs reach ImageView
        // unmodified.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    /**
     * A BitmapDrawable yields its own bitmap, and a NinePatchDrawable is rendered into a new
     * bitmap at its intrinsic size. Any other drawable type yields null, so no aspect adjustment
     * happens for it.
     */
    Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable instanceof NinePatchDrawable) {
                bitmap = Bitmap
                        .createBitmap(
                                drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(),
                                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                        : Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                // The bounds must cover the whole bitmap, or draw would paint only the drawable's
                // current bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                drawable.draw(canvas);
            }
        }
        return bitmap;
    }
}
