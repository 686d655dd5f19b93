/*
 * Routes every avatar overload to the inherited displayImageWithConfig with one shared option set,
 * so all avatars get the same placeholder, caching and bitmap format. Only the VView overload that
 * takes a certification value also sets the badge; the ImageView overloads ignore it. The
 * remaining methods wrap Universal Image Loader's synchronous load and its disk-cache lookup.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.io.File;

/**
 * Shows user and teacher avatars through Universal Image Loader, with the default avatar while
 * loading, for an empty URL and on failure. The list position argument of the callers is not used
 * for loading. It also holds BitmapUtil's image helpers, under the names the callers use.
 */
public class AvatarLoader extends BitmapUtil {

    private static DisplayImageOptions avatarOptions;

    /**
     * Built on first use and then reused for every avatar; memory and disk caching let a URL shown
     * once load again from the caches.
     */
    private static DisplayImageOptions avatarOptions() {
        if (avatarOptions == null) {
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888 and drops
            // transparency, halving avatar memory. The same drawable covers loading, an empty URL
            // and failure.
            avatarOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.personality_avator)
                    .showImageForEmptyUri(R.drawable.personality_avator)
                    .showImageOnFail(R.drawable.personality_avator)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return avatarOptions;
    }

    public static void showAvatarImage(ImageView view, String url, int position) {
        displayImageWithConfig(view, url, avatarOptions());
    }

    public static void showAvatarImage(ImageView view, String url, VView.V certify) {
        displayImageWithConfig(view, url, avatarOptions());
    }

    public static void showAvatarImage(VView view, String url, int position) {
        // The image goes into the view's inner image button, and the badge is left as it was.
        displayImageWithConfig(view.getImageButton(), url, avatarOptions());
    }

    /** Shows the avatar and the certified badge for RENZHENG. */
    public static void showAvatarImage(VView view, String url, VView.V certify) {
        // A null certification shows VView.V.DEFAULT, so the badge of a reused view is always
        // overwritten.
        view.setV(certify == null ? VView.V.DEFAULT : certify);
        displayImageWithConfig(view.getImageButton(), url, avatarOptions());
    }

    /**
     * showAvatar, loadAvatar and showAvatarWithListener are aliases that all end in
     * showAvatarImage with the same arguments.
     */
    public static void showAvatar(VView view, String url, VView.V certify) {
        showAvatarImage(view, url, certify);
    }

    public static void showAvatar(ImageView view, String url, VView.V certify) {
        showAvatarImage(view, url, certify);
    }

    public static void loadAvatar(VView view, String url, VView.V certify) {
        showAvatarImage(view, url, certify);
    }

    public static void loadAvatar(ImageView view, String url, VView.V certify) {
        showAvatarImage(view, url, certify);
    }

    public static void showAvatarWithListener(VView view, String url, VView.V certify) {
        showAvatarImage(view, url, certify);
    }

    public static void load(ImageView view, String url, int position) {
        showAvatarImage(view, url, position);
    }

    /** Shows the image of the URL, with the given placeholder while loading and on failure. */
    public static void showImageIfPositive(ImageView view, String url, int defaultResId, int position) {
        displayImageUrl(view, defaultResId, url, true, false);
    }

    public static void display(ImageView view, String url, DisplayImageOptions options) {
        displayImageWithConfig(view, url, options);
    }

    /** Loads the image of the URL at once (from the caches when there), null when it fails. */
    public static Bitmap decodeBitmap(String url) {
        // loadImageSync blocks the calling thread until the image is loaded or fails, so calling
        // it on the main thread stalls the UI.
        return ImageLoader.getInstance().loadImageSync(url);
    }

    /** The disk cache file of the URL, or null when it is not cached. */
    public static String getCachedFilePath(String url, ImageSize size) {
        // Only looks in the disk cache and never downloads, so a URL that has not yet been fetched
        // gives null.
        File file = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
        return file == null ? null : file.getAbsolutePath();
    }
}
