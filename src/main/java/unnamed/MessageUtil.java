package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Process-wide singleton holding four in-memory message lists; the getters hand out the live
 * lists, not copies.
 */
public class MessageUtil {
    private static final int MAX_DISPLAY_COUNT = 99;
    private ArrayList<MessageItem> systemMessages = new ArrayList();
    private ArrayList<MessageItem> replyMessages = new ArrayList();
    private ArrayList<MessageItem> likeMessages = new ArrayList();
    private ArrayList<MessageItem> noticeMessages = new ArrayList();
    public static final String NEW_MESSAGE_ACTION = "MESSAGEUTIL_HAS_NEW_MESSAGE";

    public static MessageUtil getInstance() {
        return MessageUtil.InstanceHolder.instance;
    }

    private MessageUtil() {
    }

    private void clear() {
        this.systemMessages.clear();
        this.replyMessages.clear();
        this.likeMessages.clear();
        this.noticeMessages.clear();
    }

    public ArrayList<MessageItem> getSystemMessages() {
        return this.systemMessages;
    }

    public ArrayList<MessageItem> getReplyMessages() {
        return this.replyMessages;
    }

    public ArrayList<MessageItem> getLikeMessages() {
        return this.likeMessages;
    }

    public ArrayList<MessageItem> getNoticeMessages() {
        return this.noticeMessages;
    }

    /**
     * Only likeMessages is scanned in memory, but the database update below covers every stored
     * message of this type.
     */
    public void markRead(int type) {
        markReadByType(this.likeMessages, type);
    }

    /**
     * A null source skips the in-memory marking; the database is still updated by type.
     */
    public void markReadByType(ArrayList<MessageItem> source, int type) {
        if(source != null) {
            Iterator iterator = source.iterator();

            while(iterator.hasNext()) {
                MessageItem item = (MessageItem)iterator.next();
                if(item.getType() == type) {
                    item.markRead();
                }
            }
        }

        Context context = LeshangxueApplication.getGlobalContext();
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        db.markMessagesReadByType(type);
    }

    public void dispatchItem(MessageItem item, boolean updateDb) {
        item.performClick(this, updateDb);
    }

    /**
     * target is cleared but not filled here; items are only passed to dispatchItem without a
     * database update. Guest rows load first and signed-in user rows (userID > 0) are appended.
     * The first unknown type returns false and the rest are not dispatched; an empty result
     * returns true.
     */
    public boolean loadMessages(String[] parameters, ArrayList<MessageItem> target) {
        boolean result = false;
        target.clear();
        ArrayList messages = new ArrayList();
        Context context = LeshangxueApplication.getGlobalContext();
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        db.loadMessages(messages, parameters);
        if(UserInfo.getInstance().userID > 0) {
            ArrayList<PushMessage> userMessages = new ArrayList();
            db.loadMessagesFromTable(userMessages, "v2_user0_msg", parameters);
            messages.addAll(userMessages);
        }

        for(int i = 0; i < messages.size(); ++i) {
            PushMessage message = (PushMessage)messages.get(i);
            // These cases switch on PushMessage type codes, which differ from the list categories
            // used in convertMessages.
            switch(message.getMessageType()) {
            case 1:
            case 7:
                this.dispatchItem(new MessageSystem(message), false);
                break;
            case 3:
                this.dispatchItem(new MyQuestionMessage(message), false);
                break;
            case 4:
            case 5:
                this.dispatchItem(new MessageMyReply(message), false);
                break;
            // Type 8 is only logged and never dispatched, but it does not stop the loop.
            case 8:
                AppLog.logDebug("message", "message:" + message);
                break;
            default:
                AppLog.logVerbose("MessageUtil", "why here? message type: " + message.getMessageType());
                return result;
            }
        }

        return true;
    }

    /**
     * Counts above 99 show an ellipsis: 100 gives "···" and 42 gives "42".
     */
    private static String formatCount(int unreadCount) {
        return unreadCount > MAX_DISPLAY_COUNT?"···":"" + unreadCount;
    }

    /**
     * A null badge is ignored. Zero or negative counts hide the badge with INVISIBLE (4), so it
     * keeps its layout space; positive counts show it with VISIBLE (0).
     */
    public static void updateBadge(int unreadCount, TextView badge) {
        if(badge != null) {
            if(unreadCount <= 0) {
                badge.setVisibility(View.INVISIBLE);
            } else if(unreadCount > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(formatCount(unreadCount));
            }
        }

    }

