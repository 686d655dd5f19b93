/*
 * Callback contract for a whiteboard socket's reader: received bytes with their length,
 * acknowledgements, and closure.
 */
package unnamed;

/**
 * Receiver of what a whiteboard socket reads: TCP frames, UDP datagrams and the close of the
 * connection.
 */
public interface Sink {
    void onPacketReceived(byte[] body, int size);

    void onSocketClosed();

    void onAckReceived(byte[] body, int size);
}
