/*
 * Shows a level image for a rank, fetched from a URL that is kept in app preferences. The view
 * stays hidden unless a load succeeds; then it shows the bitmap and notifies the caller.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import unnamed.AppPreferences;
import unnamed.BitmapUtil;

public class FcloverView extends ImageView {


    public FcloverView(Context context) {
        super(context);
    }

    public FcloverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FcloverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Hides the view first, so a rank of 0 leaves it hidden and never calls the listener. For any
     * other rank, BitmapUtil loads the image with memory and disk caching. Start, failure and
     * cancel keep the view GONE. Only completion makes it VISIBLE and calls the listener, if one
     * was given.
     */
    public void loadLevelImage(int rank, final OnLoadCompleteListener listener) {
        setVisibility(View.GONE);
        if (rank != 0) {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            BitmapUtil.displayImageInternal(getCachedLevelUrl(rank), this, displayImageOptions,
                    new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    setImageBitmap(loadedImage);
                    setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onLoadComplete();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    setVisibility(View.GONE);
                }
            }, null);
        }
    }

    /**
     * Reads the URL stored under a key that ends in the rank; rank 3, for example, reads
     * SP_FIRST_FCLOVER_LEVEL_3. An empty string is the default when nothing is stored.
     */
    private String getCachedLevelUrl(int rank) {
        return AppPreferences.getInstance()
                .getString("SP_FIRST_FCLOVER_LEVEL_" + rank, "");
    }

    public interface OnLoadCompleteListener {

        void onLoadComplete();
    }

}
