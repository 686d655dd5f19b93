/*
 * Two channels: send takes a StringPacket, sendUdp a WBSocketDataUdpMessage; the implementer
 * decides how each is carried.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

/**
 * Where WBMessageOperator hands its outgoing frames: whole frames over TCP, packets over UDP.
 */
public interface MessageSender {

    void send(StringPacket packet);

    void sendUdp(WBProtocolData.WBSocketDataUdpMessage packet);
}
