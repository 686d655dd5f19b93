/*
 * Combines a voice channel and a whiteboard socket model behind one object for a screen. The
 * constructor gives both the same relay listener, which passes every callback on to the caller's
 * listener. start() starts and binds WhiteBoardService. When the service connects, the service and
 * socket model are linked to each other and a pending start makes the model recreate its socket.
 * Most send and update calls simply forward to the socket model. After cleanUp clears the model,
 * those calls do nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageCanvasSize;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageLine;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageLineDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataBase;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel.WhiteBoardType;

public class SocketConnector {

    private static final String SERVICE_ACTION = "com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService.action";
    public static final int JOIN_SUCCESS_CODE = 2000;
    private static final int RETRY_INTERVAL = 100;
    /**
     * Set by start() and consumed by onServiceConnected, which then recreates the socket. cleanUp
     * also resets it. While the service is still unbound, it tells cleanUp that a bind is pending.
     */
    private volatile boolean pendingStart = false;
    /**
     * Only MODE_CONVERT lets startUdpConnection open a connection.
     */
    private int mode = MODE_EMPTY;

    /**
     * Private, so outside callers pass raw ints to setMode. Only 2 is treated as MODE_CONVERT.
     */
    private static final int MODE_EMPTY = 1;
    private static final int MODE_CONVERT = 2;

    /**
     * Created in the constructor and set to null by cleanUp; every use checks for null first.
     */
    private VoiceChannelHelper agoraHelper;
    private WhiteBoardSocketModel socketModel;

    private SocketStatusListener listener;

    /**
     * 事件监听器
     */
    public interface SocketStatusListener {

        void onStateChanged(int status, int error, int detail);

        /**
         * 本地用户加入回调
         *
         * @param uid  用户ID
         * @param code 加入成功的状态码
         */
        void onJoinSuccess(int uid, int code, String message);

        /**
         * 用户离线时回调
         *
         * @param uid 用户ID
         */
        void onUserOffline(int uid, int reason);

        void onStatsUpdate(int duration, int txBytes, int rxBytes, int quality);

        void onUserAudioMuted(int uid, boolean muted);

        void onUserVideoMuted(int uid, boolean muted);

        /**
         * 连接错误
         */
        void onConnectionError();

        /**
         * 数据回调
         *
         * @param data 数据
         */
        void onSocketData(WBSocketDataBase data);

        /**
         * Socket超时
         */
        void onSocketTimeout();

        /**
         * Socket连接关闭
         */
        void onSocketClosed2();
    }

    /**
     * 线条消息监听器
     */
    public interface LineListener {
        /**
         * 收到线条数据
         */
        void onLineReceived(WBMessageLine data);
    }


    /**
     * One relay is shared by the voice helper and the socket model, so the caller's listener hears
     * from both through a single object. Each callback is passed on unchanged when listener is
     * non-null. The timeout and closed callbacks also write a log line.
     */
    private SocketStatusListener socketListener = new SocketStatusListener() {

        @Override
        public void onStateChanged(int status, int error, int detail) {
            if (listener != null) {
                listener.onStateChanged(status, error, detail);
            }
        }

        @Override
        public void onSocketData(WBSocketDataBase data) {
            if (listener != null) {
                listener.onSocketData(data);
            }
        }

        @Override
        public void onJoinSuccess(int uid, int code, String message) {
            if (listener != null) {
                listener.onJoinSuccess(uid, code, message);
            }
        }

        @Override
        public void onSocketTimeout() {
            AppLog.logInfo("SIP", "WhiteBoardModel :: onSocketTimeOut()");
            if (listener != null) {
                listener.onSocketTimeout();
            }
        }

        @Override
        public void onSocketClosed2() {
            AppLog.logInfo("SIP", "WhiteBoardModel :: onSocketClosed()");
            if (listener != null) {
                listener.onSocketClosed2();
            }
        }

        @Override
        public void onStatsUpdate(int duration, int txBytes, int rxBytes, int quality) {
            if (listener != null) {
                listener.onStatsUpdate(duration, txBytes, rxBytes, quality);
            }
        }


        @Override
        public void onUserOffline(int uid, int reason) {
            if (listener != null) {
                listener.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserAudioMuted(int uid, boolean muted) {
            if (listener != null) {
                listener.onUserAudioMuted(uid, muted);
            }
        }

        @Override
        public void onUserVideoMuted(int uid, boolean muted) {
            if (listener != null) {
                listener.onUserVideoMuted(uid, muted);
            }
        }

        @Override
        public void onConnectionError() {
            if (listener != null) {
                listener.onConnectionError();
            }
        }
    };

    /**
     * Nothing connects here. The voice channel waits for connect() and the socket waits for
     * start() and startUdpConnection.
     */
    public SocketConnector(Activity activity, WhiteBoardConnectInfo info, SocketStatusListener listener, String vid) {
        this.listener = listener;
        agoraHelper = new VoiceChannelHelper(activity, info, socketListener);
        socketModel = new WhiteBoardSocketModel(activity, info, socketListener, vid);
    }

    public void setWhiteBoardType(WhiteBoardType type) {
        socketModel.setBoardType(type);
    }

    /**
     * The mode and the model's sending flag change together. Example: setMode(2) turns sending on,
     * while setMode(0) or setMode(7) falls back to MODE_EMPTY with sending off.
     */
    public void setMode(int mode) {
        if (mode == MODE_CONVERT) {
            this.mode = MODE_CONVERT;
            socketModel.setSending(true);
        } else {
            this.mode = MODE_EMPTY;
            socketModel.setSending(false);
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Calls made in any other mode are dropped, not queued, so setMode(MODE_CONVERT) must come
     * first.
     */
    public void startUdpConnection(String host, int port, String token) {
        if (mode == MODE_CONVERT) {
            socketModel.startConnection(host, port, token);
        }
    }


    public void stopSocket() {
        if (socketModel != null) {
            socketModel.stopSocket();
        }
    }

    /**
     * Sent once the relay acknowledged the connect: asks the teacher of this record to join.
     */
    public void sendInvite() {
        if (socketModel != null) {
            socketModel.sendInvite();
        }
    }

    public void sendJoin(String userAgent) {
        if (socketModel != null) {
            socketModel.sendJoin(userAgent);
        }
    }


    /**
     * The service is started before it is bound, so it stays alive until stopService even after an
     * unbind. The socket is recreated only later, in onServiceConnected.
     */
    public void start() {
        pendingStart = true;
        startWhiteBoardService();
        bindWhiteBoardService();
    }

    /**
     * Leaves before joining. VoiceChannelHelper.leaveChannel marks the channel as left straight
     * away, so the join that follows goes ahead even if the helper was already in the channel.
     */
    public void connect() {

        AppLog.logError("SIP", "start connecting sip");
        Analytics.startPageByName("start_connect_sip", null);
        if (agoraHelper != null) {
            agoraHelper.leaveChannel();
            agoraHelper.joinChannel();
        }
    }

    public void sendReady(float x, float y, int event) {
        if (socketModel != null) {
            socketModel.sendReady(x, y, event);
        }
    }

    /**
     * Passes the size to the model's setCanvasSize. notifyCanvasSize and resendCanvasSize call
     * sendCanvasSize instead.
     */
    public void updateCanvasSize(WBMessageCanvasSize data) {
        if (socketModel != null) {
            socketModel.setCanvasSize(data);
        }
    }

    public void notifyCanvasSize(WBMessageCanvasSize data) {
        if (socketModel != null) {
            socketModel.sendCanvasSize(data);
        }
    }

    /**
     * Order matters: voice leaves first, then the service's socket and UDP are cleaned, then it is
     * unbound and stopped. Unbinding before stopService lets the stop actually destroy the
     * service. If the service has not connected yet, the pending bind is cancelled and the service
     * is stopped here. Nulling the
     * fields afterwards turns later calls into no-ops through their null checks.
     */
    public void cleanUp() {
        AppLog.logInfo("SIP", "WB_Model -- cleanUp");
        if (agoraHelper != null) {
            agoraHelper.leaveChannel();
        }
        // pendingStart is what separates this case from never having called start(). Without it,
        // an unbind would be attempted on a connection that was never bound.
        if (boundService == null && pendingStart) {
            LeshangxueApplication.getGlobalContext().unbindService(serviceConnection);
            stopWhiteBoardService();
        }
        pendingStart = false;
        // A bound service has its socket and UDP torn down first, while the links are still in
        // place.
        if (boundService != null) {
            AppLog.logInfo("SIP", "WB_SERVICE ## 1");
            boundService.cleanUpSocket();
            boundService.stopUdp();
            unbindWhiteBoardService();
            stopWhiteBoardService();
        }
        if (socketModel != null) {
            socketModel.release();
        }
        agoraHelper = null;
        // With socketModel null, a service connection that arrives after cleanUp is unbound and
        // stopped in onServiceConnected instead of being linked.
        socketModel = null;
        boundService = null;
    }

    public void leave(String text) {
        if (socketModel != null) {
            socketModel.leave(text);
        }
    }

    public void setSpeakerOn(boolean on) {
        if (agoraHelper != null) {
            agoraHelper.setSpeakerOn(on);
        }
    }

    public void sendKeyValue(String imageUrl, String imageId) {
        if (socketModel != null) {
            socketModel.sendImage(imageUrl, imageId);
        }
    }

    public void sendLineDetail(WhiteBoardType type, WBMessageLineDetail data) {
        if (socketModel != null) {
            socketModel.sendLine(type, data);
        }
    }

    public void resendCanvasSize(WBMessageCanvasSize size) {
        if (socketModel != null) {
            socketModel.sendCanvasSize(size);
        }
    }

    public void sendRejoin(String session) {
        if (socketModel != null) {
            socketModel.sendRejoin(session);
        }
    }

    public void sendQueuedMessages() {
        if (socketModel != null) {
            socketModel.flush();
        }
    }

    /**
     * Needs a bound service. Otherwise it only reports "WBDisconnectFail_WbServiceIsNull" and
     * leaves the socket model as it is. When bound, the service's socket is cleaned before the
     * model reconnects with the order id.
     */
    public void restartSocket(String orderId) {
        AppLog.logInfo("SIP", "WBModel :: reStartSocket");
        if (boundService != null) {
            AppLog.logInfo("SIP", "WB_SERVICE ## 2");
            boundService.cleanUpSocket();
            socketModel.reconnect(orderId);
        } else {
            OrderRegistry.reportEvent("WBDisconnectFail_WbServiceIsNull");
        }
    }

    public void sendQuickReply(String reply) {
        if (socketModel != null) {
            socketModel.sendQuickReply(reply);
        }
    }

    public void removeSenderGroups(String senderId) {
        if (socketModel != null) {
            socketModel.removeSenderGroups(senderId);
        }
    }


    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or cleanUp. cleanUp and
     * restartSocket use it to decide what to do, and unbindWhiteBoardService returns early when it
     * is null.
     */
    WhiteBoardService boundService = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cleanUp has already run, so the new connection is released at once.
            if (socketModel == null) {
                LeshangxueApplication.getGlobalContext().unbindService(this);
                stopWhiteBoardService();
                return;
            }
            boundService = ((WhiteBoardService.LocalBinder) service).getService();
            // The service is given the model's listener before the model gets the service.
            // recreateSocket then runs at most once for each start(), because the flag is cleared
            // first.
            boundService.setListener(socketModel.socketListener);
            socketModel.setService(boundService);
            if (pendingStart) {
                pendingStart = false;
                socketModel.recreateSocket();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches both sides so neither keeps calling the other after the service is gone.
            boundService.setListener(null);
            boundService = null;
            socketModel.setService(null);
        }
    };

    /**
     * Binds through the application context, so the binding does not depend on the activity's
     * context. BIND_AUTO_CREATE creates the service if it is not running.
     */
    private void bindWhiteBoardService() {
        Intent intent = new Intent(LeshangxueApplication.getGlobalContext(),
                WhiteBoardService.class);
        LeshangxueApplication.getGlobalContext().bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears the model's and the service's links to each other before unbinding. Does nothing if
     * no service is bound.
     */
    private void unbindWhiteBoardService() {
        if (boundService != null) {
            socketModel.setService(null);
            boundService.setListener(null);
            LeshangxueApplication.getGlobalContext().unbindService(serviceConnection);
        }
    }

    /**
     * Uses the same action and package as stopWhiteBoardService, so the stop intent addresses the
     * service that was started here.
     */
    private void startWhiteBoardService() {
        Intent intent = new Intent();
        intent.setPackage(LeshangxueApplication.getGlobalContext().getPackageName());
        intent.setAction(SERVICE_ACTION);
        LeshangxueApplication.getGlobalContext().startService(intent);
    }

    private void stopWhiteBoardService() {
        Intent intent = new Intent();
        intent.setPackage(LeshangxueApplication.getGlobalContext().getPackageName());
        intent.setAction(SERVICE_ACTION);
        LeshangxueApplication.getGlobalContext().stopService(intent);
    }

}
