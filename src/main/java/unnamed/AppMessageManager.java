/*
 * Turns each raw push payload into stored messages, in-app events and system notifications for the
 * signed-in user. processReceivedMessage parses the JSON envelope and its nested content,
 * acknowledges receipt to the server, and stores the message through LoadingPageDao. It then hands
 * the message to a per-type process method. Those methods fill the instance field currentMessage
 * and append it to the static pendingMessages list, and the queued entries are shown when
 * flushPendingMessages runs. Entries with a photo URL are shown after BitmapLoadTask downloads the
 * image, and types 3, 4 and 5 can also broadcast the affected post id.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.activity.MessageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDiscusBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ViewFriendsActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 消息管理模块。收到和消息，验证，并且处理结果反馈到UI界面
 */

public class AppMessageManager {

    private static final String TAG = "AppMessageManager";

    /**
     * Threshold for flushPendingMessages: a queue longer than this, 11 entries or more, is
     * collapsed into one unread-count notification.
     */
    public static final int MAX_PENDING_MESSAGES = 10;

    /**
     * Guards the lazy creation of both pendingMessages and instance in getInstance.
     */
    static final Object LOCK = new Object();

    /**
     * Shared queue of notifications waiting to be shown. The process methods fill it and
     * flushPendingMessages empties it. It is created only inside getInstance, so it is null until
     * that has run.
     */
    public static ArrayList<PendingMessage> pendingMessages;

    static AppMessageManager instance;

    /**
     * Last unread count read from the database; only hasUnreadMessages refreshes it.
     */
    public static int unreadCount;

    /**
     * Notification being built for the message now in processReceivedMessage. A new object is
     * created on each call, and the per-type handlers append text to it and add it to
     * pendingMessages.
     */
    PendingMessage currentMessage;

