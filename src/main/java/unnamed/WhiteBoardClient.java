/*
 * Wraps SocketConnector so that callers deal with a single Listener. The constructor wraps that
 * listener in a Forwarder and hands it to the superclass as its SocketStatusListener. Each public
 * method forwards to one or two superclass calls. connect is overridden to open the relay socket,
 * so the voice call is reached only through startCall, which calls the superclass connect.
 * Connector events that the Forwarder leaves empty (peer offline, stats, video mute) never reach
 * the Listener.
 */
package unnamed;

import android.app.Activity;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageCanvasSize;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageLineDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataBase;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel.WhiteBoardType;

/**
 * The SIP-generation screen's name for the whiteboard connection: the same voice channel and relay
 * socket as SocketConnector, under the older method names, reporting through the older call
 * listener. Protocol 2 is UDP, 1 is TCP.
 */
public class WhiteBoardClient extends SocketConnector {

    /**
     * Events of one tutoring connection: the voice call and the relay socket.
     */
    public interface Listener {
        void onCallState(int callState, int code, String response);

        void onCallMediaInfo(int callState, int code, int callId, int contactIndex);

        void onCallStatusChanged(int callState, int code);

        void onCallHold(int callId, boolean hold);

        void onCallEnd(int callId, boolean end);

        void onCallDisconnected();

        void onSocketStatusChanged(WBSocketDataBase data);

        void onSignalQuality(int first, int minDb, int maxDb);

        void onSocketDisconnected();

        void onSocketClosed();
    }

    /**
     * Turns the connector's callbacks into the listener's: a voice join is the call state (code
     * 2000 on success), the link qualities are the signal range, a muted peer is a held call, a
     * lost voice link is a disconnected call, a heartbeat timeout is a socket disconnect.
     */
    private static class Forwarder implements SocketStatusListener {
        /**
         * Every forwarded callback goes to this one listener, which is set once at construction.
         */
        private final Listener listener;

        Forwarder(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onStateChanged(int status, int error, int detail) {
            // The three values pass through in order: status becomes the first argument, error
            // becomes minDb and detail becomes maxDb.
            listener.onSignalQuality(status, error, detail);
        }

        @Override
        public void onJoinSuccess(int uid, int code, String message) {
            // The joined uid arrives in the callState slot, so the listener's first argument is a
            // user id here.
            listener.onCallState(uid, code, message);
        }

        /**
         * Left empty, so offline events are dropped; the stats and video-mute callbacks below are
         * dropped the same way.
         */
        @Override
        public void onUserOffline(int uid, int reason) {
        }

        @Override
        public void onStatsUpdate(int duration, int txBytes, int rxBytes, int quality) {
        }

        @Override
        public void onUserAudioMuted(int uid, boolean muted) {
            // The uid becomes the callId and the muted flag becomes the hold flag, so unmuting
            // reports hold=false.
            listener.onCallHold(uid, muted);
        }

        @Override
        public void onUserVideoMuted(int uid, boolean muted) {
        }

        @Override
        public void onConnectionError() {
            // A connection error carries no details to the listener, only the bare disconnected
            // call.
            listener.onCallDisconnected();
        }

        @Override
        public void onSocketData(WBSocketDataBase data) {
            listener.onSocketStatusChanged(data);
        }

        @Override
        public void onSocketTimeout() {
            // A socket timeout and a socket close are kept apart: this one reaches
            // onSocketDisconnected, while onSocketClosed2 reaches onSocketClosed.
            listener.onSocketDisconnected();
        }

        @Override
        public void onSocketClosed2() {
            listener.onSocketClosed();
        }
    }

    public WhiteBoardClient(Activity activity, WhiteBoardConnectInfo info, Listener listener, String userAgent) {
        // A new Forwarder is built per client, so two clients never share a listener through it.
        super(activity, info, new Forwarder(listener), userAgent);
    }

    /** Opens the relay socket and sends connect. */
    @Override
    public void connect() {
        // Overridden to open the socket via start; the voice channel is started separately through
        // startCall.
        start();
    }

    /** Joins the session once connected: invites the teacher of this record. */
    public void join() {
        sendInvite();
    }

    /** Starts the voice call. */
    public void startCall() {
        // The call must go through super: a plain connect() would dispatch to the override above
        // and run start again instead of starting the voice call.
        super.connect();
    }

    public void close() {
        cleanUp();
    }

    public void reconnect(String token) {
        restartSocket(token);
    }

    public void rejoin(String session) {
        sendRejoin(session);
    }

    public void setProtocol(int protocol) {
        // The value goes straight to setMode with no range check; per the class comment, 2 selects
        // UDP and 1 selects TCP.
        setMode(protocol);
    }

    public int getProtocol() {
        return getMode();
    }

    public void setUdpServer(String host, int port, String token) {
        startUdpConnection(host, port, token);
    }

    public void sendImage(String url, String key) {
        sendKeyValue(url, key);
    }

    public void sendLeave(String peer) {
        leave(peer);
    }

    public void sendLine(WBMessageLineDetail line) {
        // Lines always go out with the OneToOne board type; no other type can be chosen through
        // this client.
        sendLineDetail(WhiteBoardType.OneToOne, line);
    }

    public void flush() {
        sendQueuedMessages();
    }

    /** Tells the relay this side is ready (with the reason of the last drop) and sends the board size. */
    public void sendCanvasSize(float width, float height, int disconnectType) {
        // sendReady runs before resendCanvasSize. Each call wraps the size in a new
        // WBMessageCanvasSize.
        sendReady(width, height, disconnectType);
        resendCanvasSize(new WBMessageCanvasSize(width, height));
    }

    public void sendText(String text) {
        sendQuickReply(text);
    }

    public void setAudioRoute(boolean speakerOn) {
        setSpeakerOn(speakerOn);
    }
}
