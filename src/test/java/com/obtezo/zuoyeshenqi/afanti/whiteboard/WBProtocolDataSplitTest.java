/*
 * Unit-tests the batch fields of WBSocketDataUdpMessage without Android. A message built with a
 * packet id and a begin/end range belongs to a split batch of end minus begin plus one packets.
 * checkMessage accepts an id inside that range, or any id when the range is zero. The short
 * constructor makes a single packet whose begin id is its own id. Each new heartbeat gets a
 * distinct message_id.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBSocketDataUdpMessage;

import org.junit.Test;

/** The begin_id/end_id rules that let a receiver put a split drawing message back together. */
public class WBProtocolDataSplitTest {

    @Test
    public void packetOfASplitBatchKnowsItsBatch() {
        // Packet id 11 with range 10 to 12: the batch holds 12 - 10 + 1 = 3 packets, and 11 lies
        // inside the range.
        WBSocketDataUdpMessage part = new WBSocketDataUdpMessage("7", "abc", 11, 10, 12);
        assertTrue(part.isSplitPackage());
        assertEquals(3, part.getPackageCount());
        assertEquals(10, part.getBeginId());
        assertTrue(part.checkMessage());
    }

    @Test
    public void packetOutsideItsRangeIsRejected() {
        // Id 13 is above the end id 12, so the check fails.
        assertFalse(new WBSocketDataUdpMessage("7", "x", 13, 10, 12).checkMessage());
        // no range at all (0) is accepted as it is
        assertTrue(new WBSocketDataUdpMessage("7", "x", 13, 0, 0).checkMessage());
    }

    @Test
    public void singlePacketIsItsOwnBatch() {
        WBSocketDataUdpMessage single = new WBSocketDataUdpMessage("7", "x", 42);
        assertFalse(single.isSplitPackage());
        assertEquals(1, single.getPackageCount());
        assertEquals(42, single.getBeginId());
    }

    @Test
    public void everyMessageGetsItsOwnId() {
        WBProtocolData.WBSocketDataHeartBeat a = new WBProtocolData.WBSocketDataHeartBeat();
        WBProtocolData.WBSocketDataHeartBeat b = new WBProtocolData.WBSocketDataHeartBeat();
        assertNotEquals(a.message_id, b.message_id);
    }
}
