/*
 * Holds one system message parsed from a PushMessage's JSON content: title and body, a target id
 * and URL for routing, share data, preview and popup images, and an optional feed id. Which keys
 * are read depends on the inherited type: friend-focus, type 9, and types 1, 11 and 12 each read
 * their own set. ActivityRouter reads the target, related post, URL, share and feed fields to
 * build its Intent. collectIds marks this single message read.
 */
package unnamed;

import android.content.Context;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 系统消息
 */
public class MessageSystem extends MessageItem {

	public static final int TYPE_ACTIVITY = 1;
	public static final int TYPE_PROMOTION = 2;
	public static final int TYPE_FEED = 4;
	public static final int TYPE_ANNOUNCE = 3;

	private int userId;
	private String userName;
	private String userPhotoUrl;

	private String title;// 消息标题
	private String content;// 消息内容
	/**
	 * 0 when target_activity_id is absent, which ActivityRouter sends to MainActivity through its
	 * default case.
	 */
	private int targetActivityId;// 目标Activity
	private String targetUrl;
	private String photoUrl;// 用户头像

	// 分享相关
	private String shareTitle;
	private String shareContent;
	private String shareImage;
	private String shareTargetUrl;

	private int share;

	// 活动预览图url
	private String previewImage;
	// 活动详情图
	private String detailImage;
	private int detailImageWidth;
	private int detailImageHeight;
	private String optUserName;
	private String optUserPhoto;
	private int displayType;// 显示类型
	private int popupDisplayActivity;// 弹出框显示页面
	/**
	 * SummaryItem is reused here: name holds the image URL, count its width and total its height.
	 */
	private SummaryItem popupImage;// 弹出框显示图片
	//feed相关
	private long feedId;
	private long relatedPostId;

	public MessageSystem(PushMessage message) {
		super(message);
		// A missing required key or bad JSON is caught and logged, and every field after the
		// failure keeps its default.
		try {
			String jsonstr = message.getMessageContent();
			JSONObject jsonObject = new JSONObject(jsonstr);
			if (type == TYPE_FRIEND_FOCUS) {
				userId = jsonObject.getInt("user_id");
				userName = jsonObject.getString("user_name");
				userPhotoUrl = jsonObject.getString("user_photo_url");
			} else if (type == 1|| type == 11|| type == 12 ) {
				content = jsonObject.getString("content");
				title = jsonObject.getString("title");
				if (jsonObject.has("target_activity_id")) {
					targetActivityId = jsonObject.getInt("target_activity_id");
				}
				if (jsonObject.has("target_url")) {
					targetUrl = jsonObject.getString("target_url");
				}
				if (jsonObject.has("post_id")) {
					// relatedPostId stays 0 when the key is absent. The router only forwards POST_ID
					// when it is above 0.
					relatedPostId = jsonObject.getLong("post_id");//消息中不存在时默认为0
				}
				// For absent keys, optString gives an empty string rather than null and optInt
				// gives 0.
				previewImage = jsonObject.optString("preview_image");
				detailImage = jsonObject.optString("detail_image");
				detailImageWidth = jsonObject.optInt("detail_image_width");
				detailImageHeight = jsonObject.optInt("detail_image_height");
				optUserName = jsonObject.optString("opt_user_name");
				optUserPhoto = jsonObject.optString("opt_user_photo");
				share = jsonObject.optInt("share");

				shareTitle = jsonObject.optString("share_title", "");
				shareContent = jsonObject.optString("share_content", "");
				shareImage = jsonObject.optString("share_image", "");
				shareTargetUrl = jsonObject.optString("share_target_url", "");
				// display_type defaults to 1 when missing.
				displayType = jsonObject.optInt("display_type", 1);
				// Only a JSON object fills the popup fields; any other value leaves popupImage
				// null and popupDisplayActivity 0.
				if (jsonObject.has("popup_image")) {
					JSONObject imageObject = jsonObject.optJSONObject("popup_image");
					if (imageObject != null) {
						popupDisplayActivity = imageObject.optInt("display_activity");
						popupImage = new SummaryItem();
						popupImage.setName(imageObject.optString("image_url"));
						popupImage.setCount(imageObject.optInt("image_width"));
						popupImage.setTotal(imageObject.optInt("image_height"));
					}
				}
				// 活动跳转参数
				if (jsonObject.has("target_activity_args")) {
					// target_activity_args is itself a JSON string, parsed a second time to reach
					// feed_id. If it is not valid JSON, the exception only loses feedId, because
					// every other field of this branch is already set.
					String targetActivityArgs = jsonObject.getString("target_activity_args");
					if (targetActivityArgs != null) {
						JSONObject argsObj = new JSONObject(targetActivityArgs);
						if (argsObj.has("feed_id")) {
							feedId = argsObj.getLong("feed_id");
						}
					}
				}
			} else if (type == 9) {
				// Type 9 reads only title, content and an optional user_photo_url, which goes into
				// photoUrl.
				content = jsonObject.getString("content");
				title = jsonObject.getString("title");
				if (jsonObject.has("user_photo_url")) {
					photoUrl = jsonObject.getString("user_photo_url");
				}
			}
		} catch (Exception e) {
			AppLog.logVerbose("MessageSystem", "error," + e);
		}
	}

