/*
 * A connection reports to one implementation of these callbacks. The five abstract ones must be
 * handled by every implementer; the others have empty bodies, so an implementer overrides only
 * those it uses.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

/**
 * Events of a generation-3 whiteboard connection (WBConnectManager): the voice call, the relay's
 * messages and the state of the link.
 */
public interface MessageListener {

    /**
     * The voice call changed; code 2000 means it is up.
     */
    void onSipCallStatus(int callId, int code, String callName);

    /**
     * A message of the relay, or a merged drawing message (WBSocketDataMessage).
     */
    void onSocketStatusChanged(WBProtocolData.WBSocketDataBase data);

    /**
     * Network quality of the voice call (the engine's onStateChanged); a higher number is worse.
     */
    void onNetworkQuality(int id, int txQuality, int rxQuality);

    /**
     * The relay closed the connection.
     */
    void onSocketClosed();

    /**
     * The connection to the relay failed or timed out.
     */
    void onSocketError();

    /**
     * Video events of the class's voice engine (the older screens' SocketStatusListener
     * onStatsUpdate, onUserOffline, onUserAudioMuted, onUserVideoMuted, onConnectionError); only the
     * booked-class screens act on them, so they default to nothing.
     */
    default void onCanvasPointerUpdate(int duration, int txBytes, int rxBytes, int quality) {
    }

    default void onUserOffline(int uid, int reason) {
    }

    default void onCanvasSelected(int uid, boolean muted) {
    }

    default void onUserVideoMuted(int uid, boolean muted) {
    }

    /**
     * Takes no arguments and also defaults to doing nothing.
     */
    default void onSkipPage() {
    }
}
