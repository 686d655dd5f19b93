/*
 * Stores and reads the app's local data in one SQLite database through the query, insert, update,
 * replace and delete calls inherited from BaseDbHelper: notifications, pushed messages,
 * photographed questions, posts and replies, notebook collections with practice records, answer
 * books, unfinished practices, synchronize times and start-up pages. Helpers are shared per
 * database name in a static map, and each getInstance call resets the userId field that the
 * synchronize, exercise and fixQuestionUserIds methods filter on. The per-user table names come
 * from the column classes instead. Row mappers turn rows into objects and back, and loaders append
 * to lists owned by the caller, paging with LIMIT and OFFSET or with id cursors. Per-user tables
 * may not exist yet, so many readers check sqlite_master first and give empty results, and a close
 * is skipped while counted users remain.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;
import com.obtezo.zuoyeshenqi.afanti.entity.HomeworkEntity;
import com.obtezo.zuoyeshenqi.afanti.entity.LoadingPage;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite database ("video_storage"): the shared tables of TableLoaderHelper.createAllTables
 * and the per-user tables v2_user&lt;id&gt;_qa/_msg/_post/_reply of the current user. One helper per
 * database name (an instance of LoadingPageDao, the other name callers use); the user id is the one
 * of the latest getInstance call. Rows marked deleted have delete_status 1.
 */
public class AppDatabaseHelper extends BaseDbHelper {
    /**
     * Log tag for the JSON conversion failures of the reply copies.
     */
    private static final String TAG = "AppDatabaseHelper";
    private static final String DEFAULT_NAME = "video_storage";
    /**
     * Passed as the schema version; a stored database with a lower number goes through onUpgrade,
     * which here only adds missing tables.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Value written to delete_status for a soft delete; NOT_DELETED treats NULL and any other
     * value as a live row.
     */
    private static final int DELETED = 1;
    /**
     * Notifications about posts get ids from here on; smaller ids name one notification each.
     */
    private static final int FIRST_POST_NOTIFICATION_ID = 100;

    /**
     * Keyed by database name and touched only inside the synchronized getInstance, so two threads
     * asking for the same name get the same helper.
     */
    private static final Map<String, AppDatabaseHelper> instances = new HashMap<>();

    /**
     * Compared by identity in getInstance to spot a different application object in the same
     * process.
     */
    private final Context appContext;
    /**
     * Not final: getInstance overwrites it on every call, so a shared helper carries the id of its
     * latest caller. Only tableExists(), fixQuestionUserIds, the synchronize and the exercise
     * methods read it.
     */
    private int userId;
    /**
     * Number of counted opens not yet released; read and written only in synchronized methods, and
     * while it is above 0 closeDatabase leaves the connection open.
     */
    private int countedUsers;

    /**
     * Keeps the given context so getInstance can compare it; the database is opened later, on the
     * first getDatabase.
     */
    protected AppDatabaseHelper(Context context, String name, int userId) {
        super(context, name, null, DATABASE_VERSION);
        this.appContext = context;
        this.userId = userId;
    }

    /**
     * The application context is stored, not the caller's, so the shared helper does not hold on
     * to an Activity or Service.
     */
    public static synchronized AppDatabaseHelper getInstance(Context context, String name, int userId) {
        // Normalizing first makes the identity check below compare application objects, not the
        // screens that called.
        Context appContext = context.getApplicationContext();
        AppDatabaseHelper helper = instances.get(name);
        // A new application (only a test host starts one in the same process) gets its own helper.
        if (helper == null || helper.appContext != appContext) {
            if (helper != null) {
                // The replaced helper is closed so its open connection is not left behind when the
                // map entry is overwritten.
                helper.close();
            }
            // The new helper is a LoadingPageDao built with the application context and the
            // caller's user id.
            helper = new LoadingPageDao(appContext, name, userId);
            instances.put(name, helper);
        }
        // Runs on reuse too: if user 0 had the helper and a call comes with 42, the same object
        // now filters the synchronize and exercise rows by 42.
        helper.userId = userId;
        return helper;
    }

    /**
     * The "video_storage" helper for the current user.
     */
    public static AppDatabaseHelper getDefaultInstance() {
        // Uses the global application context and the signed-in id from UserInfo, 0 when there is
        // none.
        return getInstance(LeshangxueApplication.getGlobalContext(), DEFAULT_NAME, UserInfo.getInstance().getUserIdOrZero());
    }

    /**
     * Same helper as getDefaultInstance.
     */
    public static AppDatabaseHelper getInstance() {
        return getDefaultInstance();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The shared tables are made first, then the per-user tables, on the first open of a new
        // database file.
        TableLoaderHelper.createAllTables(db);
        TableLoaderHelper.createUserTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are created with IF NOT EXISTS, so creating them again only adds missing ones.
        onCreate(db);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // The writable database also serves reads; the open helper keeps it until close, so
        // repeated calls reuse one connection.
        return getWritableDatabase();
    }

    /**
     * Opens the database for a user that calls releaseAndCloseIfIdle when done.
     */
    public synchronized SQLiteDatabase getCountedDatabase(boolean counted) {
        // Uncounted callers open without being tracked, so their release does not lower the count
        // either.
        if (counted) {
            countedUsers++;
        }
        return getDatabase();
    }

    /**
     * Ends one counted use; the database is closed when no counted user is left.
     */
    public synchronized void releaseAndCloseIfIdle(boolean counted) {
        // The count is not lowered below 0, so an extra release cannot make a later counted user's
        // close happen early.
        if (counted && countedUsers > 0) {
            countedUsers--;
        }
        // Runs for counted and uncounted releases alike; it closes only when the count has reached
        // 0.
        closeDatabase();
    }

    /**
     * Closes the database unless a counted user still works on it; the next call reopens it.
     */
    public synchronized void closeDatabase() {
        // With counted users left, the close is skipped and the connection stays open for them.
        if (countedUsers == 0) {
            close();
        }
    }

    /**
     * Whether the message table of this helper's user exists yet.
     */
    public boolean tableExists() {
        // Built from the userId field, e.g. the prefix, then 42, then the message suffix for user
        // 42, which can differ from the table msgTable() names.
        return tableExists(BaseTableColumns.TABLE_NAME + userId + UserMsgColumns.MSG_TABLE_SUFFIX);
    }