	@Override
	public void performClick(MessageUtil msgUtil, boolean isMyReplyMessage) {
		// Uses the like-message list from msgUtil as children, placing this message at the head or
		// the tail.
		children = msgUtil.getLikeMessages();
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
			ids.add(postId);
			// 设置消息已读
			final Context context = LeshangxueApplication.getGlobalContext();
			AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(context,
					context.getResources().getString(com.obtezo.toptutor.R.string.db_name),
					UserInfo.getInstance().getUserId());
			try {
				databaseHelper.markMessagesRead(ids);
			} catch (Exception e) {
				AppLog.logVerbose("MessageSystem", "set readed error!" + e);
				return hasUnreadMessage;
			}
			// 设置当前消息已读
			status = 1;
			hasUnreadMessage = true;
		}
		return hasUnreadMessage;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPhotoUrl() {
		return userPhotoUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getTargetActivityId() {
		return targetActivityId;
	}

	public void setTargetActivityId(int targetActivityId) {
		this.targetActivityId = targetActivityId;
	}

	/**
	 * Distinct from the inherited postId, which ActivityRouter sends as MESSAGE_ID.
	 */
	public long getRelatedPostId() {
		return relatedPostId;
	}

	/**
	 * This sets relatedPostId, not the inherited postId used as MESSAGE_ID.
	 */
	public void setRelatedPostId(long postId) {
		this.relatedPostId = postId;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getShareContent() {
		return shareContent;
	}

	public String getShareImage() {
		return shareImage;
	}

	public String getShareTargetUrl() {
		return shareTargetUrl;
	}

	public int getShare() {
		return share;
	}

	public String getShareTitle() {
		return shareTitle;
	}

	public String getPreviewImage() {
		return previewImage;
	}

	public void setPreviewImage(String previewImage) {
		this.previewImage = previewImage;
	}

	public String getDetailImage() {
		return detailImage;
	}

	public void setDetailImage(String detailImage) {
		this.detailImage = detailImage;
	}

	public int getDetailImageWidth() {
		return detailImageWidth;
	}

	public void setDetailImageWidth(int detailImageWidth) {
		this.detailImageWidth = detailImageWidth;
	}

	public int getDetailImageHeight() {
		return detailImageHeight;
	}

	public void setDetailImageHeight(int detailImageHeight) {
		this.detailImageHeight = detailImageHeight;
	}

	public String getOptUserName() {
		return optUserName;
	}

	public void setOptUserName(String optUserName) {
		this.optUserName = optUserName;
	}

	public String getOptUserPhoto() {
		return optUserPhoto;
	}

	public void setOptUserPhoto(String optUserPhoto) {
		this.optUserPhoto = optUserPhoto;
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public int getPopupDisplayActivity() {
		return popupDisplayActivity;
	}

	public void setPopupDisplayActivity(int popupDisplayActivity) {
		this.popupDisplayActivity = popupDisplayActivity;
	}

	/**
	 * Null unless popup_image held a JSON object.
	 */
	public SummaryItem getPopupImage() {
		return popupImage;
	}

	public void setPopupImage(SummaryItem popupImage) {
		this.popupImage = popupImage;
	}

	public long getFeedId() {
		return feedId;
	}
}
