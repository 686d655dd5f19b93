/*
 * Encodes and decodes whiteboard datagrams that carry a fixed 21-byte header in front of the text
 * payload. parse reads the header with a ByteBuffer and the rest as UTF-8, and toBytes writes the
 * same layout. A packet from toBytes therefore parses back to the same id, type and payload.
 * getType and getMessageId expose the header to SocketMessage users.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * One whiteboard UDP datagram: the 16-byte session token, a 4-byte big-endian packet id, a type
 * byte (0x01 keep-alive, 0x02 data) and the UTF-8 JSON payload (empty for a keep-alive).
 */
public class UdpPacket extends SocketMessage {
    public static final int TOKEN_SIZE = 16;
    /**
     * 16 token bytes + 4 id bytes + 1 type byte = 21.
     */
    public static final int HEADER_SIZE = TOKEN_SIZE + 5;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final byte[] token;
    private final int packetId;
    private final byte type;
    private final String payload;

    public UdpPacket(byte[] token, int packetId, byte type, String payload) {
        this.token = token;
        this.packetId = packetId;
        this.type = type;
        this.payload = payload;
    }

    public UdpPacket(byte[] token, int packetId, byte type) {
        this(token, packetId, type, "");
    }

    /** Returns null for a datagram shorter than the header. */
    public static UdpPacket parse(byte[] data, int length) {
        if (data == null || length < HEADER_SIZE) {
            return null;
        }
        // ByteBuffer is big-endian by default, so getInt reads the id most significant byte first.
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        byte[] token = new byte[TOKEN_SIZE];
        buffer.get(token);
        int packetId = buffer.getInt();
        byte type = buffer.get();
        // The payload is every byte after byte 21 up to length. A 21-byte datagram gives an empty
        // payload, which WBConnectManager answers by turning on the keep-alive.
        String payload = new String(data, HEADER_SIZE, length - HEADER_SIZE, UTF8);
        return new UdpPacket(token, packetId, type, payload);
    }

    @Override
    public int getType() {
        // The type byte is widened to int with its sign, so values from 0x80 upward come back
        // negative.
        return type;
    }

    @Override
    public int getMessageId() {
        return packetId;
    }

    public String getPayload() {
        return payload;
    }

    /** The token is cut or zero-padded to 16 bytes. */
    @Override
    public byte[] toBytes() {
        // A null payload is sent as a header-only datagram, like a keep-alive. Example: the
        // payload "{}" is 2 bytes, so the array is 23 long.
        byte[] data = payload == null ? new byte[0] : payload.getBytes(UTF8);
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + data.length);
        byte[] fixedToken = new byte[TOKEN_SIZE];
        if (token != null) {
            System.arraycopy(token, 0, fixedToken, 0, Math.min(TOKEN_SIZE, token.length));
        }
        buffer.put(fixedToken);
        buffer.putInt(packetId);
        buffer.put(type);
        buffer.put(data);
        return buffer.array();
    }
}
