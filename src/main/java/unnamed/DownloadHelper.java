/*
 * Hands a url to the system DownloadManager, which fetches the file in the background apart from
 * the calling screen; a toast says whether it was queued.
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * Downloads a file (such as an advertised app) with the system download manager into the public
 * Download folder, under the name the url suggests; progress shows in the notification bar.
 */
public class DownloadHelper {

    public static void download(Activity activity, String url) {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // getSystemService can return null when the service is unavailable; in that case the user
        // gets a failure toast and nothing is queued.
        if (manager == null) {
            ToastUtils2.showShort("下载失败");
            return;
        }
        String fileName = URLUtil.guessFileName(url, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // The returned download id is not kept, so nothing here follows the download after queuing
        // it.
        manager.enqueue(request);
        // This toast comes right after queuing and does not mean the file has arrived.
        ToastUtils2.showShort("开始下载" + fileName);
    }
}
