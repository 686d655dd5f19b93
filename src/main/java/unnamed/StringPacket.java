/*
 * Immutable holder of one text frame's content, set at construction and read back unchanged.
 */
package unnamed;

/**
 * One text frame for the relay; WBConnectManager writes it as one line.
 */
public class StringPacket {

    private final String content;

    public StringPacket(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