    /**
     * A failure in cancelAll is swallowed so the stored notification rows are still deleted.
     */
    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            manager.cancelAll();
        } catch (Throwable e) {
            ;
        }

        AppDatabaseHelper.getDefaultInstance().deleteAllNotifications();
    }

    /**
     * This removes nothing itself. It fills messageToClear with unread ids matching parameters,
     * closes the database and returns the count.
     */
    public int removeMessages(Context context, String[] parameters, ArrayList<Long> messageToClear) {
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        int count = db.loadUnreadMessageIds(messageToClear, parameters);
        db.closeDatabase();
        return count;
    }

    public int countMessages(String[] parameters) {
        Context context = LeshangxueApplication.getGlobalContext();
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        int count = db.countUnreadMessages(parameters);
        db.closeDatabase();
        return count;
    }

    public int countUnread(Context context, String[] types) {
        return 0;
    }

    public Post loadPost(long postId) {
        Context context = LeshangxueApplication.getGlobalContext();
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        Post result = db.getPostById(postId);
        db.closeDatabase();
        return result;
    }

    public Post loadPostDetail(long replyTo) {
        Context context = LeshangxueApplication.getGlobalContext();
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        Post result = db.getPostFromReply(replyTo);
        db.closeDatabase();
        return result;
    }

    /**
     * dest is cleared first; the return value is true once no older message is left.
     */
    public boolean loadMessagesByType(Context context, ArrayList<Integer> pageCursor, int limit, ArrayList<MessageItem> dest, String[] messageTypeParameters, int messageType) {
        ArrayList<PushMessage> messages = new ArrayList();
        dest.clear();
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        boolean atEnd = db.loadMessagesPage(pageCursor, limit, messages, messageTypeParameters, messageType);
        this.convertMessages(messages, dest, messageType);
        return atEnd;
    }

    /**
     * Unlike loadMessagesByType, dest is not cleared, so new items are appended after the caller's
     * existing ones.
     */
    public void loadMessagesSince(Context context, ArrayList<MessageItem> dest, String[] messageTypeParameters, long fromSeq, int messageType) {
        ArrayList<PushMessage> messages = new ArrayList();
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        db.loadMessagesSince(messages, messageTypeParameters, fromSeq);
        this.convertMessages(messages, dest, messageType);
    }

    /**
     * messageType is a list category here: 1 reply, 2 comment, 3 system, 4 upvote. Any other value
     * skips every message.
     */
    private void convertMessages(ArrayList<PushMessage> messages, ArrayList<MessageItem> dest, int messageType) {
        Iterator iterator = messages.iterator();

        while(iterator.hasNext()) {
            PushMessage message = (PushMessage)iterator.next();
            switch(messageType) {
            case 1:
                MyQuestionMessage replyItem = new MyQuestionMessage(message);
                this.dispatchItem(replyItem, false);
                dest.add(replyItem);
                break;
            case 2:
                MessageMyReply commentItem = new MessageMyReply(message);
                this.dispatchItem(commentItem, false);
                dest.add(commentItem);
                break;
            case 3:
                MessageSystem systemItem = new MessageSystem(message);
                this.dispatchItem(systemItem, false);
                dest.add(systemItem);
                break;
            case 4:
                FeedMessage upvoteItem = new FeedMessage(message);
                // The count is recomputed from messages newer than the feed read time. It is
                // written into the JSON and persisted so later loads reuse it.
                if(upvoteItem.getType() == 14) {
                    if(upvoteItem.getNewUpvoteCount() < 1) {
                        // Upvote count missing: recount it and store it back into the message content
                        upvoteItem.setNewUpvoteCount(AppDatabaseHelper.getDefaultInstance().countRecentMessages(upvoteItem, MessageCache.getFeedReadTime()));
                        String content = message.getMessageContent();

                        // If the content is not valid JSON it stays unchanged and is still written
                        // back, while the in-memory item keeps the recomputed count.
                        try {
                            JSONObject json = new JSONObject(content);
                            json.put("new_upvote_count", upvoteItem.getNewUpvoteCount());
                            message.setMessageContent(json.toString());
                        } catch (Exception e) {
                            ;
                        }

                        AppDatabaseHelper.getDefaultInstance().updateMessageContent(message);
                    }
                }

                this.dispatchItem(upvoteItem, false);
                dest.add(upvoteItem);
            }
        }

    }

    /**
     * Holder idiom: the instance is created on first getInstance through class initialisation,
     * which the JVM runs once.
     */
    static class InstanceHolder {
        static MessageUtil instance = new MessageUtil();

        private InstanceHolder() {
        }
    }

    public static class ListenerHolder {
        private MessageUtil.MessageCallback listener;

        public ListenerHolder() {
        }

        public MessageUtil.MessageCallback getListener() {
            return this.listener;
        }

        public void setListener(MessageUtil.MessageCallback listener) {
            this.listener = listener;
        }
    }

    public interface MessageCallback {
        void onChanged();
    }
}
