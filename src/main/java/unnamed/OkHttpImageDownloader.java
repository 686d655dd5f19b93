/*
 * Lets the image loader fetch network images through OkHttp, handing back the response body as a
 * stream.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpImageDownloader extends BaseImageDownloader {
    /**
     * One client is shared by every instance.
     */
    private static OkHttpClient client = new OkHttpClient();
    private final String tag = getClass().getSimpleName();

    public OkHttpImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        InputStream stream = null;
        AppLog.logDebug(tag, " use OkHttp " + imageUri);
        // A null or empty URI returns null without sending a request.
        if (!TextUtils.isEmpty(imageUri)) {
            final Request request = new Request.Builder().url(imageUri).build();
            try {
                // An HTTP error status does not throw here, so its body stream is returned as
                // well; the caller reads and closes the stream.
                Response response = OkHttpImageDownloader.client.newCall(request).execute();
                stream = response.body().byteStream();
            } catch (Exception e) {
                AppLog.logVerbose(tag, "Okhttp error: " + e);
            }

        }
        return stream;
    }
}
