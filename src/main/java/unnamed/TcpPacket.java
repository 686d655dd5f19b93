/*
 * Parses and builds whiteboard TCP frames. The body constructor decodes the header and the UTF-8
 * payload that follow the length prefix, and toBytes writes the full frame with the prefix
 * included. A packet built from a received body with valid UTF-8 therefore serializes back to the
 * same wire bytes.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * One frame of the whiteboard TCP stream. On the wire a frame is a 4-byte big-endian length
 * followed by that many bytes: 1 byte type, 4 bytes big-endian message id, then the UTF-8
 * payload. Type 0 carries a JSON action. This class reads the bytes after the length.
 */
public class TcpPacket extends SocketMessage {
    /** Type byte and message id. */
    public static final int HEADER_SIZE = 5;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final int type;
    private final int messageId;
    private final String payload;

    public TcpPacket(byte[] body, int size) {
        if (body == null || size < HEADER_SIZE) {
            // A null or too-short body yields type -1, id 0 and no payload instead of throwing.
            type = -1;
            messageId = 0;
            payload = null;
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(body, 0, size);
            // The type byte is signed, so a value above 127 reads as negative; toBytes casts it
            // back to the same byte.
            type = buffer.get();
            messageId = buffer.getInt();
            payload = new String(body, HEADER_SIZE, size - HEADER_SIZE, UTF8);
        }
    }

    protected TcpPacket(int type, int messageId, String payload) {
        this.type = type;
        this.messageId = messageId;
        this.payload = payload;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getMessageId() {
        return messageId;
    }

    public String getPayload() {
        return payload;
    }

    /** The whole frame, length prefix included. */
    @Override
    public byte[] toBytes() {
        byte[] data = payload == null ? new byte[0] : payload.getBytes(UTF8);
        // Example: payload "{}" is 2 bytes, so the frame is 4 + 5 + 2 = 11 bytes and its length
        // field holds 7.
        ByteBuffer buffer = ByteBuffer.allocate(4 + HEADER_SIZE + data.length);
        buffer.putInt(HEADER_SIZE + data.length);
        buffer.put((byte) type);
        buffer.putInt(messageId);
        buffer.put(data);
        return buffer.array();
    }
}
