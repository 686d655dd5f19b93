/*
 * Turns a push payload into a message about a reply on the user's question post, holding the
 * replier, the comment and the post details. The ObtezoUtils getters fill in defaults, -1 for most
 * numbers. performClick places the message into the manager's system message list. collectIds then
 * writes as read, in one store call, every unread message in that list on the same post, limited
 * to the same replier when together is set. If that write succeeds, it sets status 1 on every
 * matching message.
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

public class MyQuestionMessage extends MessageItem {

    // who
    private String replyUserName;
    private int replyUserId;
    private String replyUserPhotoUrl;

    /**
     * Parsed separately from the payload by parseReplyUserTags.
     */
    private User.Tag[] tags;

    // what
    private String commentContent;
    private int commentHasImage;
    private int commentHasAudio;

    // where
    private long relatedPostId;
    private String thumbnailUrl;
    private String photoUrl;
    private String postTitle;
    private String questionContent;
    private int publishTime;

    private int reward;
    private int commentNum;
    /**
     * Taken from the payload's "status" key and kept apart from the inherited status field, which
     * collectIds uses for read state.
     */
    private int serverStatus;

    public MyQuestionMessage(PushMessage payload) {
        super(payload);
        try {
            String content = payload.getMessageContent();
            JSONObject contentJson = new JSONObject(content);

            replyUserName = ObtezoUtils.getJsonString(contentJson, "reply_user_name", "");
            replyUserId = ObtezoUtils.getJsonInt(contentJson, "reply_user_id", -1);
            // Passing the still-null field as the default means a missing key leaves it null.
            replyUserPhotoUrl = ObtezoUtils.getJsonString(contentJson, "reply_user_photo_url", replyUserPhotoUrl);
            tags = ObtezoUtils.parseReplyUserTags(contentJson);

            commentContent = ObtezoUtils.getJsonString(contentJson, "comment_content", commentContent);
            commentHasImage = ObtezoUtils.getJsonInt(contentJson, "comment_has_image", -1);
            commentHasAudio = ObtezoUtils.getJsonInt(contentJson, "comment_has_audio", -1);

            relatedPostId = ObtezoUtils.getJsonLong(contentJson, "post_id", -1L);
            thumbnailUrl = ObtezoUtils.getJsonString(contentJson, "thumbnail_url", thumbnailUrl);

            photoUrl = ObtezoUtils.getJsonString(contentJson, "photo_url", photoUrl);
            postTitle = ObtezoUtils.getJsonString(contentJson, "post_title", postTitle);
            publishTime = ObtezoUtils.getJsonInt(contentJson, "publish_time", -1);

            reward = ObtezoUtils.getJsonInt(contentJson, "reward", -1);
            commentNum = ObtezoUtils.getJsonInt(contentJson, "comment_num", -1);
            serverStatus = ObtezoUtils.getJsonInt(contentJson, "status", -1);

        } catch (Exception e) {
            // After a parse error, fields read before the failure keep their values and later ones
            // keep Java defaults (null or 0), not the -1 defaults.
            Logger.logVerbose("MessageMyQuestion", "error: " + e);
        }
    }

    @Override
    public void performClick(MessageUtil manager, final boolean clicked) {
        // The manager's system list becomes children, and this message goes to its front when
        // clicked is true, otherwise to its end.
        children = manager.getSystemMessages();
        if (clicked) {
            children.add(0, this);
        } else {
            children.add(this);
        }
    }

    @Override
    protected boolean collectIds(ArrayList<Long> messageGroupIds, final boolean together) {
        boolean hasChange = false;

        // Status 1 means read, and a read message returns false without touching the store.
        // collectIds relies on children being filled, as performClick does.
        if (status != 1) {
            // All messages on the same post as this one, including this one.
            for (int index = 0; index < children.size(); index++) {
                // Every child must be a MyQuestionMessage, otherwise this cast throws.
                MyQuestionMessage message = (MyQuestionMessage) children.get(index);
                // if this data has not been read by the client, mark as read
                boolean result = (relatedPostId == message.getRelatedPostId()) && (message
                        .getStatus() == 0);
                // For example, with together set and this replier's id 7, a message on the same
                // post from replier 9 is skipped.
                if (together) {
                    result &= replyUserId == message.getReplyUserId();
                }
                if (result) {
                    // The id stored in the message's postId is what the store marks read.
                    messageGroupIds.add(message.postId);
                }
                Logger.logDebug("MessageMyQuestion", " userId " + replyUserId + " parent " +
                        message.getReplyUserId() + " istogether " + result);
            }
            Context context = LeshangxueApplication.getGlobalContext();
            LoadingPageDao dao = LoadingPageDao.getInstance(context, context.getResources().getString(R
                            .string.db_name),
                    UserInfo.getInstance().getUserId());
            try {
                // All collected ids are written in a single call.
                dao.markMessagesRead(messageGroupIds);
            } catch (Exception e) {
                Logger.logVerbose("MessageMyQuestion", "set readed error!" + e);
                // On failure no status changes and false is returned, so a later call tries again.
                return hasChange;
            }
            for (int index = 0; index < children.size(); index++) {
                MyQuestionMessage message = (MyQuestionMessage) children.get(index);
                // This second pass sets status 1 on every matching message, including ones that
                // were already read and this message itself, because it is in children.
                boolean result = relatedPostId == message.getRelatedPostId();
                if (together) {
                    result &= replyUserId == message.getReplyUserId();
                }
                if (result) {
                    message.status = 1;
                }
            }
            hasChange = true;
        }
        return hasChange;
    }

    public String getReplyUserName() {
        return replyUserName;
    }

    public int getReplyUserId() {
        return replyUserId;
    }

    public String getReplyUserPhotoUrl() {
        return replyUserPhotoUrl;
    }

    @Override
    public long getTime() {
        // Returns the time field inherited from MessageItem.
        return time;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public String getQuestionContent() {
        return questionContent;
    }

    public int getCommentHasImage() {
        return commentHasImage;
    }

    public int getCommentHasAudio() {
        return commentHasAudio;
    }

    public long getRelatedPostId() {
        return relatedPostId;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public User.Tag[] getTags() {
        return tags;
    }

    public void setTags(User.Tag[] tags) {
        this.tags = tags;
    }
}
