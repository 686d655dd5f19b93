/*
 * Reads the stored update offer from the "download_sp" preferences and acts only if it is forced
 * and its internal version is above this build's R.integer.internal_version. It then primes the
 * UpdateDownloader singleton with the version and file path. Last, it shows one non-cancelable
 * UpdateDialog built from the stored title, content, button text and image. checkUpdate can run on
 * every resume, because a dialog already showing is not rebuilt.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;

/**
 * The main screen's update check. DownLoadService stores a found update in "download_sp"; when
 * the update was marked as needing no confirmation ("force") and is newer than this build, the
 * update dialog is shown each time the screen resumes. "front" (front_or_back other than 1) makes
 * the dialog leave the app on back.
 */
public class UpdateManager {
    private final BackActionBarActivity activity;
    private DialogFactory.UpdateDialog updateDialog;

    public UpdateManager(BackActionBarActivity activity) {
        this.activity = activity;
    }

    public void checkUpdate() {
        SharedPreferences sp = activity.getSharedPreferences("download_sp", Context.MODE_PRIVATE);
        // -1 when nothing is stored. Example: with a build version of 40, a stored 41 passes while
        // a stored 40 or a missing value stops at the check below.
        int updateVersion = sp.getInt("internal_version", -1);
        if (updateVersion <= activity.getResources().getInteger(R.integer.internal_version)
                || !sp.getBoolean("force", false)) {
            return;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        String apkUrl = sp.getString("apk_url", "");
        UpdateDownloader downloader = UpdateDownloader.getInstance();
        // The downloader gets the version and file path before the dialog is built, and the same
        // instance is then handed to the dialog as its updater.
        downloader.setVersion(sp.getString("version", ""), updateVersion);
        downloader.updateFilePath(apkUrl);

        updateDialog = new DialogFactory.UpdateDialog(activity);
        updateDialog.setTitle(sp.getString("dialog_title", ""));
        updateDialog.setContent(sp.getString("dialog_content", ""));
        updateDialog.setButtonText(sp.getString("btn_string", ""));
        updateDialog.setHeaderUrl(sp.getString("img_url", ""));
        updateDialog.setApkUrl(apkUrl);
        // Not cancelable, so the dialog stays up until its own controls close it.
        updateDialog.setCancelable(false);
        updateDialog.setExitOnBack(sp.getBoolean("front", false));
        updateDialog.setUpdater(downloader);
        updateDialog.setDownloadDialog(new DialogFactory.DownloadDialog(activity));
        updateDialog.show();
    }
}
