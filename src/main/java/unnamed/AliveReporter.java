/*
 * Sends an "alive" report to the server at most once every twelve hours. handleIntent picks the
 * report type, and sendAlive checks shouldSend before starting a request. shouldSend loads the
 * last send time from preferences once and then keeps it in memory. The sending flag keeps a
 * second request from starting while one is in flight. A successful reply stores both the time and
 * the type, so the twelve-hour wait also survives restarts. getInstance keeps whichever Context
 * was passed on the first call.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;

public class AliveReporter {

    private Context context;
    /**
     * -1 means the stored send time has not been read yet; shouldSend replaces it on first use.
     */
    public long lastSendTime;
    private boolean sending = false;
    private static AliveReporter instance;
    public static final String PREF_NAME = "analytics";
    public static final String KEY_LAST_SEND_TIME = " last_send_time_mill";
    public static final String KEY_TYPE = " type";
    public static final int DEFAULT_TYPE = 12;

    public AliveReporter(Context context) {
        this.context = context;
        this.lastSendTime = -1L;
    }

    public static AliveReporter getInstance(Context context) {
        if (instance == null) {
            instance = new AliveReporter(context);
        }
        return instance;
    }

    private boolean shouldSend() {
        long now = System.currentTimeMillis();
        if (lastSendTime == -1L) {
            // twelve hours in milliseconds
            this.lastSendTime = PrefsUtils.getLong(PREF_NAME, KEY_LAST_SEND_TIME, System.currentTimeMillis() - 43200000L - 1);
        }
        return isIntervalElapsed(lastSendTime, now, 43200000L);
    }

    /**
     * The comparison is strict, so a time exactly twelve hours after the last send still returns
     * false.
     */
    public boolean isIntervalElapsed(long lastTimeMillis, long currentTimeMillis, long intervalMillis) {
        return currentTimeMillis > lastTimeMillis + intervalMillis;
    }

    public void handleIntent(Intent data) {
        int type = 1;
        if (data == null) {
            sendAlive(type);
        } else {
            sendAlive(data.getFlags());
        }
    }

    public void sendAlive(final int type) {
        if (shouldSend()) {
            if (!sending) {
                sending = true;
                // The flag is cleared in both the error and the success callback, which lets the
                // next sendAlive call start a new request.
                NetworkManager2.getInstance().sendAliveReport(type, new GenericVolleyListener<String>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sending = false;
                        AppLog.logVerbose(AliveReporter.class.getSimpleName(), "todayIAmAlive request ERROR");
                    }

                    @Override
                    public void onResponse(String response) {
                        // Only a first status of 0 counts as delivered; any other reply leaves
                        // lastSendTime unchanged, so the next call retries.
                        if (ResponseDecoder.getFirstStatus(response) == 0) {
                            lastSendTime = System.currentTimeMillis();
                            PrefsUtils.putLong(PREF_NAME, KEY_LAST_SEND_TIME, lastSendTime).commit();
                            PrefsUtils.putString(PREF_NAME, KEY_TYPE, String.valueOf(type)).commit();
                        }
                        sending = false;
                    }
                });
            }
        }
    }
}
