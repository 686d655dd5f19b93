/*
 * Ties one whiteboard session together. connect() starts and binds WhiteBoardService, whose
 * ServiceConnection opens the TCP socket and sends the connect message. Incoming TCP frames and
 * UDP datagrams come back through socketListener: "message" frames and UDP payloads go to
 * WBMessageOperator for merging, and every other action is parsed into a WBSocketData class for
 * the listener. Control messages leave as JSON frames through sendControl, drawing messages
 * through WBMessageOperator and the sender adapter, and the voice channel runs through
 * AgoraRtcManager with voiceHandler relaying its events.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.service.WBMessageOperator;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.*;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Connection of a generation-3 whiteboard screen (SocketConnector and WhiteBoardSocketModel of the
 * older screens, on WBProtocolData): the relay's TCP socket and UDP channel in the bound
 * WhiteBoardService, the drawing messages through WBMessageOperator, and the voice channel through
 * AgoraRtcManager. Everything the relay or the voice engine reports goes to the MessageListener.
 */
public class WBConnectManager {

    private static final String SERVICE_ACTION = "com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService.action";
    /**
     * Status code reported to onSipCallStatus when the voice channel join succeeds.
     */
    private static final int JOIN_SUCCESS_CODE = 2000;

    /**
     * One JsonParser serialises every outgoing message and parses every incoming control action.
     */
    private final JsonParser serializer = new JsonParser();
    /**
     * Must hold socketInfo, ownInfo, tutorInfo and teacherInfo for the sends below; only
     * onReadyAck tolerates a null teacherInfo.
     */
    private WhiteBoardConnectInfo connectInfo;
    private MessageListener listener;
    private String userAgent;
    /**
     * Defaults to one-to-one, which changes how reconnect and ready_ack are handled.
     */
    private WBConfig.WhiteBoardType boardType = WBConfig.WhiteBoardType.OneToOne;
    private WBMessageOperator messageOperator;
    /**
     * Null until setCanvasSize runs; sendImage passes it as it stands.
     */
    private WBMessageCanvasSize canvasSize;

    /**
     * 1 sends drawing messages as whole TCP frames, 2 as UDP packets (batched on TCP by flush).
     */
    private int dataProtocol = 1;

    /**
     * Set by connect() and used up once the service is bound, so the socket opens only then.
     */
    private volatile boolean pendingStart = false;
    /**
     * Set by onServiceConnected and cleared by disconnect or onServiceDisconnected. Every send
     * path checks it for null and drops the message when no service is bound.
     */
    private WhiteBoardService boundService;

    public WBConnectManager(WhiteBoardConnectInfo info, MessageListener listener, String userAgent) {
        this.connectInfo = info;
        this.listener = listener;
        this.userAgent = userAgent;
        // sender is a field initialiser, and those run before the constructor body, so it already
        // exists when passed here.
        this.messageOperator = new WBMessageOperator(info, listener, sender);
    }

    public void setBoardType(WBConfig.WhiteBoardType type) {
        boardType = type;
    }

