/*
 * Downloads an update APK in a way that can resume after interruption. Bytes are written to
 * "<apkPath>.tmp", and the write offset (CUR) and total length (END) are saved in the
 * "download_sp" preferences after every chunk. A later run resumes with an HTTP Range header and
 * renames the finished file to apkPath. The expected call order is getInstance, setVersion,
 * updateFilePath, optionally setMessage, then startDownload and setListener, and finally
 * installApk. The static cancelled flag also means "idle": a download starts only while it is
 * true, and every download ends by setting it back to true.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.receiver.TimedTaskReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateDownloader {
    private static UpdateDownloader instance;

    /**
     * Together with internalVersion, this is part of apkPath and identifies which stored download
     * belongs to the current update.
     */
    private static String version;
    private static int internalVersion;
    private static String apkPath;
    private static long lastContentLength = 0;
    private boolean success = false;
    /**
     * It starts false, so startDownload does nothing until setVersion sees a changed version and
     * sets it to true.
     */
    private static AtomicBoolean cancelled = new AtomicBoolean();
    private static SharedPreferences prefs = null;
    private static long currentOffset;
    private static long totalLength;

    /**
     * Resolved once, when the class loads.
     */
    public static String downloadDir = StorageUtils.getDownloadDir();

    ProgressListener listener;
    int status;
    long elapsedBytes;
    /**
     * One 100 KB buffer is reused for every read; download is synchronized, so two downloads on
     * the same instance never share it at once.
     */
    private final int bufferSize = 100 * 1024;
    byte[] buffer = new byte[bufferSize];
    private long connectStart = 0;
    private long lastReadTime = 0;
    public static final int MODE_IMMEDIATE = 1;
    public static final int MODE_DEFERRED = 2;

    private String notifyTime;
    private String messageTitle;
    private String messageContent;

    public interface ProgressListener {

        void onProgress(int percentage, int elapsedSeconds);

        void onFinished(boolean success, String path, int status);
    }

    public UpdateDownloader() {
        if (prefs == null)
            prefs = LeshangxueApplication.getGlobalContext().getSharedPreferences("download_sp", Context.MODE_PRIVATE);
    }

    /**
     * Reloads CUR and END from preferences on every call, replacing the in-memory offsets with the
     * last persisted ones.
     */
    public static UpdateDownloader getInstance() {
        if (instance == null)
            instance = new UpdateDownloader();
        currentOffset = prefs.getLong("CUR", 0);
        totalLength = prefs.getLong("END", 0);
        return instance;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * A changed version sets cancelled, which both stops a running download loop and allows the
     * next startDownload. It also deletes APKs named for the previous version before saving the
     * new one.
     */
    public void setVersion(String ver, int internalVersion) {
        if (!TextUtils.equals(UpdateDownloader.version, ver) || UpdateDownloader.internalVersion != internalVersion) {
            cancelled.set(true);
            deleteOldApks(UpdateDownloader.version, UpdateDownloader.internalVersion);
        }

        UpdateDownloader.version = ver;
        UpdateDownloader.internalVersion = internalVersion;
        prefs.edit()
                .putString("version", version)
                .putInt("internal_version", internalVersion).commit();
    }

    /**
     * Deletes files whose names contain ".apk" and "_<version>_<internalVersion>", for example
     * "_2.1.0_210". Leftover ".apk.tmp" files match the same test.
     */
    private void deleteOldApks(String lastVersion, int lastInternalVersion) {
        try {
            if (downloadDir != null) {
                File file = new File(downloadDir);
                if (file != null && file.exists()) {
                    for (File f : file.listFiles()) {
                        if (f.getName().contains(".apk")) {
                            String suffix = "_" + lastVersion + "_" + lastInternalVersion;
                            if (f.getName().contains(suffix)) {
                                f.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessage(String time, String title, String content) {
        notifyTime = time;
        messageTitle = title;
        messageContent = content;
    }

    /**
     * The name keeps the leading "/" from lastIndexOf, which becomes the separator after
     * downloadDir. For example, ".../app.apk" with version "2.1.0" and 210 gives downloadDir +
     * "/app_2.1.0_210.apk". Call it after setVersion, since the version is part of the name.
     */
    public void updateFilePath(String url) {
        if (downloadDir != null) {
            File dir = new File(downloadDir);
            String name = url.substring(url.lastIndexOf("/")).replace(".apk", "");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            apkPath = downloadDir + name + "_" + version + "_" + internalVersion + ".apk";
        }
    }

    /**
     * True only when the stored version matches the current one, the persisted offset has reached
     * a non-zero total, and the final file on disk has exactly that length.
     */
    public static boolean isDownloaded() {
        String lastVersion = prefs.getString("version", "1.0.0");
        int lastInternalVersion = prefs.getInt("internal_version", -1);

        if (lastVersion.equals(version) && lastInternalVersion == internalVersion) {
            AppLog.logDebug("version", version);
            AppLog.logDebug("internal_version", "" + internalVersion);
            if (currentOffset == totalLength && totalLength > 0) {
                File file = new File(apkPath);
                if (file != null && file.length() == totalLength && totalLength != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 1 if the APK is already complete. Modes 1 and 3 start a background thread and return
     * 0 at once; other modes run in the caller's thread and return 2 or 0. Any earlier listener is
     * dropped first, so setListener must be called after this to watch the new download. While a
     * download is running the flag is false, so the call returns 0 without starting anything.
     */
    public int startDownload(final int mode, final String url) {
        int result = 0;
        if (isDownloaded()) {
            return 1;
        } else {
            if (cancelled.get()) {
                listener = null;
                cancelled.set(false);
                if (mode == MODE_IMMEDIATE || mode == 3) {
                    new DownloadThread(url).start();
                } else {
                    result = download(url);
                }
            }
            return result;
        }
    }

    public void finishDownload(boolean success) {
        // Only a complete download is renamed from the temporary file to apkPath, which is the
        // file isDownloaded and installApk use.
        if (success) {
            File tempFile = new File(apkPath + ".tmp");
            File file = new File(apkPath);
            if (tempFile.exists()) {
                tempFile.renameTo(file);
            }
        }
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) LeshangxueApplication.getGlobalContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.
                getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo gprsInfo = connectivityManager.
                getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi always counts. Mobile data counts only while a listener is attached, so a
        // background download with no listener stops when Wi-Fi drops and keeps its saved offset.
        if (wifiInfo != null && wifiInfo.isConnected())
            return true;
        else if (listener != null && gprsInfo != null && gprsInfo.isConnected())
            return true;

        return false;
    }

    public void installApk() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        LeshangxueApplication.getGlobalContext().startActivity(intent);
    }

    /**
     * Returns 2 on success and 0 otherwise. The listener's onFinished always runs, whether the
     * download failed or was never started.
     */
    public synchronized int download(final String urlString) {
        status = 0;
        elapsedBytes = 0;
        AppLog.logDebug("UpdateDownLoadUtil", "begin download");
        if (downloadDir != null) {
            status = 1;
            success = false;

            if (isNetworkAvailable()) {
                try {
                    File downloadDirFile = new File(downloadDir);
                    if (!downloadDirFile.exists()) {
                        downloadDirFile.mkdirs();
                    }

                    success = false;

                    long startMillsecond = System.currentTimeMillis();
                    RandomAccessFile cacheFile = new RandomAccessFile(new File(apkPath + ".tmp"), "rw");
                    URL url = new URL(urlString);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.setUseCaches(false);

                    // If the temporary file's length disagrees with the saved offset, the download
                    // restarts from byte 0, so a partial file is never extended from the wrong
                    // position.
                    if (cacheFile.length() != currentOffset) {
                        currentOffset = 0;
                        prefs.edit().putLong("CUR", currentOffset).commit();
                    }

                    conn.setRequestProperty("Range", "bytes=" + currentOffset + "-");
                    conn.setRequestProperty("Connection", "Keep-Alive");

                    // getContentLength opens the connection, so the Range header must be set
                    // before it. On a ranged request it reports only the remaining bytes, which is
                    // why it is taken as the total only when starting from 0.
                    lastContentLength = conn.getContentLength();
                    if (currentOffset == 0) {
                        totalLength = lastContentLength;
                        prefs.edit().putLong("END", totalLength).commit();
                    }
                    cacheFile.seek(currentOffset);
                    conn.connect();
                    this.connectStart = System.currentTimeMillis();
                    AppLog.logDebug("Time", "success connect time consume:" + (this.connectStart - startMillsecond) / 1000 + " s");
                    InputStream in = conn.getInputStream();
                    BufferedInputStream bin = new BufferedInputStream(in);

                    int numRead;
                    // The loop stops when the total is reached, the network check fails, cancelled
                    // is set, or the stream ends. Progress is offset*100/total, so 5,242,880 of
                    // 10,485,760 bytes reports 50.
                    while (currentOffset < totalLength && (isNetworkAvailable()) && !cancelled.get()) {
                        lastReadTime = System.currentTimeMillis();
                        if (this.listener != null) {
                            this.listener.onProgress((int) ((currentOffset * 100) / totalLength), (int) (((lastReadTime - connectStart) / 1000)));
                        }
                        if ((numRead = bin.read(buffer, 0, bufferSize)) == -1) {
                            break;
                        }
                        cacheFile.write(buffer, 0, numRead);
                        currentOffset += numRead;
                        // Saving the offset after each chunk lets the next run resume from the
                        // last written byte.
                        prefs.edit().putLong("CUR", currentOffset).commit();
                    }

                    // Both the counter and the file length must equal the total; a loop that
                    // stopped early leaves the temporary file in place for resuming.
                    if (currentOffset == totalLength && cacheFile.length() == totalLength) {
                        success = true;
                    }

                    finishDownload(success);
                    cacheFile.close();

                } catch (final MalformedURLException e) {
                    AppLog.logDebug("MalformedURLException", "UpdateDownLoadUtil");
                    e.printStackTrace();
                } catch (final IOException e) {
                    AppLog.logDebug("IOException", "UpdateDownLoadUtil");
                    e.printStackTrace();
                }
            }
        }
        // Set on every exit path, so the next startDownload can run again.
        cancelled.set(true);
        if (success) {
            prefs.edit().putInt("finish_type", 2).putLong("finish_time", System.currentTimeMillis()).commit();
            if (notifyTime != null) {
                scheduleNotification();
            }
        }
        if (this.listener != null)
            this.listener.onFinished(success, apkPath, this.status);

        return success ? 2 : 0;
    }

    /**
     * notifyTime is "HH:mm" or "HH"; if parsing fails, the time stays at 18:00. The alarm fires
     * three days from now at that time of day, so a Monday-10:00 call with "20:30" fires Thursday
     * at 20:30. The title and content are saved to preferences for the receiver. Request code 1
     * with FLAG_UPDATE_CURRENT means the new alarm replaces any earlier one.
     */
    void scheduleNotification() {
        AppLog.logDebug("DownloadService", "has set notification");
        Calendar mCalendar = Calendar.getInstance();
        AlarmManager alarmManager = (AlarmManager) LeshangxueApplication.getGlobalContext().getSystemService(Context.ALARM_SERVICE);
        Date date = mCalendar.getTime();
        int msgHour = 18;
        int msgMin = 0;
        try {
            String[] time = notifyTime.split(":");
            msgHour = Integer.valueOf(time[0]);
            if (time.length >= 2) {
                msgMin = Integer.valueOf(time[1]);
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logVerbose("UpdateDateDownloadUtil", "MessageTime handleException");
        }
        long targetTime = date.getTime() + 3 * 24 * 3600 * 1000L;
        mCalendar.setTime(new Date(targetTime));
        mCalendar.set(Calendar.HOUR_OF_DAY, msgHour);
        mCalendar.set(Calendar.MINUTE, msgMin);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(LeshangxueApplication.getGlobalContext(), TimedTaskReceiver.class);
        intent.setAction("action_update_finish");
        prefs.edit().putString("message_title", messageTitle).putString("message_content", messageContent).commit();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                LeshangxueApplication.getGlobalContext(),
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Runs download on its own thread for the immediate modes; its result is discarded, so only
     * the listener reports the outcome.
     */
    class DownloadThread extends Thread {
        String url;

        public DownloadThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            download(url);
        }
    }
}
