package unnamed;

import android.support.annotation.NonNull;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

public class ImageViewLoader {

    public static void showImage(ImageView imageView, @NonNull String path, int maxWidth, int maxHeight) throws OutOfMemoryError, IllegalStateException {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
        // The screen size in pixels is passed as the maximum size for defineTargetSizeForView.
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(imageView), new ImageSize(dm.widthPixels, dm.heightPixels));
        // maxWidth and maxHeight only shape the cache key, and the scaling uses targetSize.
        String targetMemoryCacheKey = BitmapUtil.buildMemoryCacheKey(path, maxWidth, maxHeight);
        Bitmap bitmapFromMemoryCache = BitmapUtil.getFromMemoryCache(targetMemoryCacheKey);

        Bitmap bitmapShow;
        if (bitmapFromMemoryCache == null) {
            // not in memory cache, load the bitmap from the file
            Bitmap bitmapFull = BitmapUtil.loadBitmapForDisplay("file://" + path);
            if (bitmapFull == null) {
                throw new IllegalStateException("can't find bitmap in Memory-cache and Disk-cache by key " + targetMemoryCacheKey);
            }

            bitmapShow = BitmapUtil.scaleBitmapToSize(bitmapFull, targetSize);
        } else {
            bitmapShow = BitmapUtil.scaleBitmapToSize(bitmapFromMemoryCache, targetSize);
        }

        // A null or already recycled bitmap cannot be displayed, so it is reported by exception
        // instead.
        if (bitmapShow != null && !bitmapShow.isRecycled()) {
            imageView.setImageBitmap(bitmapShow);
            return;
        } else {
            throw new IllegalStateException("bitmapShow is recycled with nknown exception");
        }
    }
}
