/*
 * Round-trips whiteboard packets through their byte form without any Android runtime. A TCP frame
 * is a 4-byte length followed by the body that TcpPacket reads. A UDP datagram starts with the
 * token zero-padded to 16 bytes, followed by what UdpPacket.parse turns back into a message id,
 * type and payload.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The whiteboard wire framing: TCP frames and UDP datagrams read back what was sent. */
public class WhiteBoardPacketTest {

    @Test
    public void tcpFrameReadsBackAsJsonAction() {
        byte[] frame = new HeartBeatMessage("{\"action\":\"heartbeat\"}").toBytes();
        // ByteBuffer reads big-endian by default, so the prefix is big-endian and counts only the
        // bytes after it.
        int length = java.nio.ByteBuffer.wrap(frame).getInt();
        assertEquals(frame.length - 4, length);
        // The body is passed without the length prefix, together with the length read from it.
        TcpPacket read = new TcpPacket(Arrays.copyOfRange(frame, 4, frame.length), length);
        assertEquals(0, read.getType());
        assertEquals("{\"action\":\"heartbeat\"}", read.getPayload());
    }

    @Test
    public void udpDatagramCarriesTokenIdAndPayload() {
        byte[] token = "abc".getBytes();
        byte[] data = new UdpPacket(token, 9, (byte) 0x02, "{\"m\":1}").toBytes();
        UdpPacket read = UdpPacket.parse(data, data.length);
        assertEquals(9, read.getMessageId());
        assertEquals(2, read.getType());
        assertEquals("{\"m\":1}", read.getPayload());
        byte[] padded = new byte[16];
        System.arraycopy(token, 0, padded, 0, 3);
        // The 3-byte token fills the start of the 16-byte field, followed by 13 zero bytes.
        assertArrayEquals(padded, Arrays.copyOfRange(data, 0, 16));
    }

    @Test
    public void keepAliveHasEmptyPayloadAndShortDatagramIsDropped() {
        byte[] data = new UdpPacket(new byte[16], 1, (byte) 0x01).toBytes();
        assertEquals("", UdpPacket.parse(data, data.length).getPayload());
        // A length of 10 is shorter than the 16-byte token field alone, so parse returns null.
        assertNull(UdpPacket.parse(data, 10));
    }
}
