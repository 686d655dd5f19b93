/*
 * Keeps a whiteboard session's network links inside a bound Android service: one TCP client and
 * one UDP client, both built with the same Sink, whose events reach one registered
 * WhiteBoardCallback. A caller binds, takes the service from LocalBinder and sets a listener. For
 * TCP it then calls startSocket and startHeartBeat. For UDP it calls startUdp, then
 * enableUdpKeepAlive, before sendUdpMessage sends anything. Two Handlers drive periodic work: one
 * checks for receive timeouts and sends TCP heartbeats each second, the other sends UDP
 * keep-alives. onDestroy closes both links and cancels both loops.
 */
package com.obtezo.zuoyeshenqi.afanti.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.HeartBeatMessage;
import unnamed.JsonParser;
import unnamed.SequenceCounter;
import unnamed.Sink;
import unnamed.SocketMessage;
import unnamed.TcpSocketClient;
import unnamed.UdpPacket;
import unnamed.UdpSocketClient;

public class WhiteBoardService extends Service {
    // data
    private final JsonParser jsonSerializer = new JsonParser();

    /**
     * Implemented by the bound client; its calls come from socketCallback or timeoutChecker, and
     * none arrive while the listener is null, as after onUnbind.
     */
    public interface WhiteBoardCallback {
        void onPacketReceived(byte[] body, int size);

        void onAckReceived(byte[] body, int size);

        void onHeartBeatTimeout(int hintCode);

        void onConnectionClosed(int type);
    }

    public void setListener(WhiteBoardCallback callback) {
        this.listener = callback;
    }

    /**
     * When null, every sink and timeout event is dropped without notice.
     */
    private WhiteBoardCallback listener = null;

    // service specific
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public WhiteBoardService getService() {
            return WhiteBoardService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Clearing the listener stops calls into a client that has unbound; returning true asks
     * Android to call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        listener = null;
        return true;
    }

    private TcpSocketClient tcpClient = null;
    private UdpSocketClient udpClient = null;

    // heartbeat related
    private boolean timeoutArmed = true;
    /**
     * Both are in milliseconds, compared with differences of System.currentTimeMillis, and are
     * zero until startHeartBeat sets them.
     */
    private int heartBeatSpan;
    private int heartBeatTimeout;
    private long lastHeartBeatTime = 0;
    /**
     * The heartbeat timeout is measured from this; it is refreshed by each received packet and
     * reset by onStartCommand and startHeartBeat.
     */
    private long lastReceiveTime = 0;
    private long lastAckTime = 0;

    // handshake related
    private byte[] sessionToken;
    private boolean udpReady = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        cleanUpSocket();
        stopUdp();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Restarts the receive clock, so any running timeout check counts from this start.
        lastReceiveTime = System.currentTimeMillis();

        // If the process is killed, Android restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Created when the service is constructed, so it posts to the looper of the thread that
     * constructs it.
     */
    Handler timeoutHandler = new Handler();

    /**
     * Runs about once a second after startHeartBeat until cleanUpSocket removes it. Example: with
     * span 5000 and timeout 15000, a heartbeat goes out on the first tick at least 5 s after the
     * previous one, and the timeout fires on the first tick at least 15 s after the last received
     * packet, so it can be up to one tick late.
     */
    Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            // get the difference between current time and time of last update, in ms
            long currentTime = System.currentTimeMillis();
            if (timeoutArmed && ((currentTime - lastReceiveTime) >= heartBeatTimeout)) {
                // timeout occured
                timeoutArmed = false;
                if (listener != null) {
                    listener.onHeartBeatTimeout(1);
                }
            }
            // Heartbeats go out whatever the timeout state, through sendPacket, so none are sent
            // while tcpClient is null.
            if (currentTime - lastHeartBeatTime >= heartBeatSpan) {
                lastHeartBeatTime = currentTime;
                sendHeartBeat();
            }
            // delay 1 s
            timeoutHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Both the TCP and UDP clients are constructed with this sink.
     */
    private Sink socketCallback = new Sink() {

        @Override
        public void onPacketReceived(byte[] body, int size) {
            // Any received packet counts as proof of life for the heartbeat timeout.
            lastReceiveTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onPacketReceived(body, size);
            }
        }

        @Override
        public void onSocketClosed() {
            AppLog.logInfo("SIP", "WhiteBoardService :: onSocketClosed()");
            // cleanUpSocket closes only the TCP client and stops the timeout checker; type 1 is
            // passed to the listener as is.
            cleanUpSocket();
            if (listener != null) {
                listener.onConnectionClosed(1);
            }
            AppLog.logInfo("SIP", "WB_SERVICE ## 3");
        }

