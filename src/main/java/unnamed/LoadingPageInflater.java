/*
 * Makes sure the ad and background images of one LoadingPage are on disk. downloadMissingImages
 * fetches each image whose local file does not hash to its expected value. It uses a blocking call
 * on the shared OkHttp client, so callers run it off the main thread. saveImage writes the bytes
 * to a file named after the expected hash, records the path on the page when the written file's
 * hash matches, and stores the paths in the database once the page reports it is complete.
 */
package unnamed;

import android.os.Environment;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.entity.LoadingPage;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloader for the images of a loading page
 */
public class LoadingPageInflater {
    private static String TAG = "LoadingPageInflater";

    private LoadingPage page;

    public LoadingPageInflater(LoadingPage page) {
        this.page = page;
    }

    public void downloadMissingImages() {
        // Nothing is fetched unless both URLs are set. Each image is fetched only when its local
        // path does not already hold a file with the expected hash.
        if (!TextUtils.isEmpty(page.getAdContent()) && !TextUtils.isEmpty(page.getAdBackground())) {
            if (!ObtezoUtils.isFileWithMd5(page.getADLocalPath(), page.getAdMd5())) {
                downloadImage(page.getAdContent(), page.getAdMd5());
            }
            if (!ObtezoUtils.isFileWithMd5(page.getBackgroundLocalPath(), page.getBgMd5())) {
                downloadImage(page.getAdBackground(), page.getBgMd5());
            }
        }
    }

    private void downloadImage(String url, final String md5) {
        OkHttpClient httpClient = NetworkManager.getInstance().getHttpClient();
        Request httpRequest = new Request.Builder()
                .url(url)
                .build();
        try {
            // execute blocks until the body arrives. An IOException drops this image and leaves
            // its local path unset, so the page stays incomplete and a later call fetches it
            // again.
            saveImage(httpClient.newCall(httpRequest).execute().body().bytes(), md5);
        } catch (IOException e) {
            // Finished with error
        }
    }

    private void saveImage(byte[] content, String md5) {
        AppLog.logDebug(TAG, "file io pid " + Thread.currentThread().getId());
        // The file is named by the expected hash, so an ad and background with equal hashes share
        // one file.
        File file = FileUtils.getDataFile(md5, Environment.DIRECTORY_PICTURES);
        if (file != null) {
            BufferedSink sink = null;
            try {
                sink = Okio.buffer(Okio.sink(file));
                sink.write(content);
            } catch (IOException e) {
                AppLog.logVerbose("LoadingPagesInflater", "Error: " + e);
            } finally {
                closeQuietly(sink);
            }

            // The hash is taken from the bytes that actually reached the disk, so a failed or
            // partial write leaves both page paths unchanged.
            String fileMd5 = FileHasher.md5(file);
            AppLog.logDebug(TAG, "File md5 " + fileMd5);
            AppLog.logDebug(TAG, "page ad md5 " + page.getBgMd5() + " AD " + page.getAdMd5());

            // Both checks run, so one file fills both paths when the two expected hashes are
            // equal.
            if (TextUtils.equals(fileMd5, page.getAdMd5()))
                page.setADLocalPath(file.getAbsolutePath());
            if (TextUtils.equals(fileMd5, page.getBgMd5()))
                page.setBackgroundLocalPath(file.getAbsolutePath());

            saveIfCompleted();
        }
    }

    /**
     * Writes local paths to the database only when page.isCompleted returns true, so the first of
     * two downloads does not trigger a write on its own.
     */
    private void saveIfCompleted() {
        AppLog.logDebug(TAG, "page id " + page.getId());
        if (page.isCompleted())
            AppDatabaseHelper.getDefaultInstance().updateLoadingPageLocalPaths(page);
    }

    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Exception e) {
            // Ignore
        }
    }
}
