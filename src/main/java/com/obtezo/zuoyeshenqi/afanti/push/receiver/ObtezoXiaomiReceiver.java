/*
 * Handles callbacks from the Xiaomi push SDK. A successful registration uploads the returned
 * registration id, tagged as xiaomi, through PushTokenUploader. Notification clicks pass the
 * message content and context to PushMessageHandler.handleClick, arrivals are only logged, and
 * pass-through and plain messages are left to the superclass.
 */
package com.obtezo.zuoyeshenqi.afanti.push.receiver;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import unnamed.PushTokenUploader;
import unnamed.PushMessageHandler;
import unnamed.LogUtil;

public class ObtezoXiaomiReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        PushMessageHandler.getInstance().handleClick(message.getContent(), context);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        LogUtil.i("mipush", "3 MiPush message arrived content: " + message.getContent());
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        super.onReceiveMessage(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (null != message) {
            // regId stays null when the command comes back with no arguments; otherwise the first
            // argument is taken as the id.
            String regId = null;
            List<String> args = message.getCommandArguments();
            if (null != args && args.size() > 0) {
                regId = args.get(0);
            }

            // Only result code 0 leads to an upload; any other code is dropped without logging.
            if (message.getResultCode() == 0L) {
                PushTokenUploader.upload(regId, "xiaomi");
                LogUtil.i("mipush", "3 MiPush RegId: " + regId);
            }
        }
    }
}
