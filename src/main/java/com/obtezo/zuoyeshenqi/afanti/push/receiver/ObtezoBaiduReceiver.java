/*
 * Handles callbacks from the Baidu push SDK, acting only when PushProviderManager reports provider
 * type 1. On a successful bind it marks push as initialized and syncs the push user and channel
 * ids. The ids are compared against the previous ones kept in UserInfo, which are loaded from a
 * private SharedPreferences file when empty, and against the stored app uid. Any difference
 * uploads the channel id and records the new values in both places. Incoming messages are parsed
 * as JSON, and their custom_content string is posted through a main-looper Handler to
 * PushMessageHandler. The tag, unbind and notification callbacks do nothing.
 */
package com.obtezo.zuoyeshenqi.afanti.push.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PushProviderManager;
import unnamed.PushTokenUploader;
import unnamed.PushMessageHandler;
import unnamed.LogUtil;
import unnamed.ExceptionReporter;

/**
 * Push message receiver for Baidu
 */
public class ObtezoBaiduReceiver extends PushMessageReceiver {
    public static final String TAG = ObtezoBaiduReceiver.class.getSimpleName();
    private static final int WHAT_CUSTOM_MESSAGE = 1;
    /**
     * Bound to the main looper, so handlePushContent always runs on the UI thread whatever thread
     * onMessage was called on.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CUSTOM_MESSAGE:
                    handlePushContent((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Uploads the channel id only when something changed since the last recorded state, so
     * repeated binds with the same ids and uid send nothing.
     */
    private void syncPushInfo(Context context, String userId, String channelId) {
        // Without both ids there is nothing to compare or upload, and neither UserInfo nor the
        // preferences are touched.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(channelId)) {
            return;//can do nothing, just return
        }

        SharedPreferences preferences = context.getSharedPreferences(
                context.getResources().getString(R.string.sp_push),
                Context.MODE_PRIVATE);
        //user id has not been sync to UserInfo. Read it from sp.
        if (TextUtils.isEmpty(UserInfo.getInstance().getPushId())) {
            // Loading the stored ids only when UserInfo is empty makes the values saved by an
            // earlier run serve as the previous ones after a restart.
            UserInfo.getInstance().setPushId(
                    preferences.getString(
                    context.getResources().getString(R.string.baidu_push_id),
                    null));
        }
        //channel id has not been sync to UserInfo. Read it from sp.
        if (TextUtils.isEmpty(UserInfo.getInstance().getPushChannel())) {
            UserInfo.getInstance().setPushChannel(
                    preferences.getString(
                    context.getResources().getString(R.string.baidu_channel_id),
                    null));
        }

        LogUtil.d(TAG, "userid         = " + userId + " channelId         = " + channelId);
        LogUtil.d(TAG, "userIdPrevious = " + UserInfo.getInstance().getPushId()
                + " channelIdPrevious = " + UserInfo.getInstance().getPushChannel());

        // -2 is the default when no uid was ever stored, so the first run always counts as a
        // change unless getUserIdOrZero returns -2.
        if (UserInfo.getInstance().getUserIdOrZero() != preferences.getInt("uid", -2)//uid changed
                || !TextUtils.equals(userId, UserInfo.getInstance().getPushId())//userId changed
                || !TextUtils.equals(channelId, UserInfo.getInstance().getPushChannel())) {
            // For example, if the push ids match but the logged-in user changed, so the uid
            // differs from the stored one, the token is uploaded again for the new user.
            LogUtil.d(TAG, "send a request.");
            PushTokenUploader.upload(channelId, "baidu");
            //record
            UserInfo.getInstance().setPushChannel(channelId);
            UserInfo.getInstance().setPushId(userId);
            //just for comparing
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(context.getResources().getString(R.string.baidu_push_id), userId);
            editor.putString(context.getResources().getString(R.string.baidu_channel_id), channelId);
            // Stores the same getUserIdOrZero value that the comparison reads back under the uid
            // key.
            editor.putInt("uid", UserInfo.getInstance().getUserIdOrZero());
            editor.apply();
        }

    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String>
            failTags, String requestId) {
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String>
            failTags, String requestId) {
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
    }

    @Override
    public void onBind(final Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        // With any provider type other than 1 the callback is ignored, so initialization and
        // syncing are left to the active provider.
        if (PushProviderManager.getInstance().getProviderType() != 1) {
            LogUtil.i(TAG, "onBind, provider is not baidu, ignore");
            return;
        }
        LogUtil.d(TAG, "errorCode = " + errorCode + " userId=" + userId
                + " channelId = " + channelId);
        // Only error code 0 counts as a successful bind; any other code is just logged, and
        // neither the initialized flag nor the ids change.
        if (errorCode == 0) {
            PushProviderManager.setInitialized(true);//初始化完成的标志位
            syncPushInfo(context, userId, channelId);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

    @Override
    public void onMessage(final Context context, String message, String customContentString) {
        if (PushProviderManager.getInstance().getProviderType() != 1) {
            LogUtil.d(TAG, "onMessage, provider is not baidu, ignore");
            return;
        }
        String messageString = "透传消息 message" + message + " customContentString="
                + customContentString;
        LogUtil.v(TAG, messageString);
        // 用户自定义内容读取方式
        if (!TextUtils.isEmpty(message)) {
            try {
                // The message must be a JSON object; malformed text raises JSONException, which is
                // reported, and nothing is dispatched.
                JSONObject json = new JSONObject(message);
                // isNull is true both when the key is missing and when it holds JSON null, so such
                // messages are dropped silently.
                if (!json.isNull("custom_content")) {
                    String customContent;
                    customContent = json.getString("custom_content");
                    LogUtil.v(TAG, "got from message: " + customContent);

                    //handle it in handler.
                    Message customMessage = messageHandler.obtainMessage(WHAT_CUSTOM_MESSAGE);
                    customMessage.obj = customContent;
                    messageHandler.sendMessage(customMessage);

                }
            } catch (JSONException e) {
                ExceptionReporter.report(e);
            }
        }
    }

    private void handlePushContent(String content) {
        // Each content string is handled and then flushed right away instead of being batched with
        // later pushes.
        PushMessageHandler.getInstance().handleMessage(content, true, -1);
        PushMessageHandler.getInstance().flush();
    }

    @Override
    public void onNotificationClicked(final Context context, String title, String description,
                                      String customContentString) {
    }

    @Override
    public void onNotificationArrived(final Context context, String title, String description,
                                      String customContent) {
    }
}
