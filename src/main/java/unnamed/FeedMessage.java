/*
 * Turns a push payload's JSON content into a message about someone replying to or upvoting a feed
 * comment. The type from the superclass picks the field set: 13 reads the reply_* keys, and any
 * other type reads the upvote_* keys and the new upvote count. performClick adds the message to
 * the notice list taken from the MessageUtil singleton. collectIds writes its id to the per-user
 * store as read and sets status to 1 only when that write succeeds. getDisplayText builds the list
 * line from the parsed fields.
 */
package unnamed;

import android.content.Context;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Message about a reply to or an upvote of a feed comment
 */

public class FeedMessage extends MessageItem {
    private long feedId;
    private String targetUrl;
    private int userId;
    private String userName;
    private String userPhotoUrl;
    /**
     * Set only for type 13 messages; it stays 0 for upvotes.
     */
    private long replyCommentId;
    private String replyCommentContent;
    /**
     * Holds reply_at for type 13 and upvote_at for every other type.
     */
    private long actionTime;
    private long commentId;
    private String commentContent;

    private long commentAt;
    /**
     * Set only for non-13 types; it stays 0 for replies, which getDisplayText relies on when it
     * picks the upvote wording.
     */
    private int newUpvoteCount;

    public FeedMessage(PushMessage payload) {
        super(payload);
        try {
            String content = payload.getMessageContent();
            JSONObject contentJson = new JSONObject(content);
            // optInt and optString return 0 and "" for missing keys, so an absent field leaves a
            // default value instead of throwing.
            feedId = contentJson.optInt("feed_id");
            if (getType() == 13) {
                userId = contentJson.optInt("reply_user_id");
                userName = contentJson.optString("reply_user_name");
                userPhotoUrl = contentJson.optString("reply_user_photo_url");
                replyCommentId = contentJson.optLong("reply_comment_id");
                replyCommentContent = contentJson.optString("reply_comment_content");
                actionTime = contentJson.optLong("reply_at");
            } else {
                userId = contentJson.optInt("upvote_user_id");
                userName = contentJson.optString("upvote_user_name");
                userPhotoUrl = contentJson.optString("upvote_user_photo_url");
                actionTime = contentJson.optLong("upvote_at");
                newUpvoteCount = contentJson.optInt("new_upvote_count");
            }

            // The comment that was replied to or upvoted is read for both types.
            commentId = contentJson.optLong("comment_id");
            commentContent = contentJson.optString("comment_content");

            commentAt = contentJson.optLong("comment_at");

            targetUrl = contentJson.optString("target_url");
        } catch (Exception e) {
            // If the content is not valid JSON, the error is printed and every parsed field keeps
            // its Java default (0 or null).
            e.printStackTrace();
        }
    }

    @Override
    public void performClick(MessageUtil manager, final boolean topLayer) {
        // The list from the MessageUtil singleton becomes this message's children, and the message
        // is put at its head when topLayer is true, otherwise at its tail.
        children = MessageUtil.getInstance().getNoticeMessages();
        if (topLayer) {
            children.add(0, this);
        } else {
            children.add(this);
        }
    }

    @Override
    protected boolean collectIds(ArrayList<Long> groupIds, final boolean filterByType) {
        boolean hasChange = false;
        // Status 1 means already read, so a read message skips the store write and reports no
        // change.
        if (status != 1) {
            // This message's own id, kept in postId, is appended to whatever ids the caller
            // already put in groupIds, and the whole list is marked read together.
            groupIds.add(postId);
            Context context = LeshangxueApplication.getGlobalContext();
            LoadingPageDao dao = LoadingPageDao.getInstance(context, context.getResources().getString(R
                            .string.db_name),
                    UserInfo.getInstance().getUserId());
            try {
                dao.markMessagesRead(groupIds);
            } catch (Exception e) {
                Logger.logVerbose("MessageFeeds", "set readed error!" + e);
                // On a store failure status stays unchanged and false is returned, so a later call
                // tries again.
                return hasChange;
            }
            hasChange = true;
            status = 1;
        }
        return hasChange;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhotoUrl() {
        return userPhotoUrl;
    }

    public void setUserPhotoUrl(String userPhotoUrl) {
        this.userPhotoUrl = userPhotoUrl;
    }

    public long getReplyCommentId() {
        return replyCommentId;
    }

    public void setReplyCommentId(long replyCommentId) {
        this.replyCommentId = replyCommentId;
    }

    public String getReplyCommentContent() {
        return replyCommentContent;
    }

    public void setReplyCommentContent(String replyCommentContent) {
        this.replyCommentContent = replyCommentContent;
    }

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public String getDisplayText() {
        if (getType() == 14) {
            // Upvotes show the user name plus a count phrase when more than one person upvoted.
            // For example, newUpvoteCount 3 gives the name followed by " 等3人赞了这条评论", while a count
            // of 0 or 1 gives the name followed by "赞了你一下".
            return getUserName() + (getNewUpvoteCount() > 1 ? " 等" + getNewUpvoteCount() + "人赞了这条评论" : "赞了你一下");
        } else {
            // Any other type is shown as a reply addressed to the current user's display name,
            // followed by the reply content.
            return "回复 @" + UserInfo.getInstance().getDisplayName() + "：" + getReplyCommentContent();
        }
    }

    public long getCommentAt() {
        return commentAt;
    }

    public void setCommentAt(long commentAt) {
        this.commentAt = commentAt;
    }

    public int getNewUpvoteCount() {
        return newUpvoteCount;
    }

    public void setNewUpvoteCount(int newUpvoteCount) {
        this.newUpvoteCount = newUpvoteCount;
    }
}
