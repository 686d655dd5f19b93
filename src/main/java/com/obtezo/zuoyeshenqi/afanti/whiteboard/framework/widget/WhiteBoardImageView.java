/*
 * Draws at most one received image. setImage fits the bitmap inside the detail's rectangle and
 * stores the rectangle, bitmap and detail in an ImageState. onDraw then rotates the canvas about
 * that rectangle's center and draws the bitmap into it. A null bitmap or a call to clear removes
 * the image, and a detail with unchanged geometry, url and rotation triggers no redraw.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

public class WhiteBoardImageView extends View {
    private Paint paint;
    private ImageState state;

    public WhiteBoardImageView(final Context context) {
        this(context, null);
    }

    public WhiteBoardImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // This paint only draws the blank text shown when there is no image.
        paint.setColor(Color.parseColor("#ffffffff"));
        paint.setAlpha(0xfe);
    }

    public void clear() {
        state = null;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (state == null) {
            canvas.drawText(" ", 0, 0, paint);
        } else {
            // Only positive rotations are applied, in degrees about the fitted rectangle's center,
            // which is computed with integer division.
            if (state.detail.rotation > 0) {
                canvas.rotate(state.detail.rotation, (state.rect.right + state.rect.left) / 2, (state.rect.top + state.rect.bottom) / 2);
            }

            final BitmapDrawable drawable = new BitmapDrawable(state.bitmap);
            drawable.setBounds(
                    state.rect.left,
                    state.rect.top,
                    state.rect.right,
                    state.rect.bottom);
            final Paint paint = drawable.getPaint();
            // Alpha is set on the drawable's own paint on each draw, so the image is drawn
            // slightly transparent; the paint field is not used here.
            paint.setAlpha(0xf1);
            drawable.draw(canvas);
        }
    }

    public void setImage(final WBProtocolData.WBMessageImageDetail imgDetail, final Bitmap bitmap) {
        if (imgDetail == null || imgDetail.rect == null)
            return;

        // 相等的情况下，不触发刷新
        if (state != null && imgDetail.rect.h == state.detail.rect.h && imgDetail.rect.w == state.detail.rect.w &&
                imgDetail.rect.x == state.detail.rect.x && imgDetail.rect.y == state.detail.rect.y &&
                state.detail.url.equals(imgDetail.url) && imgDetail.rotation == state.detail.rotation) {
            // The check looks only at the detail, so a new bitmap for the same rect, url and
            // rotation is ignored.
            return;
        }

        if (bitmap == null) {
            // A null bitmap removes any image already shown.
            state = null;
        } else {
            updateState(imgDetail, bitmap);
        }
        invalidate();
    }

    private void updateState(final WBProtocolData.WBMessageImageDetail imgDetail, final Bitmap bitmap) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // The smaller factor fits the image inside the rectangle while keeping its aspect ratio.
        // Example: a 400x300 rect and an 800x400 bitmap give 0.5 and 0.75, so the image is 400x200
        // from (x, y) and the rest of the rect stays empty.
        float scale_w = (int) imgDetail.rect.w * 1.0f / bw;
        float scale_h = (int) imgDetail.rect.h * 1.0f / bh;

        int scale_bw;
        int scale_bh;
        if (scale_w < scale_h) {
            scale_bw = (int) (bw * scale_w);
            scale_bh = (int) (bh * scale_w);
        } else {
            scale_bw = (int) (bw * scale_h);
            scale_bh = (int) (bh * scale_h);
        }

        final Rect rect = new Rect();
        rect.left = (int) imgDetail.rect.x;
        rect.top = (int) imgDetail.rect.y;
        rect.right = scale_bw + (int) imgDetail.rect.x;
        rect.bottom = scale_bh + (int) imgDetail.rect.y;

        // Once created, ImageState is reused and its three fields are replaced together.
        if (state == null) {
            state = new ImageState();
        }

        state.rect = rect;
        state.bitmap = bitmap;
        state.detail = imgDetail;
    }

    /**
     * Unlike clear, this drops the image without invalidate, so the last image stays on screen
     * until the next redraw.
     */
    public void releaseImage(){
        if(state != null){
            state = null;
        }
    }

    class ImageState {
        Rect rect;
        Bitmap bitmap;
        WBProtocolData.WBMessageImageDetail detail;
    }
}
