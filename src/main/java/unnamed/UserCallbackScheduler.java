/*
 * A lazily created singleton that keeps the reminder count under "user_callback_count" in
 * AppPreferences and sets one RTC_WAKEUP alarm through the application context. Callers reset,
 * increment and check the count. scheduleAlarm replaces any earlier alarm, because it builds an
 * equal PendingIntent each time.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.receiver.TimedTaskReceiver;

/**
 * Schedules the "come back" reminder: an alarm that fires TimedTaskReceiver's user callback some
 * days after the last app start. Each reminder shown counts; after the limit no more are set.
 * Opening the main screen resets the count and re-arms the alarm.
 */
public class UserCallbackScheduler {
    private static final String KEY_CALLBACK_COUNT = "user_callback_count";
    /**
     * Three days: 3 × 86,400,000 ms = 259,200,000 ms after the call.
     */
    private static final long CALLBACK_INTERVAL = 3 * 24 * 60 * 60 * 1000L;
    /**
     * With a limit of 3, isCallbackLimitReached turns true after the third increment since the
     * last reset.
     */
    private static final int CALLBACK_LIMIT = 3;

    private static UserCallbackScheduler instance;

    public static synchronized UserCallbackScheduler getInstance() {
        if (instance == null) {
            instance = new UserCallbackScheduler();
        }
        return instance;
    }

    /**
     * (Re)sets the one-shot alarm CALLBACK_INTERVAL from now; a pending one is replaced.
     */
    public void scheduleAlarm() {
        Context context = LeshangxueApplication.getGlobalContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, TimedTaskReceiver.class);
        intent.setAction(TimedTaskReceiver.ACTION_USER_CALLBACK);
        // The fixed request code 3, receiver and action make this an equal PendingIntent on every
        // call, and AlarmManager replaces an alarm already set with an equal one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP counts wall-clock time and wakes the device; set lets the system deliver
        // somewhat later than asked.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CALLBACK_INTERVAL,
                pendingIntent);
    }

    public void resetCallbackCount() {
        AppPreferences.getInstance().putInt(KEY_CALLBACK_COUNT, 0).applyChanges();
    }

    public void incrementCallbackCount() {
        // A missing count starts at 0, so the first increment stores 1.
        int count = AppPreferences.getInstance().getInt(KEY_CALLBACK_COUNT, 0);
        AppPreferences.getInstance().putInt(KEY_CALLBACK_COUNT, count + 1).applyChanges();
    }

    public boolean isCallbackLimitReached() {
        return AppPreferences.getInstance().getInt(KEY_CALLBACK_COUNT, 0) >= CALLBACK_LIMIT;
    }
}
