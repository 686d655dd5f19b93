/*
 * Sends a ShareInfo to Weixin through the application's wxApi, either as a webpage link with a
 * thumbnail or as a single downloaded image. share picks the path. With no image URL it sends a
 * webpage whose thumbnail comes from the local icon resource or from the thumbnail URL loaded by
 * Universal Image Loader. Otherwise OkHttp downloads the image and the decoded bitmap is sent.
 * Link, title, description and image URL are copied once in the constructor, while the thumbnail
 * URL and icon are read at share time.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.io.InputStream;

public class WeixinShare {
    private String url;
    private String title;
    private String description;
    private String imageUrl;
    private static final String TAG = "WXShareManager";
    private static final int WX_SUPPORT_API = 0x21020001;
    private SendMessageToWX.Req req;
    private ShareInfo shareInfo;
    /**
     * Thumbnail edge in pixels, used both for scaling the local icon and as the target size for
     * loading the thumbnail URL.
     */
    private static final int THUMB_SIZE = 180;

    public WeixinShare(final ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
        url = shareInfo.getUrl();
        title = shareInfo.getTitle();
        description = shareInfo.getSummary();
        imageUrl = shareInfo.getImageUrl();
    }

    private boolean isApiSupported() {
        return LeshangxueApplication.wxApi.getWXAppSupportAPI() >= WX_SUPPORT_API;
    }

    private void shareWithThumb(final int scene) {
        String thumbnailUrl = shareInfo.getThumbnailUrl();
        // Since getThumbnailUrl falls back to DEFAULT_ICON_URL, this branch is taken when the
        // thumbnail URL is unset, empty or the default one, ignoring surrounding spaces.
        if (TextUtils.isEmpty(thumbnailUrl) || TextUtils.equals(ShareInfo.DEFAULT_ICON_URL, thumbnailUrl.trim())) {
            final Bitmap bmp = createThumb(shareInfo.getIconRes());
            sendWebpage(scene, bitmapToBytes(bmp));
        } else {
            // Loading is asynchronous: ThumbLoadListener sends the webpage when the bitmap
            // arrives, so shareWithThumb returns before anything is sent. Caching in memory and on
            // disk lets a repeated share of the same thumbnail skip the download.
            ImageLoader.getInstance().loadImage(shareInfo.getThumbnailUrl(), new ImageSize(THUMB_SIZE, THUMB_SIZE), new DisplayImageOptions
                    .Builder().cacheInMemory(true).cacheOnDisk(true).build(), new ThumbLoadListener(scene));
        }
    }

    private void sendWebpage(final int scene, final byte[] thumbData) {
        final WXWebpageObject webObj = new WXWebpageObject();
        webObj.webpageUrl = url;
        final WXMediaMessage mediaMessage = new WXMediaMessage(webObj);
        mediaMessage.title = title;
        mediaMessage.description = description;
        // thumbData is null when bitmapToBytes received no bitmap.
        mediaMessage.thumbData = thumbData;
        req = new SendMessageToWX.Req();
        req.message = mediaMessage;
        req.scene = scene;
        LeshangxueApplication.wxApi.sendReq(req);
    }

    private void shareImageFromUrl(final String url, final int scene) {
        final OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException exception) {
                toastFailure();
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // A non-2xx status counts as failure before any decoding, so an error page is
                // never decoded.
                if (!response.isSuccessful()) {
                    toastFailure();
                    return;
                }
                InputStream is = response.body().byteStream();
                Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeStream(is);
                } catch (Exception ex) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // The fallback decode keeps every fourth pixel in each dimension, so a 2000 by
                    // 1600 image comes out 500 by 400.
                    options.inSampleSize = 4;
                    bmp = BitmapFactory.decodeStream(is, null, options);
                }
                if (bmp == null) {
                    toastFailure();
                    return;
                }
                // The image message carries only the bitmap; title, description and link are not
                // sent on this path.
                WXImageObject imgObj = new WXImageObject(bmp);
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                req = new SendMessageToWX.Req();
                req.message = msg;
                req.scene = scene;
                // sendReq runs on the OkHttp callback thread, and the request also replaces the
                // req field.
                LeshangxueApplication.wxApi.sendReq(req);
            }
        });
    }

    /**
     * OkHttp calls back on its own thread, where no toast can be made: the toast is posted to the
     * main thread.
     */
    private static void toastFailure() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShort("分享失败");
            }
        });
    }

    public void share(final int scene) {
        // A null or empty image URL selects the webpage share; any other value sends that image,
        // downloaded first.
        if (TextUtils.isEmpty(imageUrl)) {
            shareWithThumb(scene);
        } else {
            shareImageFromUrl(imageUrl, scene);
        }
    }

    private Bitmap createThumb(final int resId) {
        final Bitmap source = BitmapFactory.decodeResource(LeshangxueApplication.getGlobalContext().getResources(), resId);
        // Stretched to a 180 by 180 square whatever the icon's aspect ratio; the source is
        // recycled only when scaling produced a new bitmap.
        final Bitmap thumbBmp = Bitmap.createScaledBitmap(source, THUMB_SIZE, THUMB_SIZE, true);
        if (source != thumbBmp) {
            source.recycle();
        }
        return thumbBmp;
    }

    private byte[] bitmapToBytes(final Bitmap bmp) {
        byte[] result = null;
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect and the byte count depends
        // only on the image content.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);

        result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, and the array is already taken above.
            output.close();
        } catch (Exception e) {
            Log.e(TAG, "bmp to byte array error: " + e);
        }
        return result;

    }


    /**
     * Each load gets its own listener holding that share's scene, so two loads for different
     * scenes do not mix.
     */
    class ThumbLoadListener implements ImageLoadingListener {

        private int scene;

        public ThumbLoadListener(final int scene) {
            this.scene = scene;
        }

        @Override
        public void onLoadingStarted(final String imageUri, final View view) {

        }

        @Override
        public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
            byte[] thumbBytes = bitmapToBytes(loadedImage);
            // Thumbnails of 32 * 1024 = 32768 bytes or more are replaced by the default icon. A
            // load failure or cancel sends nothing.
            if (thumbBytes != null && thumbBytes.length < 32 * 1024) {
                sendWebpage(scene, thumbBytes);
            } else {
                // Builds the fallback thumbnail from iconRes at 180 pixels, as shareWithThumb does
                // for the default URL.
                sendWebpage(scene, bitmapToBytes(createThumb(shareInfo.getIconRes())));
            }
        }

        @Override
        public void onLoadingCancelled(final String imageUri, final View view) {

        }

    }

}
