/*
 * Receives callbacks from the Baidu push service and reports this device's push ids to the app
 * server. A successful bind leads to registerPushIds, which compares the new ids and the current
 * app user id with the last registration the server accepted. That registration is kept in memory
 * in UserInfo and on disk in the sp_push preferences, and a PushInfoRequest is sent only when one
 * of the three values changed. Pass-through messages are parsed where they arrive, and their
 * custom_content string is handed to messageHandler so AppMessageManager processes it on the main
 * thread. clearPushUid resets the stored uid so that the next bind registers again.
 */
package com.obtezo.zuoyeshenqi.afanti.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppMessageManager;
import unnamed.BaseModel;
import unnamed.CrashReporter2;
import unnamed.GsonRequest;
import unnamed.NetworkManager;
import unnamed.PushHelper;
import unnamed.PushInfoRequest;

public class ObtezoBaiduReceiver extends PushMessageReceiver {
    public static final String TAG = ObtezoBaiduReceiver.class.getSimpleName();
    /**
     * The only what value messageHandler acts on; a message with any other value is ignored.
     */
    private static final int MESSAGE_CUSTOM_CONTENT = 1;
    /**
     * 接收push服务绑定请求的结果。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 0 绑定成功
     * @param appid     应用id
     * @param userId    应用user id
     * @param channelId 应用channel id
     * @param requestId 请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        AppLog.logWarning(TAG, "errorCode = " + errorCode + " userId=" + userId + " channelId = " + channelId);
        // Only errorCode 0 counts as a successful bind; on any other code the initialized flag is
        // left unchanged and no ids are reported.
        if (errorCode == 0) {
            PushHelper.setInitialized(true);
            registerPushIds(context, userId, channelId);
        }
    }

    private void registerPushIds(final Context context, final String userId, final String channelId) {
        // Both ids go into PushInfoRequest, so an empty or null user id or channel id ends
        // registration without reading or writing preferences.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(channelId)){
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.sp_push),
                Context.MODE_PRIVATE);
        // When UserInfo holds no push id or channel in memory, the values saved after the last
        // accepted registration are loaded from preferences, so the comparison below still works
        // after a restart; if nothing was saved they stay null and the comparison sends a request.
        if (TextUtils.isEmpty(UserInfo.getInstance().getPushId()))
            UserInfo.getInstance().setPushId(sharedPreferences.getString(context.getResources().getString(R.string.baidu_push_id), null));
        if (TextUtils.isEmpty(UserInfo.getInstance().getPushChannel()))
            UserInfo.getInstance().setPushChannel(sharedPreferences.getString(context.getResources().getString(R.string.baidu_channel_id), null));

        AppLog.logWarning(TAG, "userid         = " + userId + " channelId         = " + channelId);
        AppLog.logWarning(TAG, "userIdPrevious = " + UserInfo.getInstance().getPushId() + " channelIdPrevious = " + UserInfo.getInstance().getPushChannel());
        AppLog.logWarning(TAG, "app userid = " + UserInfo.getInstance().getUserIdOrZero());

        // A request is sent when the app uid, push id or channel differs from the last accepted
        // registration. The stored uid defaults to -2, the same value clearPushUid writes, so a
        // fresh install or a cleared uid forces a request unless getUserIdOrZero also returns -2.
        if (UserInfo.getInstance().getUserIdOrZero() != sharedPreferences.getInt("uid", -2)
                || !TextUtils.equals(userId, UserInfo.getInstance().getPushId())
                || !TextUtils.equals(channelId, UserInfo.getInstance().getPushChannel())) {
            AppLog.logWarning(TAG, "send a request.");
            PushInfoRequest pushInfoRequest = new PushInfoRequest(channelId, userId);
            GsonRequest pushInfoPostRequest = new GsonRequest<>(pushInfoRequest, pushInfoRequest.getUrl(), new GsonRequest.Listener() {
                @Override
                public void onResponse(Object response) {
                    // The response is cast to BaseModel, the class passed as the last argument of
                    // the GsonRequest constructor.
                    handleRegisterResponse((BaseModel) response);
                }

                @Override
                public int getStatusCode(BaseModel response) {
                    return 0;
                }

                @Override
                public void onError(VolleyError error) {

                }

                public void handleRegisterResponse(BaseModel response) {
                    // Codes 0 and 4 are both taken as accepted, and only then are the ids and the
                    // app uid saved, in memory and in preferences, so a later bind with the same
                    // values sends nothing. Example: with saved ids A and B and uid 7, a bind
                    // bringing A and C sends a request; once the server answers 0 the saved
                    // channel becomes C, and a second identical bind is skipped.
                    if (response.getCode() == 0 || response.getCode() == 4) {
                        AppLog.logWarning(TAG, " request send success.");
                        UserInfo.getInstance().setPushChannel(channelId);
                        UserInfo.getInstance().setPushId(userId);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(context.getResources().getString(R.string.baidu_push_id), userId);
                        editor.putString(context.getResources().getString(R.string.baidu_channel_id), channelId);
                        // The uid is read when the response arrives, not when the request was
                        // built, so the value saved is the user id current at response time.
                        int appUid = UserInfo.getInstance().getUserIdOrZero();
                        editor.putInt("uid", appUid);
                        editor.apply();
                    }
                }
            }, BaseModel.class);
            // The listener above saves the result when the response comes back; without an
            // accepted code nothing is saved, and the next bind tries again.
            NetworkManager.getInstance().addRequest(pushInfoPostRequest);
        }
    }

    // 接收透传消息，取出custom_content后交给主线程处理
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        String messageString = "透传消息 message" + message + " customContentString=" + customContentString;
        AppLog.logDebug(TAG, messageString);

        // An empty message is ignored; otherwise the whole message must be a JSON object, and a
        // parse failure is reported through CrashReporter2 instead of being thrown.
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject customJson = new JSONObject(message);
                // isNull is true both for a missing key and for a JSON null, so either case skips
                // the handoff.
                if (!customJson.isNull("custom_content")) {
                    String content = customJson.getString("custom_content");
                    AppLog.logDebug(TAG, "got from message: " + content);
                    // obtainMessage takes a Message from the handler's pool with what already set;
                    // the content string travels in obj.
                    Message sndMsg = messageHandler.obtainMessage(MESSAGE_CUSTOM_CONTENT);
                    sndMsg.obj = content;
                    messageHandler.sendMessage(sndMsg);
                }
            } catch (JSONException e) {
                CrashReporter2.reportError(e);
            }
        }
    }

    /**
     * Bound to the main looper, so handleMessage and the AppMessageManager calls run on the main
     * thread, whatever thread posted the message.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CUSTOM_CONTENT:
                    String pushContent = (String) msg.obj;
                    handlePushContent(pushContent);
                    break;
                default:
                    break;
            }
        }
    };

    private void handlePushContent(String content) {
        // Each pushed content string leads to one processReceivedMessage call followed by one
        // flushPendingMessages call, in that order.
        AppMessageManager.getInstance().processReceivedMessage(content, true, -1);
        AppMessageManager.getInstance().flushPendingMessages();
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context     上下文
     * @param title       推送的通知的标题
     * @param description 推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context     上下文
     * @param title       推送的通知的标题
     * @param description 推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param successTags 设置成功的tag
     * @param failTags    设置失败的tag
     * @param requestId  请求id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param successTags 成功删除的tag
     * @param failTags    删除失败的tag
     * @param requestId  请求id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param tags      当前应用设置的所有tag。
     * @param requestId 请求id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }

    /**
     * 解绑的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param requestId 请求id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

    /**
     * Only the uid is reset; the saved push id and channel stay, so the uid check alone triggers
     * the next registration request.
     */
    public static void clearPushUid(Context context) {
        context.getSharedPreferences(context.getResources().getString(R.string.sp_push),
                Context.MODE_PRIVATE).edit().putInt("uid", -2).apply();//-2和默认值一致
    }
}
