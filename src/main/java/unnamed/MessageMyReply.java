/*
 * Holds one reply-related message parsed from a PushMessage's JSON content, and marks read the
 * replies that share its post. performClick attaches the reply list from MessageUtil as children.
 * collectIds then walks those children, marks the matching ones read in the database and sets
 * their in-memory status.
 */
package unnamed;

import android.content.Context;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 我的回答消息
 */
public class MessageMyReply extends MessageItem {
	// 回答者信息
	private int replyUserId;
	private String replyUserName;
	private String replyUserPhotoUrl;
	private User.Tag[] tags;

	private long relatedPostId;
	private String thumbnailUrl;
	private String postTitle;// 帖子标题
	private String myContent;// 我的内容text
	private String replyContent;// 回答内容text

	private int serverStatus;
	private int myContentHasImage;// 有图片
	private int commentHasImage;
	private int commentHasAudio;
	private String photoUrl;

	private int reward;// 所得金额
	private int commentNum;// 已评人数

	private long replyCommentIdLong;// 回答者评论ID

	public MessageMyReply(PushMessage message) {
		super(message);
		AppLog.logDebug("MessageMyReply", "jsonstr:" + message);
		// A missing key or bad JSON lands in the catch: fields read before the failure keep their
		// values, the rest stay at their defaults, and no exception reaches the caller.
		try {
			String jsonstr = message.getMessageContent();
			JSONObject jsonObject = new JSONObject(jsonstr);
			replyUserId = jsonObject.getInt("reply_user_id");
			replyUserName = jsonObject.getString("reply_user_name");
			replyUserPhotoUrl = jsonObject.getString("reply_user_photo_url");
			tags = ObtezoUtils.parseReplyUserTags(jsonObject);
			relatedPostId = jsonObject.getLong("post_id");
			thumbnailUrl = jsonObject.getString("thumbnail_url");
			photoUrl = jsonObject.getString("photo_url");
			postTitle = jsonObject.getString("post_title");
			reward = jsonObject.getInt("reward");
			commentNum = jsonObject.getInt("comment_num");
			serverStatus = jsonObject.getInt("status");
			// Comment fields are read only for TYPE_COMMENT. For TYPE_ADOPT only my_content is
			// read, so the other content fields stay null or 0.
			if (type == TYPE_COMMENT) {
				replyCommentIdLong = jsonObject.getLong("reply_comment_id");
				myContent = jsonObject.getString("my_content");
				replyContent = jsonObject.getString("reply_content");
				myContentHasImage = jsonObject.getInt("my_content_has_image");
				commentHasImage = jsonObject.getInt("comment_has_image");
				// Read through a helper given 0 as a default, unlike the getInt calls, which throw
				// when the key is absent.
				commentHasAudio = ObtezoUtils.getJsonInt(jsonObject, "comment_has_audio", 0);
			}
			if (type == TYPE_ADOPT) {
				myContent = jsonObject.getString("my_content");
			}
		} catch (Exception e) {
			AppLog.logVerbose("MessgeMyReply", "error, " + e);
		}
	}

	@Override
	public void performClick(MessageUtil msgUtil, boolean isMyReplyMessage) {
		// The children list comes from msgUtil, and this message is added to it: at the head when
		// isMyReplyMessage is true, otherwise at the tail.
		children = msgUtil.getReplyMessages();

		if (isMyReplyMessage) {
			children.add(0, this);
		} else {
			children.add(this);
		}
	}

	@Override
	protected boolean collectIds(ArrayList<Long> ids, boolean allTrue) {
		boolean hasUnreadMessage = false;
		if (status != 1) {
			for (int i = 0; i < children.size(); ++i) {
				MessageMyReply reply = (MessageMyReply) children.get(i);
				boolean predicate = this.relatedPostId == reply.getRelatedPostId() && reply.getStatus() == 0;
				if (allTrue) {
					predicate &= (this.replyUserId == reply.getReplyUserId());
				}
				if (predicate) {
					// This adds the child's inherited postId, not relatedPostId, which is used only for
					// grouping by post.
					ids.add(reply.postId);
				}
			}
			final Context context = LeshangxueApplication.getGlobalContext();
			AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(context,
					context.getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId());
			try {
				// ids may already hold the caller's entries, and the whole list is marked. A
				// failure here returns false and leaves every status unchanged.
				databaseHelper.markMessagesRead(ids);
			} catch (Exception e) {
				AppLog.logVerbose("MessageMyReply", "set readed error!" + e);
				return hasUnreadMessage;
			}
			// This pass does not check status, so every child on the same post (and same user with
			// allTrue) ends at status 1.
			for (int i = 0; i < children.size(); ++i) {
				MessageMyReply reply = (MessageMyReply) children.get(i);
				if (this.relatedPostId == reply.relatedPostId) {
					if (allTrue) {
						if (this.replyUserId == reply.getReplyUserId()) {
							reply.status = 1;
						}
					} else {
						reply.status = 1;
					}
				}
			}
			hasUnreadMessage = true;
		}
		return hasUnreadMessage;
	}

	public int getReplyUserId() {
		return replyUserId;
	}

	public String getReplyUserName() {
		return replyUserName;
	}

	public String getReplyUserPhotoUrl() {
		return replyUserPhotoUrl;
	}

	public long getRelatedPostId() {
		return relatedPostId;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getPostTitle() {
		return postTitle;
	}

	public long getReplyCommentId() {
		return replyCommentIdLong;
	}

	public String getMyContent() {
		return myContent;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public int getMyContentHasImage() {
		return myContentHasImage;
	}

	public int getCommentHasImage() {
		return commentHasImage;
	}

	public int getCommentHasAudio() {
		return commentHasAudio;
	}

	public int getReward() {
		return reward;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public int getServerStatus() {
		return serverStatus;
	}

	public User.Tag[] getTags() {
		return tags;
	}
}
