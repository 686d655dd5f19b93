/*
 * Connects a whiteboard screen to a WhiteBoardService socket layer in both directions.
 * Session-control requests (connect, reconnect, join, invite, rejoin, ready, leave) are turned
 * into JSON and sent at once through the service as HeartBeatMessage packets. Drawing content
 * (canvas size, images, lines, quick replies) instead goes to a WhiteBoardMessageOperator, which
 * holds it until a flush. Incoming TCP packets reach socketListener, which routes "message"
 * actions to the operator and every other known action to a private handler; the handler
 * deserializes the payload and hands it to the SocketStatusListener. UDP packets go to the
 * operator. A successful connect or reconnect ack starts the service heartbeat.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.*;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.HeartBeatMessage;
import unnamed.JsonParser;
import unnamed.OrderRegistry;
import unnamed.SocketConnector;
import unnamed.SocketMessage;
import unnamed.StatisticsReporter;
import unnamed.TcpPacket;
import unnamed.UdpPacket;
import unnamed.WhiteBoardDataManager;

/**
 * Sends made while no service is attached are dropped without error. startConnection calls the
 * service without a null check, so setService must come first.
 */
public class WhiteBoardSocketModel {

    /**
     * One converter is used both to build outgoing JSON and to parse incoming payloads into the
     * WhiteBoardSocketData types.
     */
    private final JsonParser serializer = new JsonParser();
    private Activity activity = null;
    private WhiteBoardConnectInfo connectInfo = null;
    private SocketConnector.SocketStatusListener callback = null;
    private WhiteBoardService service =  null;
    private String userId = null;
    private boolean sending = false;
    private boolean enabled = true;
    /**
     * 16-byte key built by startConnection and handed to startUdp; stays null until
     * startConnection runs. getToken exposes it and verifyToken compares against it.
     */
    private byte[] token = null;
    private int counter = 0;
    private long startTime = SystemClock.uptimeMillis();
    /**
     * Holds the last size given to setCanvasSize or sendCanvasSize and is attached to every image
     * message; it is null until one of them runs.
     */
    private WBMessageCanvasSize canvasSize = null;

    // 白板类型
    public enum WhiteBoardType {
        OneToOne,           // 1v1
        SubjectTutor,       // 学科答疑
        BookingCourse       // 预约课程
    }

    /**
     * Built in the constructor, so the queue-based send methods work as soon as the model exists.
     */
    private WhiteBoardMessageOperator messageOperator = null;
    /**
     * Defaults to OneToOne. It decides whether reconnect sends a reconnect or a fresh connect, and
     * how ready_ack is handled. sendLine takes its own type argument instead.
     */
    private WhiteBoardType boardType = WhiteBoardType.OneToOne;

    public WhiteBoardSocketModel(Activity activity,
                                 WhiteBoardConnectInfo info,
                                 SocketConnector.SocketStatusListener callback,
                                 String userId){
        AppLog.logError("SIP", "SocketModel()  activity=" + activity + ", socketmodel=" + this);
        this.activity = activity;
        this.connectInfo = info;
        this.callback = callback;
        this.userId = userId;

        // The operator receives the same activity, connect info and callback as this model, plus a
        // reference back to it.
        this.messageOperator = new WhiteBoardMessageOperator(this.activity, this.connectInfo, this.callback, this);
    }

    public void setService(WhiteBoardService service) {
        this.service = service;
    }

    public void setBoardType(WhiteBoardType boardType) {
        this.boardType = boardType;
    }

    /**
     * Without a service the message is simply discarded; it is not queued or retried.
     */
    protected void sendMessage(SocketMessage message) {
        if (null != service) {
            service.sendPacket(message);
        }
    }

    protected void sendUdpMessage(WBSocketDataUdpMessage message) {
        if (null != service) {
            service.sendUdpMessage(message);
        }
    }

    public byte[] getToken() {
        return token;
    }

    /**
     * The flag is also mirrored into the operator as its TCP mode, so both stay in step.
     */
    public void setSending(boolean sending) {
        this.sending = sending;
        this.messageOperator.setTcpMode(sending);
    }

    /**
     * Stops the operator first, then drops activity and connectInfo. Methods that read connectInfo
     * (the send methods, reconnect, recreateSocket) must not be called after release. An incoming
     * ready packet is ignored from then on because onReady checks connectInfo.
     */
    public void release() {
        messageOperator.stop();
        activity = null;
        connectInfo = null;
    }

