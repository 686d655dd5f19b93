/*
 * Base for outgoing socket messages; senders such as TcpSocketClient write exactly the bytes that
 * toBytes returns.
 */
package unnamed;

/**
 * One message for the whiteboard socket: its type, its id and the bytes that go on the wire.
 */
public abstract class SocketMessage {
    public abstract int getType();

    public abstract int getMessageId();

    /** The bytes sent for this message. */
    public abstract byte[] toBytes();
}
