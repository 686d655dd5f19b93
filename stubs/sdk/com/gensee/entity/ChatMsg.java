// Stand-in for a Gensee VOD chat record (vendor SDK, not served).
package com.gensee.entity;

public class ChatMsg {
    private String content;
    private String sender;
    private long senderId;
    private int senderRole;

    public String getContent() { return content; }
    public String getSender() { return sender; }
    public long getSenderId() { return senderId; }
    public int getSenderRole() { return senderRole; }
}