    public void removeSenderGroups(String senderId) {
        messageOperator.removeSenderGroups(senderId);
    }

    ///////////////////////////////////////////////////////////////////////////////
    /////
    /////                 TCP Message Receiver
    /////
    ///////////////////////////////////////////////////////////////////////////////

    public WhiteBoardService.WhiteBoardCallback socketListener = new WhiteBoardService.WhiteBoardCallback() {

        // Returns false for a null array or a length different from the local token. Otherwise
        // both arrays are decoded with the default charset and compared as strings. Example: a
        // 15-byte server token against the 16-byte local token fails at the length check.
        private boolean verifyToken(byte[] tokenFromServer) {
            boolean ret = false;
            if (null != tokenFromServer && tokenFromServer.length == token.length) {
                String clientToken = new String(token);
                String serverToken = new String(tokenFromServer);
                AppLog.logVerbose("--shower--","verifying token");
                ret = clientToken.equals(serverToken);
            }
            return ret;

        }

        @Override
        public void onPacketReceived(byte[] packet, int packetLength) {

            // Only packets of type 0 carry JSON actions; any other type is just logged with its
            // id.
            TcpPacket msg = new TcpPacket(packet, packetLength);

            if (msg.getType() == 0) {
                String payload = msg.getPayload();

                if (null != payload && payload.length() != 0) {

                    try {
                        // The JSON is parsed here only to read "action"; each handler parses the
                        // full payload string again. A JSONException from either step is caught
                        // below, so a malformed packet is dropped and the connection carries on.
                        JSONObject jsonObject = new JSONObject(payload);
                        String actionString = jsonObject.optString("action");
                        AppLog.logVerbose("--shower--","actionString:"+actionString);
                        // optString yields an empty string when "action" is absent, so such
                        // packets and any action not listed fall through with no effect.
                        if (!TextUtils.isEmpty(actionString) && 0 != actionString.length()) {
                            if (actionString.compareTo("message") == 0) {
                                // "message" carries whiteboard content and is decoded by the
                                // operator rather than passed to the status callback.
                                messageOperator.receiveTcpMessage(payload);
                            } else if (actionString.compareTo("accept") == 0) {
                                onAccept(payload);
                            } else if (actionString.compareTo("reject") == 0) {
                                onReject(payload);
                            } else if (actionString.compareTo("ready") == 0) {
                                onReady(payload);
                            } else if (actionString.compareTo("leave") == 0) {
                                onLeave(payload);
                            } else if (actionString.compareTo("notify") == 0) {
                                onNotify(payload);
                            } else if (actionString.compareTo("charging") == 0) {
                                onCharging(payload);
                            } else if (actionString.compareTo("charging_pause") == 0) {
                                onChargingPause(payload);
                            } else if (actionString.compareTo("connect_ack") == 0) {
                                onConnectAck(payload);
                            } else if (actionString.compareTo("invite_ack") == 0){
                                onInviteAck(payload);
                            } else if (actionString.compareTo("join_ack") == 0) {
                                onJoinAck(payload);
                            } else if (actionString.compareTo("re_connect_ack") == 0) {
                                onReConnectAck(payload);
                            } else if (actionString.compareTo("re_join_ack") == 0) {
                                onRejoinAck(payload);
                            } else if (actionString.compareTo("ready_ack") == 0) {
                                onReadyAck(payload);
                            } else if (actionString.compareTo("leave_ack") == 0) {
                                // leave_ack 无需处理
                            } else if (actionString.compareTo("re_join_accept") == 0) {
                                onReJoinAccept(payload);
                            } else if (actionString.compareTo("class_begin") == 0) {
                                onClassBegin(payload);
                            } else if (actionString.compareTo("class_over") == 0) {
                                onClassOver(payload);
                            } else if (actionString.compareTo("model_change") == 0) {
                                onModelChange(payload);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AppLog.logError("SIP", "[[--- socket WrongType, type= " + msg.getType() + ", msgID=" + msg.getMessageId() + "\n----]]");
            }

        }

        @Override
        public void onAckReceived(byte[] packet, int packetLength) {
            // A null result from parse means the packet is skipped entirely.
            UdpPacket msg = UdpPacket.parse(packet, packetLength);
            if (null != msg) {
                String payload = msg.getPayload();
                if (null != payload && 0 != payload.length()) {
                    // The payload reaches the operator when no service is attached or when the
                    // service reports UDP ready; otherwise it is dropped.
                    if (null == service || service.isUdpReady()) {
                        try {
                            messageOperator.receiveUdpMessage(payload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A UDP packet with an empty payload switches on UDP keep-alive with the
                    // argument 10000 instead of being decoded.
                    service.enableUdpKeepAlive(10000L);
                }
            }
        }

        @Override
        public void onHeartBeatTimeout(int socketId) {
            // Heartbeat expiry is passed on as a socket timeout; the socket id is not forwarded.
            if (null != callback) {
                callback.onSocketTimeout();
            }
        }

        @Override
        public void onConnectionClosed(int socketId) {
            AppLog.logInfo("SIP", "WhiteBoardSocketModel :: onSocketClosed()");
            if (null != callback) {
                callback.onSocketClosed2();
            }
        }
    };

    /**
     * Closes the TCP connection and the UDP channel of the attached service.
     */
    public void stopSocket() {
        if (null != service) {
            service.cleanUpSocket();
            service.stopUdp();
        }
    }

    // 重启socket
    public void recreateSocket() {
        // 重新创建socket链接
        if (null != service) {
            // Unlike reconnect, the old socket is not cleaned up first. The connect request is
            // sent even with no service attached, in which case sendMessage drops it.
            service.startSocket(connectInfo.socketInfo.socketIp, connectInfo.socketInfo.socketPort);
        }

        Analytics.startPageByName("WB_socket_recreating", null);

        // 重新发送连接请求
        sendConnect(userId);
    }

    // 重新创建socket并重连
    public void reconnect(String tutorId) {

        StatisticsReporter.log("wb_re_connect");

        // 重新创建socket链接
        AppLog.logInfo("SIP", "WBSocketModel :: reStartSocket");

        // Reconnect order: tear down the old TCP socket, open a new one to the address in
        // connectInfo, then send the request. The matching ack (re_connect_ack or connect_ack)
        // starts the heartbeat when its code is 0.
        if (null != service) {
            AppLog.logInfo("SIP", "WB_SERVICE ## 4");
            service.cleanUpSocket();
        }

        if (null != service) {
            Analytics.startPageByName("WBDisconnect_reStartSocket", null);
            service.startSocket(connectInfo.socketInfo.socketIp, connectInfo.socketInfo.socketPort);
        }

        Analytics.startPageByName("WB_socket_creating", null);

        // 一对一时发送重连消息，否则重新发送连接请求
        if (boardType == WhiteBoardType.OneToOne) {
            sendReConnect(tutorId);
        } else {
            sendConnect(userId);
        }
    }

    /**
     * host and port here are the UDP endpoint; the TCP address comes from connectInfo.socketInfo.
     */
    public void startConnection(String host, int port, String password) {

        byte[] passwordBytes = password.getBytes(Charset.forName("UTF-8"));

        final int TOKEN_BYTES = 16;
        token = new byte[16];

        // UTF-8 bytes are cut or padded to exactly 16. Example: "abc" gives 'a','b','c' followed
        // by 13 zero bytes; a 20-byte password keeps only its first 16 bytes, which can split a
        // multi-byte character.
        if (passwordBytes.length >= TOKEN_BYTES) {
            System.arraycopy(passwordBytes, 0, token, 0, TOKEN_BYTES);
        } else {
            System.arraycopy(passwordBytes, 0, token, 0, passwordBytes.length);
            for (int i = passwordBytes.length; i < TOKEN_BYTES; i++ ) {
                token[i] = 0;
            }
        }
        service.startUdp(host, port, token);
    }

    /**
     * Both callers pass the userId field into this parameter, which travels as the last field of
     * the connect data. The own user id and heartbeat timeout are sent as decimal strings.
     */
    private void sendConnect(String token) {
        WBSocketDataConnect connectData = new WBSocketDataConnect(
                Integer.toString(connectInfo.ownInfo.userId),
                connectInfo.ownInfo.sessionId,
                Integer.toString(connectInfo.tutorInfo.getHeartbeatTimeout()),
                token);

        String text = serializer.toJson(connectData);
        // Control requests go straight to the service as HeartBeatMessage packets, not through the
        // operator queue, so they never wait for a flush.
        SocketMessage message = new HeartBeatMessage(text);
        sendMessage(message);

        Analytics.startPageByName("WB_socket_send_connect", null);
    }

    private void sendReConnect(String tutorId) {
        WBSocketDataReConnect reConnect = new WBSocketDataReConnect(
                Integer.toString(connectInfo.ownInfo.userId),
                connectInfo.ownInfo.sessionId,
                Integer.toString(connectInfo.tutorInfo.getHeartbeatTimeout()),
                tutorId);


        String text = serializer.toJson(reConnect);
        SocketMessage message = new HeartBeatMessage(text);
        sendMessage(message);

        // The event name includes the packet's message id, tying this send to later reconnect
        // analytics.
        OrderRegistry.reportEvent("WBDisconnect_SendReConnect_" + message.getMessageId());
        AppLog.logInfo("SIP", "WBSocketModel :: socketSendReConnect");

        Analytics.startPageByName("WB_socket_send_reconnect", null);
    }

    public void sendJoin(String userAgent) {

        // Join carries the own user id, the tutor record id and the caller's user agent string.
        WBSocketDataJoin joinData = new WBSocketDataJoin(
                Integer.toString(connectInfo.ownInfo.userId),
                Integer.toString(connectInfo.tutorInfo.tutorRecordId),
                userAgent);

        String text = serializer.toJson(joinData);
        SocketMessage message = new HeartBeatMessage(text);
        sendMessage(message);
        Analytics.startPageByName("WB_socket_send_join", null);
    }

    public void sendInvite() {
        // Invite names both sides by user id, plus the tutor record id and the tutor image URL.
        WBSocketDataInvite inviteData = new WBSocketDataInvite(
                Integer.toString(connectInfo.ownInfo.userId),
                Integer.toString(connectInfo.teacherInfo.userId),
                Integer.toString(connectInfo.tutorInfo.tutorRecordId),
                connectInfo.tutorInfo.imageUrl
        );

        String text = serializer.toJson(inviteData);
        SocketMessage message = new HeartBeatMessage(text);
        sendMessage(message);

        Analytics.startPageByName("WB_socket_send_invite", null);
    }

    public void sendRejoin(String session) {
        // Same identifiers as invite, with the caller's session string in place of the image URL.
        WBSocketDataRejoin rejoinData = new WBSocketDataRejoin(
                Integer.toString(connectInfo.ownInfo.userId),
                Integer.toString(connectInfo.teacherInfo.userId),
                Integer.toString(connectInfo.tutorInfo.tutorRecordId),
                session);
        String text = serializer.toJson(rejoinData);
        SocketMessage message = new HeartBeatMessage(text);
        sendMessage(message);
        OrderRegistry.reportEvent("WBDisconnect_SendReJoin_" +message.getMessageId());
    }

    public void sendReady(float hubbleX, float hubbleY, int index) {
        // The ready data holds the userId field, the own numeric id as a string and the index;
        // hubbleX and hubbleY are not put into it.
        WBSocketDataReady readyData = new WBSocketDataReady(
                userId,
                Integer.toString(connectInfo.ownInfo.userId),
                index);

        String text = serializer.toJson(readyData);
        SocketMessage message = new HeartBeatMessage(text);
        sendMessage(message);
        Analytics.startPageByName("WB_socket_send_ready", null);
        AppLog.logInfo("SIP", "##TIME##  socket ready begin");
    }

    public void setCanvasSize(WBMessageCanvasSize canvasSize) {
        this.canvasSize = canvasSize;
    }

    public void sendCanvasSize(WBMessageCanvasSize canvasSize) {
        // The size is stored before sending, so later sendImage calls carry it. The queue is
        // flushed right after, so the size goes out together with anything already pending.
        this.canvasSize = canvasSize;
        WBMessageSize message = new WBMessageSize(this.canvasSize);
        String serializedMessage = serializer.toJson(message);
        messageOperator.sendMessage(serializedMessage);
        messageOperator.sendQueuedMessages();
    }

    public void sendImage(String imageUrl, String imageId) {
        // The image is sent with -1 as its first field and the current canvasSize, which may still
        // be null.
        WBMessageImage message = new WBMessageImage(-1, imageId, imageUrl, canvasSize);
        String text = serializer.toJson(message);
        messageOperator.sendMessage(text);
        messageOperator.sendQueuedMessages();
    }

    /**
     * The boardType argument shadows the field of the same name and is what this method tests.
     */
    public void sendLine(WhiteBoardType boardType, WBMessageLineDetail line) {
        AppLog.logError("SIP", "socket_sendline activity=" + activity + ", socketmodel=" + this);
        WBMessageLine lineData = new WBMessageLine(WhiteBoardDataManager.getCurrentPage(), line);
        String text = serializer.toJson(lineData);
        // Lines are queued but not flushed here; they go out on the next flush or on a send that
        // flushes.
        messageOperator.sendMessage(text);

        // 这里要注意 对于预约课程 我发了给别人线  别人收到给我的线 这样镜像的过程会出现一条线要被我画三次的情况
        // 首先发送之时就会预先放入一次  松手之前滑动的时候又回调第二次 服务器回来之后又要画第三次
        // 同样的问题不会出现在0v0和学科答疑 所以不会出现问题
        if (boardType == WhiteBoardType.BookingCourse) {
            WhiteBoardDataManager.addScaledLine(lineData.canvas_id, line);
        }
    }

    public void sendQuickReply(String reply) {
        WhiteBoardSocketData.WBMessageQuickReply message =  new WBMessageQuickReply(reply);
        String serializedMessage = serializer.toJson(message);
        messageOperator.sendMessage(serializedMessage);
        messageOperator.sendQueuedMessages();
    }

    /**
     * Sends whatever the operator has queued, such as lines from sendLine.
     */
    public void flush() {
        messageOperator.sendQueuedMessages();
    }

    public void leave(String leaveMessage) {
        // The leave request is sent as a student, with 0 as its second field and the caller's text
        // as the message.
        WBSocketDataLeave leaveData = new WBSocketDataLeave(
                Integer.toString(connectInfo.ownInfo.userId),
                0,
                Integer.toString(connectInfo.tutorInfo.tutorRecordId),
                leaveMessage,
                WhiteBoardSocketData.ROLE_STUDENT);

        String text = serializer.toJson(leaveData);
        SocketMessage message = new HeartBeatMessage(text);
        sendMessage(message);

        // A disconnect packet follows the leave packet, in that order, both through the service.
        WBSocketDataDisconnect disconnectData = new WBSocketDataDisconnect();
        String disconnectMessage = serializer.toJson(disconnectData);
        SocketMessage disconnectHeartBeatMessage = new HeartBeatMessage(disconnectMessage);
        sendMessage(disconnectHeartBeatMessage);
    }

    /**
     * The handlers from here through onChargingPause skip the callback when it is null. The ack
     * handlers further down call it without that check.
     */
    private void onAccept(String payload) throws JSONException {
        WBSocketDataAccept acceptMessage = serializer.fromJson(payload, WBSocketDataAccept.class);
        if (null != callback) {
            callback.onSocketData(acceptMessage);
        }
    }

    private void onReject(String payload) throws JSONException {
        WBSocketDataReject rejectMessage = serializer.fromJson(payload, WBSocketDataReject.class);
        if (null != callback) {
            callback.onSocketData(rejectMessage);
        }
    }

    private void onLeave(String payload) throws JSONException {
        WBSocketDataLeave leaveMessage = serializer.fromJson(payload, WBSocketDataLeave.class);
        if (null != callback) {
            callback.onSocketData(leaveMessage);
        }
    }

    private void onNotify(String payload) throws JSONException {
        WBSocketDataNotify notifyMessage = serializer.fromJson(payload, WBSocketDataNotify.class);
        if (null != callback) {
            callback.onSocketData(notifyMessage);
        }
    }

    private void onCharging(String payload) throws JSONException {
        WBSocketDataCharging chargingMessage = serializer.fromJson(payload, WBSocketDataCharging.class);
        if (null != callback) {
            callback.onSocketData(chargingMessage);
        }
    }

    private void onChargingPause(String payload) throws JSONException {
        WBSocketDataChargingPause chargingPauseMessage = serializer.fromJson(payload, WBSocketDataChargingPause.class);
        if (null != callback) {
            callback.onSocketData(chargingPauseMessage);
        }
    }

    private void onConnectAck(String payload) throws JSONException {
        WBSocketDataConnectACK connectMessage = serializer.fromJson(payload, WBSocketDataConnectACK.class);
        // The ack is delivered to the callback before the heartbeat starts. Code 0 is the only
        // case that starts it, using the timeout and check timeout from the tutor info.
        callback.onSocketData(connectMessage);
        if (connectMessage.code == 0 && null != service) {
            service.startHeartBeat(connectInfo.tutorInfo.getHeartbeatTimeout(), connectInfo.tutorInfo.getHeartbeatCheckTimeout());
        }
    }

    private void onJoinAck(String payload) throws JSONException {
        WBSocketDataJoinACK joinMessage = serializer.fromJson(payload, WBSocketDataJoinACK.class);
        callback.onSocketData(joinMessage);
    }

    private void onInviteAck(String payload) throws JSONException {
        WBSocketDataInviteACK inviteData = serializer.fromJson(payload, WBSocketDataInviteACK.class);
        callback.onSocketData(inviteData);
    }

    private void onRejoinAck(String payload) throws JSONException {
        WBSocketDataRejoinACK rejoinMessage = serializer.fromJson(payload, WBSocketDataRejoinACK.class);
        // The rejoin result code becomes part of the analytics page name, so each code is counted
        // separately.
        Analytics.startPageByName("WBDisconnect_RejoinAck_" + rejoinMessage.code, null);
        callback.onSocketData(rejoinMessage);
    }

    private void onReConnectAck(String payload) throws JSONException {
        WBSocketDataReConnectACK reConnectMessage = serializer.fromJson(payload, WBSocketDataReConnectACK.class);
        OrderRegistry.reportEvent("WBDisconnect_ReConnectAck_" + reConnectMessage.code);
        callback.onSocketData(reConnectMessage);

        // Same rule as onConnectAck: a heartbeat is started only for code 0 with a service
        // attached.
        if (reConnectMessage.code == 0 && null != service) {
            service.startHeartBeat(connectInfo.tutorInfo.getHeartbeatTimeout(), connectInfo.tutorInfo.getHeartbeatCheckTimeout());
        }
    }

    private void onReady(String payload) throws JSONException {
        WBSocketDataReady readyMessage = serializer.fromJson(payload, WBSocketDataReady.class);
        // Ready notices are forwarded only while connectInfo is still set, that is, before
        // release.
        if (null != connectInfo) {
            callback.onSocketData(readyMessage);
        }
    }

    private void onReJoinAccept(String payload) throws JSONException {
        WBSocketDataReJoinAccept reJoinMessage =  serializer.fromJson(payload, WBSocketDataReJoinAccept.class);
        Analytics.startPageByName("WBDisconnect_ReJoinAccept", null);
        callback.onSocketData(reJoinMessage);
    }

    private void onClassBegin(String payload) throws JSONException {
        WBClassBeginNotify beginMessage = serializer.fromJson(payload, WBClassBeginNotify.class);
        callback.onSocketData(beginMessage);
    }

    private void onClassOver(String payload) throws JSONException {
        WBClassOverNotify overMessage = serializer.fromJson(payload, WBClassOverNotify.class);
        callback.onSocketData(overMessage);
    }

    private void onModelChange(String payload) throws JSONException {
        WBModelChange changeMessage = serializer.fromJson(payload, WBModelChange.class);
        callback.onSocketData(changeMessage);
    }

    private void onReadyAck(String payload) throws JSONException {
        // For OneToOne, a failed ack is forwarded as is. A successful one is turned into a ready
        // notice only if the teacher's id appears in user_id_list; otherwise nothing is forwarded.
        // Other board types get the ack unchanged.
        WBSocketDataReadyACK readyMessage = serializer.fromJson(payload, WBSocketDataReadyACK.class);// 一对一模式下，通过teacher_id来判断老师是否进入白板
        if (boardType == WhiteBoardType.OneToOne) {
            if (readyMessage.code != 0) {
                callback.onSocketData(readyMessage);
                return;
            }

            // Without teacher info or a user list, the teacher's presence cannot be checked, so
            // the ack is dropped.
            if (null == connectInfo || null == connectInfo.teacherInfo || null == readyMessage.user_id_list) {
                return;
            }
            // The id is compared as a decimal string. Example: teacher id 1024 becomes "1024" and
            // matches the list ["88","1024"] at its second entry.
            String teacherIdString = Long.toString(connectInfo.teacherInfo.userId);

            for (String user_id : readyMessage.user_id_list) {
                if (teacherIdString.compareTo(user_id) == 0) {
                    // The synthesized ready notice uses this model's userId, the matched teacher
                    // id and index 0.
                    WBSocketDataReady teacherReadyMessage = new WBSocketDataReady(userId, user_id, 0);

                    // 到此为止，老师在线
                    callback.onSocketData(teacherReadyMessage);
                    // Stops at the first match, so a list with the teacher's id repeated still
                    // gives only one ready notice.
                    break;
                }
            }
        } else {
            callback.onSocketData(readyMessage);
        }
    }
}
