/*
 * Posts a status-bar notification built from one row of the notification table. Every public
 * overload ends in show, which picks the row with a SQL selection, reads its id, title, message
 * and target screen, builds the launch intent with any extras, and posts it. The row's id serves
 * as both the PendingIntent request code and the notification id. Showing the same row again
 * therefore replaces the earlier notification and its intent rather than adding a second one.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

/**
 * Shows a stored notification (saved before through AppDatabaseHelper.saveNotification) in the
 * status bar. Notifications 1..99 are kept one per type (the type is the id); post notifications
 * have ids from 100, one per post. A tap opens the notification's target screen (ActivityRouter)
 * with IS_FROM_NOTIFICATION and NOTIFICATION_ID.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * Passes null extras, so the intent carries only the target tab and the two notification
     * extras.
     */
    public static void showNotification(int type, Bitmap largeIcon, Context context) {
        showNotification(type, null, largeIcon, context);
    }

    public static void showNotification(int type, long postId, long userId, Bitmap largeIcon, Context context) {
        showNotificationForPost(type, postId, userId, largeIcon, context);
    }

    public static void showNotification(int type, Bundle extras, Bitmap largeIcon, Context context) {
        show(NotificationColumns.NOTIFICATION_ID + " = ?", new String[]{String.valueOf(type)},
                extras, largeIcon, context);
    }

    /**
     * A type above 0 was stored under its own id (AppMessageManager keeps a system message about a
     * post that way); type 0 under the post, and its screen (the thread, ChatActivity) gets the
     * replying user of the thread as USER.
     */
    public static void showNotificationForPost(int type, long postId, long replyUserId, Bitmap largeIcon, Context context) {
        Bundle extras = new Bundle();
        extras.putLong("POST_ID", postId);
        // Only type 0 or below goes on to the per-post lookup; a positive type is looked up by its
        // own id with POST_ID still in the extras.
        if (type > 0) {
            showNotification(type, extras, largeIcon, context);
            return;
        }
        extras.putParcelable("USER", new User((int) replyUserId, null, null, 0, 0));
        // If several rows match the post, show takes whichever the query returns first, since no
        // order is given.
        show(NotificationColumns.POST_ID + " = ? AND " + NotificationColumns.NOTIFICATION_ID + " >= 100",
                new String[]{String.valueOf(postId)}, extras, largeIcon, context);
    }

    private static void show(String selection, String[] args, Bundle extras, Bitmap largeIcon, Context context) {
        int id;
        String title;
        String message;
        int target;
        Cursor cursor = AppDatabaseHelper.getDefaultInstance().getDatabase().query(
                NotificationColumns.NOTIFICATION_TABLE, null, selection, args, null, null, null);
        try {
            // An empty result posts nothing; args[0] exists because every caller passes a
            // one-element array.
            if (!cursor.moveToFirst()) {
                AppLog.warn(TAG, "no stored notification for " + selection + " " + args[0]);
                return;
            }
            // A missing column throws here, and the finally block still closes the cursor.
            id = cursor.getInt(cursor.getColumnIndexOrThrow(NotificationColumns.NOTIFICATION_ID));
            title = cursor.getString(cursor.getColumnIndexOrThrow(NotificationColumns.TITLE));
            message = cursor.getString(cursor.getColumnIndexOrThrow(NotificationColumns.MESSAGE));
            target = cursor.getInt(cursor.getColumnIndexOrThrow(NotificationColumns.TARGET_ACTIVITY));
        } finally {
            cursor.close();
        }

        Intent intent = new Intent(context, ActivityRouter.getActivityClass(target));
        intent.putExtra("TARGET_TAB", ActivityRouter.getTabName(target));
        // Extras are copied after TARGET_TAB, so a same-named key in them would replace it, while
        // the two extras below are written last and override any such key.
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("IS_FROM_NOTIFICATION", true);
        intent.putExtra("NOTIFICATION_ID", id);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP brings an existing
        // instance forward by finishing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23, so older devices get no extra flag.
        int mutability = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | mutability);

        // The channel must exist before notify on Android 8 and later, so it is ensured first.
        SystemHelper.ensureChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SystemHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