    /**
     * Creates the queue and the single instance on first use, under LOCK; both return paths give
     * the same instance.
     */
    public static AppMessageManager getInstance() {

        synchronized (LOCK) {
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<PendingMessage>();
            }
            if (instance == null) {
                instance = new AppMessageManager();
            } else {
                return instance;
            }
        }
        return instance;
    }

    /**
     * Sends an in-process broadcast with no extras, so only receivers registered with
     * LocalBroadcastManager in this app see it.
     */
    private void notifyNewMessage(Context context) {
        Intent intent = new Intent("MESSAGEUTIL_HAS_NEW_MESSAGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Types 3 and 4 are dropped when reply_user_id equals the current user's id, and all other
     * types are kept. Example: type 4 with reply_user_id 42 and userID 42 gives false. Unparseable
     * content for type 3 or 4 throws, is logged, and also yields false.
     */
    private boolean shouldKeepMessage(PushMessage msg) {
        boolean result = false;
        try {
            if (msg.getMessageType() == 3 || msg.getMessageType() == 4) {
                if (new JSONObject(msg.getMessageContent()).getInt("reply_user_id") == UserInfo.getInstance().userID) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            Logger.logDebug("filterMessage", "error, " + e);
        }
        return result;
    }

    /**
     * pushType 0 or 1 sets notification to 1, and any other value sets it to 0. sendback requests
     * a server acknowledgement. Every failure is caught and logged, so the caller gets no signal
     * of errors.
     */
    public void processReceivedMessage(String receivedMsg, boolean sendback, int pushType) {
        Context context = LeshangxueApplication.getGlobalContext();
        try {
            int notification = (pushType == 0 || pushType == 1) ? 1 : 0;
            currentMessage = new PendingMessage();
            long post_id = 0;

            Intent intent = new Intent();

            LoadingPageDao dao = LoadingPageDao.getInstance(context, "video_storage", UserInfo.getInstance().userID);
            // The database is counted once here and released in the inner finally, so the two
            // calls stay paired even when parsing throws or the method returns early.
            dao.getCountedDatabase(true);

            try {
                Logger.logDebug("recieved_message", "receivedContent:" + receivedMsg);
                JSONObject receivedContent = new JSONObject(receivedMsg);
                PushMessage msg = new PushMessage();

                // A missing message_type, message_id, message_sent_time or message_content throws,
                // which skips storage and all handlers.
                int messageType = receivedContent.getInt("message_type");
                long messageId = receivedContent.getLong("message_id");
                long messageSentTime = receivedContent.getLong("message_sent_time");
                String messageContent = receivedContent.getString("message_content");
                // optInt yields 0 when push_type is absent.
                int push_type = receivedContent.optInt("push_type");

                // Test if current post_id is associated to the message content
                JSONObject json = new JSONObject(messageContent);
                if (json.has("post_id")) {
                    msg.setPostId(json.getLong("post_id"));
                }

                // Media tags go into currentMessage.content before any handler appends the text.
                // An image plus audio comment therefore reads "[图片][语音]" followed by the body.
                if (json.optInt("comment_has_image", 0) == 1) {
                    currentMessage.content += "[图片]";
                }

                if (json.optInt("comment_has_audio", 0) == 1) {
                    currentMessage.content += "[语音]";
                }

                msg.setMessageId(messageId);
                msg.setMessageType(messageType);
                msg.setMessageSendTime(messageSentTime);
                msg.setMessageContent(messageContent);
                msg.setPushType(push_type);

                // The acknowledgement is sent before the target check, so messages addressed to
                // another user are acknowledged too.
                if (sendback) {
                    markReceiveMessage(msg.getMessageId(), msg.getPushType());
                }

                if (receivedContent.has("message_target_id")) {
                    int targetID = receivedContent.getInt("message_target_id");
                    Logger.logDebug("message_target_id", "targetID:" + targetID + ", userId:" + UserInfo.getInstance().userID);
                    // A message for someone else is stored under its target id and processing
                    // stops. With userID 42 and targetID 7, or with userID 0 and targetID 7, it is
                    // inserted for 7 and the method returns. A targetID of 0 or below, or one
                    // equal to the user's id, continues below.
                    if ((UserInfo.getInstance().userID > 0 && targetID != UserInfo.getInstance().userID && targetID > 0)
                            || (UserInfo.getInstance().userID <= 0 && targetID > 0)) {
                        dao.insertMessage(msg, false, targetID, notification);
                        // Returning here skips the handlers and the POST_ID broadcast; the finally
                        // block still releases the database.
                        return;
                    }
                }

                /** Filter the unsuitable message like the replies to myself */
                Logger.logDebug("AppMessageManager", "msg:" + msg);
                boolean shouldKeepMessage = shouldKeepMessage(msg);
                // Kept messages are stored with true and target -1. Dropped ones are not stored,
                // but they still reach the handlers below.
                if (shouldKeepMessage) {
                    dao.insertMessage(msg, true, -1, notification);
                }

                // add extra info before sending of the broadcast
                switch (msg.getMessageType()) {
                    // Type 3 falls through into the photo lookup unless the reply is the user's
                    // own. Types not listed leave imageUrl null, so their notifications are shown
                    // without a download.
                    case 3:
                        // a reply by the user himself gets no sender photo
                        if (new JSONObject(messageContent).getInt("reply_user_id") == UserInfo.getInstance().getUserId()) {
                            break;
                        }
                    case 4:
                    case 5:
                    case 1:
                    case 7:
                    case 9:
                        // reply_user_photo_url wins over user_photo_url. A non-empty URL later
                        // makes dispatchMessage download the image before showing the
                        // notification.
                        if (json.has("reply_user_photo_url")) {
                            currentMessage.imageUrl = json.getString("reply_user_photo_url");
                        } else if (json.has("user_photo_url")) {
                            currentMessage.imageUrl = json.getString("user_photo_url");
                        }
                        break;
                }

                // Types 1, 5, 7 and 9 always dispatch an item and broadcast. Type 3 does so inside
                // processPostReply, and only for replies by others. Type 4 does so only when the
                // message was kept. Types 2, 6 and 8 queue no notification.
                switch (msg.getMessageType()) {
                    case 1:
                        processSystemMsg(msg.getMessageId(), msg.getMessageContent(), dao, intent, context, sendback);
                        MessageUtil.getInstance().dispatchItem(new MessageSystem(msg), true);
                        notifyNewMessage(context);
                        break;
                    case 7:
                        processFollowed(msg.getMessageId(), msg.getMessageContent(), context, sendback);
                        MessageUtil.getInstance().dispatchItem(new MessageSystem(msg), true);
                        notifyNewMessage(context);
                        break;
                    case 3:
                        // The handlers for types 3, 4 and 5 return 0 on failure, which suppresses
                        // the POST_ID broadcast below.
                        post_id = processPostReply(msg, dao, intent, context, sendback);
                        break;
                    case 4:
                        post_id = processReplyToReply(msg.getMessageId(), msg.getMessageContent(), dao, context, sendback);
                        if (shouldKeepMessage) {
                            MessageUtil.getInstance().dispatchItem(new MessageMyReply(msg), true);
                            notifyNewMessage(context);
                        }
                        break;
                    case 6:
                        processReplyToRepliedPost(msg.getMessageContent(), dao, context, sendback);
                        break;
                    case 5:
                        post_id = processAccepted(msg.getMessageId(), msg.getMessageContent(), dao, context, sendback);
                        MessageUtil.getInstance().dispatchItem(new MessageMyReply(msg), true);
                        notifyNewMessage(context);
                        break;
                    case 2:
                        break;
                    case 8:
                        processHasNewTaskCompleted(msg.getMessageContent(), context, sendback, messageSentTime);
                        break;
                    case 9:
                        processFriendNotice(msg.getMessageId(), msg.getMessageContent(), context, sendback);
                        MessageUtil.getInstance().dispatchItem(new MessageSystem(msg), true);
                        notifyNewMessage(context);
                        break;
                    default:
                        Logger.logVerbose(TAG, "Getting an abnormal message type: " + messageType);
                }
            } catch (Exception e) {
                // Parse errors from the envelope land here; the handlers catch their own
                // exceptions instead.
                Logger.logVerbose(TAG + " operating db", e.toString());
            } finally {
                dao.releaseAndCloseIfIdle(true);
            }

            // broadcast message if needed (post id)
            if (post_id != 0) {
                Logger.logDebug(TAG, "sending broadcast post id is " + post_id);
                // This is the intent passed into processPostReply, so for type 3 it also carries
                // COMMENT_NUM.
                intent.putExtra("POST_ID", post_id);
                BroadcastSender.broadcastIntent(intent, context);
            }
        } catch (Exception e) {
            Logger.logDebug(TAG + " processing received message", e.toString());
        }
    }

    public boolean hasUnreadMessages() {
        // Also refreshes the static unreadCount as a side effect.
        unreadCount = LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID).countUnreadReceivedMessages();
        return unreadCount > 0;
    }

    /**
     * Description: Reports the receipt of a message to the server
     */
    private void markReceiveMessage(long messageId, int pushType) {

        // Fire-and-forget: either outcome is only logged, and a failed acknowledgement is not
        // retried.
        NetworkManager2.getInstance().markMessageReceived(messageId, pushType, new ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                Logger.logVerbose(AppMessageManager.class.getSimpleName(), "markReceiveMessage request ERROR");
            }

            @Override
            public void onSuccess(String response) {
                Logger.logDebug("send_feedback_msg_recieve", "res:" + response);
            }
        });

    }

    /**
     * Description: Parse the string
     */
    private Question parseQuestionMessage(PushMessage message) {
        try {
            JSONObject valueFinder = new JSONObject(message.getMessageContent());
        } catch (Exception e) {
        }
        return null;
    }

    private Banner2 parseCommentReply(PushMessage message) {
        Banner2 reply = new Banner2();
        try {
            String content = message.getMessageContent();
            JSONObject json = new JSONObject(content);

            reply.setDescription(json.getString("my_comment"));
            reply.setLinkUrl(json.getString("photo_url"));
            reply.setStartTime(json.getLong("post_id"));
            reply.setButtonText(json.getString("post_title"));
            reply.setEndTime(json.getLong("reply_comment_id"));
            reply.setTag(json.getString("reply_content"));
            reply.setType(json.getInt("reply_user_id"));
            reply.setTitle(json.getString("reply_user_name"));
            reply.setSubtitle(json.getString("reply_user_photo_url"));
            reply.setImageUrl(json.getString("thumbnail_url"));
        } catch (Exception e) {

        }
        return reply;
    }

    private PostMessage parsePostMessage(PushMessage message) {

        PostMessage postMessage = new PostMessage();

        try {
            String content = message.getMessageContent();

            JSONObject json = new JSONObject(content);

            postMessage.setCommentNum(json.getInt("comment_num"));
            postMessage.setPhotoUrl(json.getString("photo_url"));
            postMessage.setPostId(json.getLong("post_id"));
            postMessage.setPostTitle(json.getString("post_title"));
            postMessage.setPublishTime(json.getString("publish_time"));
            postMessage.setReward(json.getInt("reward"));
            postMessage.setStatus(json.getInt("status"));
            postMessage.setThumbnailUrl(json.getString("thumbnail_url"));
        } catch (Exception e) {
        }

        return postMessage;
    }

    private int processQuestionAnswer(String content, LoadingPageDao dao) {
        int solved = 2;
        try {
            JSONObject json = new JSONObject(content);
            long search_id = json.getLong("image_search_id");
            solved = json.getInt("is_figured_out");
            int costTime = json.getInt("cost_time");
            Question question = new Question();
            question.setSearchId(search_id);
            question.setCostTime(costTime);
            question.updateStatus(2 - solved);

            dao.updateQuestionByType(question, 2);

            if (costTime > 0) {
                dao.updateQuestionByType(question, 3);
            }

            QuestionCache.addAnswerQuestion(question);
        } catch (Exception e) {
            Logger.logVerbose(TAG, "processQuestionAnswer: " + e.toString());
        }
        return solved;
    }

    /**
     * Reads title, content, need_to_enter_message_center and need_store; if any one is missing it
     * throws and nothing is queued. Only need_to_enter_message_center equal to 1 saves a
     * notification record and queues currentMessage. Other values leave the queue unchanged.
     */
    private void processSystemMsg(long messageId, String content, LoadingPageDao dao, Intent intent, Context context, boolean shouldDraw) {
        try {
            String title, content_str = "";
            int needEnterMessageCenter = 0, store = 0;
            JSONObject system_msg = new JSONObject(content);

            title = system_msg.getString("title");
            content_str = system_msg.getString("content");
            needEnterMessageCenter = system_msg.getInt("need_to_enter_message_center");
            store = system_msg.getInt("need_store");

            if (system_msg.has("target_activity_id")) {
                int target_id = system_msg.getInt("target_activity_id");
                // Independently of queuing, target_activity_id 35 stores a preference flag of 1.
                if (target_id == 35) {
                    PreferenceStore.getInstance().putInt("whiteborad_has_quality_course", 1).applyChanges();
                }
            }

            String target_url = "";

            if (system_msg.has("target_url")) {
                target_url = system_msg.getString("target_url");
            }

            // Stays 0 when absent. Both dispatch paths treat a postId of 0 as no post and show
            // the general notification.
            long post_id = 0;
            if (system_msg.has("post_id")) {
                post_id = system_msg.getLong("post_id");
            }

            if (needEnterMessageCenter == 1) {
                LoadingPageDao.getDefaultInstance().saveNotification(1, -1, -1, "", title, content_str, 26);
                currentMessage.type = 1;
                currentMessage.title = title;
                currentMessage.targetActivity = MessageActivity.class;
                currentMessage.content += content_str;
                currentMessage.postId = post_id;
                AppMessageManager.pendingMessages.add(currentMessage);
            }
        } catch (Exception e) {
            Logger.logVerbose(TAG, "processSystemMsg: " + e.toString());
        }
    }

    /**
     * Once title and content parse, friend notices are always saved and queued. A postId of -1
     * routes them to the general notification. Only JSONException is caught here.
     */
    private void processFriendNotice(long messageId, String content, Context context, boolean shouldDraw) {
        try {
            JSONObject system_msg = new JSONObject(content);
            String title = system_msg.getString("title");
            String content_str = system_msg.getString("content");

            LoadingPageDao.getDefaultInstance().saveNotification(1, -1, -1, "", title, content_str, 26);
            currentMessage.type = 1;
            currentMessage.title = title;
            currentMessage.targetActivity = ViewFriendsActivity.class;
            currentMessage.content += content_str;
            currentMessage.postId = -1;
            AppMessageManager.pendingMessages.add(currentMessage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a Post from the reply content. For a reply by another user it saves a notification
     * record, queues currentMessage, updates the post status and dispatches a MyQuestionMessage.
     * In both cases the stored reply count is updated and post_id is returned, and any exception
     * returns 0.
     */
    private long processPostReply(PushMessage msg, LoadingPageDao dao, Intent intent, Context context, boolean shouldDraw) {
        try {
            long post_id = 0;
            int replier_id = 0;
            String content = msg.getMessageContent();
            JSONObject json = new JSONObject(content);
            Post post = new Post();
            post_id = json.getLong("post_id");
            replier_id = json.getInt("reply_user_id");

            if (json.has("shared_url")) {
                post.setShared_url(json.getString("shared_url"));
            } else {
                post.setShared_url("");
            }

            post.setPostId(post_id);
            post.setQuestionThumbUrl(json.getString("thumbnail_url"));
            post.setPhotoUrl(json.getString("photo_url"));
            post.setQuestionInformation(json.getString("post_title"));
            post.setRewards(json.getInt("reward"));
            int commentNum = json.getInt("comment_num");
            // COMMENT_NUM rides on the shared intent, which processReceivedMessage broadcasts
            // together with POST_ID.
            intent.putExtra("COMMENT_NUM", commentNum);
            post.setReplysCount(commentNum);
            // Status 6 is set first, then marked solved when the payload status is 0.
            post.setPostStatus(6);

            if (json.getInt("status") == 0) {
                post.getPostStatus().markThisQuestionAsSolved();
            }

            if (replier_id != UserInfo.getInstance().userID) {
                String title = "有人回复了您";
                String content_str = "有人回复了您";
                // Without both fields the generic title and body are used, and replyUserName stays
                // empty.
                if (json.has("comment_content") && json.has("reply_user_name")) {
                    content_str = json.getString("comment_content");
                    title = json.getString("reply_user_name");
                    currentMessage.replyUserName = title;
                }

                String photoURL = json.optString("reply_user_photo_url", "");
                int targetActivity = 0;

                // A missing or unrecognised target leaves targetActivity at 0.
                switch (json.optInt("target", 0)) {
                    case 1:
                        targetActivity = 36;
                        break;
                    case 2:
                        targetActivity = 18;
                        break;
                }

                // The stored body is the media tags plus the text, the same string
                // currentMessage.content holds after the append below.
                LoadingPageDao.getDefaultInstance().saveNotificationWithImage(0, post_id, replier_id, currentMessage.replyUserName, photoURL, title, currentMessage.content + content_str, targetActivity);

                // targetActivity is not assigned here, so this entry keeps the PendingMessage
                // default.
                currentMessage.type = 0;
                currentMessage.title = title;
                currentMessage.content += content_str;
                currentMessage.postId = post_id;
                currentMessage.replyUserId = replier_id;

                AppMessageManager.pendingMessages.add(currentMessage);

                dao.updatePostStatus(post, null, 2);
                MessageUtil.getInstance().dispatchItem(new MyQuestionMessage(msg), true);
                notifyNewMessage(context);
            } else {
                // A reply written by the current user gets no notification; its message id is
                // marked read instead.
                ArrayList<Long> ids = new ArrayList<Long>();
                ids.add(msg.getMessageId());
                dao.markMessagesRead(ids);
            }

            dao.updateRepliesCount(post_id, json.getInt("comment_num"));
            return post_id;
        } catch (Exception e) {
            Logger.logVerbose(TAG, "processPostReply: " + e.toString());
            return 0;
        }

    }

    /**
     * Hides the local reply for the post and saves a notification record carrying the current
     * user's id, name and icon. It then queues currentMessage aimed at
     * QuestionDiscusBoardActivity. The queue entry is added before the local post lookup, so it is
     * shown even when no replied post is stored. In that case 0 is returned and no POST_ID
     * broadcast follows.
     */
    private long processReplyToReply(long messageId, String content, LoadingPageDao dao, Context context, boolean shouldDraw) {
        long post_id = 0;
        try {
            long replier_id = 0;
            JSONObject json = new JSONObject(content);

            post_id = json.getLong("post_id");
            replier_id = json.getLong("reply_user_id");

            dao.updateReplyVisibility(post_id, 0);

            // generate status bar message
            String title = "有人回复了您";
            String content_str = "有人回复了您";

            if (json.has("reply_content") && json.has("reply_user_name")) {
                content_str = json.getString("reply_content");
                title = json.getString("reply_user_name");
                currentMessage.replyUserName = UserInfo.getInstance().getUserName();
            }
            String photoURL = json.optString("reply_user_photo_url", "");

            int targetActivity = 0;

            switch (json.optInt("target", 0)) {
                case 1:
                    targetActivity = 36;
                    break;
                case 2:
                    targetActivity = 18;
                    break;
            }

            LoadingPageDao.getDefaultInstance().saveNotificationWithImage(0, post_id, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserName(),
                    UserInfo.getInstance().getIconUrl(), title, currentMessage.content + content_str, targetActivity);

            currentMessage.type = 0;
            currentMessage.title = title;
            currentMessage.targetActivity = QuestionDiscusBoardActivity.class;
            currentMessage.content += content_str;
            currentMessage.postId = post_id;
            currentMessage.replyUserId = UserInfo.getInstance().getUserId();
            AppMessageManager.pendingMessages.add(currentMessage);

            Post repliedPost = dao.getRepliedPost(post_id);
            if (repliedPost == null) {
                Logger.logVerbose(TAG, "processReplyToReply, error: post is null");
                return 0;
            }

            repliedPost.setReplysCount(json.getInt("comment_num"));
            // The stored resolve status is the payload status plus one: status 0 is saved as 1,
            // and status 1 as 2.
            repliedPost.setResolveStatus(json.getInt("status") + 1);
            dao.updateReplyPost(repliedPost);

        } catch (Exception e) {
            Logger.logVerbose(TAG, "processReplyToReply: " + e.toString());
            return 0;
        }
        return post_id;
    }

    /**
     * Follows the same steps as processReplyToReply, for an accepted answer. The entry is queued
     * even when the post lookup returns null, and 0 is then returned. When reply_user_name is
     * missing, the record falls back to a fixed title and replyUserName falls back to a fixed
     * name.
     */
    private long processAccepted(long messageId, String content, LoadingPageDao dao, Context context, boolean shouldDraw) {

        long post_id = 0;
        try {
            long replier_id = 0;
            JSONObject json = new JSONObject(content);

            post_id = json.getLong("post_id");
            replier_id = json.getLong("reply_user_id");

            dao.updateReplyVisibility(post_id, 0);

            Post post = dao.getRepliedPost(post_id);

            String title = json.optString("reply_user_name", "您的回答被采纳了");

            int targetActivity = 0;

            switch (json.optInt("target", 0)) {
                case 1:
                    targetActivity = 36;
                    break;
                case 2:
                    targetActivity = 18;
                    break;
            }

            LoadingPageDao.getDefaultInstance().saveNotificationWithImage(0, post_id, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserName(),
                    UserInfo.getInstance().getIconUrl(), title, "采纳了您的回答", targetActivity);

            currentMessage.type = 0;
            currentMessage.title = title;
            currentMessage.targetActivity = QuestionDiscusBoardActivity.class;
            currentMessage.content += "采纳了您的回答";
            currentMessage.postId = post_id;
            currentMessage.replyUserId = UserInfo.getInstance().getUserId();
            currentMessage.replyUserName = json.optString("reply_user_name", "有人");
            AppMessageManager.pendingMessages.add(currentMessage);

            if (post == null) {
                Logger.logVerbose(TAG, "processAccepted, error: post is null");
                return 0;
            }
            post.setReplysCount(json.getInt("comment_num"));
            post.setResolveStatus(json.getInt("status") + 1);
            dao.updateReplyPost(post);
        } catch (Exception e) {
            Logger.logVerbose(TAG, "processAccept: " + e.toString());
            return 0;
        }
        return post_id;
    }

    /**
     * Only refreshes a locally stored replied post from the payload; it queues no notification.
     * Every field is read before the null check, so a payload missing any of them leaves the post
     * untouched through the catch.
     */
    private void processReplyToRepliedPost(String content, LoadingPageDao dao, Context context, boolean shouldDraw) {
        try {
            JSONObject json = new JSONObject(content);
            long PostID = json.getLong("post_id");
            Post post = dao.getRepliedPost(PostID);
            String QuestionThumbURL = json.getString("thumbnail_url");
            String PhotoURL = json.getString("photo_url");
            String Information = json.getString("post_title");
            int rewards = json.getInt("reward");
            int repliesCount = json.getInt("comment_num");
            int status = json.getInt("status");

            if (post == null)
                return;

            post.setQuestionThumbUrl(QuestionThumbURL);
            post.setPhotoUrl(PhotoURL);
            post.setQuestionInformation(Information);
            post.setRewards(rewards);
            post.setReplysCount(repliesCount);
            // As in the other handlers, status 0 becomes resolve status 1.
            post.setResolveStatus(status + 1);
            dao.updateReplyPost(post);

        } catch (Exception e) {
            Logger.logVerbose(TAG, "processReplyToRepliedPost, error: " + e.toString());
        }
    }

    /**
     * Queues a general notification whose title is the follower's name followed by a fixed suffix.
     * A payload lacking user_name or user_id throws and queues nothing.
     */
    private void processFollowed(long messageId, String content, Context context, boolean shouldDraw) {
        try {
            JSONObject json = new JSONObject(content);

            String user_name = json.getString("user_name");
            int user_id = json.getInt("user_id");

            String title = user_name + "关注了你";
            String content_str = "有人关注了你";

            LoadingPageDao.getDefaultInstance().saveNotification(1, -1, -1, "", title, content_str, 26);

            currentMessage.type = 1;
            currentMessage.title = title;
            currentMessage.targetActivity = MessageActivity.class;
            currentMessage.content += content_str;
            currentMessage.postId = -1;
            AppMessageManager.pendingMessages.add(currentMessage);
        } catch (Exception e) {
            Logger.logVerbose(TAG, "processFollowed, error: " + e.toString());
        }
    }

    /**
     * Clears a task red point. A task_type below 1000 clears the novice point. Any other type
     * clears the daily point only when the message falls on today's day count since the epoch.
     */
    private void processHasNewTaskCompleted(String content,
                                            Context context, boolean shouldDraw, long messageTime) {

        try {

            JSONObject json = new JSONObject(content);
            if (json.getInt("task_type") < 1000) {
                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_TASK_NOVICE").setFlagged(false);
            } else {
                // messageTime is divided by 86,400, so it is read as seconds, while the clock's
                // milliseconds are divided by 86,400,000. For example, 1,728,000 s and
                // 1,728,000,000 ms both give day 20 and match. Both counts are whole days since
                // the epoch.
                int daysAfterEpoch = (int) (messageTime / (60 * 60 * 24));

                int currentDay = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));
                if (currentDay == daysAfterEpoch) {
                    RedPointRegistry.getInstance().getPoint("LITTLE_POINT_TASK_DAILY").setFlagged(false);
                }

            }


        } catch (Exception e) {
            Logger.logVerbose(TAG, "processHasNewTaskCompleted, error: " + e.toString());
        }

    }

    public void reset() {

    }

    /**
     * Shows everything queued and then empties the queue. With more than MAX_PENDING_MESSAGES
     * entries, such as 11, none are shown individually; one type-5 summary carrying the database
     * unread count is saved and dispatched instead. With 10 or fewer, each entry is dispatched in
     * order. pendingMessages must already exist, which requires getInstance to have run.
     */
    public void flushPendingMessages() {
        if (pendingMessages.size() > MAX_PENDING_MESSAGES) {
            // This local count shadows the static unreadCount, which is left unchanged.
            int unreadCount = LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID).countUnreadReceivedMessages();
            PendingMessage overflow = new PendingMessage();
            overflow.type = 5;
            overflow.title = "消息";
            overflow.targetActivity = MessageActivity.class;
            overflow.content = "你有" + unreadCount + "条消息未读！";
            overflow.postId = -1;
            overflow.replyUserId = -1;
            overflow.imageUrl = null;
            LoadingPageDao.getDefaultInstance().saveNotification(5, -1, -1, "", overflow.title, overflow.content, 26);
            dispatchMessage(overflow);
        } else {
            for (PendingMessage pending : pendingMessages) {
                dispatchMessage(pending);
            }
        }
        // The queue is cleared after both branches, so entries covered by the summary are dropped
        // rather than kept for later.
        pendingMessages.clear();
    }

    /**
     * Without an image the notification is shown at once: a postId of 0 or less gives the general
     * notification, and a positive one gives the post notification. With an image it is shown after the
     * download finishes.
     */
    public void dispatchMessage(PendingMessage pendingMessage) {
        final LeshangxueApplication application = LeshangxueApplication.getGlobalContext();
        if (TextUtils.isEmpty(pendingMessage.imageUrl)) {
            if (pendingMessage.postId <= 0) {
                NotificationHelper.showNotification(pendingMessage.type, null, application);
                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(false);
            } else {
                NotificationHelper.showNotificationForPost(pendingMessage.type, pendingMessage.postId, pendingMessage.replyUserId, null, application);
                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(false);
            }
        } else {
            // create a loading task to load the image
            new BitmapLoadTask(pendingMessage).execute();
        }
    }

    /**
     * One queued notification. content starts empty so handlers can append with +=. postId -1
     * selects the general notification, and a null imageUrl skips the download.
     */
    public class PendingMessage {

        public String imageUrl = null;
        public int type = -1;
        public String title = null;
        public String content = "";
        public String replyUserName = "";
        public long postId = -1;
        public long replyUserId = -1;
        public Class<?> targetActivity = MessageActivity.class;
    }

    /**
     * Downloads the sender photo off the UI thread, then shows the notification from onPostExecute
     * on the UI thread. A failed download still shows the notification, only without an image.
     */
    class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

        PendingMessage message;

        public BitmapLoadTask(final PendingMessage message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap result = null;
            try {
                URL url = new URL(message.imageUrl);
                URLConnection connection = url.openConnection();
                // Together these cap the download at roughly 5 s to connect and 10 s per read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                result = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (Throwable t) {
                Logger.logVerbose("ObtezoBaiduReceiver", "LoadImage, error: " + t.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            postNotification(bitmap);
        }

        protected void postNotification(Bitmap bitmap) {
            LeshangxueApplication context = LeshangxueApplication.getGlobalContext();
            // Uses the same routing as dispatchMessage: a postId of 0 or below gets the general
            // notification, and a positive one gets the post notification.
            if (message.postId <= 0) {
                NotificationHelper.showNotification(message.type, bitmap, context);
                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(false);
            } else {
                NotificationHelper.showNotificationForPost(message.type, message.postId, message.replyUserId, bitmap, context);
                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(false);
            }
        }
    }

}