    /**
     * Starts and binds the socket service; once bound it opens the relay socket and sends connect.
     */
    public void connect() {
        // Set before binding, because onServiceConnected runs later and opens the socket only
        // while this flag is still set.
        pendingStart = true;
        Intent start = new Intent();
        // Restricting the action intent to this app's package makes it explicit, as startService
        // requires.
        start.setPackage(LeshangxueApplication.getGlobalContext().getPackageName());
        start.setAction(SERVICE_ACTION);
        LeshangxueApplication.getGlobalContext().startService(start);
        // BIND_AUTO_CREATE creates the service if needed. The startService call above keeps it
        // running apart from this binding, which is why disconnect both unbinds and stops it.
        LeshangxueApplication.getGlobalContext().bindService(
                new Intent(LeshangxueApplication.getGlobalContext(), WhiteBoardService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A fresh socket; a one-to-one board resumes with re_connect and the token, the others connect
     * anew.
     */
    public void reconnect(String token) {
        StatisticsReporter.log("wb_re_connect");
        // Without a bound service nothing can be reopened, so the attempt is only reported.
        if (boundService == null) {
            OrderRegistry.reportEvent("WBDisconnectFail_WbServiceIsNull");
            return;
        }
        // cleanUpSocket runs first, then startSocket reopens the socket with the address from the
        // connect info.
        boundService.cleanUpSocket();
        boundService.startSocket(connectInfo.socketInfo.socketIp, connectInfo.socketInfo.socketPort);
        if (boardType == WBConfig.WhiteBoardType.OneToOne) {
            // re_connect carries the session id, the heartbeat timeout as text and the token. Its
            // re_connect_ack starts the heartbeat just as connect_ack does.
            WBSocketDataReConnect reConnect = new WBSocketDataReConnect(ownId(), connectInfo.ownInfo.sessionId,
                    Integer.toString(connectInfo.tutorInfo.getHeartbeatTimeout()), token);
            sendControl(reConnect);
        } else {
            sendConnectMessage();
        }
    }

    /**
     * Leaves the voice channel, closes socket and UDP, unbinds and stops the service (also one
     * not connected yet), and stops the message merging; safe to call again.
     */
    public void disconnect() {
        // connect() was called but the service is not bound yet, so the pending bind is released
        // and the service stopped here. Clearing pendingStart below keeps a late
        // onServiceConnected from opening a socket.
        if (boundService == null && pendingStart) {
            unbindAndStopService();
        }
        pendingStart = false;
        // Leaving the voice channel also removes voiceHandler from AgoraRtcManager, whether or not
        // a channel was joined.
        leaveChannel();
        if (boundService != null) {
            boundService.cleanUpSocket();
            boundService.stopUdp();
            // The listener is detached before unbinding, so the service no longer calls
            // socketListener.
            boundService.setListener(null);
            unbindAndStopService();
            // With the service nulled, a second disconnect() skips this block and later sends are
            // dropped.
            boundService = null;
        }
        messageOperator.stop();
    }

    /** Unbinding before stopService lets the stop actually destroy the service. */
    private void unbindAndStopService() {
        LeshangxueApplication.getGlobalContext().unbindService(serviceConnection);
        Intent stop = new Intent();
        stop.setPackage(LeshangxueApplication.getGlobalContext().getPackageName());
        stop.setAction(SERVICE_ACTION);
        LeshangxueApplication.getGlobalContext().stopService(stop);
    }

    public int getDataProtocol() {
        return dataProtocol;
    }

    /**
     * Anything but 2 means TCP.
     */
    public void setDataProtocol(int protocol) {
        // Example: 0, 1 or 3 all become 1, and only 2 passes true to setTcpMode.
        dataProtocol = protocol == 2 ? 2 : 1;
        messageOperator.setTcpMode(dataProtocol == 2);
    }

    /**
     * The UDP token is the password's first 16 UTF-8 bytes, zero-filled when shorter.
     */
    public void setUdpServer(String host, int port, String token) {
        // Example: a 20-byte password keeps bytes 0–15; a 10-byte one fills bytes 0–9 and leaves
        // bytes 10–15 zero. Without a bound service the token is built but UDP is not started.
        byte[] passwordBytes = token.getBytes(Charset.forName("UTF-8"));
        byte[] udpToken = new byte[16];
        System.arraycopy(passwordBytes, 0, udpToken, 0, Math.min(16, passwordBytes.length));
        if (boundService != null) {
            boundService.startUdp(host, port, udpToken);
        }
    }

    /**
     * Joins the voice channel of the record (left first, so the join always goes ahead).
     */
    public void startDataChannel() {
        leaveChannel();
        AgoraRtcManager.getInstance().setEventListener(voiceHandler);
        // The channel name is the tutor record id as text, joined with "AFanTi" and the user id
        // from UserInfo.
        AgoraRtcManager.getInstance().joinChannel("" + connectInfo.tutorInfo.tutorRecordId, "AFanTi",
                UserInfo.getInstance().getUserId());
    }

    private void leaveChannel() {
        AgoraRtcManager.getInstance().removeEventListener();
        AgoraRtcManager.getInstance().leaveChannel();
    }

    public void sendInvite() {
        // The invite names this user, the teacher from the connect info, the record id and the
        // record's image URL.
        sendControl(new WBSocketDataInvite(ownId(), Integer.toString(connectInfo.teacherInfo.userId),
                recordId(), connectInfo.tutorInfo.imageUrl));
    }

    public void sendJoin(String userAgent) {
        sendControl(new WBSocketDataJoin(ownId(), recordId(), userAgent));
    }

    public void rejoin(String session) {
        // Targets the teacher from the connect info with the session given by the caller. The
        // event is reported even when no service is bound and the message was dropped.
        sendControl(new WBSocketDataRejoin(ownId(), Integer.toString(connectInfo.teacherInfo.userId), recordId(), session));
        OrderRegistry.reportEvent("WBDisconnect_SendReJoin");
    }

    /**
     * leave, then disconnect, so the relay has the reason first.
     */
    public void sendLeave(String userAgent) {
        // A null or empty role in the connect info falls back to the student role.
        String role = TextUtils.isEmpty(connectInfo.ownInfo.role) ? WBProtocolData.ROLE_STUDENT : connectInfo.ownInfo.role;
        sendControl(new WBSocketDataLeave(ownId(), 0, recordId(), userAgent, role));
        sendControl(new WBSocketDataDisconnect());
    }

    /**
     * Drops the unmerged packets of a user who left.
     */
    public void removeUser(String userId) {
        messageOperator.removeCache(userId);
    }

    /**
     * The size later images are laid out in.
     */
    public void setCanvasSize(WBMessageCanvasSize size) {
        canvasSize = size;
    }

    /**
     * Tells the relay this board is ready (is_real_connect carries the disconnect type, as the
     * older screens send it); the size is not part of the ready message.
     */
    public void sendCanvasSize(float width, float height, int disconnectType) {
        sendControl(new WBSocketDataReady(userAgent, ownId(), disconnectType));
    }

    /**
     * The line goes to the page shown. A booked class also stores its own line at once (scaled
     * like incoming ones), since the relay does not echo it.
     */
    public void sendLine(WBConfig.WhiteBoardType type, WBMessageLineDetail detail, int canvasType) {
        // The canvas id is read once, so the sent line and the stored copy name the same page.
        int canvasId = WBMessageCache.getCurrentCanvasId();
        WBMessageLine line = new WBMessageLine(canvasId, detail, canvasType);
        // Unlike sendImage, sendClearCanvas and sendReply, no flushTcpPackets follows here, so
        // drawing in mode 2 needs a later flush().
        messageOperator.sendMessage(serializer.toJson(line));
        if (type == WBConfig.WhiteBoardType.BookingCourse) {
            ArrayList<android.graphics.Point> points = new ArrayList<>();
            for (android.graphics.Point p : detail.points) {
                // Example: with WBConfig.scale at 2.0, the point (10, 15) is stored as (20, 30)
                // and width 3 as 6; the int cast drops fractions.
                points.add(new android.graphics.Point((int) (p.x * WBConfig.scale), (int) (p.y * WBConfig.scale)));
            }
            WBMessageLineDetail scaled = new WBMessageLineDetail(points, detail.color, detail.width * WBConfig.scale);
            // The eraser flag is copied separately because the constructor takes only the points,
            // the colour and the width.
            scaled.setEraser(detail.eraser);
            WBMessageCache.add(canvasId, scaled, canvasType);
        }
    }

    public void sendImage(String url, String imageId) {
        WBMessageImage message = new WBMessageImage(-1, imageId, url, canvasSize);
        messageOperator.sendMessage(serializer.toJson(message));
        // Flushed at once, so the image does not wait for the next flush().
        messageOperator.flushTcpPackets();
    }

    public void sendClearCanvas() {
        messageOperator.sendMessage(serializer.toJson(new WBMessageOperation(1)));
        messageOperator.flushTcpPackets();
    }

    public void sendReply(String text) {
        messageOperator.sendMessage(serializer.toJson(new WBMessageQuickReply(text)));
        messageOperator.flushTcpPackets();
    }

    /**
     * Sends the UDP packets queued since the last flush as one TCP frame (lines wait for this).
     */
    public void flush() {
        messageOperator.flushTcpPackets();
    }

    public void setMuted(boolean muted) {
        AgoraRtcManager.getInstance().muteLocalAudio(muted);
    }

    private String ownId() {
        return Integer.toString(connectInfo.ownInfo.userId);
    }

    private String recordId() {
        return Integer.toString(connectInfo.tutorInfo.tutorRecordId);
    }

    /**
     * The first message on a fresh socket; a connect_ack with code 0 starts the heartbeat.
     */
    private void sendConnectMessage() {
        WBSocketDataConnect connect = new WBSocketDataConnect(ownId(), connectInfo.ownInfo.sessionId,
                Integer.toString(connectInfo.tutorInfo.getHeartbeatTimeout()), userAgent);
        sendControl(connect);
    }

    /**
     * Control messages go as one TCP frame each; without a bound service they are dropped.
     */
    private void sendControl(WBSocketDataBase data) {
        if (boundService != null) {
            // HeartBeatMessage serves here as the TCP frame for every JSON control message, not
            // only heartbeats.
            boundService.sendPacket(new HeartBeatMessage(serializer.toJson(data)));
        }
    }

    /**
     * The adapter handed to WBMessageOperator. send wraps a packet's text as one TCP frame, and
     * sendUdp rebuilds the packet as WhiteBoardSocketData's UDP message class for the service.
     * boundService is read at call time, so packets sent before binding or after disconnect are
     * dropped.
     */
    private final MessageSender sender = new MessageSender() {
        @Override
        public void send(StringPacket packet) {
            if (boundService != null) {
                boundService.sendPacket(new HeartBeatMessage(packet.getContent()));
            }
        }

        @Override
        public void sendUdp(WBSocketDataUdpMessage packet) {
            if (boundService != null) {
                boundService.sendUdpMessage(new WhiteBoardSocketData.WBSocketDataUdpMessage(packet.getSenderId(),
                        packet.message, packet.packet_id, packet.begin_id, packet.end_id));
            }
        }
    };

    /**
     * Voice engine events, passed on as VoiceChannelHelper does for the older screens (a user
     * going offline is their onUserOffline, only error 1003 is a connection error).
     */
    private final IRtcEngineEventHandler voiceHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            if (listener != null) {
                // The join reuses the SIP status callback, with code 2000 and the channel name.
                listener.onSipCallStatus(uid, JOIN_SUCCESS_CODE, channel);
            }
        }

        @Override
        public void onStateChanged(int uid, int txQuality, int rxQuality) {
            if (listener != null) {
                listener.onNetworkQuality(uid, txQuality, rxQuality);
            }
        }

        @Override
        public void onStatsUpdate(int duration, int txBytes, int rxBytes, int quality) {
            if (listener != null) {
                // The periodic stats are passed through unchanged as duration, sent bytes,
                // received bytes and quality.
                listener.onCanvasPointerUpdate(duration, txBytes, rxBytes, quality);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            if (listener != null) {
                listener.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            if (listener != null) {
                listener.onCanvasSelected(uid, muted);
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            if (listener != null) {
                listener.onUserVideoMuted(uid, muted);
            }
        }

        @Override
        public void onError(int err) {
            // Every other error code is ignored.
            if (err == 1003 && listener != null) {
                listener.onSkipPage();
            }
        }
    };

    private final WhiteBoardService.WhiteBoardCallback socketListener = new WhiteBoardService.WhiteBoardCallback() {

        /**
         * Type 0 packets carry a JSON action; the action picks the message class. Unknown actions
         * and malformed JSON are dropped.
         */
        @Override
        public void onPacketReceived(byte[] body, int size) {
            // The body is decoded as a TcpPacket, and only type 0 with a non-empty payload goes
            // on.
            TcpPacket packet = new TcpPacket(body, size);
            if (packet.getType() != 0 || TextUtils.isEmpty(packet.getPayload())) {
                return;
            }
            String payload = packet.getPayload();
            try {
                // optString gives "" for a missing action, which parse maps to null, so such a
                // frame is dropped.
                String action = new JSONObject(payload).optString("action");
                if ("message".equals(action)) {
                    // Drawing data bypasses parse and goes straight to the operator for merging.
                    messageOperator.onTcpReceived(payload);
                    return;
                }
                WBSocketDataBase data = parse(action, payload);
                if (data instanceof WBSocketDataConnectACK || data instanceof WBSocketDataReConnectACK) {
                    deliver(data);
                    // Both acks reach the listener first. A code of 0 then starts the heartbeat
                    // with the tutor info's timeout and check timeout, so a failed connect never
                    // starts it.
                    if (((WBSocketDataACKBase) data).code == 0 && boundService != null) {
                        boundService.startHeartBeat(connectInfo.tutorInfo.getHeartbeatTimeout(),
                                connectInfo.tutorInfo.getHeartbeatCheckTimeout());
                    }
                } else if (data instanceof WBSocketDataReadyACK) {
                    onReadyAck((WBSocketDataReadyACK) data);
                } else if (data != null) {
                    deliver(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * An empty UDP answer turns the keep-alive on; payloads are merged once UDP is ready.
         */
        @Override
        public void onAckReceived(byte[] body, int size) {
            UdpPacket packet = UdpPacket.parse(body, size);
            if (packet == null) {
                return;
            }
            String payload = packet.getPayload();
            if (!TextUtils.isEmpty(payload)) {
                // Payloads that arrive before the service reports UDP ready are dropped; with no
                // bound service they are still merged.
                if (boundService == null || boundService.isUdpReady()) {
                    try {
                        messageOperator.onUdpReceived(payload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (boundService != null) {
                // Called for every empty answer, each time with a 10,000 ms interval.
                boundService.enableUdpKeepAlive(10000L);
            }
        }

        /**
         * As in the older screens: a heartbeat timeout is the plain disconnect, a closed socket
         * the one that marks the next ready with disconnect type 1.
         */
        @Override
        public void onHeartBeatTimeout(int hintCode) {
            if (listener != null) {
                listener.onSocketClosed();
            }
        }

        @Override
        public void onConnectionClosed(int type) {
            if (listener != null) {
                listener.onSocketError();
            }
        }
    };

    private WBSocketDataBase parse(String action, String payload) {
        Class<? extends WBSocketDataBase> type;
        // A string switch compares with equals, so action names must match exactly, case included.
        switch (action) {
            case "accept": type = WBSocketDataAccept.class; break;
            case "reject": type = WBSocketDataReject.class; break;
            case "ready": type = WBSocketDataReady.class; break;
            case "leave": type = WBSocketDataLeave.class; break;
            case "notify": type = WBSocketDataNotify.class; break;
            case "charging": type = WBSocketDataCharging.class; break;
            case "charging_pause": type = WBSocketDataChargingPause.class; break;
            case "connect_ack": type = WBSocketDataConnectACK.class; break;
            case "invite_ack": type = WBSocketDataInviteACK.class; break;
            case "join_ack": type = WBSocketDataJoinACK.class; break;
            case "re_connect_ack": type = WBSocketDataReConnectACK.class; break;
            case "re_join_ack": type = WBSocketDataRejoinACK.class; break;
            case "ready_ack": type = WBSocketDataReadyACK.class; break;
            case "re_join_accept": type = WBSocketDataReJoinAccept.class; break;
            case "class_begin": type = WBClassBeginNotify.class; break;
            case "class_over": type = WBClassOverNotify.class; break;
            case "model_change": type = WBModelChange.class; break;
            default: return null;
        }
        return serializer.fromJson(payload, type);
    }

    /**
     * One-to-one: a failed ready_ack is passed on; a good one becomes the teacher's ready, and only
     * when the teacher is in user_id_list. Other boards get the ready_ack itself.
     */
    private void onReadyAck(WBSocketDataReadyACK ack) {
        // Any non-one-to-one board and any failed ack go to the listener as the ready_ack itself.
        if (boardType != WBConfig.WhiteBoardType.OneToOne || ack.code != 0) {
            deliver(ack);
            return;
        }
        // A success without teacher info or an id list delivers nothing.
        if (connectInfo.teacherInfo == null || ack.user_id_list == null) {
            return;
        }
        String teacherId = Integer.toString(connectInfo.teacherInfo.userId);
        if (ack.user_id_list.contains(teacherId)) {
            // The ready built here carries the teacher's id and disconnect type 0, as if the
            // teacher had sent ready.
            deliver(new WBSocketDataReady(userAgent, teacherId, 0));
        }
    }

    private void deliver(WBSocketDataBase data) {
        if (listener != null) {
            listener.onSocketStatusChanged(data);
        }
    }

    /**
     * Hands the socket listener to the service; the socket opens only if connect() asked for it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the local binder, so WhiteBoardService must run in this process.
            boundService = ((WhiteBoardService.LocalBinder) service).getService();
            // The listener is set before startSocket, so the socket's first replies already reach
            // socketListener.
            boundService.setListener(socketListener);
            if (pendingStart) {
                // Cleared before use, so another onServiceConnected for the same binding does not
                // start the socket again.
                pendingStart = false;
                boundService.startSocket(connectInfo.socketInfo.socketIp, connectInfo.socketInfo.socketPort);
                sendConnectMessage();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service's process is lost; dropping the reference makes sends stop
            // until the service is bound again.
            if (boundService != null) {
                boundService.setListener(null);
            }
            boundService = null;
        }
    };
}
