/*
 * Three static helpers that keep ObtezoService running. One schedules a repeating hourly alarm
 * that starts the service. One puts the service in the foreground with an ongoing notification.
 * ensureChannel creates the notification channel that this notification needs on Android O and
 * later. startForegroundNotification calls ensureChannel first, because on those versions a
 * notification posted to a missing channel is not shown.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.service.ObtezoService;

/**
 * Keeps the answer service (ObtezoService) alive: an hourly alarm restarts it, and it runs in the
 * foreground with an ongoing notification.
 */
public class SystemHelper {
    /**
     * A fixed request code together with FLAG_UPDATE_CURRENT means repeated scheduling reuses and
     * updates one PendingIntent, and setRepeating with an equal PendingIntent replaces the earlier
     * alarm instead of adding another.
     */
    private static final int ALARM_REQUEST_CODE = 12345;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "obtezo";

    /**
     * The alarm's intent carries flag value 1, which makes the service also start push and the
     * crash upload on each hourly start.
     */
    public static void scheduleHourlyAlarm(Context context) {
        Intent intent = new Intent(context, ObtezoService.class);
        intent.setFlags(1);
        // FLAG_IMMUTABLE exists only from API 23; below that no mutability flag is added.
        int mutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getService(context, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | mutability);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so an alarm due while it sleeps is delivered
        // at the next wake; the first start comes one hour from now.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    public static void startForegroundNotification(Service service) {
        ensureChannel(service);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(service.getString(R.string.app_name))
                .setOngoing(true);
        service.startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
    }

    static void ensureChannel(Context context) {
        // Channels exist only from API 26; the channel is created once, and later calls find it
        // and leave it alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}
