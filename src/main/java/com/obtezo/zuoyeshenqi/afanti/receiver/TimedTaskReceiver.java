/*
 * Turns scheduled broadcasts into local notifications. A user callback alarm shows a reminder and
 * schedules the next one until UserCallbackScheduler reports its limit. An update-finished
 * broadcast shows an update notice only when the downloaded version is newer than the installed
 * build. Each notice is first saved through AppDatabaseHelper and then shown through
 * NotificationHelper with the same type, 3 for the reminder and 4 for the update.
 */
package com.obtezo.zuoyeshenqi.afanti.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtezo.toptutor.R;

import unnamed.AppDatabaseHelper;
import unnamed.AppLog;
import unnamed.NotificationHelper;
import unnamed.UserCallbackScheduler;

/**
 * 定时任务Broadcast，生成本地通知
 */
public class TimedTaskReceiver extends BroadcastReceiver {
    public static final String ACTION_USER_CALLBACK = "action_user_callback";
    public static final String ACTION_UPDATE_FINISH = "action_update_finish";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug("TimedTaskReceiver", "TimedTaskReceiver");
        switch (intent.getAction()) {
            case TimedTaskReceiver.ACTION_USER_CALLBACK://处理问题闹钟提醒
                String title = "阿凡题";
                String noticeString = "作业太难？拍照搜题秒出答案，还有真人老师在线答疑！";
                AppDatabaseHelper.getInstance().saveNotification(3,
                        -1L, -1,
                        "", title, noticeString, 0);
                NotificationHelper.showNotification(3, -1L,
                        -1L, null, context);
                // The count is raised before the limit check, so the notice just shown counts
                // toward the limit.
                UserCallbackScheduler.getInstance().incrementCallbackCount();
                if (!UserCallbackScheduler.getInstance().isCallbackLimitReached()) {//达到提醒次数上限就不再提醒
                    UserCallbackScheduler.getInstance().scheduleAlarm();
                }
                break;
            case TimedTaskReceiver.ACTION_UPDATE_FINISH:
                SharedPreferences sharedPreferences = context.getSharedPreferences("download_sp", Context.MODE_PRIVATE);
                String updateTitleString = context.getResources().getString(R.string.version);
                int updateVersionCode = context.getResources().getInteger(R.integer.internal_version);
                // internal_version in download_sp is written by DownLoadService only for updates
                // that need no confirmation; when it is absent it reads -1 and no notice is shown.
                // Example: a build whose internal version is 120 notifies for a stored 121 but not
                // for a stored 120.
                if (sharedPreferences.getInt("internal_version", -1) > updateVersionCode) {
                    title = sharedPreferences.getString("message_title", "阿凡题有新版本更新哦");
                    noticeString = sharedPreferences.getString("message_content", "有了阿凡题，作业没难题");
                    AppDatabaseHelper.getInstance().saveNotification(4,
                            -1L, -1,
                            "", title, noticeString, 0);
                    NotificationHelper.showNotification(4, -1L,
                            -1L, null, context);
                }
        }
    }
}
