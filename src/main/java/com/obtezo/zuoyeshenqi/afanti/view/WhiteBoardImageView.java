/*
 * Draws at most one whiteboard image. setImage keeps the bitmap together with its message detail
 * and fits it inside the detail's rect, keeping its aspect ratio and anchoring it at the rect's
 * top-left. The image is rebuilt only when the rect, url or rotation changes. onDraw rotates the
 * canvas about the image's center when the rotation is positive, then draws the bitmap at alpha
 * 241. clearImage and resetHolder both drop the image, but only clearImage asks for a redraw.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

public class WhiteBoardImageView extends View {
    private Paint textPaint;

    private ImageHolder holder;


    public WhiteBoardImageView(Context context){
        this(context, null);
    }

    public WhiteBoardImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        // This paint only draws a blank string when there is no image.
        textPaint = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
        textPaint.setColor(Color.parseColor("#ffffffff"));
        textPaint.setAlpha(254);
    }

    public void clearImage() {
        if(holder != null){
            holder = null;
        }
        invalidate();
    }

    class ImageHolder{
        WhiteBoardSocketData.WBMessageImageDetail detail;
        Rect bounds;
        Bitmap bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(holder == null){
            // With no image, only a single space is drawn at the origin.
            canvas.drawText(" ", 0f, 0f, textPaint);
        }
        else{
            // Canvas.rotate takes degrees, so the detail's rotation is applied in degrees and only
            // when above zero. Zero and negative values draw the image unrotated.
            if(holder.detail.rotation > 0.0f){
                canvas.rotate(holder.detail.rotation, (holder.bounds.right+holder.bounds.left)/2, (holder.bounds.top + holder.bounds.bottom)/2);
            }
            // A new BitmapDrawable is built on every draw, with its alpha set to 241 each time.
            BitmapDrawable bmpDraw = new BitmapDrawable(holder.bitmap);
            bmpDraw.setBounds(holder.bounds.left, holder.bounds.top, holder.bounds.right, holder.bounds.bottom);
            bmpDraw.getPaint().setAlpha(241);
            bmpDraw.draw(canvas);
        }
    }

    public void setImage(WhiteBoardSocketData.WBMessageImageDetail wbMessageImageDetail, Bitmap bitmap){
        if(wbMessageImageDetail == null || wbMessageImageDetail.rect == null){
            return;
        }
        // A detail that matches the held one in rect, url and rotation is ignored, even if the
        // bitmap is a different one.
        if(holder == null ||
                wbMessageImageDetail.rect.h != holder.detail.rect.h ||
                wbMessageImageDetail.rect.w != holder.detail.rect.w ||
                wbMessageImageDetail.rect.x != holder.detail.rect.x ||
                wbMessageImageDetail.rect.y != holder.detail.rect.y ||
                !holder.detail.url.equals(wbMessageImageDetail.url) ||
                wbMessageImageDetail.rotation != holder.detail.rotation
                ) {
            // A null bitmap for a changed detail removes the image.
            if(bitmap == null){
                holder = null;
            }
            else{
                buildImageHolder(wbMessageImageDetail, bitmap);
            }
            invalidate();
        }
    }

    /**
     * The bitmap is scaled by the smaller of the two ratios, so it fits inside the rect. For a
     * 200x100 rect and a 400x400 bitmap the ratios are 0.5 and 0.25, so it is drawn at 100x100
     * from (x, y). The rect's w and h are cut to ints before they are divided.
     */
    private void buildImageHolder(WhiteBoardSocketData.WBMessageImageDetail wbMessageImageDetail, Bitmap bitmap) {
        int offScrBmpWidth = bitmap.getWidth();
        int offScrBmpHeight = bitmap.getHeight();
        float ratioWidth = (int)wbMessageImageDetail.rect.w *1.0f / offScrBmpWidth;
        float ratioHeight = (int)wbMessageImageDetail.rect.h *1.0f / offScrBmpHeight;
        int actualHeight, actualWidth;
        if(ratioWidth < ratioHeight) {
            actualWidth = (int) (offScrBmpWidth * ratioWidth);
            actualHeight = (int) (offScrBmpHeight * ratioWidth);
        }
            else{
            actualWidth = (int) (offScrBmpWidth * ratioHeight);
            actualHeight = (int) (offScrBmpHeight * ratioHeight);
        }
        Rect rect = new Rect();
        rect.left = (int)wbMessageImageDetail.rect.x;
        rect.top = (int)wbMessageImageDetail.rect.y;
        rect.right = actualWidth + (int)wbMessageImageDetail.rect.x;
        rect.bottom = actualHeight + (int)wbMessageImageDetail.rect.y;
        // An existing holder is reused, and all three of its fields are replaced.
        if(holder == null){
            holder = new ImageHolder();
        }
        holder.bounds = rect;
        holder.bitmap = bitmap;
        holder.detail = wbMessageImageDetail;
    }

    /**
     * Unlike clearImage, this does not invalidate, so the old image stays on screen until the next
     * redraw.
     */
    public void resetHolder() {
        if(holder != null){
            holder = null;
        }
    }
}
