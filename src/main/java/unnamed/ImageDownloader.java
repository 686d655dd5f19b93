/*
 * Downloads an image by URL and stores it in the pictures data directory, under a file name that
 * FileHasher derives from the URL. download starts an asynchronous GET through NetworkManager, and
 * the response handler writes the bytes. getLocalPath computes the same hashed location and
 * isDownloaded checks it, so their naming must match the final name in writeFile.
 */
package unnamed;

import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.Request;

import java.io.File;

import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;

/**
 * 图片下载工具类
 */
public class ImageDownloader {
    /**
     * 下载图片
     */
    public static void download(String url) {
        String fileName = FileHasher.hash(url);
        downloadTo(url, fileName);
    }

    /**
     * 获取图片本地位置
     */
    public static String getLocalPath(String url) {
        // Null when url is empty, the hash is empty or FileUtils gives no file.
        String localPath = null;

        if (!TextUtils.isEmpty(url)) {
            String fileName = FileHasher.hash(url);
            if (!TextUtils.isEmpty(fileName)) {
                File file = FileUtils.getDataFile(fileName, Environment.DIRECTORY_PICTURES);
                if (file != null) {
                    localPath = file.getAbsolutePath();
                }
            }
        }
        return localPath;
    }

    /**
     * 是否已经下载
     */
    public static boolean isDownloaded(String url) {
        // True only if the hashed file exists. A null or empty url gives false.
        boolean isDownloaded = false;
        String localPath = getLocalPath(url);
        AppLog.logDebug("Downloader", "downloader checking " + localPath);
        if (localPath != null) {
            File file = new File(localPath);
            isDownloaded = file.exists();
        }
        return isDownloaded;
    }

    private static void downloadTo(String url, final String fileName) {
        AppLog.logDebug("Downloader", "downloader start path " + fileName);
        ByteArrayRequest.Builder builder = new ByteArrayRequest.Builder();
        builder.setUrl(url);
        builder.setMethod(Request.Method.GET);
        builder.setListener(new VolleyCallbacks.ResponseListener<byte[]>() {
            @Override
            public void onResponse(byte[] bytes) {
                // Only a success listener is set here, so the bytes are written only when a
                // response arrives.
                writeFile(bytes, fileName);
            }
        });

        NetworkManager.getInstance().addRequest(builder.build());
    }

    private static void writeFile(byte[] bytes, String fileName) {
        // Writes under a temporary _dld name and renames the file afterwards, so the final name
        // that isDownloaded checks does not appear while the write is in progress.
        String tempFileName = fileName + "_dld";
        File file = FileUtils.getDataFile(tempFileName, Environment.DIRECTORY_PICTURES);
        if (file != null) {
            BufferedSink bufferedSink = null;
            try {
                bufferedSink = Okio.buffer(Okio.sink(file));
                bufferedSink.write(bytes);

                // now rename
                File destFile = FileUtils.getDataFile(fileName, Environment.DIRECTORY_PICTURES);
                AppLog.logDebug("Downloader", "downloader path " + destFile.getAbsolutePath());
                file.renameTo(destFile);
            } catch (Exception e) {
                AppLog.logVerbose("ImageDownloader", "Error: " + e);
            } finally {
                // Closes the sink whether or not writing or renaming failed; errors are only
                // logged.
                Util.closeQuietly(bufferedSink);
            }
        }
    }
}
