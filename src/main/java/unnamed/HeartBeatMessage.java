/*
 * Each construction takes the next id from SequenceCounter, so ids follow creation order whether
 * or not a message is sent.
 */
package unnamed;

/**
 * A JSON action message (type 0) for the whiteboard TCP stream; heartbeats and all control
 * messages go out this way, each with the next sequence number as its id.
 */
public class HeartBeatMessage extends TcpPacket {
    public HeartBeatMessage(String json) {
        super(0, SequenceCounter.next(), json);
    }
}
