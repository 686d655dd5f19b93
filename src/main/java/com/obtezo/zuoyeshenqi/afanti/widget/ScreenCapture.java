/*
 * Shows a screenshot thumbnail with a delete icon and holds the path of the image file it shows.
 * The two views come from an inflated layout. setImagePath is the only method that assigns the
 * path. It keeps the file on disk, the thumbnail, the delete icon's visibility and both views'
 * tags in step. The used flag is only stored and read back for callers.
 */
package com.obtezo.zuoyeshenqi.afanti.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ScreenCapture extends LinearLayout {

    private ImageView thumbnailView;
    private ImageView deleteView;
    private String imagePath;
    private boolean used;

    public ScreenCapture(Context context) {
        super(context);
        initViews(context);
        // Listeners are attached after inflation because they need the two views found there.
        setClickListeners();
    }

    public ScreenCapture(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        setClickListeners();
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the returned view this widget itself, so the lookups
        // search its new children.
        View contentView = inflater.inflate(R.layout.widget_screen_capture_feedback, this, true);
        thumbnailView = (ImageView) contentView.findViewById(R.id.iv_screen_capture);
        deleteView = (ImageView) contentView.findViewById(R.id.iv_screen_capture_delete);
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * The previously held file is deleted from disk first, unless the same path is passed
     * again. An empty path clears the held path and the thumbnail and hides the delete icon.
     */
    public void setImagePath(String imagePath) {
        if (!TextUtils.isEmpty(this.imagePath) && !this.imagePath.equals(imagePath)) {
            ObtezoUtils.deleteFile(this.imagePath);
        }
        //Image selection is canceled
        if (TextUtils.isEmpty(imagePath)) {
            this.imagePath = null;
            // The tags mirror the held path, so code handling either view can read which image it
            // shows.
            thumbnailView.setTag(null);
            deleteView.setTag(null);
            ImageLoader.getInstance().displayImage(null, thumbnailView);
            deleteView.setVisibility(View.GONE);
        } else {
            deleteView.setVisibility(View.VISIBLE);
            this.imagePath = imagePath;
            thumbnailView.setTag(imagePath);
            deleteView.setTag(imagePath);
            ImageLoader.getInstance().displayImage("file://" + imagePath, thumbnailView);
        }
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public ImageView getScreenCapture() {
        return thumbnailView;
    }

    /**
     * Replaces the stored reference only; later setImagePath calls then update the new view
     * instead.
     */
    public void setScreenCapture(ImageView thumbnail) {
        this.thumbnailView = thumbnail;
    }

    public ImageView getDelete() {
        return deleteView;
    }

    public void setDelete(ImageView delete) {
        this.deleteView = delete;
    }

    private void setClickListeners() {
        // If either view is missing from the layout, no listeners are attached.
        if (null != thumbnailView && null != deleteView) {
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }
}