    private boolean tableExists(String table) {
        // COUNT over sqlite_master with the name bound as a parameter gives 0 or 1.
        return count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table) > 0;
    }

    // ---------------------------------------------------------------- small query helpers

    private static String[] args(Object... values) {
        // String.valueOf turns each value into its text; a null becomes the four-letter text, not
        // SQL NULL.
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private int count(String sql, Object... values) {
        // The values are bound as text through args.
        Cursor cursor = rawQuery(sql, args(values));
        try {
            // First column of the first row; a query with no row gives 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private long longValue(String sql, long defaultValue, Object... values) {
        Cursor cursor = rawQuery(sql, args(values));
        try {
            // MAX over an empty table gives one row holding NULL, so the isNull test is what
            // returns the default there.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    private static String text(Cursor c, String column) {
        // getColumnIndex gives -1 when the cursor lacks the column, e.g. a reply's JSON copy
        // without that key.
        int index = c.getColumnIndex(column);
        // A missing column and a NULL value both give null.
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    private static int intValue(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // A missing column and NULL both read as 0, so a stored 0 cannot be told apart from an
        // absent one.
        return index < 0 || c.isNull(index) ? 0 : c.getInt(index);
    }

    private static long longValue(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // Same rule as intValue, for the id and time columns.
        return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
    }

    /**
     * "?,?,?" for n values.
     */
    private static String placeholders(int n) {
        // For n of 0 the result is empty; the caller must supply as many bound values as marks.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // The first mark has no comma: 3 gives "?,?,?".
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static String[] concat(String[] first, String... rest) {
        // copyOf pads the first array with nulls, which arraycopy then overwrites: ["1","7"] and
        // "30" become ["1","7","30"].
        String[] result = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, result, first.length, rest.length);
        return result;
    }

    private static String qaTable() {
        // The names come from the column classes, not from the userId field of this helper.
        return UserQaColumns.getTableName();
    }

    private static String msgTable() {
        return UserMsgColumns.getTableName();
    }

    private static String postTable() {
        return UserPostColumns.getTableName();
    }

    private static String replyTable() {
        return UserReplyColumns.getTableName();
    }

    // ---------------------------------------------------------------- notifications

    /**
     * Stores a notification shown in the message center. A type above 0 is the notification's own
     * id (one row each, counted up when it comes again); type 0 is a post notification, one row per
     * post, with ids from 100.
     */
    public void saveNotification(int type, long postId, long userId, String userName, String title,
                                 String message, int targetActivity) {
        // A notification without a picture; the image column is written as null.
        saveNotificationWithImage(type, postId, userId, userName, null, title, message, targetActivity);
    }

    public void saveNotificationWithImage(int type, long postId, long userId, String userName, String imageUrl,
                                          String title, String message, int targetActivity) {
        String table = NotificationColumns.NOTIFICATION_TABLE;
        // Type above 0 looks up the fixed id equal to the type; type 0 or below looks up the post
        // among ids from 100, so a fixed-id row is not taken for a post notification.
        Cursor cursor = type > 0
                ? query(table, null, NotificationColumns.NOTIFICATION_ID + " = ?", args(type), null, null, null)
                : query(table, null, NotificationColumns.POST_ID + " = ? AND " + NotificationColumns.NOTIFICATION_ID + " >= ?",
                args(postId, FIRST_POST_NOTIFICATION_ID), null, null, null);
        // -1 marks that no row was found; a stored id is 0 or more.
        int existingId = -1;
        int existingNum = 0;
        try {
            // Only the first match is read; its id and count decide between update and insert.
            if (cursor.moveToFirst()) {
                existingId = intValue(cursor, NotificationColumns.NOTIFICATION_ID);
                existingNum = intValue(cursor, NotificationColumns.NOTIFICATION_NUM);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(NotificationColumns.POST_ID, postId);
        values.put(NotificationColumns.USER_ID, userId);
        values.put(NotificationColumns.USER_NAME, userName);
        values.put(NotificationColumns.IMG_URL, imageUrl);
        values.put(NotificationColumns.TITLE, title);
        values.put(NotificationColumns.MESSAGE, message);
        values.put(NotificationColumns.TARGET_ACTIVITY, targetActivity);
        // A new row starts at 1; a row found with count 3 is written with 4.
        values.put(NotificationColumns.NOTIFICATION_NUM, existingNum + 1);
        // The found row keeps its id and gets every other column overwritten with the new text.
        if (existingId >= 0) {
            update(table, values, NotificationColumns.NOTIFICATION_ID + " = ?", args(existingId));
        } else {
            // Post ids: one above the largest stored id, but at least 100. Empty table: MAX is
            // NULL, so 0 + 1 = 1 and 100 is used; with ids 5 and 150 stored, 151.
            long id = type > 0 ? type : Math.max(FIRST_POST_NOTIFICATION_ID,
                    longValue("SELECT MAX(" + NotificationColumns.NOTIFICATION_ID + ") FROM " + table, 0) + 1);
            values.put(NotificationColumns.NOTIFICATION_ID, id);
            // The insert runs after the cursor is closed, so the lookup and the write do not
            // overlap.
            insert(table, null, values);
        }
    }

    public void deleteNotificationById(int notificationId) {
        // Removes the row with that id, fixed-id or post notification alike.
        delete(NotificationColumns.NOTIFICATION_TABLE, NotificationColumns.NOTIFICATION_ID + " = ?", args(notificationId));
    }

    public void deleteAllNotifications() {
        // A null where clause removes every row.
        delete(NotificationColumns.NOTIFICATION_TABLE, null, null);
    }

    /**
     * Removes the notifications about a post; a user id of -1 matches every user.
     */
    public void deleteNotificationsByPost(long postId, long userId) {
        // With -1, the sender is ignored and every notification of the post goes.
        if (userId == -1) {
            delete(NotificationColumns.NOTIFICATION_TABLE, NotificationColumns.POST_ID + " = ?", args(postId));
        } else {
            // Otherwise only the rows of the post from that one user go.
            delete(NotificationColumns.NOTIFICATION_TABLE, NotificationColumns.POST_ID + " = ? AND "
                    + NotificationColumns.USER_ID + " = ?", args(postId, userId));
        }
    }

    /**
     * The system notifications waiting in the message center.
     */
    public int countUnreadSystemMessages() {
        // Counts every row of the notification table; this table has no read flag.
        return count("SELECT COUNT(*) FROM " + NotificationColumns.NOTIFICATION_TABLE);
    }

    // ---------------------------------------------------------------- messages

    private static final String NOT_DELETED = " (" + BaseTableColumns.DELETE_STATUS + " IS NULL OR "
            + BaseTableColumns.DELETE_STATUS + " != " + DELETED + ") ";

    /**
     * Columns missing from the row or NULL give 0 or null; the sender and user id columns are not
     * read into the message.
     */
    private static PushMessage readMessage(Cursor c) {
        PushMessage message = new PushMessage();
        message.setMessageId(longValue(c, UserMsgColumns.MESSAGE_ID));
        message.setMessageType(intValue(c, UserMsgColumns.MESSAGE_TYPE));
        message.setMessageSendTime(longValue(c, UserMsgColumns.MESSAGE_SENT_TIME));
        message.setMessageContent(text(c, UserMsgColumns.MESSAGE_CONTENT));
        message.setReaded(intValue(c, UserMsgColumns.MESSAGE_READED));
        message.setPushType(intValue(c, UserMsgColumns.PUSH_TYPE));
        message.setPostId(longValue(c, UserMsgColumns.POST_ID_COLUMN));
        message.setDisplayType(intValue(c, UserMsgColumns.DISPLAY_TYPE));
        return message;
    }

    /**
     * Among messages with the same sent time, the higher id comes first.
     */
    private static final String NEWEST_FIRST = UserMsgColumns.MESSAGE_SENT_TIME + " DESC, "
            + UserMsgColumns.MESSAGE_ID + " DESC";

    /**
     * order is the ORDER BY clause; one that ends in "LIMIT ?" takes the limit as the last of
     * whereArgs.
     */
    private void readMessages(List<? super PushMessage> target, String table, String where, String[] whereArgs,
                              String order) {
        // A missing table gives no rows instead of an SQL error, so a user who never got a message
        // sees an empty list.
        if (!tableExists(table)) {
            return;
        }
        // The extra filter is joined with AND after the delete filter; the order string goes last,
        // so a "LIMIT ?" in it takes the last bound value.
        Cursor cursor = rawQuery("SELECT * FROM " + table + " WHERE" + NOT_DELETED
                + (where == null ? "" : " AND " + where) + " ORDER BY " + order, whereArgs);
        try {
            while (cursor.moveToNext()) {
                // Rows are appended; the target is not cleared, so entries the caller already had
                // stay in front.
                target.add(readMessage(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    private static String typeFilter(String[] types) {
        // One mark per type; callers pass the same array as the first bound values, in the same
        // order.
        return UserMsgColumns.MESSAGE_TYPE + " IN (" + placeholders(types.length) + ")";
    }

    /**
     * Stores a received message: in the current user's table, or (current false) in the table of
     * the user it is addressed to. notification 1 marks a message that was shown as a notification.
     */
    public void insertMessage(PushMessage message, boolean current, int targetUserId, int notification) {
        String table = msgTable();
        // A message for another user goes to that user's own table, which may not exist yet.
        if (!current) {
            table = BaseTableColumns.TABLE_NAME + targetUserId + UserMsgColumns.MSG_TABLE_SUFFIX;
            if (!tableExists(table)) {
                // The table is made from the MsgEntity schema by putting the target name in place
                // of the default message table name.
                executeSql(TableHelper.buildCreateSql(MsgEntity.class).replace(UserMsgColumns.MSG_TABLE, table));
            }
        }
        ContentValues values = new ContentValues();
        values.put(UserMsgColumns.MESSAGE_ID, message.getMessageId());
        values.put(UserMsgColumns.MESSAGE_TYPE, message.getMessageType());
        // The user column holds the signed-in id for the current table and the addressee for the
        // other.
        values.put(UserMsgColumns.MESSAGE_USER_ID, current ? UserInfo.getInstance().getUserIdOrZero() : targetUserId);
        values.put(UserMsgColumns.MESSAGE_SENT_TIME, message.getMessageSendTime());
        values.put(UserMsgColumns.MESSAGE_CONTENT, message.getMessageContent());
        // a message sent again keeps the read flag it has here
        values.put(UserMsgColumns.MESSAGE_READED, longValue("SELECT " + UserMsgColumns.MESSAGE_READED + " FROM " + table
                + " WHERE " + UserMsgColumns.MESSAGE_ID + " = ?", 0, message.getMessageId()));
        values.put(UserMsgColumns.PUSH_TYPE, message.getPushType());
        values.put(UserMsgColumns.POST_ID_COLUMN, message.getPostId());
        // The display column stores the notification argument, not the message's own display type.
        values.put(UserMsgColumns.DISPLAY_TYPE, notification);
        // The delete status goes back to 0, so a message sent again after a deletion shows up
        // again.
        values.put(BaseTableColumns.DELETE_STATUS, 0);
        // A replace removes any row that clashes on a unique key before inserting; that is why the
        // read flag was fetched beforehand.
        replace(table, null, values);
    }

    public void updateMessageContent(PushMessage message) {
        ContentValues values = new ContentValues();
        values.put(UserMsgColumns.MESSAGE_CONTENT, message.getMessageContent());
        // Only the content changes; read flag, type and delete status stay.
        update(msgTable(), values, UserMsgColumns.MESSAGE_ID + " = ?", args(message.getMessageId()));
    }

    /**
     * The newest message ids known in the table in use (the signed-in user's, else the device's):
     * [0] of all its messages, [1] of its system messages (type 1); 0 when there is none.
     */
    public long[] getLatestMessageIds() {
        // Both ids are 0 when the table is missing, the same as for an empty table.
        if (!tableExists(msgTable())) {
            return new long[]{0, 0};
        }
        // No delete filter here, so soft-deleted messages still count as known ids.
        return new long[]{longValue("SELECT MAX(" + UserMsgColumns.MESSAGE_ID + ") FROM " + msgTable(), 0),
                longValue("SELECT MAX(" + UserMsgColumns.MESSAGE_ID + ") FROM " + msgTable() + " WHERE "
                        + UserMsgColumns.MESSAGE_TYPE + " = 1", 0)};
    }

    public void loadMessages(List<? super PushMessage> messages, String[] types) {
        // The types array is both the filter and its bound values.
        readMessages(messages, msgTable(), typeFilter(types), types, NEWEST_FIRST);
    }

    /**
     * Any table name works; readMessages checks that it exists.
     */
    public void loadMessagesFromTable(List<? super PushMessage> messages, String table, String[] types) {
        readMessages(messages, table, typeFilter(types), types, NEWEST_FIRST);
    }

    /**
     * The next page of at most limit messages of the given types, newest id first. cursor[0] holds
     * the id of the last message loaded (0 before the first page) and is moved on. True when no
     * older message is left (MessageListFragment loads the next page while it is false).
     */
    public boolean loadMessagesPage(List<Integer> cursor, int limit, List<? super PushMessage> messages,
                                    String[] types, int messageType) {
        // One row more than the limit is read, only to learn whether an older message remains.
        ArrayList<PushMessage> page = new ArrayList<>();
        String where = typeFilter(types);
        String[] whereArgs = types;
        // A value of 0 or below starts from the newest message.
        if (cursor.get(0) > 0) {
            where += " AND " + UserMsgColumns.MESSAGE_ID + " < ?";
            // Only ids below the last one loaded, so a page does not repeat the previous one.
            whereArgs = concat(types, String.valueOf(cursor.get(0)));
        }
        // The extra row is asked for through "LIMIT ?" with limit + 1 as its bound value.
        readMessages(page, msgTable(), where, concat(whereArgs, String.valueOf(limit + 1)),
                UserMsgColumns.MESSAGE_ID + " DESC LIMIT ?");
        // At most limit rows go to the caller; the extra row stays unused.
        for (int i = 0; i < page.size() && i < limit; i++) {
            messages.add(page.get(i));
            // After the loop the cursor holds the id of the last message handed over, the smallest
            // of the page.
            cursor.set(0, (int) page.get(i).getMessageId());
        }
        // With limit 20: 21 rows read gives false (more left); 15 or 20 rows give true.
        return page.size() <= limit;
    }

    /**
     * The messages of the given types sent after the given time (seconds; -1 gives all).
     */
    public void loadMessagesSince(List<? super PushMessage> messages, String[] types, long fromTime) {
        // The comparison is strict, so a message sent exactly at fromTime is left out.
        readMessages(messages, msgTable(), typeFilter(types) + " AND " + UserMsgColumns.MESSAGE_SENT_TIME + " > ?",
                concat(types, String.valueOf(fromTime)), NEWEST_FIRST);
    }

    /**
     * Adds the ids of the unread messages of the given types to ids; gives how many there are.
     */
    public int loadUnreadMessageIds(List<Long> ids, String[] types) {
        ArrayList<PushMessage> unread = new ArrayList<>();
        // A NULL read flag does not match "= 0", so such a message is not taken as unread here.
        readMessages(unread, msgTable(), typeFilter(types) + " AND " + UserMsgColumns.MESSAGE_READED + " = 0", types,
                NEWEST_FIRST);
        for (PushMessage message : unread) {
            ids.add(message.getMessageId());
        }
        // Counts only the ids this call added, not what ids held before.
        return unread.size();
    }

    public int countUnreadMessages(String[] types) {
        if (!tableExists(msgTable())) {
            return 0;
        }
        // The cast makes plain that the String array is the whole argument list, not one element
        // of it.
        return count("SELECT COUNT(*) FROM " + msgTable() + " WHERE" + NOT_DELETED + " AND "
                + UserMsgColumns.MESSAGE_READED + " = 0 AND " + typeFilter(types), (Object[]) types);
    }

    public int countReceivedMessages() {
        if (!tableExists(msgTable())) {
            return 0;
        }
        // Counts all not-deleted messages, read or not, of every type.
        return count("SELECT COUNT(*) FROM " + msgTable() + " WHERE" + NOT_DELETED);
    }

    public int countUnreadReceivedMessages() {
        if (!tableExists(msgTable())) {
            return 0;
        }
        // Unread messages of every type that are not deleted.
        return count("SELECT COUNT(*) FROM " + msgTable() + " WHERE" + NOT_DELETED + " AND "
                + UserMsgColumns.MESSAGE_READED + " = 0");
    }

    /**
     * Messages of the item's type about the same post that arrived after the given time (ms).
     */
    public int countRecentMessages(MessageItem item, long sinceMillis) {
        // sinceMillis / 1000 gives seconds, the unit of the sent time: 1,999 ms truncates to 1, so
        // a message sent at second 1 is not counted.
        return count("SELECT COUNT(*) FROM " + msgTable() + " WHERE" + NOT_DELETED + " AND "
                        + UserMsgColumns.MESSAGE_TYPE + " = ? AND " + UserMsgColumns.POST_ID_COLUMN + " = ? AND "
                        + UserMsgColumns.MESSAGE_SENT_TIME + " > ?",
                item.getType(), item.getPostId(), sinceMillis / 1000);
    }

    /**
     * Whether the message with this id is stored as read; false when it is not stored.
     */
    public boolean isMessageRead(long messageId) {
        // Needs the flag to be exactly 1; a deleted message still counts as read.
        return count("SELECT COUNT(*) FROM " + msgTable() + " WHERE " + UserMsgColumns.MESSAGE_ID + " = ? AND "
                + UserMsgColumns.MESSAGE_READED + " = 1", messageId) > 0;
    }

    /**
     * Whether an answer-accepted message (type 5) about the post is stored.
     */
    public boolean hasAnswerMessage(long postId) {
        // A deleted answer message still counts.
        return count("SELECT COUNT(*) FROM " + msgTable() + " WHERE " + UserMsgColumns.POST_ID_COLUMN + " = ? AND "
                + UserMsgColumns.MESSAGE_TYPE + " = 5", postId) > 0;
    }

    /**
     * A null where clause marks every row of the current user's message table.
     */
    private void setMessagesRead(String where, String[] whereArgs) {
        ContentValues values = new ContentValues();
        values.put(UserMsgColumns.MESSAGE_READED, 1);
        update(msgTable(), values, where, whereArgs);
    }

    /**
     * Marks read the messages with these ids, and those about posts with these ids.
     */
    public void markMessagesRead(List<Long> ids) {
        // An empty list would produce an "IN ()" clause, so the method returns before building it.
        if (ids.isEmpty()) {
            return;
        }
        // The same text values fill both lists: ids [7, 9] give "id IN (?,?) OR post IN (?,?)"
        // bound to 7, 9, 7, 9.
        String[] idArgs = args(ids.toArray());
        setMessagesRead(UserMsgColumns.MESSAGE_ID + " IN (" + placeholders(ids.size()) + ") OR "
                + UserMsgColumns.POST_ID_COLUMN + " IN (" + placeholders(ids.size()) + ")", concat(idArgs, idArgs));
    }

    public void markMessagesReadByType(int type) {
        // Every message of the type, deleted ones included.
        setMessagesRead(UserMsgColumns.MESSAGE_TYPE + " = ?", args(type));
    }

    /**
     * Marks read the messages about a post; a user id of -1 (or below) matches every sender.
     */
    public void markMessagesReadForPost(long postId, long fromUserId) {
        // Any negative sender id drops the sender condition.
        if (fromUserId < 0) {
            setMessagesRead(UserMsgColumns.POST_ID_COLUMN + " = ?", args(postId));
        } else {
            setMessagesRead(UserMsgColumns.POST_ID_COLUMN + " = ? AND " + UserMsgColumns.FROM_USER_ID + " = ?",
                    args(postId, fromUserId));
        }
    }

    public void markAllMessagesRead() {
        // Null where: every row, deleted ones included.
        setMessagesRead(null, null);
    }

    public void markAllMessagesDeleted() {
        // Deleted messages are also set read, so the unread queries, which check the flag, skip
        // them as well.
        ContentValues values = new ContentValues();
        values.put(BaseTableColumns.DELETE_STATUS, DELETED);
        values.put(UserMsgColumns.MESSAGE_READED, 1);
        update(msgTable(), values, null, null);
    }

    /**
     * The unread system messages (types 1 and 7) that ask for a pop-up, by the screen that shows it.
     */
    public Map<Integer, MessageSystem> loadDialogMessages() {
        // Insertion order is kept, and messages arrive newest first, so the map lists screens by
        // their newest pop-up.
        Map<Integer, MessageSystem> dialogs = new LinkedHashMap<>();
        ArrayList<PushMessage> messages = new ArrayList<>();
        // No bound values are needed, since the type list is written into the SQL.
        readMessages(messages, msgTable(), UserMsgColumns.MESSAGE_READED + " = 0 AND "
                + UserMsgColumns.MESSAGE_TYPE + " IN (1, 7)", null, NEWEST_FIRST);
        for (PushMessage message : messages) {
            MessageSystem system = new MessageSystem(message);
            // The first message per screen wins, i.e. the newest; a screen id of 0 or below means
            // no pop-up.
            if (system.getPopupDisplayActivity() > 0 && !dialogs.containsKey(system.getPopupDisplayActivity())) {
                dialogs.put(system.getPopupDisplayActivity(), system);
            }
        }
        return dialogs;
    }

    // ---------------------------------------------------------------- questions

    private static ContentValues questionValues(Question question) {
        // The full row for an insert: owner, install id and a delete status of 0 come with the
        // question's own fields.
        ContentValues values = new ContentValues();
        values.put(UserQaColumns.SEARCH_RESULT_QUESTION_ID, question.getSearchResultQuestionId());
        values.put(UserQaColumns.CLIENT_IMAGE_NAME, question.getTitle());
        values.put(UserQaColumns.IMAGE_STORE_PATH, question.getLocalPath());
        values.put(UserQaColumns.UPLOAD_TIME, question.getCreateTime());
        values.put(UserQaColumns.SEARCH_SPEND_TIME, question.getCostTime());
        // Without status info the column is left out of the values.
        if (question.getStatusInfo() != null) {
            values.put(UserQaColumns.QUESTION_STATUS, question.getStatusInfo().questionStatus);
        }
        // The result fields include the search id again; putAll writes the same value over it.
        values.putAll(resultValues(question));
        // The owner is UserInfo's signed-in id, not this helper's userId field.
        values.put(UserQaColumns.USER_ID_COLUMN, UserInfo.getInstance().getUserIdOrZero());
        values.put(UserQaColumns.INSTALL_ID, UserInfo.getInstance().getInstallId());
        values.put(BaseTableColumns.DELETE_STATUS, 0);
        return values;
    }

    /**
     * The fields a search result fills in; updates of kind 1 and 2 write only these, plus the
     * status for 2.
     */
    private static ContentValues resultValues(Question question) {
        ContentValues values = new ContentValues();
        values.put(UserQaColumns.SEARCH_RESULT_QUESTION_ID, question.getSearchResultQuestionId());
        values.put(UserQaColumns.QUESTION_GRADE, question.getGrade());
        values.put(UserQaColumns.QUESTION_SUBJECT, question.getSubject());
        values.put(UserQaColumns.QUESTION_KNOWLEDGE_POINT, question.getKnowledgePoint());
        values.put(UserQaColumns.QUESTION_ABSTRACT, question.getAbstract());
        values.put(UserQaColumns.SHARED_URL, question.getSharedUrl());
        values.put(UserQaColumns.RECOGNIZED_TAG, question.getRecognizedTag());
        // A readQuestion call sets the mode from this column only when it is not NULL.
        values.put(UserQaColumns.ENABLED_TO_SQUARE, question.getEnabledToSquare());
        // how the answer file is kept: 0 plain, 1 encoded
        values.put(UserQaColumns.CPH_V, question.getDisplayMode());
        return values;
    }

    /**
     * The columns a change of the given kind writes: 1 the search result, 2 the status with the
     * answer's result (the uploader writes 1 before the answer is parsed), 3 the search time, 9 the
     * user's feedback; any other kind writes the whole question.
     */
    private static ContentValues questionValuesOfType(Question question, int type) {
        ContentValues values;
        switch (type) {
            case 1:
                values = resultValues(question);
                break;
            case 2:
                values = resultValues(question);
                // A question without status info writes 0.
                values.put(UserQaColumns.QUESTION_STATUS, question.getStatusInfo() == null ? 0
                        : question.getStatusInfo().questionStatus);
                break;
            case 3:
                values = new ContentValues();
                values.put(UserQaColumns.SEARCH_SPEND_TIME, question.getCostTime());
                break;
            case 9:
                values = new ContentValues();
                values.put(UserQaColumns.FEEDBACK_TYPE, question.getPendingState());
                values.put(UserQaColumns.FEEDBACK_ANSWER_INFO, question.getSourceTag());
                break;
            default:
                values = questionValues(question);
                // The default kind writes the whole question except its owner and install id, so
                // an update does not move the row to another user.
                values.remove(UserQaColumns.USER_ID_COLUMN);
                values.remove(UserQaColumns.INSTALL_ID);
        }
        return values;
    }

    private static Question readQuestion(Cursor c) {
        // The image name serves as the title; rows are matched by it in the update methods.
        Question question = new Question(text(c, UserQaColumns.CLIENT_IMAGE_NAME), longValue(c, UserQaColumns.UPLOAD_TIME),
                0, text(c, UserQaColumns.QUESTION_ABSTRACT), 0);
        question.setSearchId(longValue(c, UserQaColumns.SEARCH_RESULT_QUESTION_ID));
        question.setLocalPath(text(c, UserQaColumns.IMAGE_STORE_PATH));
        question.setCostTime(intValue(c, UserQaColumns.SEARCH_SPEND_TIME));
        // The stored integer goes through updateStatus, which rebuilds the status object.
        question.updateStatus(intValue(c, UserQaColumns.QUESTION_STATUS));
        question.setGrade(text(c, UserQaColumns.QUESTION_GRADE));
        question.setSubject(text(c, UserQaColumns.QUESTION_SUBJECT));
        question.setKnowledgePoint(text(c, UserQaColumns.QUESTION_KNOWLEDGE_POINT));
        question.setAbstract(text(c, UserQaColumns.QUESTION_ABSTRACT));
        question.setSharedUrl(text(c, UserQaColumns.SHARED_URL));
        question.setRecognizedTag(intValue(c, UserQaColumns.RECOGNIZED_TAG));
        question.setEnabledToSquare(intValue(c, UserQaColumns.ENABLED_TO_SQUARE));
        question.setPendingState(intValue(c, UserQaColumns.FEEDBACK_TYPE));
        question.setSourceTag(text(c, UserQaColumns.FEEDBACK_ANSWER_INFO));
        question.setPhotoUrl(text(c, UserQaColumns.QUESTION_ORIG_IMAGE_URL));
        question.setUserById(intValue(c, UserQaColumns.USER_ID_COLUMN));
        // text() tells NULL apart from a stored 0, which intValue cannot; NULL keeps the
        // Question's default display mode.
        if (text(c, UserQaColumns.CPH_V) != null) {
            question.setDisplayMode(intValue(c, UserQaColumns.CPH_V));
        }
        return question;
    }

    /**
     * page: none for every question, or the limit and the offset.
     */
    private void readQuestions(List<? super Question> target, String table, String where, String[] whereArgs,
                               int... page) {
        // A missing table gives no rows instead of an SQL error.
        if (!tableExists(table)) {
            return;
        }
        // Paging values go after the where values, matching the order of the marks; limit 20,
        // offset 40 gives rows 41 to 60 by newest upload.
        Cursor cursor = rawQuery("SELECT * FROM " + table + " WHERE" + NOT_DELETED + (where == null ? "" : " AND " + where)
                + " ORDER BY " + UserQaColumns.UPLOAD_TIME + " DESC" + (page.length == 0 ? "" : " LIMIT ? OFFSET ?"),
                page.length == 0 ? whereArgs : concat(whereArgs == null ? new String[0] : whereArgs,
                        String.valueOf(page[0]), String.valueOf(page[1])));
        try {
            while (cursor.moveToNext()) {
                target.add(readQuestion(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    private Question findQuestion(String table, String column, Object value) {
        ArrayList<Question> found = new ArrayList<>();
        // Limit 1, offset 0: the newest not-deleted row that matches.
        readQuestions(found, table, column + " = ?", args(value), 1, 0);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * 0 when the question (by its image name) is stored in the device's table (user 0), 1 when it
     * is in the current user's table, -1 when it is in neither.
     */
    public int checkQuestionExists(Question question) {
        // The device table is checked first, so when the current table is the device table itself,
        // the result is 0.
        if (findQuestion(UserQaColumns.QA_TABLE, UserQaColumns.CLIENT_IMAGE_NAME, question.getTitle()) != null) {
            return 0;
        }
        if (findQuestion(qaTable(), UserQaColumns.CLIENT_IMAGE_NAME, question.getTitle()) != null) {
            return 1;
        }
        return -1;
    }

    public void insertQuestion(Question question) {
        // The question goes in the current user's table with a delete status of 0.
        insert(qaTable(), null, questionValues(question));
    }

    public void updateQuestionByType(Question question, int type) {
        // Every row with that image name gets the values of the given kind.
        update(qaTable(), questionValuesOfType(question, type), UserQaColumns.CLIENT_IMAGE_NAME + " = ?",
                args(question.getTitle()));
    }

    /**
     * Like updateQuestionByType, on the device's (user 0) table.
     */
    public void updateGuestQuestion(Question question, int type) {
        // Same values as updateQuestionByType, but on the device table.
        update(UserQaColumns.QA_TABLE, questionValuesOfType(question, type), UserQaColumns.CLIENT_IMAGE_NAME + " = ?",
                args(question.getTitle()));
    }

    /**
     * Writes a question asked before signing in (device table) to the user, then updates it.
     */
    public void updateQuestionForUser(int userId, Question question, int type) {
        ContentValues values = questionValuesOfType(question, type);
        // Adds the owner back, which the default kind leaves out, so the device row is given to
        // that user.
        values.put(UserQaColumns.USER_ID_COLUMN, userId);
        update(UserQaColumns.QA_TABLE, values, UserQaColumns.CLIENT_IMAGE_NAME + " = ?", args(question.getTitle()));
    }

    /**
     * Stores the address of the uploaded original image: in the current user's table (forUser 1)
     * or the device's table (0).
     */
    public void updateOriginalImageUrl(String url, long searchResultId, int forUser) {
        ContentValues values = new ContentValues();
        values.put(UserQaColumns.QUESTION_ORIG_IMAGE_URL, url);
        // forUser 1 picks the current table; any other value picks the device table.
        update(forUser == 1 ? qaTable() : UserQaColumns.QA_TABLE, values,
                UserQaColumns.SEARCH_RESULT_QUESTION_ID + " = ?", args(searchResultId));
    }

    public void updateQuestionImageName(long searchResultId, String localPath) {
        ContentValues values = new ContentValues();
        values.put(UserQaColumns.IMAGE_STORE_PATH, localPath);
        // The row is found by the search result id, not by the image name.
        update(qaTable(), values, UserQaColumns.SEARCH_RESULT_QUESTION_ID + " = ?", args(searchResultId));
    }

    public Question findQuestionByImageName(String imageName) {
        return findQuestion(qaTable(), UserQaColumns.CLIENT_IMAGE_NAME, imageName);
    }

    public Question findQuestionBySearchResultId(long searchResultId) {
        return findQuestion(qaTable(), UserQaColumns.SEARCH_RESULT_QUESTION_ID, searchResultId);
    }

    /**
     * All not-deleted questions of the current table, newest upload first.
     */
    public void loadAllQuestions(List<? super Question> questions) {
        readQuestions(questions, qaTable(), null, null);
    }

    /**
     * The current user's own questions (this user's id on the row).
     */
    public void loadUserQuestions(List<? super Question> questions) {
        // Filters by UserInfo's signed-in id, which is 0 when no one is signed in.
        readQuestions(questions, qaTable(), UserQaColumns.USER_ID_COLUMN + " = ?",
                args(UserInfo.getInstance().getUserIdOrZero()));
    }

    /**
     * The storage clean-up of ObtezoService: questions the user deleted lose their saved picture
     * and their row.
     */
    public void purgeDeletedQuestions() {
        if (!tableExists(qaTable())) {
            return;
        }
        // The picture paths are read while the rows still exist; deleting the rows first would
        // lose them.
        Cursor cursor = rawQuery("SELECT " + UserQaColumns.IMAGE_STORE_PATH + " FROM " + qaTable() + " WHERE "
                + BaseTableColumns.DELETE_STATUS + " = ?", args(DELETED));
        try {
            while (cursor.moveToNext()) {
                StorageUtils2.deleteFile(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // The rows go only after every file path has been handed to deleteFile.
        delete(qaTable(), BaseTableColumns.DELETE_STATUS + " = ?", args(DELETED));
    }

    public int countVisibleQuestions() {
        if (!tableExists(qaTable())) {
            return 0;
        }
        // Only rows whose delete status is not 1.
        return count("SELECT COUNT(*) FROM " + qaTable() + " WHERE" + NOT_DELETED);
    }

    /**
     * The result ids of the questions asked on this device before signing in (user 0, not yet
     * given to a user), comma separated; "" when there are none.
     */
    public String getOrphanQuestionIds() {
        // Rows without a result id (0 or below) are left out; deleted rows are included.
        Cursor cursor = rawQuery("SELECT " + UserQaColumns.SEARCH_RESULT_QUESTION_ID + " FROM " + UserQaColumns.QA_TABLE
                + " WHERE (" + UserQaColumns.USER_ID_COLUMN + " IS NULL OR " + UserQaColumns.USER_ID_COLUMN + " <= 0) AND "
                + UserQaColumns.SEARCH_RESULT_QUESTION_ID + " > 0", null);
        ArrayList<String> ids = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // Ids 12 and 15 give "12,15"; no rows give "".
        return TextUtils.join(",", ids);
    }

    /**
     * After signing in: the device's questions without a user (0 or unset) go to this user.
     */
    public void fixQuestionUserIds() {
        // Uses the helper's userId field, not UserInfo; 0 or below means no one to give the
        // questions to.
        if (userId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(UserQaColumns.USER_ID_COLUMN, userId);
        // All device rows with a NULL or non-positive owner get the id.
        update(UserQaColumns.QA_TABLE, values, UserQaColumns.USER_ID_COLUMN + " IS NULL OR "
                + UserQaColumns.USER_ID_COLUMN + " <= 0", null);
    }

    /**
     * Marks the given questions deleted (all of the user's when all is true).
     */
    public void markQuestionsDeleted(List<Question> questions, boolean all) {
        ContentValues values = new ContentValues();
        values.put(BaseTableColumns.DELETE_STATUS, DELETED);
        // With all true, the list is ignored and every row of the current table is marked.
        if (all) {
            update(qaTable(), values, null, null);
            return;
        }
        for (Question question : questions) {
            // One update per question, matched by image name.
            update(qaTable(), values, UserQaColumns.CLIENT_IMAGE_NAME + " = ?", args(question.getTitle()));
        }
    }

    // ---------------------------------------------------------------- posts and replies

    private static ContentValues postValues(Post post) {
        // The values use the same column names readPost reads, which lets postJson and
        // postFromJson reuse them.
        ContentValues values = new ContentValues();
        values.put(BaseTableColumns.POST_ID, post.getPostId());
        values.put(UserQaColumns.SEARCH_RESULT_QUESTION_ID, post.getSearchResultQuestionId());
        values.put("question_information", post.getQuestionInformation());
        values.put("questionSquareTime", post.getQuestionSquareTime());
        // A post without status writes 0.
        values.put(UserQaColumns.QUESTION_STATUS, post.getPostStatus() == null ? 0 : post.getPostStatus().questionStatus);
        values.put("submit_time", post.getSubmitTime());
        values.put("coins_count", post.getCoinsCount());
        values.put(UserPostColumns.SUBJECT_COLUMN, post.getSubject());
        values.put(UserPostColumns.GRADE_COLUMN, post.getGrade());
        values.put(UserQaColumns.SHARED_URL, post.getShared_url());
        values.put("replays_count", post.getReplysCount());
        values.put("rewards", post.getRewards());
        values.put("questionThumbUrl", post.getQuestionThumbUrl());
        values.put("photoUrl", post.getPhotoUrl());
        values.put("resolve_status", post.getResolveStatus());
        values.put(UserPostColumns.POST_TARGET, post.getPostTarget());
        values.put(BaseTableColumns.DELETE_STATUS, post.getDeleteStatus());
        // The asker's id is stored only when the post has a user; the rest of the user data is not
        // kept in this table.
        if (post.getUser() != null) {
            values.put(BaseTableColumns.USER_ID, post.getUser().getUserId());
        }
        return values;
    }

    private static Post readPost(Cursor c) {
        Post post = new Post();
        post.setPostId(longValue(c, BaseTableColumns.POST_ID));
        // Defaults 0 and null fill in for missing columns, which matters for JSON copies that lack
        // some keys.
        post.setSearchResultQuestionId(longValue(c, UserQaColumns.SEARCH_RESULT_QUESTION_ID));
        post.setQuestionInformation(text(c, "question_information"));
        post.setQuestionSquareTime(text(c, "questionSquareTime"));
        post.setPostStatus(intValue(c, UserQaColumns.QUESTION_STATUS));
        post.setSubmitTime(longValue(c, "submit_time"));
        post.setCoinsCount(intValue(c, "coins_count"));
        post.setSubject(text(c, UserPostColumns.SUBJECT_COLUMN));
        post.setGrade(text(c, UserPostColumns.GRADE_COLUMN));
        post.setShared_url(text(c, UserQaColumns.SHARED_URL));
        post.setReplysCount(intValue(c, "replays_count"));
        post.setRewards(intValue(c, "rewards"));
        post.setQuestionThumbUrl(text(c, "questionThumbUrl"));
        post.setPhotoUrl(text(c, "photoUrl"));
        post.setResolveStatus(intValue(c, "resolve_status"));
        post.setPostTarget(intValue(c, UserPostColumns.POST_TARGET));
        post.setDeleteStatus(intValue(c, BaseTableColumns.DELETE_STATUS));
        // the asker: the post table keeps the signed-in user's own posts, by user id only
        int askerId = intValue(c, BaseTableColumns.USER_ID);
        UserInfo me = UserInfo.getInstance();
        // Only the asker who is the signed-in user gets a name; others get null, as the table
        // keeps no names.
        post.setUser(askerId, askerId == me.getUserId() ? me.getName() : null, null, 0, 0, true);
        return post;
    }

    private void readPosts(List<? super Post> target, String sql, String[] sqlArgs) {
        // The check is on the posts table, the one the given SQL reads.
        if (!tableExists(postTable())) {
            return;
        }
        // The caller's SQL and values are run as given.
        Cursor cursor = rawQuery(sql, sqlArgs);
        try {
            while (cursor.moveToNext()) {
                target.add(readPost(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    private Post findPost(long postId) {
        ArrayList<Post> found = new ArrayList<>();
        // No delete filter: a soft-deleted post is still found by id.
        readPosts(found, "SELECT * FROM " + postTable() + " WHERE " + BaseTableColumns.POST_ID + " = ? LIMIT 1", args(postId));
        return found.isEmpty() ? null : found.get(0);
    }

    public void insertPost(Post post) {
        // Writes postValues as the new row of the current posts table.
        insert(postTable(), null, postValues(post));
    }

    public Post getPostById(long postId) {
        // Looks in the current posts table only; getRepliedPost also tries the reply copies.
        return findPost(postId);
    }

    /**
     * A reply row keeps the replied post as JSON of its columns (post_content).
     */
    private static String postJson(Post post) {
        // The JSON keys are the database column names, so postFromJson can feed them back through
        // readPost.
        ContentValues values = postValues(post);
        JSONObject json = new JSONObject();
        try {
            for (String key : values.keySet()) {
                json.put(key, values.get(key));
            }
            // the asker as the square's rows show it (the post table keeps only the user id)
            if (post.getUser() != null) {
                json.put("user_name", post.getUser().getUserName());
                json.put("user_photo_url", post.getUser().getIconUrl());
            }
        } catch (JSONException e) {
            AppLog.logVerbose(TAG, "postJson: " + e);
        }
        return json.toString();
    }

    private static Post postFromJson(String text) {
        // Null or empty text gives null, which callers treat as no post.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            ArrayList<String> columns = new ArrayList<>();
            ArrayList<Object> row = new ArrayList<>();
            // Each key becomes a column and JSON null becomes a Java null, so text() and
            // intValue() give null and 0 for it.
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                columns.add(key);
                row.add(json.isNull(key) ? null : json.get(key));
            }
            // A one-row in-memory cursor lets readPost, written for database rows, read the JSON
            // copy by column name.
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
            cursor.addRow(row.toArray());
            // Moves to the single row, which readPost reads as the current one.
            cursor.moveToFirst();
            Post post = readPost(cursor);
            cursor.close();
            // A stored user id sets the asker again with the saved name and photo, over what
            // readPost set; optString gives "" for an absent key.
            if (json.has(BaseTableColumns.USER_ID)) {
                post.setUser(json.getInt(BaseTableColumns.USER_ID), json.optString("user_name"),
                        json.optString("user_photo_url"), 0, 0, false);
            }
            return post;
        } catch (JSONException e) {
            AppLog.logVerbose(TAG, "postFromJson: " + e);
            return null;
        }
    }

    private Post findRepliedPost(String column, long value) {
        // Without the reply table there is no copy, and callers fall back or get null.
        if (!tableExists(replyTable())) {
            return null;
        }
        Cursor cursor = rawQuery("SELECT " + UserReplyColumns.POST_CONTENT + " FROM " + replyTable() + " WHERE " + column
                + " = ? LIMIT 1", args(value));
        try {
            // An unreadable copy also gives null, the same as no row.
            return cursor.moveToFirst() ? postFromJson(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The post the user replied to: from the replies table, else from the posts.
     */
    public Post getRepliedPost(long postId) {
        // The reply copy comes first; when there is none or it cannot be read, the current posts
        // table is tried.
        Post post = findRepliedPost(UserReplyColumns.POST_ID_COLUMN, postId);
        return post != null ? post : getPostById(postId);
    }

    /**
     * The post a reply (by reply id) belongs to.
     */
    public Post getPostFromReply(long replyId) {
        // Null when the reply is unknown or its copy cannot be read.
        return findRepliedPost(UserReplyColumns.REPLY_ID, replyId);
    }

    public void loadAllPosts(List<? super Post> posts) {
        // Not-deleted posts, newest submit time first.
        readPosts(posts, "SELECT * FROM " + postTable() + " WHERE" + NOT_DELETED + " ORDER BY submit_time DESC", null);
    }

    /**
     * The posts of a grade and subject ("" or null matches all) with the given target.
     */
    public void loadPostsBySubject(List<? super Post> posts, String grade, String subject, byte target) {
        // The target is the first bound value; grade and subject follow in the order their
        // conditions are appended.
        StringBuilder where = new StringBuilder(NOT_DELETED + " AND " + UserPostColumns.POST_TARGET + " = ?");
        ArrayList<String> whereArgs = new ArrayList<>();
        // A byte becomes its decimal text, e.g. 2 becomes "2".
        whereArgs.add(String.valueOf(target));
        if (!TextUtils.isEmpty(grade)) {
            where.append(" AND ").append(UserPostColumns.GRADE_COLUMN).append(" = ?");
            whereArgs.add(grade);
        }
        if (!TextUtils.isEmpty(subject)) {
            where.append(" AND ").append(UserPostColumns.SUBJECT_COLUMN).append(" = ?");
            whereArgs.add(subject);
        }
        readPosts(posts, "SELECT * FROM " + postTable() + " WHERE" + where + " ORDER BY submit_time DESC",
                whereArgs.toArray(new String[0]));
    }

    /** Marks the post solved: 1, as Post.setResolveStatus and the server's answer (1 - status) read it. */
    public void updatePostResolveStatus(long postId) {
        ContentValues values = new ContentValues();
        values.put("resolve_status", 1);
        // Writes 1 to every row with the post id.
        update(postTable(), values, BaseTableColumns.POST_ID + " = ?", args(postId));
    }

    /**
     * Stores the post's own status (and its question's, when given). type is the kind of change,
     * as updateQuestionByType takes it (2 a reply came, 5 the row was opened), not a status.
     */
    public void updatePostStatus(Post post, Question question, int type) {
        ContentValues values = new ContentValues();
        // Post status first; the same values object is then reused for the question.
        values.put(UserQaColumns.QUESTION_STATUS, post.getPostStatus().questionStatus);
        update(postTable(), values, BaseTableColumns.POST_ID + " = ?", args(post.getPostId()));
        if (question != null) {
            // put replaces the post's status, so the question row gets the question's own status.
            values.put(UserQaColumns.QUESTION_STATUS, question.getStatusInfo().questionStatus);
            update(qaTable(), values, UserQaColumns.CLIENT_IMAGE_NAME + " = ?", args(question.getTitle()));
        }
    }

    public void updatePostImageName(long postId, String localPath) {
        ContentValues values = new ContentValues();
        // The local path goes into the image-name column of the post row.
        values.put(UserQaColumns.CLIENT_IMAGE_NAME, localPath);
        update(postTable(), values, BaseTableColumns.POST_ID + " = ?", args(postId));
    }

    public void markPostsDeleted(List<Post> posts, boolean all) {
        ContentValues values = new ContentValues();
        values.put(BaseTableColumns.DELETE_STATUS, DELETED);
        // With all true, the list is ignored and every post row is marked.
        if (all) {
            update(postTable(), values, null, null);
            return;
        }
        for (Post post : posts) {
            // One update per post, by post id.
            update(postTable(), values, BaseTableColumns.POST_ID + " = ?", args(post.getPostId()));
        }
    }

    /**
     * Records the user's reply to a post: the reply row, holding a copy of the post.
     */
    public void saveReply(Post post, long replyId) {
        ContentValues values = new ContentValues();
        values.put(UserReplyColumns.REPLY_ID, replyId);
        values.put(UserReplyColumns.USER_ID_COLUMN, UserInfo.getInstance().getUserIdOrZero());
        values.put(UserReplyColumns.POST_ID_COLUMN, post.getPostId());
        // The reply keeps a JSON copy of the post, so the post can be shown without its row in the
        // posts table.
        values.put(UserReplyColumns.POST_CONTENT, postJson(post));
        // 0 shows the new-activity mark on the replied post.
        values.put(UserReplyColumns.STATUS_ICON_VISIBILITY, 0);
        // replace removes a row that clashes on a unique key, so saving the same reply again
        // leaves one row.
        replace(replyTable(), null, values);
    }

    public void updateReplyPost(Post post) {
        ContentValues values = new ContentValues();
        values.put(UserReplyColumns.POST_CONTENT, postJson(post));
        // Every reply row of that post gets the new copy.
        update(replyTable(), values, UserReplyColumns.POST_ID_COLUMN + " = ?", args(post.getPostId()));
    }

    public void updateRepliesCount(long postId, int count) {
        // The count is changed inside the JSON copy and written back, since getRepliedPost reads
        // the copy before the posts table.
        Post replied = findRepliedPost(UserReplyColumns.POST_ID_COLUMN, postId);
        if (replied != null) {
            replied.setReplysCount(count);
            updateReplyPost(replied);
        }
        ContentValues values = new ContentValues();
        values.put("replays_count", count);
        // The posts table is updated too, whether or not a reply copy exists.
        update(postTable(), values, BaseTableColumns.POST_ID + " = ?", args(postId));
    }

    /**
     * Shows (0) or hides the new-activity mark of a replied post; other values are stored as given
     * (4 hides the post from the user's replies).
     */
    public void updateReplyVisibility(long postId, int visibility) {
        ContentValues values = new ContentValues();
        values.put(UserReplyColumns.STATUS_ICON_VISIBILITY, visibility);
        // Every reply row of the post gets the value.
        update(replyTable(), values, UserReplyColumns.POST_ID_COLUMN + " = ?", args(postId));
    }

    /**
     * Fills buffer with the next page of posts the user replied to, newest reply first, from
     * offset; gives the next offset, or -1 when the list is at its end.
     */
    public int listRepliedPosts(List<Post> buffer, int offset, int pageSize) {
        // Cleared first, so on a missing table the caller sees an empty buffer with -1.
        buffer.clear();
        if (!tableExists(replyTable())) {
            return -1;
        }
        // Newest reply id first, skipping rows whose visibility is 4.
        Cursor cursor = rawQuery("SELECT " + UserReplyColumns.POST_CONTENT + " FROM " + replyTable() + " WHERE "
                + UserReplyColumns.STATUS_ICON_VISIBILITY + " IS NULL OR " + UserReplyColumns.STATUS_ICON_VISIBILITY
                + " != 4 ORDER BY " + UserReplyColumns.REPLY_ID + " DESC LIMIT ? OFFSET ?", args(pageSize, offset));
        // Counts cursor rows, including copies that fail to parse, so the offset moves past
        // unreadable rows.
        int rows = 0;
        try {
            while (cursor.moveToNext()) {
                rows++;
                Post post = postFromJson(cursor.getString(0));
                if (post != null) {
                    buffer.add(post);
                }
            }
        } finally {
            cursor.close();
        }
        // Page size 10 from offset 20: 10 rows give 30, 7 rows give -1; a full last page gives 30,
        // and the next call gives -1 with an empty buffer.
        return rows < pageSize ? -1 : offset + rows;
    }

    /**
     * The next page of the history: the user's questions, posts and (signed in) the device's earlier
     * questions, newest first. cursors holds how many of each were taken before and is advanced.
     * True when the history has no more items.
     */
    public boolean loadMergedTimeline(List<Object> items, List<Integer> cursors, int pageSize) {
        // The caller's list is cleared; it holds only this page.
        items.clear();
        ArrayList<Question> questions = new ArrayList<>();
        // Each source is read from its own offset; pageSize rows per source are enough, as the
        // merge takes at most pageSize in all.
        readQuestions(questions, qaTable(), null, null, pageSize, cursors.get(0));
        ArrayList<Post> posts = new ArrayList<>();
        readPosts(posts, "SELECT * FROM " + postTable() + " WHERE" + NOT_DELETED + " ORDER BY submit_time DESC LIMIT ? OFFSET ?",
                args(pageSize, cursors.get(1)));
        ArrayList<Question> deviceQuestions = new ArrayList<>();
        // The device table is read only when the current table is another one, i.e. for a
        // signed-in user.
        if (!qaTable().equals(UserQaColumns.QA_TABLE)) {
            readQuestions(deviceQuestions, UserQaColumns.QA_TABLE, null, null, pageSize, cursors.get(2));
        }
        int q = 0, p = 0, d = 0;
        // A three-way merge by time; a source with nothing left gets Long.MIN_VALUE and is passed
        // over while another has items.
        while (items.size() < pageSize && (q < questions.size() || p < posts.size() || d < deviceQuestions.size())) {
            long qTime = q < questions.size() ? questions.get(q).getCreateTime() : Long.MIN_VALUE;
            long pTime = p < posts.size() ? posts.get(p).getSubmitTime() : Long.MIN_VALUE;
            long dTime = d < deviceQuestions.size() ? deviceQuestions.get(d).getCreateTime() : Long.MIN_VALUE;
            // Ties go to the user's questions, then posts: times q 300, p 500, d 200 take the post
            // first.
            if (qTime >= pTime && qTime >= dTime) {
                items.add(questions.get(q++));
            } else if (pTime >= dTime) {
                items.add(posts.get(p++));
            } else {
                items.add(deviceQuestions.get(d++));
            }
        }
        // Each cursor moves by the items actually taken, so rows read but not used are read again
        // for the next page.
        cursors.set(0, cursors.get(0) + q);
        cursors.set(1, cursors.get(1) + p);
        cursors.set(2, cursors.get(2) + d);
        // True when this page came out short, i.e. all three sources ran out.
        return items.size() < pageSize;
    }

    // ---------------------------------------------------------------- collections

    private static String imagesJson(Collection.Part part) {
        // A part without images is stored as null, the way a note from the server reads, so the
        // review shows such a question's text.
        return part == null || part.getImages() == null || part.getImages().length == 0 ? null
                : new JsonParser().toJson(part.getImages());
    }

    /**
     * A part always comes back, even with no data: its images are null when the column is NULL.
     */
    private static Collection.Part readPart(Cursor c, String imagesColumn, String descriptionColumn) {
        Collection.Part part = new Collection.Part();
        String images = text(c, imagesColumn);
        // The JSON array of images is turned back into UploadableImage objects.
        part.setImages(images == null ? null : new JsonParser().fromJson(images, UploadableImage[].class));
        part.setDescription(text(c, descriptionColumn));
        return part;
    }

    /**
     * The whole row; the local update time is set to now on every write, so an updated collection
     * moves to the top of the lists.
     */
    private static ContentValues collectionValues(Collection collection) {
        ContentValues values = new ContentValues();
        values.put(CollectionColumns.COLLECTION_ID, collection.getCollectionId());
        // A collection without status writes 0.
        values.put(CollectionColumns.COLLECTION_STATUS, collection.getStatus() == null ? 0 : collection.getStatus().questionStatus);
        values.put(CollectionColumns.DELETE_STATUS, collection.getDeleteStatus());
        values.put(CollectionColumns.COLLECTION_SOURCE, collection.getSource());
        // The owner is UserInfo's signed-in id, not this helper's userId field.
        values.put(CollectionColumns.USER_ID, UserInfo.getInstance().getUserIdOrZero());
        values.put(CollectionColumns.GRADE, collection.getGrade());
        values.put(CollectionColumns.SUBJECT, collection.getSubject());
        values.put(CollectionColumns.HANDLE_STATUS, collection.getHandleStatus());
        values.put(CollectionColumns.SHARE_URL, collection.getShareUrl());
        values.put(CollectionColumns.LOCAL_UPDATE_TIME, System.currentTimeMillis());
        values.put(CollectionColumns.LOCAL_CREATE_TIME, collection.getCreateTime());
        values.put(CollectionColumns.LOCAL_EDIT_TIME, collection.getEditTime());
        // The post and question are linked by id only; readCollection loads them again from their
        // tables.
        if (collection.getPost() != null) {
            values.put(CollectionColumns.POST_ID, collection.getPost().getPostId());
        }
        if (collection.getQuestion() != null) {
            values.put(CollectionColumns.SEARCH_RESULT_QUESTION_ID, collection.getQuestion().getSearchResultQuestionId());
        }
        Collection.Part question = collection.getQuestionPart();
        Collection.Part answer = collection.getAnswerPart();
        Collection.Part summary = collection.getSummaryPart();
        values.put(CollectionColumns.COLLECTION_QUESTION_IMAGE, imagesJson(question));
        values.put(CollectionColumns.COLLECTION_ANSWER_IMAGE, imagesJson(answer));
        values.put(CollectionColumns.COLLECTION_SUMMARY_IMAGE, imagesJson(summary));
        values.put(CollectionColumns.COLLECTION_QUESTION_DESCRIPTION, question == null ? null : question.getDescription());
        values.put(CollectionColumns.COLLECTION_ANSWER_DESCRIPTION, answer == null ? null : answer.getDescription());
        values.put(CollectionColumns.COLLECTION_SUMMARY_DESCRIPTION, summary == null ? null : summary.getDescription());
        return values;
    }

    /**
     * Not static, because the linked post and question are read from their own tables.
     */
    private Collection readCollection(Cursor c) {
        Collection collection = new Collection();
        collection.setLocalId(longValue(c, CollectionColumns.LOCAL_ID));
        collection.setCollectionId(longValue(c, CollectionColumns.COLLECTION_ID));
        collection.setStatus(intValue(c, CollectionColumns.COLLECTION_STATUS));
        collection.setDeleteStatus(intValue(c, CollectionColumns.DELETE_STATUS));
        collection.setSource(intValue(c, CollectionColumns.COLLECTION_SOURCE));
        collection.setGrade(text(c, CollectionColumns.GRADE));
        collection.setSubject(text(c, CollectionColumns.SUBJECT));
        collection.setHandleStatus(intValue(c, CollectionColumns.HANDLE_STATUS));
        collection.setShareUrl(text(c, CollectionColumns.SHARE_URL));
        collection.setCreateTime(longValue(c, CollectionColumns.LOCAL_CREATE_TIME));
        collection.setEditTime(longValue(c, CollectionColumns.LOCAL_EDIT_TIME));
        collection.setQuestionPart(readPart(c, CollectionColumns.COLLECTION_QUESTION_IMAGE, CollectionColumns.COLLECTION_QUESTION_DESCRIPTION));
        collection.setAnswerPart(readPart(c, CollectionColumns.COLLECTION_ANSWER_IMAGE, CollectionColumns.COLLECTION_ANSWER_DESCRIPTION));
        collection.setSummaryPart(readPart(c, CollectionColumns.COLLECTION_SUMMARY_IMAGE, CollectionColumns.COLLECTION_SUMMARY_DESCRIPTION));
        long postId = longValue(c, CollectionColumns.POST_ID);
        // A post id of 0 or below means no link.
        if (postId > 0) {
            // getPostById ignores the delete status; a post not stored here becomes a stub holding
            // only its id.
            Post post = getPostById(postId);
            if (post == null) {
                post = new Post();
                post.setPostId(postId);
            }
            collection.setPost(post);
        }
        long searchId = longValue(c, CollectionColumns.SEARCH_RESULT_QUESTION_ID);
        if (searchId > 0) {
            // This lookup skips deleted questions, so a deleted one also becomes a stub with only
            // its search id.
            Question question = findQuestionBySearchResultId(searchId);
            if (question == null) {
                question = new Question();
                question.setSearchId(searchId);
            }
            collection.setQuestion(question);
        }
        // Every collection is given the signed-in user, whatever id its row holds.
        collection.setUser(UserInfo.getInstance());
        return collection;
    }

    /**
     * page: the page size and offset, bound as parameters; none for all rows.
     */
    private void readCollections(List<? super Collection> target, String where, String[] whereArgs, int... page) {
        // The where values come first and the page values after, in the order of their marks; page
        // is (size, offset) for LIMIT then OFFSET.
        ArrayList<String> sqlArgs = new ArrayList<>();
        if (whereArgs != null) {
            sqlArgs.addAll(Arrays.asList(whereArgs));
        }
        for (int value : page) {
            sqlArgs.add(String.valueOf(value));
        }
        // Not-deleted rows only, most recently updated first.
        Cursor cursor = rawQuery("SELECT * FROM " + CollectionColumns.COLLECTION_TABLE + " WHERE" + NOT_DELETED
                + (where == null ? "" : " AND " + where) + " ORDER BY " + CollectionColumns.LOCAL_UPDATE_TIME + " DESC"
                + (page.length == 0 ? "" : " LIMIT ? OFFSET ?"), sqlArgs.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                target.add(readCollection(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    private Collection findCollection(String column, long value) {
        ArrayList<Collection> found = new ArrayList<>();
        // No delete filter: a deleted collection is still found by id.
        Cursor cursor = rawQuery("SELECT * FROM " + CollectionColumns.COLLECTION_TABLE + " WHERE " + column + " = ? LIMIT 1",
                args(value));
        try {
            if (cursor.moveToFirst()) {
                found.add(readCollection(cursor));
            }
        } finally {
            cursor.close();
        }
        // Null when no row matches.
        return found.isEmpty() ? null : found.get(0);
    }

    public Collection findCollectionById(long collectionId) {
        return findCollection(CollectionColumns.COLLECTION_ID, collectionId);
    }

    public Collection findCollectionByLocalId(long localId) {
        return findCollection(CollectionColumns.LOCAL_ID, localId);
    }

    /**
     * Stores a new collection; gives its local id.
     */
    public long insertCollection(Collection collection) {
        ContentValues values = collectionValues(collection);
        // A collection without a create time is stamped with now.
        if (collection.getCreateTime() <= 0) {
            values.put(CollectionColumns.LOCAL_CREATE_TIME, System.currentTimeMillis());
        }
        // Returns whatever the inserted row id the inherited insert gives.
        return insert(CollectionColumns.COLLECTION_TABLE, null, values);
    }

    /**
     * Updates the stored copy: by local id when the collection has one, else by server id.
     */
    public void updateCollection(Collection collection) {
        // A local id above 0 matches exactly the stored row; otherwise the server id is used.
        if (collection.getLocalId() > 0) {
            update(CollectionColumns.COLLECTION_TABLE, collectionValues(collection), CollectionColumns.LOCAL_ID + " = ?",
                    args(collection.getLocalId()));
        } else {
            update(CollectionColumns.COLLECTION_TABLE, collectionValues(collection), CollectionColumns.COLLECTION_ID + " = ?",
                    args(collection.getCollectionId()));
        }
    }

    public void updateCollectionHandleStatus(long collectionId, int handleStatus) {
        ContentValues values = new ContentValues();
        values.put(CollectionColumns.HANDLE_STATUS, handleStatus);
        // Only the handle status changes, so the local update time and the ordering stay.
        update(CollectionColumns.COLLECTION_TABLE, values, CollectionColumns.COLLECTION_ID + " = ?", args(collectionId));
    }

    public boolean hasNoActiveCollections() {
        // Counts not-deleted collections; true when there are none.
        return count("SELECT COUNT(*) FROM " + CollectionColumns.COLLECTION_TABLE + " WHERE" + NOT_DELETED) == 0;
    }

    /**
     * Filter of the review and practice screens: subject ("" or null: all), mastery status (2: all)
     * and local update time between begin and end (ms; 0: open).
     */
    private static String collectionFilter(String subject, String status, String begin, String end, List<String> whereArgs) {
        // The "1 = 1" base lets each condition start with AND. Status "1", begin "1000", end "0"
        // give two conditions, bound to "1" and "1000".
        StringBuilder where = new StringBuilder("1 = 1");
        // A subject equal to the literal here is treated like an empty one and adds no condition.
        if (!TextUtils.isEmpty(subject) && !"全部".equals(subject)) {
            where.append(" AND ").append(CollectionColumns.SUBJECT).append(" = ?");
            whereArgs.add(subject);
        }
        if (!TextUtils.isEmpty(status) && !"2".equals(status)) {
            where.append(" AND ").append(CollectionColumns.HANDLE_STATUS).append(" = ?");
            whereArgs.add(status);
        }
        if (!TextUtils.isEmpty(begin) && !"0".equals(begin)) {
            where.append(" AND ").append(CollectionColumns.LOCAL_UPDATE_TIME).append(" >= ?");
            whereArgs.add(begin);
        }
        if (!TextUtils.isEmpty(end) && !"0".equals(end)) {
            where.append(" AND ").append(CollectionColumns.LOCAL_UPDATE_TIME).append(" <= ?");
            whereArgs.add(end);
        }
        return where.toString();
    }

    /**
     * No paging: every matching collection is read.
     */
    public void loadCollections(String subject, String status, String begin, String end, List<? super Collection> collections) {
        ArrayList<String> whereArgs = new ArrayList<>();
        String where = collectionFilter(subject, status, begin, end, whereArgs);
        readCollections(collections, where, whereArgs.toArray(new String[0]));
    }

    /**
     * Counts the collections of the filter and collects the pictures to fetch for review: post
     * photos by post id, question pictures by result id and the collections' own pictures not yet
     * on this device by collection id.
     */
    public int countCollections(String subject, String status, String begin, String end,
                                HashMap<Long, String> postImages, HashMap<Long, String> questionImages,
                                HashMap<Long, ArrayList<UploadableImage>> collectionImages) {
        ArrayList<Collection> collections = new ArrayList<>();
        // Every matching collection is loaded in full, with its post and question lookups, just to
        // be counted.
        loadCollections(subject, status, begin, end, collections);
        for (Collection collection : collections) {
            if (collection.getPost() != null && !TextUtils.isEmpty(collection.getPost().getPhotoUrl())) {
                // Keyed by post id, so two collections of one post leave one entry.
                postImages.put(collection.getPost().getPostId(), collection.getPost().getPhotoUrl());
            }
            if (collection.getQuestion() != null && !TextUtils.isEmpty(collection.getQuestion().getPhotoUrl())) {
                questionImages.put(collection.getQuestion().getSearchResultQuestionId(), collection.getQuestion().getPhotoUrl());
            }
            ArrayList<UploadableImage> images = new ArrayList<>();
            for (Collection.Part part : new Collection.Part[]{collection.getQuestionPart(), collection.getAnswerPart(),
                    collection.getSummaryPart()}) {
                if (part != null && part.getImages() != null) {
                    for (UploadableImage image : part.getImages()) {
                        // A picture already on this device has nothing to fetch.
                        if (image.getClientImageName() == null || !new java.io.File(image.getClientImageName()).exists()) images.add(image);
                    }
                }
            }
            // Only collections with pictures left to fetch get an entry.
            if (!images.isEmpty()) {
                collectionImages.put(collection.getCollectionId(), images);
            }
        }
        // The count includes collections with nothing to fetch.
        return collections.size();
    }

    /**
     * Records where the review picture of a collection was saved (the first of its pictures
     * without a local file name).
     */
    public void updateCollectionImage(long collectionId, String localPath) {
        // Found by server id; an unknown id changes nothing.
        Collection collection = findCollectionById(collectionId);
        if (collection == null) {
            return;
        }
        // Parts are searched in the order question, answer, summary.
        for (Collection.Part part : new Collection.Part[]{collection.getQuestionPart(), collection.getAnswerPart(),
                collection.getSummaryPart()}) {
            if (part != null && part.getImages() != null) {
                for (UploadableImage image : part.getImages()) {
                    if (TextUtils.isEmpty(image.getClientImageName())) {
                        image.setClientImageName(localPath);
                        // The whole collection is written back, which also moves its local update
                        // time to now.
                        updateCollection(collection);
                        // Only the first image without a name gets the path; the rest wait for
                        // their own calls.
                        return;
                    }
                }
            }
        }
    }

    /**
     * One page of the notebook: filterType "subject" or "grade" with its value, or "" for all.
     * Gives the offset of the next page.
     */
    public int loadCollectionPage(int offset, int pageSize, List<Collection> buffer, String filterType, String filterValue) {
        buffer.clear();
        String where = null;
        String[] whereArgs = null;
        // The filter type is written into the SQL as a column name, so only the two literals
        // accepted here can reach it.
        if (("subject".equals(filterType) || "grade".equals(filterType)) && !TextUtils.isEmpty(filterValue)) {
            where = filterType + " = ?";
            whereArgs = args(filterValue);
        }
        // Not-deleted rows only, most recently updated first, pageSize rows from offset.
        readCollections(buffer, where, whereArgs, pageSize, offset);
        // Offset 0 with 20 rows gives 20; an empty page gives the same offset back.
        return offset + buffer.size();
    }

    public long getSynchronizeTime(String name) {
        // Keyed by name and the helper's userId; 0 when nothing is stored.
        return longValue("SELECT " + SynchronizeColumns.UPDATE_TIME + " FROM " + SynchronizeColumns.SYNCHRONIZE_TABLE
                + " WHERE " + SynchronizeColumns.SYNCHRONIZE_NAME + " = ? AND " + SynchronizeColumns.USER_ID + " = ?", 0,
                name, userId);
    }

    public void saveSynchronizeTime(String name, long time) {
        ContentValues values = new ContentValues();
        values.put(SynchronizeColumns.UPDATE_TIME, time);
        // Update first; when no row changed, a row is inserted with the name and user id, so each
        // pair keeps one row.
        if (update(SynchronizeColumns.SYNCHRONIZE_TABLE, values, SynchronizeColumns.SYNCHRONIZE_NAME + " = ? AND "
                + SynchronizeColumns.USER_ID + " = ?", args(name, userId)) == 0) {
            values.put(SynchronizeColumns.SYNCHRONIZE_NAME, name);
            values.put(SynchronizeColumns.USER_ID, userId);
            insert(SynchronizeColumns.SYNCHRONIZE_TABLE, null, values);
        }
    }

    // ---------------------------------------------------------------- exercises

    /**
     * Stores one answered exercise of a practice session (not yet uploaded).
     */
    public void insertExerciseRecord(CollectionNote note, NoteGroup session) {
        ContentValues values = new ContentValues();
        Collection collection = note.getCollection();
        values.put(ExerciseColumns.EXERCISE_ID, note.getId());
        // A note without a collection stores 0 and null grade and subject.
        values.put(ExerciseColumns.COLLECTION_ID, collection == null ? 0 : collection.getCollectionId());
        values.put(ExerciseColumns.GRADE, collection == null ? null : collection.getGrade());
        values.put(ExerciseColumns.SUBJECT, collection == null ? null : collection.getSubject());
        values.put(ExerciseColumns.EXERCISE_START_TIME, note.getCreateTime());
        values.put(ExerciseColumns.EXERCISE_END_TIME, note.getUpdateTime());
        // The session's start time groups the rows: loadExercises builds one session per start
        // time.
        values.put(ExerciseColumns.START_TIME, session.getStartTime());
        values.put(ExerciseColumns.END_TIME, session.getEndTime());
        values.put(ExerciseColumns.EXERCISE_RESULT, note.getGraspDegree());
        // Stored under the helper's userId field, the value loadExercises filters on.
        values.put(ExerciseColumns.USER_ID, userId);
        // 0 marks not uploaded; loadExercises takes every status except 2.
        values.put(ExerciseColumns.UPLOAD_STATUS, 0);
        insert(ExerciseColumns.EXERCISE_TABLE, null, values);
    }

    /**
     * The practice sessions not yet uploaded (upload status other than 2), one NoteGroup per session.
     */
    public ArrayList<NoteGroup> loadExercises() {
        // Keyed by session start time and kept in the order rows arrive, i.e. by start time.
        LinkedHashMap<Long, NoteGroup> sessions = new LinkedHashMap<>();
        Cursor cursor = rawQuery("SELECT * FROM " + ExerciseColumns.EXERCISE_TABLE + " WHERE " + ExerciseColumns.USER_ID
                + " = ? AND (" + ExerciseColumns.UPLOAD_STATUS + " IS NULL OR " + ExerciseColumns.UPLOAD_STATUS + " != 2) ORDER BY "
                + ExerciseColumns.START_TIME, args(userId));
        try {
            while (cursor.moveToNext()) {
                long startTime = longValue(cursor, ExerciseColumns.START_TIME);
                NoteGroup session = sessions.get(startTime);
                // The first row of a session supplies its record id, end time, subject as title
                // and grade as content.
                if (session == null) {
                    session = new NoteGroup();
                    session.setId(longValue(cursor, ExerciseColumns.RECORD_ID));
                    session.setStartTime(startTime);
                    session.setEndTime(longValue(cursor, ExerciseColumns.END_TIME));
                    session.setCreateTime(longValue(cursor, ExerciseColumns.EXERCISE_START_TIME));
                    session.setTitle(text(cursor, ExerciseColumns.SUBJECT));
                    session.setContent(text(cursor, ExerciseColumns.GRADE));
                    session.setNotes(new ArrayList<CollectionNote>());
                    sessions.put(startTime, session);
                }
                CollectionNote note = new CollectionNote();
                note.setId(longValue(cursor, ExerciseColumns.EXERCISE_ID));
                note.setCreateTime(longValue(cursor, ExerciseColumns.EXERCISE_START_TIME));
                note.setUpdateTime(longValue(cursor, ExerciseColumns.EXERCISE_END_TIME));
                note.setGraspDegree(intValue(cursor, ExerciseColumns.EXERCISE_RESULT));
                // A collection id not stored here gives a null collection on the note.
                Collection collection = findCollectionById(longValue(cursor, ExerciseColumns.COLLECTION_ID));
                note.setCollection(collection);
                session.getNotes().add(note);
            }
        } finally {
            cursor.close();
        }
        // A new list of the sessions, each holding its notes in row order.
        return new ArrayList<>(sessions.values());
    }

    /**
     * Stores the upload result of a session (2: uploaded) and the id the server gave it.
     */
    public void updateExerciseUploadStatus(NoteGroup session, int status) {
        ContentValues values = new ContentValues();
        values.put(ExerciseColumns.UPLOAD_STATUS, status);
        values.put(ExerciseColumns.RECORD_ID, session.getId());
        // Every row of the session for this user gets the status and the id the server gave.
        update(ExerciseColumns.EXERCISE_TABLE, values, ExerciseColumns.START_TIME + " = ? AND " + ExerciseColumns.USER_ID + " = ?",
                args(session.getStartTime(), userId));
    }

    // ---------------------------------------------------------------- homework, compositions, practice

    /**
     * Remembers an answer book the user opened (latest first; opening it again moves it up).
     */
    public void saveHomework(HomeworkEntity homework) {
        ContentValues values = new ContentValues();
        values.put(HomeworkColumns.BOOK_ID, homework.getBookId());
        values.put(HomeworkColumns.COVER_URL, homework.getBookCoverUrl());
        values.put(HomeworkColumns.COVER_THUMBNAIL_URL, homework.getCoverThumbUrl());
        values.put(HomeworkColumns.BOOK_NAME, homework.getBookName());
        values.put(HomeworkColumns.PUBLISH_NAME, homework.getPublishName());
        values.put(HomeworkColumns.SHARE_URL, homework.getShareUrl());
        values.put(HomeworkColumns.SHARE_IMG, homework.getShareMg());
        // Tags and answers are kept as JSON arrays; loadHomeworkPage reads them back as string
        // arrays.
        values.put(HomeworkColumns.TAGS, homework.getTags() == null ? null : new JsonParser().toJson(homework.getTags()));
        values.put(HomeworkColumns.BOOK_DETAIL, homework.getAnswers() == null ? null : new JsonParser().toJson(homework.getAnswers()));
        values.put(HomeworkColumns.ADD_TIME, System.currentTimeMillis());
        // Delete before insert keeps one row per book and gives it a fresh add time, which moves
        // it to the top.
        delete(HomeworkColumns.HOMEWORK_TABLE, HomeworkColumns.BOOK_ID + " = ?", args(homework.getBookId()));
        insert(HomeworkColumns.HOMEWORK_TABLE, null, values);
    }

    public List<HomeworkEntity> loadHomeworkPage(int pageSize, int offset) {
        ArrayList<HomeworkEntity> books = new ArrayList<>();
        // Latest opened first; pageSize rows from offset.
        Cursor cursor = rawQuery("SELECT * FROM " + HomeworkColumns.HOMEWORK_TABLE + " ORDER BY " + HomeworkColumns.ADD_TIME
                + " DESC LIMIT ? OFFSET ?", args(pageSize, offset));
        try {
            while (cursor.moveToNext()) {
                HomeworkEntity book = new HomeworkEntity();
                book.setBookId(longValue(cursor, HomeworkColumns.BOOK_ID));
                book.setBookCoverUrl(text(cursor, HomeworkColumns.COVER_URL));
                book.setCoverThumbUrl(text(cursor, HomeworkColumns.COVER_THUMBNAIL_URL));
                book.setBookName(text(cursor, HomeworkColumns.BOOK_NAME));
                book.setPublishName(text(cursor, HomeworkColumns.PUBLISH_NAME));
                book.setShareUrl(text(cursor, HomeworkColumns.SHARE_URL));
                book.setShareMg(text(cursor, HomeworkColumns.SHARE_IMG));
                String tags = text(cursor, HomeworkColumns.TAGS);
                if (tags != null) {
                    // A NULL column leaves the book's tag list as it was built.
                    book.setTags(Arrays.asList(new JsonParser().fromJson(tags, String[].class)));
                }
                String answers = text(cursor, HomeworkColumns.BOOK_DETAIL);
                if (answers != null) {
                    book.setAnswers(Arrays.asList(new JsonParser().fromJson(answers, String[].class)));
                }
                books.add(book);
            }
        } finally {
            cursor.close();
        }
        return books;
    }

    public void clearCompositionSearchHistory() {
        // No where clause: every row goes.
        delete(CompositionHistoryColumns.COMPOSITION_HISTORY_TABLE, null, null);
    }

    public void clearEnglishCompositionSearchHistory() {
        // Same for the English history table.
        delete(EnglishCompositionHistoryColumns.ENGLISH_COMPOSITION_HISTORY_TABLE, null, null);
    }

    /**
     * Keeps an unfinished practice to resume later (one row per user and practice).
     */
    public void saveWbPractice(PracticeTmpPojo practice) {
        // Delete before insert keeps one row per user and practice.
        deleteWbPractice(practice.userId, practice.practiceId);
        insert(WbPracticeColumns.WB_PRACTICE_TABLE, null, practice.toContentValues());
    }

    public void deleteWbPractice(int userId, int practiceId) {
        delete(WbPracticeColumns.WB_PRACTICE_TABLE, WbPracticeColumns.USER_ID + " = ? AND " + WbPracticeColumns.PRACTICE_ID + " = ?",
                args(userId, practiceId));
    }

    public List<PracticeTmpPojo> loadWbPractices(int userId) {
        ArrayList<PracticeTmpPojo> practices = new ArrayList<>();
        Cursor cursor = query(WbPracticeColumns.WB_PRACTICE_TABLE, null, WbPracticeColumns.USER_ID + " = ?", args(userId),
                null, null, WbPracticeColumns.ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                // The row is turned into a practice by PracticeTmpPojo itself.
                practices.add(PracticeTmpPojo.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return practices;
    }

    // ---------------------------------------------------------------- loading pages

    private static ContentValues loadingPageValues(LoadingPage page) {
        // The show count is not part of these values, so insertLoadingPage sets it and an update
        // leaves it.
        ContentValues values = new ContentValues();
        values.put(LoadingPageColumns.PAGE_ID, page.getId());
        values.put(LoadingPageColumns.FIRST_SHOW_TIME, page.getFirstShowTime());
        values.put(LoadingPageColumns.NEXT_SHOW_TIME, page.getNextShowTime());
        // The boolean is stored as 1 or 0.
        values.put(LoadingPageColumns.SHOW_ACTIVITY, page.isActivity() ? 1 : 0);
        values.put(LoadingPageColumns.ACTIVITY_ID, page.getActivityId());
        values.put(LoadingPageColumns.IMAGE_BG_URL, page.getAdBackground());
        values.put(LoadingPageColumns.IMAGE_AD_URL, page.getAdContent());
        values.put(LoadingPageColumns.BG_MD5, page.getBgMd5());
        values.put(LoadingPageColumns.AD_MD5, page.getAdMd5());
        values.put(LoadingPageColumns.EXPIRE_TIME, page.getExpiry());
        values.put(LoadingPageColumns.SHOW_COUNTDOWN, page.getIsShowCountdown());
        values.put(LoadingPageColumns.SHOW_SKIP, page.getIsShowSkip());
        values.put(LoadingPageColumns.TITLE, page.getTitle());
        values.put(LoadingPageColumns.PRIORITY, page.getPriority());
        values.put(LoadingPageColumns.CONTENT_TYPE, page.getContentType());
        values.put(LoadingPageColumns.SHARE, page.getShare());
        values.put(LoadingPageColumns.WEB_URL, page.getWebUrl());
        values.put(LoadingPageColumns.POST_ID_COLUMN, page.getPostid());
        values.put(LoadingPageColumns.SHARE_TITLE, page.getShareTitle());
        values.put(LoadingPageColumns.SHARE_CONTENT, page.getShareContent());
        values.put(LoadingPageColumns.SHARE_URL, page.getShareUrl());
        values.put(LoadingPageColumns.SHARE_IMAGE, page.getShareImage());
        values.put(LoadingPageColumns.BACKGROUND_LOCAL_PATH, page.getBackgroundLocalPath());
        values.put(LoadingPageColumns.AD_LOCAL_PATH, page.getADLocalPath());
        return values;
    }

    private static LoadingPage readLoadingPage(Cursor c) {
        LoadingPage page = new LoadingPage();
        page.setId(longValue(c, LoadingPageColumns.PAGE_ID));
        page.setFirstShowTime(intValue(c, LoadingPageColumns.FIRST_SHOW_TIME));
        page.setNextShowTime(intValue(c, LoadingPageColumns.NEXT_SHOW_TIME));
        page.setActivity(intValue(c, LoadingPageColumns.SHOW_ACTIVITY));
        page.setActivityId(longValue(c, LoadingPageColumns.ACTIVITY_ID));
        page.setAdBackground(text(c, LoadingPageColumns.IMAGE_BG_URL));
        page.setAdContent(text(c, LoadingPageColumns.IMAGE_AD_URL));
        page.setBgMd5(text(c, LoadingPageColumns.BG_MD5));
        page.setAdMd5(text(c, LoadingPageColumns.AD_MD5));
        page.setExpiry(longValue(c, LoadingPageColumns.EXPIRE_TIME));
        page.setIsShowCountdown(intValue(c, LoadingPageColumns.SHOW_COUNTDOWN));
        page.setIsShowSkip(intValue(c, LoadingPageColumns.SHOW_SKIP));
        page.setTitle(text(c, LoadingPageColumns.TITLE));
        page.setPriority(intValue(c, LoadingPageColumns.PRIORITY));
        page.setContentType(intValue(c, LoadingPageColumns.CONTENT_TYPE));
        page.setShare(intValue(c, LoadingPageColumns.SHARE));
        page.setWebUrl(text(c, LoadingPageColumns.WEB_URL));
        page.setPostid(longValue(c, LoadingPageColumns.POST_ID_COLUMN));
        page.setShareTitle(text(c, LoadingPageColumns.SHARE_TITLE));
        page.setShareContent(text(c, LoadingPageColumns.SHARE_CONTENT));
        page.setShareUrl(text(c, LoadingPageColumns.SHARE_URL));
        page.setShareImage(text(c, LoadingPageColumns.SHARE_IMAGE));
        // The show count, set by insert and raised by markLoadingPageShown, drives the choice in
        // getNextLoadingPage.
        page.setShowTimes(intValue(c, LoadingPageColumns.SHOW_TIMES));
        page.setBackgroundLocalPath(text(c, LoadingPageColumns.BACKGROUND_LOCAL_PATH));
        page.setADLocalPath(text(c, LoadingPageColumns.AD_LOCAL_PATH));
        return page;
    }

    public LoadingPage findLoadingPage(long pageId) {
        Cursor cursor = rawQuery("SELECT * FROM " + LoadingPageColumns.LOADING_PAGE_TABLE + " WHERE "
                + LoadingPageColumns.PAGE_ID + " = ?", args(pageId));
        try {
            // Null when no page has that id.
            return cursor.moveToFirst() ? readLoadingPage(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public List<Long> loadLoadingPageIds() {
        ArrayList<Long> ids = new ArrayList<>();
        // Every stored page id, expired ones included.
        Cursor cursor = rawQuery("SELECT " + LoadingPageColumns.PAGE_ID + " FROM " + LoadingPageColumns.LOADING_PAGE_TABLE, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public void insertLoadingPage(LoadingPage page) {
        ContentValues values = loadingPageValues(page);
        // A new page starts with no showings.
        values.put(LoadingPageColumns.SHOW_TIMES, 0);
        insert(LoadingPageColumns.LOADING_PAGE_TABLE, null, values);
    }

    /**
     * Takes the server's new version of a known page; its show count and saved pictures stay.
     */
    public void updateLoadingPage(LoadingPage page) {
        ContentValues values = loadingPageValues(page);
        // The local paths are taken out so the server's data does not replace pictures already
        // saved on this device.
        values.remove(LoadingPageColumns.BACKGROUND_LOCAL_PATH);
        values.remove(LoadingPageColumns.AD_LOCAL_PATH);
        update(LoadingPageColumns.LOADING_PAGE_TABLE, values, LoadingPageColumns.PAGE_ID + " = ?", args(page.getId()));
    }

    public void updateLoadingPageLocalPaths(LoadingPage page) {
        ContentValues values = new ContentValues();
        values.put(LoadingPageColumns.BACKGROUND_LOCAL_PATH, page.getBackgroundLocalPath());
        values.put(LoadingPageColumns.AD_LOCAL_PATH, page.getADLocalPath());
        // Only the two paths change, after the pictures are saved.
        update(LoadingPageColumns.LOADING_PAGE_TABLE, values, LoadingPageColumns.PAGE_ID + " = ?", args(page.getId()));
    }

    /**
     * Counts one showing of the page.
     */
    public void markLoadingPageShown(LoadingPage page) {
        // The increment runs in SQL, so no stale count is read and written back.
        executeSqlWithArgs("UPDATE " + LoadingPageColumns.LOADING_PAGE_TABLE + " SET " + LoadingPageColumns.SHOW_TIMES + " = "
                + LoadingPageColumns.SHOW_TIMES + " + 1 WHERE " + LoadingPageColumns.PAGE_ID + " = ?", new Object[]{page.getId()});
        // The object is kept in step with the row.
        page.setShowTimes(page.getShowTimes() + 1);
    }

    /**
     * Counts the showing of the current page and picks the page to show next: the highest
     * priority, among those the least shown; 0 when there is none.
     */
    public long getNextLoadingPage(LoadingPage current) {
        if (current != null) {
            // The page just shown is counted before choosing, so it weighs in: two pages of
            // priority 5 shown twice each, and the current one at 3 loses to the other.
            markLoadingPageShown(current);
        }
        // Highest priority first, fewest showings among equals; an empty table gives 0.
        return longValue("SELECT " + LoadingPageColumns.PAGE_ID + " FROM " + LoadingPageColumns.LOADING_PAGE_TABLE
                + " ORDER BY " + LoadingPageColumns.PRIORITY + " DESC, " + LoadingPageColumns.SHOW_TIMES + " ASC LIMIT 1", 0);
    }

    /**
     * The saved pictures of the pages expired at the given time (seconds).
     */
    public List<String> getExpiredLocalPaths(long nowSeconds) {
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = rawQuery("SELECT " + LoadingPageColumns.BACKGROUND_LOCAL_PATH + ", " + LoadingPageColumns.AD_LOCAL_PATH
                + " FROM " + LoadingPageColumns.LOADING_PAGE_TABLE + " WHERE " + LoadingPageColumns.EXPIRE_TIME + " < ?", args(nowSeconds));
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the background path and 1 the ad path; NULL and empty paths are
                // skipped.
                for (int i = 0; i < 2; i++) {
                    if (!cursor.isNull(i) && !TextUtils.isEmpty(cursor.getString(i))) {
                        paths.add(cursor.getString(i));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    public void deleteExpiredLoadingPages(long nowSeconds) {
        // Call getExpiredLocalPaths first: once the rows are deleted, their picture paths can no
        // longer be found.
        delete(LoadingPageColumns.LOADING_PAGE_TABLE, LoadingPageColumns.EXPIRE_TIME + " < ?", args(nowSeconds));
    }
}