        @Override
        public void onAckReceived(byte[] body, int size) {
            lastAckTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onAckReceived(body, size);
            }
        }

    };

    /**
     * Drops the packet when no TCP client exists, that is before startSocket or after
     * cleanUpSocket.
     */
    public void sendPacket(SocketMessage packet) {
        if (tcpClient != null) {
            tcpClient.send(packet);
        }
    }

    public void sendUdpMessage(WhiteBoardSocketData.WBSocketDataUdpMessage message) {
        // Messages are dropped until enableUdpKeepAlive sets udpReady, and again once startUdp or
        // stopUdp clears it.
        if(udpReady && udpClient!=null)
        {
            int packet_id = message.packet_id;
            String json = jsonSerializer.toJson(message);
            // Each message carries the session token, the message's own packet_id and its JSON
            // body.
            UdpPacket packet = new UdpPacket(sessionToken, packet_id, (byte)0x02, json);
            udpClient.send(packet);
        }
    }

    /************************* Udp keep-alive management *************************/
    public void sendKeepAlive() {
        if(udpClient!=null) {
            // Keep-alives take their sequence number from SequenceCounter, not from a message.
            UdpPacket keep_alive = new UdpPacket(sessionToken, SequenceCounter.next(), (byte) 0x01);
            udpClient.send(keep_alive);
        }
    }

    /**
     * In milliseconds; until enableUdpKeepAlive changes it, keep-alives go out once a second.
     */
    private long keepAliveInterval = 1000;

    Handler keepAliveHandler = new Handler();

    Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            sendKeepAlive();
            // A zero or negative interval stops the loop after this send; scheduleKeepAlive starts
            // it again.
            if (keepAliveInterval > 0) {
                keepAliveHandler.postDelayed(this, keepAliveInterval);
            }
        }
    };
    /************************* Udp management *************************/
    /**
     *
     * @param ip: server IP
     * @param port: server port
     * @param token: session token as byte[]
     */
    public void startUdp(String ip, int port, byte[] token)
    {
        // A null token leaves all UDP state unchanged.
        if (token != null) {
            sessionToken = token;
        } else {
            return;
        }
        // udpReady stays false until enableUdpKeepAlive runs, so sendUdpMessage drops messages in
        // that gap.
        udpReady = false;
        // set up socket
        if (udpClient == null) {
            udpClient = new UdpSocketClient(socketCallback);
            udpClient.connect(ip, port);
        }
        // start keep alive
        scheduleKeepAlive();
    }

    /************************* Socket management *************************/
    public void cleanUpSocket() {
        // Removing the checker stops both the timeout checks and the heartbeats; UDP keeps
        // running.
        timeoutHandler.removeCallbacks(timeoutChecker);
        if (tcpClient != null) {
            tcpClient.close();
            tcpClient = null;
        }
        AppLog.logInfo("SIP", "WB_Service :: cleanUpSocket");
    }

    public void startSocket(String ip, int port) {
        // A second call keeps the existing connection and ignores ip and port, but the analytics
        // event is still recorded each time.
        if (tcpClient == null) {
            tcpClient = new TcpSocketClient(socketCallback);
            tcpClient.connect(ip, port);
        }

        Analytics.startPageByName("WB_socket_creating", null);
        AppLog.logInfo("SIP", "WB_Service :: startSocket");
    }

    /************************* heart-beat management *************************/
    public void startHeartBeat(int heartBeatSpan, int heartBeatTimeout) {
        AppLog.logInfo("SIP", "WB  HEART_BEART BEGIN : heartBeartSpan=" + heartBeatSpan + ", heartBeartTimeOut=" + heartBeatTimeout);
        this.heartBeatSpan = heartBeatSpan;
        this.heartBeatTimeout = heartBeatTimeout;
        // Both clocks start now, so the first heartbeat comes one span later and the timeout
        // counts from this call.
        lastHeartBeatTime = System.currentTimeMillis();
        lastReceiveTime = System.currentTimeMillis();
        timeoutArmed = true;
        // Delay 0 runs the first check on the handler thread's next loop turn.
        timeoutHandler.postDelayed(timeoutChecker, 0);
    }

    private void sendHeartBeat() {
        WhiteBoardSocketData.WBSocketDataHeartBeat heart_beat = new WhiteBoardSocketData.WBSocketDataHeartBeat();
        String json = jsonSerializer.toJson(heart_beat);
        HeartBeatMessage heartBeatMessage = new HeartBeatMessage(json);
        sendPacket(heartBeatMessage);
    }

    /************************* Udp keep-alive management *************************/
    public void enableUdpKeepAlive(long interval) {
        // Marks the UDP link ready for messages; the new interval takes effect when the running
        // task next reschedules itself.
        udpReady = true;
        keepAliveInterval = interval;
    }

    private void scheduleKeepAlive() {
        // Removing first keeps repeated startUdp calls from running two keep-alive loops at once.
        keepAliveHandler.removeCallbacks(keepAliveTask);
        keepAliveHandler.postDelayed(keepAliveTask, 0);
    }

    public boolean isUdpReady(){
        return udpReady;
    }

    /************************* UDP management **************************/
    public void stopUdp() {
        // Readiness and the keep-alive task are cleared before closing, so no message or
        // keep-alive is sent through the client being closed.
        udpReady = false;
        keepAliveHandler.removeCallbacks(keepAliveTask);
        if(udpClient!=null)
        {
            udpClient.close();
            udpClient = null;
        }
    }
}
