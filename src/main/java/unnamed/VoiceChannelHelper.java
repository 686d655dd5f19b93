/*
 * Joins and leaves the voice channel through the AgoraRtcManager singleton and tracks whether this
 * helper is currently in the channel. joinChannel registers eventHandler, keeps the screen on and
 * joins a channel named after the tutor record id. leaveChannel undoes each of those steps.
 * eventHandler turns engine callbacks into calls on the SocketStatusListener and updates the
 * left-channel flag that controls joining.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

import com.obtezo.zuoyeshenqi.afanti.activity.WBBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import io.agora.rtc.IRtcEngineEventHandler;

public class VoiceChannelHelper {

    public static final int DEFAULT_CHANNEL_PROFILE = 2;
    private final String LOG_TAG = "SIP";
    private Activity activity;
    private WhiteBoardConnectInfo connectInfo;
    /**
     * Starts true. Join and rejoin success set it false, while leaveChannel, onLeaveChannel and
     * onConnectionLost set it true. joinChannel only asks the engine to join while it is true.
     */
    private volatile boolean leftChannel = true;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;

    public VoiceChannelHelper(Activity activity, WhiteBoardConnectInfo connectInfo, SocketConnector.SocketStatusListener listener) {
        this.activity = activity;
        this.connectInfo = connectInfo;
        this.listener = listener;
    }

    SocketConnector.SocketStatusListener listener;

    public void setSpeakerOn(boolean on) {
        try {
            AgoraRtcManager.getInstance().setSpeakerphoneEnabled(!on);
        } catch (Exception e) {
            AppLog.logVerbose(LOG_TAG, "set speaker on " + e);
        }
    }


    public void joinChannel() {

        AppLog.logError(LOG_TAG, "mBCallIdle  --  init");

        AgoraRtcManager.getInstance().setEventListener(eventHandler);

        // The channel name is the record id as a decimal string; for example 1234 gives "1234".
        String channel = "" + connectInfo.tutorInfo.tutorRecordId;
        int uid = UserInfo.getInstance().getUserId();
        // Window setting
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When already in the channel, the handler is still registered and the screen flag set,
        // but no second join is sent.
        if (leftChannel) {
            Analytics.startPageByName("join_channel", null);
            AgoraRtcManager.getInstance().joinChannel(channel, "AFanTi", uid);
        }
    }

    public void leaveChannel() {
        activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AgoraRtcManager.getInstance().removeEventListener();

        Analytics.startPageByName("leave_channel", null);
        AgoraRtcManager.getInstance().leaveChannel();
        // Set right away, without waiting for onLeaveChannel, so a joinChannel that follows at
        // once, as in SocketConnector.connect, goes ahead.
        leftChannel = true;
    }

    private IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onStateChanged(int status, int error, int detail) {
            if (listener != null) {
                listener.onStateChanged(status, error, detail);
            }
        }

        @Override
        public void onError(int err) {
            // 错误回调，1003 时通知连接错误
            AppLog.logDebug(LOG_TAG, "onError, err code " + err);

            // Any other error code is only logged.
            if (err == 1003 && listener != null) {
                listener.onConnectionError();
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            // 重新加入频道成功
            AppLog.logDebug(LOG_TAG, "onRejoinSuccess");
            leftChannel = false;
        }

        @Override
        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
            // 离开频道
            leftChannel = true;
            AppLog.logDebug(LOG_TAG, "onLeaveChannel");
            Analytics.startPageByName("leave_channel_success", null);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            AppLog.logDebug(LOG_TAG, "user " + uid
                    + " joined.");
            Analytics.startPageByName("user_joined_" + uid, null);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // 加入频道成功
            leftChannel = false;
            AppLog.logDebug(LOG_TAG, "user " + uid
                    + " joined.");

            // The activity must be a WBBaseActivity, or this cast fails. The speakerphone is
            // turned on only while the whiteboard is not ready; for example isReady true turns it
            // off.
            boolean isReady = ((WBBaseActivity) activity).isWhiteBoardReady();
            AgoraRtcManager.getInstance().setSpeakerphoneEnabled(!isReady);

            if (listener != null) {
                // uid为当前用户
                listener.onJoinSuccess(uid, SocketConnector.JOIN_SUCCESS_CODE, "");
            }
            Analytics.startPageByName("join_channel_success", null);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // 用户退出channel后的回调
            AppLog.logDebug(LOG_TAG, "onUserOffline, uid=" + uid);

            if (listener != null) {
                listener.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onConnectionLost() {
            // 连接丢失
            AppLog.logDebug(LOG_TAG, "onConnectionLost");
            // Marked as left so that the next joinChannel sends a fresh join.
            leftChannel = true;
        }

        @Override
        public void onStatsUpdate(int duration, int txBytes, int rxBytes, int quality) {
            if (listener != null) {
                listener.onStatsUpdate(duration, txBytes, rxBytes, quality);
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            if (listener != null) {
                listener.onUserAudioMuted(uid, muted);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            if (listener != null) {
                listener.onUserVideoMuted(uid, muted);
            }
        }
    };
}
