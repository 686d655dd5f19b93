/*
 * Sends a ShareInfo to QQ chat or to QZone through the Tencent SDK, and the SDK's result goes to
 * the listener given at construction. When the ShareInfo has no image URL, each method builds a
 * link share from title, summary, target URL and thumbnail URL and hands it over at once.
 * Otherwise it downloads the image with OkHttp, decodes it and writes it as a JPEG to a fixed file
 * on external storage. The download callback then passes that local path to the SDK. The params
 * Bundle is a field: each call replaces it, and the download callback fills whichever Bundle the
 * field holds when it runs.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.io.InputStream;
import java.util.ArrayList;

public class QqShareHelper {

    ShareInfo shareInfo;
    Activity activity;
    /**
     * Created once per helper from the app ID and the activity that both share calls also pass
     * back to the SDK.
     */
    private Tencent tencent;
    private Bundle params;
    private IUiListener listener;

    /**
     * The ShareInfo is read again on every share call, so changes made to it after construction,
     * such as setImageUrl, still affect the next share.
     */
    public QqShareHelper(final ShareInfo shareInfo, final Activity activity, final IUiListener listener) {
        this.shareInfo = shareInfo;
        this.activity = activity;
        this.listener = listener;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
    }

    public void shareToQq() {
        params = new Bundle();
        // A null or empty image URL selects the link share with req_type 1; any other value goes
        // through the download below.
        if (TextUtils.isEmpty(shareInfo.getImageUrl())) {
            params.putInt("req_type", 1);
            params.putString("title", shareInfo.getTitle());
            params.putString("summary", shareInfo.getSummary());
            params.putString("targetUrl", shareInfo.getUrl());
            // getThumbnailUrl falls back to ShareInfo.DEFAULT_ICON_URL, so this key is never
            // empty.
            params.putString("imageUrl", shareInfo.getThumbnailUrl());
            params.putString("appName", "sampleapp");
            tencent.shareToQQ(activity, params, listener);
        } else {
            // Catches synchronous failures, such as Request.Builder.url rejecting a malformed
            // image URL; failures after the call is queued arrive in onFailure instead.
            try {
                final OkHttpClient client = new OkHttpClient();
                // The download runs on an OkHttp worker thread, so shareToQq returns before the
                // image arrives and the SDK is called only from onResponse.
                client.newCall(new Request.Builder().url(shareInfo.getImageUrl()).build()).enqueue(new Callback() {

                    @Override
                    public void onFailure(final Call call, final IOException exception) {
                        ToastUtil.showShort("分享失败");
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        InputStream is = response.body()
                                .byteStream();
                        Bitmap bmp;
                        try {
                            // decodeStream returns null for data it cannot decode, and the null
                            // check below turns that into the failure toast.
                            bmp = BitmapFactory.decodeStream(is);
                        } catch (Exception ex) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            // The fallback decode keeps every fourth pixel in each dimension, so a
                            // 4000 by 3000 image comes out 1000 by 750, using a sixteenth of the
                            // memory.
                            options.inSampleSize = 4;
                            bmp = BitmapFactory.decodeStream(is, null, options);
                        }
                        if (bmp == null) {
                            ToastUtil.showShort("分享失败");
                            return;
                        }
                        File file = new File("/mnt/sdcard/share.jpg");
                        // The path is fixed, so each QQ image share replaces the previous file:
                        // createNewFile only creates a missing file, and FileOutputStream
                        // truncates an existing one.
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        // Quality 100 keeps the most JPEG detail at the largest file size.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        // The image share sets only type 5, the local path and the app name;
                        // title, summary and target URL are not sent on this path.
                        params.putInt("req_type", 5);
                        params.putString("imageLocalUrl", "/mnt/sdcard/share.jpg");
                        params.putString("appName", "sampleapp");
                        tencent.shareToQQ(activity, params, listener);
                    }
                });
            } catch (Exception ex) {
                ToastUtil.showShort("分享失败");
            }
        }
    }

    public void shareToQzone() {
        params = new Bundle();
        // 分享类型
        if (TextUtils.isEmpty(shareInfo.getImageUrl())) {
            params.putInt("req_type", 1);
            params.putString("title", shareInfo.getTitle());
            params.putString("summary", shareInfo.getSummary());
            params.putString("targetUrl", shareInfo.getUrl());
            // QZone takes its image as a list of URLs, here holding the single thumbnail URL.
            ArrayList<String> imageUrls = new ArrayList<>();
            imageUrls.add(shareInfo.getThumbnailUrl());
            params.putStringArrayList("imageUrl", imageUrls);
            tencent.shareToQzone(activity, params, listener);
        } else {
            final OkHttpClient client = new OkHttpClient();
            client.newCall(new Request.Builder().url(shareInfo.getImageUrl()).build()).enqueue(new Callback() {

                @Override
                public void onFailure(final Call call, final IOException exception) {
                    ToastUtil.showShort("分享失败");
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    InputStream is = response.body()
                            .byteStream();
                    Bitmap bmp;
                    try {
                        bmp = BitmapFactory.decodeStream(is);
                    } catch (Exception ex) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 4;
                        bmp = BitmapFactory.decodeStream(is, null, options);
                    }
                    if (bmp == null) {
                        ToastUtil.showShort("分享失败");
                        return;
                    }
                    // QZone writes its own fixed file, so it does not overwrite the image written
                    // for QQ chat.
                    File file = new File("/mnt/sdcard/share-qqzone.jpg");
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    // The image path goes through publishToQzone rather than shareToQzone, with an
                    // empty summary and the local file as the only list entry.
                    params.putInt("req_type", 3);
                    params.putString("summary", "");
                    ArrayList<String> imageUrls = new ArrayList<>();
                    imageUrls.add("/mnt/sdcard/share-qqzone.jpg");
                    params.putStringArrayList("imageUrl", imageUrls);

                    tencent.publishToQzone(activity, params, listener);
                }
            });
        }
    }
}
