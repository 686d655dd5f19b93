/*
 * Polls the server for flying info every five minutes and passes each reply to one registered
 * listener. Polling starts the first time a bound client calls registerListener on the binder
 * returned by onBind, and later calls only replace the listener. A Timer thread runs pollTask,
 * which queues a FormRequest carrying the common parameters and the screen width; the listener
 * receives the response string, or null on a network error. onDestroy cancels the timer.
 */
package com.obtezo.zuoyeshenqi.afanti.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppLog;
import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.VolleyCallbacks;

@Deprecated
public class FlyingInfoService extends Service {
    private final String tag = getClass().getSimpleName();
    private Timer pollTimer;
    /**
     * Set by the first registerListener call so the shared pollTask is scheduled only once, since
     * a java.util.TimerTask can be scheduled a single time.
     */
    private boolean running = false;
    private static final int POLL_INTERVAL_MS = 5 * 60 * 1000;

    @Override
    public void onCreate() {
        AppLog.logDebug(tag, "on create.");
        super.onCreate();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug(tag, "on start command ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        AppLog.logDebug(tag, "on destroy.");
    }

    /**
     * One TimerTask instance per service; each run only queues a request and does not wait for its
     * answer.
     */
    private TimerTask pollTask = new TimerTask() {

        @Override
        public void run() {
            FormRequest request = new FormRequest.Builder().setUrl(ObtezoUtils.apiBaseUrl + "/post/get_flying_info/").addCommonParams()
                    .putParam("resolution", String.valueOf(ObtezoUtils.getScreenWidth()))
                    .setListeners(new VolleyCallbacks.ResponseListener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (listener != null) {
                                listener.onInfoReceived(response);
                            }
                        }
                    }).setErrorListener(new VolleyCallbacks.ErrorListener() {
                        @Override
                        public void onError(VolleyError error) {
                            if (listener != null) {
                                listener.onInfoReceived(null);
                            }
                        }
                    }).build();
            NetworkManager.getInstance().addRequest(request);
            AppLog.logDebug(tag, "Timer running.");
        }
    };

    private FlyingInfoBinder binder = new FlyingInfoBinder();
    /**
     * Replaced on every registerListener call rather than added to, so only the most recent
     * listener gets replies.
     */
    public FlyingInfoListener listener;

    public class FlyingInfoBinder extends Binder {

        public void registerListener(FlyingInfoListener listener) {
            AppLog.logDebug("FlyingInfoService", "Timer load flying info .");
            FlyingInfoService.this.listener = listener;
            if (!running) {
                running = true;
                pollTimer = new Timer();
                // A delay of 0 sends the first request at once; later runs follow every
                // POLL_INTERVAL_MS, five minutes.
                pollTimer.scheduleAtFixedRate(pollTask, 0, POLL_INTERVAL_MS);
            } else {
                AppLog.logDebug(tag, "It is running.");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public interface FlyingInfoListener {
        void onInfoReceived(String flyingInfo);
    }

}
