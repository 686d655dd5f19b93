/*
 * Checks for an app update between midnight and 5 a.m. and starts its download. Each start command
 * posts a DownloadTimerTask to a main-looper handler unless one is already active, tracked by
 * timerRunning. The task asks NetworkManager2 for the update info when the hour is in range and
 * retries every ten minutes on network errors. handleUpdateResponse then parses the reply, saves
 * forced-update dialog data to the download_sp preferences and hands the URL and messages to
 * UpdateDownloader. A TextHolder event, a JSON error or a download state of 1 or 2 removes the
 * pending task and clears timerRunning, so a later start command can schedule again.
 */
package com.obtezo.zuoyeshenqi.afanti.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.EventBus;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.ResponseDecoder;
import unnamed.Subscribe;
import unnamed.TextHolder;
import unnamed.UpdateDownloader;

public class DownLoadService extends Service {
    public final static int STATE_NONE = 0;
    public final static int STATE_DOWNLOADING = 2;
    /**
     * Hours 0 through 4 count as night; hour 5 already falls outside the window.
     */
    public final static int NIGHT_END_HOUR = 5;//0<=X<5
    public final static int THREE_DAYS_MS = 1000 * 60 * 60 * 24 * 3;
    public final static int RETRY_DELAY_MS = 1000 * 60 * 10;
    public final static int STATE_FAILED = 6;

    Context context;
    /**
     * Every post and removal of the task goes through this one handler bound to the main looper.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    DownloadTimerTask downloadTimerTask;
    /**
     * True from the moment a task is posted until that task is cancelled or a response has been
     * handled.
     */
    private boolean timerRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    /**
     * Any TextHolder event cancels the pending run or retry of the task; the event's content is
     * not read.
     */
    @Subscribe
    public void onEvent(TextHolder event) {
        if (handler != null && downloadTimerTask != null) {
            handler.removeCallbacks(downloadTimerTask);
            timerRunning = false;
        }
    }

    private void handleUpdateResponse(String response) {
        if (response==null){
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(response);
            // The reply is a JSON array: element 0 carries the status, decoded by ResponseDecoder,
            // and element 1 holds the response body as a JSON string. Any non-zero status ends
            // handling without changes.
            int code = ResponseDecoder.getStatus(jsonArray.getString(0));
            if (code != 0) return;
            JSONObject checkUpdateResponseBody = new JSONObject(jsonArray.getString(1));
            int update = checkUpdateResponseBody.optInt("update");
            int front_or_back= checkUpdateResponseBody.optInt("front_or_back");
            String version;
            String messageTitle;
            String messageContent;
            String timeString;
            // Only update equal to 1 with a non-zero front_or_back is acted on; the getInt and
            // getString calls below throw JSONException when a key is missing, which lands in the
            // catch block.
            if (update == 1 && front_or_back!=0) {
                int needConfirm = checkUpdateResponseBody.getInt("need_confirm");
                String updateUrl = checkUpdateResponseBody.getString("update_url");
                version = checkUpdateResponseBody.getString("version");
                messageContent = checkUpdateResponseBody.getString("message_content");
                messageTitle = checkUpdateResponseBody.getString("message_title");
                timeString = checkUpdateResponseBody.getString("time");

                int versionCode = checkUpdateResponseBody.optInt("internal_version",0);

                SharedPreferences sharedPreferences = getSharedPreferences("download_sp", Context.MODE_PRIVATE);
                // need_confirm 0 marks a forced update: the dialog text, button, image, APK URL,
                // version and internal version are stored, and front becomes false only when
                // front_or_back is 1, so a value of 2 stores true. Any other need_confirm writes
                // only force false and leaves earlier dialog fields in place.
                if (needConfirm == 0) {
                    sharedPreferences.edit().putBoolean("force", true)
                            .putString("dialog_title", messageTitle)
                            .putString("dialog_content", messageContent)
                            .putString("btn_string", checkUpdateResponseBody.optString("button_content"))
                            .putString("img_url", checkUpdateResponseBody.optString("update_image_url", ""))
                            .putString("apk_url", updateUrl)
                            .putString("version", version)
                            .putBoolean("front", front_or_back == 1 ? false : true)
                            .putInt("internal_version", versionCode).apply();
                } else {
                    sharedPreferences.edit().putBoolean("force", false).apply();
                }
                UpdateDownloader updateDownloader = UpdateDownloader.getInstance();
                updateDownloader.setVersion(version, versionCode);
                updateDownloader.setMessage(timeString, messageTitle, messageContent);
                updateDownloader.updateFilePath(updateUrl);
                // startDownload receives 3 and the URL; a returned state of 1 or 2 removes any
                // pending retry of the task.
                int downloadState = updateDownloader.startDownload(3, updateUrl);
                if (downloadState == 2 || downloadState == 1) {
                    if (handler != null && downloadTimerTask != null) {
                        AppLog.logDebug("DownloadService", "downLoadTimer cancel because download finished json error");
                        handler.removeCallbacks(downloadTimerTask);
                        timerRunning = false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (handler != null && downloadTimerTask != null) {
                AppLog.logDebug("DownloadService", "downLoadTimer cancel because download finished json error");
                handler.removeCallbacks(downloadTimerTask);
                timerRunning = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        startDownloadTimer(intent);
        // START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
        // without promising another onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }


    public void startDownloadTimer(Intent intent) {
        AppLog.logDebug("DownloadService", "DownloadService:" + timerRunning);
        // A start while a task is pending or waiting on a response is ignored; a new task is
        // posted to run at once, not after a delay.
        if (!timerRunning) {
            AppLog.logDebug("DownloadService", "downLoadTimer begin schedule");
            downloadTimerTask = new DownloadTimerTask();
            handler.post(downloadTimerTask);
            timerRunning = true;
        }
    }

    class DownloadTimerTask implements Runnable {

        @Override
        public void run() {
            AppLog.logDebug("DownLoadService", "run downloadTimerTask before time check");
            AppLog.logDebug("DownLoadService", "current time:" + new Date());
            // The hour is read from the local calendar on each run, so a retry that lands at 5
            // a.m. or later ends the cycle; for example, an error at 4:55 retries at 5:05 and is
            // cancelled.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour >= 0 && hour < NIGHT_END_HOUR) {
                //0-5点之间，开始下载
                AppLog.logDebug("DownLoadService", "run downloadTask");

                NetworkManager2.getInstance().getAppointmentUpdate(new GenericVolleyListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        // A network error retries in ten minutes. A response does not reschedule
                        // the task, so it clears timerRunning.
                        handler.postDelayed(DownloadTimerTask.this,RETRY_DELAY_MS);
                    }

                    @Override
                    public void onResponse(String response) {
                        handleUpdateResponse(response);
                        // Any response, with or without an update, ends the cycle, so the next
                        // start command can check again.
                        timerRunning = false;
                    }
                });
            } else {
                if (handler != null) {
                    //0-5点之外取消定时任务
                    AppLog.logDebug("DownloadService", "downLoadTimer cancel because not the right time");
                    // removeCallbacks drops any other pending post of this task; the current run
                    // is already executing.
                    handler.removeCallbacks(this);
                    timerRunning = false;
                }
            }
        }
    }
}
