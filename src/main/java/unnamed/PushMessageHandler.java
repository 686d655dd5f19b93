/*
 * One shared instance takes the click with the message content and a Context, stores the message,
 * then starts the message screen.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * A click on a pushed notification: the message is stored like any received one (with receipt),
 * and the message center (ActivityRouter target 26) opens as from a notification.
 */
public class PushMessageHandler {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final PushMessageHandler INSTANCE = new PushMessageHandler();

    public static PushMessageHandler getInstance() {
        return INSTANCE;
    }

    public void handleClick(String content, Context context) {
        AppMessageManager.getInstance().processReceivedMessage(content, true, 1);
        Intent intent = new Intent(context, ActivityRouter.getActivityClass(ActivityRouter.TARGET_MESSAGE));
        intent.putExtra("IS_FROM_NOTIFICATION", true);
        // The given context may not be an Activity, and starting an activity from such a context
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
