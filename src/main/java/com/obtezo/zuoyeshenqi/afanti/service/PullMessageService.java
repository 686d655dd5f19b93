/*
 * Pulls messages through MessagePuller every two minutes until the DEADLINE time passed in the
 * start intent, then stops itself. A Timer task only checks the clock and posts to a handler, so
 * each sync request and the final cancel and stopSelf run on the handler's thread.
 */
package com.obtezo.zuoyeshenqi.afanti.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.MessagePuller;
import unnamed.AppLog;

/**
 *  int PULL_PERIOD_MS : 每隔120s向服务器拉取一次消息(如果有)
 *  long pullDeadline  : 结束期限
 **/
public class PullMessageService extends Service {
    private final String tag = getClass().getSimpleName();
    private static final int PULL_PERIOD_MS = 120 * 1000;

    private static final int MSG_FINISH = 1;
    private static final int MSG_PULL = 2;

    private Timer timer;
    private DeadlinePullTask pullTask;

    /**
     * 定时去拉取
     */
    class DeadlinePullTask extends TimerTask {
        private long deadline;

        public DeadlinePullTask(long deadline) {
            this.deadline = deadline;
        }

        @Override
        public void run() {
            if (System.currentTimeMillis() < deadline) {
                AppLog.logDebug(tag, "service pull message ");
                handler.sendEmptyMessage(MSG_PULL);
            } else {
                handler.sendEmptyMessage(MSG_FINISH);
            }
        }
    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PULL:
                    MessagePuller.getInstance().requestSync();
                    break;

                case MSG_FINISH:
                    timer.cancel();
                    stopSelf();
                    AppLog.logDebug(tag, "task completed.");
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or a DEADLINE extra the deadline is the current time, so the first run
        // already finds it passed and the service finishes.
        long pullDeadline = System.currentTimeMillis();
        if (intent != null) {
            pullDeadline = intent.getLongExtra("DEADLINE", System.currentTimeMillis());
        }

        // A new start replaces any running schedule, and a cancelled Timer cannot be reused, so a
        // fresh one is made. A deadline 300 s ahead pulls at 0, 120 and 240 s and finishes at 360
        // s.
        if (timer != null) timer.cancel();

        timer = new Timer();
        pullTask = new DeadlinePullTask(pullDeadline);
        // 立即开始执行
        timer.scheduleAtFixedRate(pullTask, 0, PULL_PERIOD_MS);

        // If the process is killed the last intent is delivered again, so the same deadline
        // applies.
        return START_REDELIVER_INTENT;
    }
}
