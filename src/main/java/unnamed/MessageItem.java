/*
 * Abstract base for one entry in the message lists. The constructor copies the status, id, send
 * time and type out of a PushMessage, and the adapters compare those fields against the TYPE_ and
 * STATUS_ constants. Marking an entry handled is split in two: a subclass reports the changed ids
 * through collectIds, and markHandled passes that batch to the ReadStatusManager singleton.
 */
package unnamed;

import java.util.ArrayList;

public abstract class MessageItem {
	public static final int TYPE_SYSTEM = 1;
	public static final int TYPE_REPLY = 2;
	public static final int TYPE_ANSWER = 3;

	public static final int TYPE_COMMENT = 4;
	public static final int TYPE_ADOPT = 5;
	public static final int TYPE_LIKE = 6;
	public static final int TYPE_FRIEND_FOCUS = 7;
	
	public static final int TYPE_ACCEPT = 8;
	public static final int TYPE_GIFT = 9;
	public static final int TYPE_INVITE = 10;
	public static final int TYPE_NOTICE = 11;
	public static final int TYPE_PAYMENT = 12;
	public static final int TYPE_CHARGE = 13;
	
	public static final int TYPE_REWARD = 14;
	
	public static final int STATUS_NORMAL = 1;
	public static final int STATUS_HIDDEN = 2;

	protected int status;
	protected long postId;
	protected long time;
	protected int type;
	protected ArrayList<MessageItem>children = null;
	
	public MessageItem(PushMessage message) {
		// The PushMessage read flag is stored as status as it is; adapters pass status ==
		// STATUS_NORMAL to updateReadState to style a row.
		status = message.getReaded();
		// postId holds the message id. The adapters load posts by a separate related post id and
		// use this value only in analytics page names.
		postId = message.getMessageId();
		time = message.getMessageSendTime();
		type = message.getMessageType();
	}
	
	public final boolean markHandled() {
		return markHandled(false);
	}
	/**
	 * 将 status 标为 STATUS_NORMAL
	 * @return 标记前 status 已是 STATUS_NORMAL 时返回 false
	 */
	public final boolean markRead() {
		if(this.status == STATUS_NORMAL)
			return false;
		else
			this.status = STATUS_NORMAL;
		return true;
	}
	/**
	 * 收集需要更新的 id，有更新时交给 ReadStatusManager 记录
	 */
	public final boolean markHandled(boolean hide) {
		// Each call builds a fresh list, so ids from earlier calls are not carried over. Nothing
		// reaches ReadStatusManager when collectIds reports no change.
		ArrayList<Long> ids = new ArrayList<Long>();
		boolean updated = collectIds(ids, hide);
		
		if (updated) {
			ReadStatusManager.getInstance().addReadedIds(ids);
		}
		
		return updated;
	}
	/**
	 * 把需要更新状态的 id 放入 ids，返回是否有更新
	 */
	protected abstract boolean collectIds(ArrayList<Long> ids, boolean hide);
	
	public int getStatus() {
		return status;
	}

	public long getPostId() {
		return postId;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}



	public abstract void performClick(MessageUtil messageUtil,boolean startPage);

	
}
