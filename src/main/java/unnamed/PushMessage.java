/*
 * Represents a pushed message parsed from a JSON string: id, type, push type, send time, raw
 * content, a read flag, a display type and an optional post id found inside the content. Messages
 * compare by send time through Comparable, so sorting a list of them puts the oldest first.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收后台推送消息
 */
public class PushMessage implements Comparable {
	/**
	 * Keeps only the low eight bits of message_type_compat.
	 */
	public static final int MASK = 0xFF;
	
	/**
	 * Starts at 1, the same fallback used when the content has no display_type.
	 */
	private int displayType = 1;
	
	private static final int UNUSED_FLAG = 1;
	
	// push message related
	private long messageId;
	private int messageType;
	private int pushType;


	private long messageSendTime;
	private String messageContent;
	
	/**
	 * The JSON constructor never sets this; it starts at 0 and changes only through setReaded.
	 */
	private int readed;
	
	private long postId;
	
	
	/**
	 * Casts its argument, so comparing with anything that is not a PushMessage throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareSendTime((PushMessage) another);
	}

	public PushMessage() {

	}

	public PushMessage(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			int messageType = json.getInt("message_type");
			// A positive low byte of message_type_compat replaces message_type; e.g. 0x105 masks
			// to 5 and wins, while 0x100 masks to 0 and leaves message_type in place.
			int messageTypeCompt = json.optInt("message_type_compat")&MASK;
			if(messageTypeCompt > 0) {
				messageType = messageTypeCompt;
			}
			long messageId = json.getLong("message_id");
			long messageSendTime = json.getLong("message_sent_time");
			String messageContent = json.getString("message_content");
			int pushType = json.optInt("push_type");
			// message_content must itself be a JSON object string; it is parsed for post_id and
			// display_type but stored as the raw string.
			JSONObject jsonContent = new JSONObject(messageContent);
			if(jsonContent.has("post_id")) {
				setPostId(jsonContent.getLong("post_id"));
			}
			// Every read that can throw comes before these setters, so a JSONException leaves
			// every field at its default.
			setMessageId(messageId);
			setMessageSendTime(messageSendTime);
			setMessageContent(messageContent);
			setPushType(pushType);
			setDisplayType(jsonContent.optInt("display_type", 1));
			setMessageType(messageType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPostId(long postId) {
		this.postId = postId;
	}
	
	public long getPostId() {
		return postId;
	}

	public int getReaded(){
		return readed;
	}
	public void setReaded(int readed) {
		this.readed = readed;
	}
	
	public long getMessageId() {
		return messageId;
	}

	public int getMessageType() {
		return messageType;
	}

	public long getMessageSendTime() {
		return messageSendTime;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;

	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}



	public void setMessageSendTime(long messageSendTime) {
		this.messageSendTime = messageSendTime;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public int getPushType() {
		return pushType;
	}
	
	public void setPushType(int pushType) {
		this.pushType = pushType;
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	@Override
	public String toString() {
		return "messageId: " + messageId + ", messageType: " + messageType
				+ ", messageSendTime: " + messageSendTime + ", messageContent: "
				+ messageContent + ", readed:" + readed;
	}

	/**
	 * Equal send times give 0 regardless of message id; e.g. times 100 and 200 give -1 for the
	 * first and 1 for the second.
	 */
	public int compareSendTime(PushMessage another) {
		if (getMessageSendTime() > another.getMessageSendTime()) {
			return 1;
		} else if (getMessageSendTime() == another.getMessageSendTime()) {
			return 0;
		} else {
			return -1;
		}
	}

}
