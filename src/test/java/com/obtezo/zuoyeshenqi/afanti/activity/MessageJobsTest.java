/*
 * Exercises the message center against a stub server. Questions are posted and answered over real
 * HTTP, then PullMessageService pulls messages into the device database and notifications. The
 * tests then check the MessageActivity tabs, read marks, the loading dialog, the list menu, feed
 * replies, push id uploads and the reminder alarm. setUp signs in one phone user, saves its
 * profile and token, and runs the app's login-success path, so every pull and list belongs to that
 * user. A second phone user answers posts with its own token, and each next screen is built from
 * the intent the previous one or a notification started.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.push.receiver.ObtezoXiaomiReceiver;
import com.obtezo.zuoyeshenqi.afanti.receiver.ObtezoBaiduReceiver;
import com.obtezo.zuoyeshenqi.afanti.receiver.TimedTaskReceiver;
import com.obtezo.zuoyeshenqi.afanti.service.PullMessageService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Json;
import stubserver.StubServer;
import stubserver.User;
import unnamed.AppDatabaseHelper;
import unnamed.AppPreferences;
import unnamed.MessageListFragment;
import unnamed.MessagePuller;
import unnamed.NetworkManager2;
import unnamed.ReadStatusManager;
import unnamed.ResponseListener;
import unnamed.TokenManager;

/** The message center fed by the background pull, and the push receivers' id upload and click. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so tests can read the server's request log and hold its lock.
        server = StubServer.start();
        server.reset();
        Context app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        User me = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(me));
        // The user's JSON is written and parsed back into a JSONObject, then stored with the
        // password and "aishangxue" as a login would store it; onLoginSuccess then runs the app's
        // post-login path.
        LeshangxueApplication.getGlobalContext().saveUserInfo(new JSONObject(Json.write(me.toJson())), me.password, "aishangxue");
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger leaves it
    }

    /**
     * Flattens a view tree depth first, each TextView's text followed by "|": a row with texts 小明
     * and 回复 gives "小明|回复|". A view that is neither a TextView nor a ViewGroup adds nothing, and
     * hints are not included.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The background pull the app starts after a post, once its answer is handled. */
    static void pull() throws Exception {
        // One-element array, so the anonymous callback can set a value the enclosing method reads.
        boolean[] done = {false};
        // The listener is set before the service starts so a fast answer is not missed. Failure
        // also ends the wait, so "no pull" only means the pull never finished, not that it failed.
        MessagePuller.getInstance().setListener(new MessagePuller.SyncCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                done[0] = true;
            }
        });
        // The service is started directly with a deadline extra one minute ahead; startCommand(0,
        // 1) passes no flags and start id 1.
        Robolectric.buildService(PullMessageService.class, new Intent()
                .putExtra("DEADLINE", System.currentTimeMillis() + 60000)).create().startCommand(0, 1);
        waitFor(() -> done[0]);
        assertTrue("no pull", done[0]);
    }

    /** The list of one tab of the message center. */
    static ListView tab(MessageActivity activity, Class<? extends MessageListFragment> page) {
        // The fragment's class must match exactly, a subclass does not count; null is returned
        // when that tab is not among the added fragments.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == page) {
                return ((PullToRefreshListView) f.getView().findViewById(R.id.lvFragmentMessage)).getRefreshableView();
            }
        }
        return null;
    }

    /** My question posted with a photo, as the question screen sends it; gives its post id. */
    static long post(String title) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("title", title);
        return post("q2.png", form);
    }

    /** My question posted with this stand-in photo and these form fields; gives its post id. */
    static long post(String image, Map<String, String> form) throws Exception {
        // A nanoTime name gives each post its own file, because Files.copy throws when the target
        // already exists and a test can post twice.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + "_cropped.jpg");
        // The image path is relative to the working directory the tests run in.
        Files.copy(new File("stubs/server/data/question_images/" + image).toPath(), photo.toPath());
        String[] posted = new String[1];
        NetworkManager2.getInstance().submitDirectPost(photo.getPath(), form, new ResponseListener<String>() {
            @Override
            public void onResponse(String s) {
                posted[0] = s;
            }

            @Override
            public void onErrorResponse(com.android.volley.VolleyError e) {
                // An error sets "" so the wait ends at once; parsing "" as a JSONArray then throws
                // and fails the test at that point.
                posted[0] = "";
            }
        });
        waitFor(() -> posted[0] != null);
        // The answer is a JSON array whose element 1 is itself a JSON string: for [x,
        // "{\"post_id\":42}"] the result is 42.
        return new JSONObject(new JSONArray(posted[0]).getString(1)).getLong("post_id");
    }

    /** Another user (signed in as token) answers the post. */
    static void answer(long postId, String token, String content) throws Exception {
        // The content is URL-encoded as UTF-8 so Chinese answers survive the query string.
        HttpURLConnection answer = (HttpURLConnection) new URL(StubServer.BASE_URL + "/image_search/submit_comment/?post_id="
                + postId + "&content=" + URLEncoder.encode(content, "UTF-8")).openConnection();
        answer.setRequestProperty("Authorization", token);
        // getInputStream sends the request and throws IOException on an error status, so a refused
        // answer fails the test here.
        answer.getInputStream().close();
    }

    @Test
    public void pulledSystemMessagesNotifyAndOneReadStaysReadAfterTheNextPull() throws Exception {
        pull();
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, titled 辅导优惠, even though two system messages are
        // listed below.
        assertEquals(1, shadowOf(notes).getAllNotifications().size());
        assertEquals("辅导优惠", shadowOf(shadowOf(notes).getAllNotifications().get(0)).getContentTitle().toString());

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The tab label carries the unread count, here 2 before anything is opened.
        assertTrue(texts(activity.findViewById(R.id.messageTab)).contains("系统消息(2)"));
        ListView rows = tab(activity, MessageListFragment.SystemMessageFragment.class);
        // Header rows come first in the adapter, so message rows start at this offset.
        int first = rows.getHeaderViewsCount();
        assertEquals(2, rows.getAdapter().getCount() - first);
        // The two rows are read together because only their presence is checked, not their order.
        String shown = texts(rows.getAdapter().getView(first, null, rows)) + texts(rows.getAdapter().getView(first + 1, null, rows));
        assertTrue(shown, shown.contains("欢迎使用") && shown.contains("辅导优惠"));

        // opening one marks it read; the background service sends the read ids to the server
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        // MSG_READED holds the read ids that have not yet been sent to the server.
        assertTrue(AppPreferences.getInstance().getString("MSG_READED", "").length() > 0);
        ReadStatusManager.getInstance().syncReadedToServer();
        // The preference empties once the server has taken the ids, so an empty value marks a
        // finished sync.
        waitFor(() -> AppPreferences.getInstance().getString("MSG_READED", "").isEmpty());
        assertTrue(server.called("/mark_read_message/"));
        assertEquals("", AppPreferences.getInstance().getString("MSG_READED", ""));

        // the next pull keeps it read
        pull();
        MessageActivity again = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // After the next pull the count drops to 1, so the pulled copy of the read message did not
        // mark it unread again.
        assertTrue(texts(again.findViewById(R.id.messageTab)), texts(again.findViewById(R.id.messageTab)).contains("系统消息(1)"));
    }

    /**
     * Another user answers my question eleven times (message ids after the system messages, up to
     * 13): the newest page of ten is listed, the eleventh follows on scrolling, and a reply opens
     * the thread, the second time from the post kept on the device.
     */
    @Test
    public void repliesPastTenAreListedAndAReplyOpensItsThread() throws Exception {
        long postId = post("速度怎么求");
        String other = server.users().signIn(server.users().byPhone("13800000002"));
        // Eleven answers give one more reply than the first page holds.
        for (int i = 1; i <= 11; i++) {
            answer(postId, other, "第" + i + "个回答");
        }
        pull();

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView rows = tab(activity, MessageListFragment.QuestionMessageFragment.class);
        int h = rows.getHeaderViewsCount();
        assertEquals(10, rows.getAdapter().getCount() - h);
        // The newest reply, the eleventh, heads the list.
        assertTrue(texts(rows.getAdapter().getView(h, null, rows)).contains("第11个回答"));
        // Selecting the last row of the page makes the list load the next page, which brings the
        // oldest reply in as row eleven.
        rows.setSelection(h + 9);
        waitFor(() -> rows.getAdapter().getCount() - h == 11);
        assertTrue(texts(rows.getAdapter().getView(h + 10, null, rows)).contains("第1个回答"));

        // The second open runs after the first has stored the post, so it exercises the path from
        // the post kept on the device.
        for (int i = 0; i < 2; i++) {
            rows.performItemClick(rows.getAdapter().getView(h, null, rows), h, 0);
            // nextStarted takes each intent in turn, so the second pass checks a fresh start and
            // not the first one again.
            Intent chat = AccountJobsTest.nextStarted(activity);
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(postId, ((Post) chat.getParcelableExtra("POST")).getPostId());
        }
    }

    /**
     * Replies to two questions, opened from their notification: leaving the message center and
     * coming back marks none of them read, on screen, on the device or on the server.
     */
    @Test
    public void repliesStayUnreadWhenTheMessageCenterIsLeftAndReopened() throws Exception {
        String other = server.users().signIn(server.users().byPhone("13800000002"));
        // Two posts with two answers each give the four replies counted below.
        for (String title : new String[]{"速度怎么求", "面积怎么求"}) {
            long postId = post(title);
            answer(postId, other, title + "：第1个回答");
            answer(postId, other, title + "：第2个回答");
        }
        pull();
        // The center is opened with the notification's own intent, as if the user tapped it.
        Intent clicked = notificationOpening(MessageActivity.class);
        assertTrue("no notification opens the message center", clicked != null);
        ActivityController<MessageActivity> center = Robolectric.buildActivity(MessageActivity.class, clicked).setup();
        // pause, stop, restart, start and resume replay leaving the screen for another app and
        // coming back to it.
        center.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        ListView rows = tab(center.get(), MessageListFragment.QuestionMessageFragment.class);
        int h = rows.getHeaderViewsCount();
        assertEquals(4, rows.getAdapter().getCount() - h);
        int unread = center.get().getResources().getColor(R.color.message_title_unread);
        for (int i = h; i < h + 4; i++) {
            TextView content = rows.getAdapter().getView(i, null, rows).findViewById(R.id.tvItemMessageQuestionContentText);
            // The row text is the assertion message, so a failure shows which reply turned read.
            assertEquals(content.getText().toString(), unread, content.getCurrentTextColor());
        }
        // The device database still counts all four as unread for the type passed.
        assertEquals(4, AppDatabaseHelper.getInstance(center.get(), "video_storage", UserInfo.getInstance().userID)
                .countUnreadMessages(new String[]{"3"}));
        // No read ids were queued and none were sent, so no read mark was created.
        assertEquals("", AppPreferences.getInstance().getString("MSG_READED", ""));
        assertFalse(server.called("/mark_read_message/"));
    }

    /**
     * The message list left (another app opened) while its first sync waits for a slow server:
     * back on it, once the sync has answered, no loading dialog stays over it.
     */
    @Test
    public void noLoadingDialogStaysWhenTheMessageListIsLeftDuringItsSync() throws Exception {
        ActivityController<MessageHostActivity> host;
        android.app.Dialog loading;
        // While the lock is held the first sync request waits, so the loading dialog is shown and
        // the host is stopped before any answer arrives.
        synchronized (server) { // the server takes no request while this is held
            host = Robolectric.buildActivity(MessageHostActivity.class).setup();
            loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            host.pause().stop();
        }
        // Waiting for the request outside the lock proves the server handled it after the lock was
        // released.
        waitFor(() -> server.called("/image_search/get_message/"));
        host.restart().start().resume();
        // The dialog must close once the sync answers, even though the answer came while the
        // screen was stopped.
        waitFor(() -> !loading.isShowing());
        assertFalse(loading.isShowing());
    }

    /** Picks this row of the message list's top-right menu and confirms it. */
    private static void menu(MessageHostActivity host, int row) {
        // ivRightIcon opens a popup whose list carries the menu rows; the latest popup window is
        // that one.
        UserTaps.tap(host.findViewById(R.id.ivRightIcon));
        ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listview);
        // The row index is passed as both position and id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Each menu row must first ask for confirmation; the test fails if no dialog with a
        // positive button is showing.
        assertTrue("no confirmation", confirm.isShowing() && confirm.findViewById(R.id.dialog_positive) != null);
        confirm.findViewById(R.id.dialog_positive).performClick();
    }

    /** Every message read: 全部删除 still deletes them all. */
    @Test
    public void deleteAllRemovesMessagesThatAreAllRead() throws Exception {
        pull();
        MessageHostActivity host = Robolectric.buildActivity(MessageHostActivity.class).setup().get();
        ListView rows = ((PullToRefreshListView) host.findViewById(R.id.lvFragmentMessage)).getRefreshableView();
        // The pull delivered two system messages, which must be listed before the menu is used.
        waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() == 2);
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(host, "video_storage", UserInfo.getInstance().userID);
        menu(host, 0); // 全部已读
        // Waits until the database shows every received message read, so the delete runs on an
        // all-read list.
        waitFor(() -> db.countUnreadReceivedMessages() == 0);
        assertEquals(0, db.countUnreadReceivedMessages());

        menu(host, 1); // 全部删除
        waitFor(() -> rows.getAdapter().getCount() == rows.getHeaderViewsCount());
        assertEquals(rows.getHeaderViewsCount(), rows.getAdapter().getCount());
        // The database empties as well as the list, so the delete is not only on screen.
        assertEquals(0, db.countReceivedMessages());
    }

    /** A reply to my comment on an article, pushed (message type 13). */
    private static void feedReply(long id, String from, long at) {
        // The reply is nested as a JSON string inside the message. Its ids grow with id, so id 2
        // gives reply comment 9102 and message 902, and each call stays distinct.
        String content = Json.write(Json.obj("feed_id", 7, "reply_user_id", 100002, "reply_user_name", from,
                "reply_comment_id", 9100 + id, "reply_comment_content", "写得好", "reply_at", at,
                "comment_id", 9100, "comment_content", "我的评论", "comment_at", at));
        String message = Json.write(Json.obj("message_type", 13, "message_id", 900 + id, "message_sent_time", at,
                "message_content", content, "push_type", 0));
        // The message goes through the Baidu receiver as its custom_content, the way a pushed
        // message arrives.
        new ObtezoBaiduReceiver().onMessage(RuntimeEnvironment.getApplication(), Json.write(Json.obj("custom_content", message)), null);
        // The idle runs the work the receiver posts, so the reply is stored before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The feeds page, from the header of the message list. */
    private static FeedsMessageActivity feedsPage() {
        // A fresh host is built on every call, so each call is also a new visit to the feeds page.
        MessageHostActivity host = Robolectric.buildActivity(MessageHostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.rlMessageHeaderFeeds).performClick();
        // The feeds page is built from the intent the header click started.
        return Robolectric.buildActivity(FeedsMessageActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Replies to my article comments: the feeds page lists them, the one from before the last visit
     * under 历史消息, and a row's 回复 points the reply box at the replier.
     */
    @Test
    public void feedRepliesAreListedAndAnsweredFromTheirRow() throws Exception {
        // Seconds, as the reply_at and message_sent_time fields take them.
        long now = System.currentTimeMillis() / 1000;
        feedReply(1, "小红", now - 60);
        feedsPage(); // seen: 小红's reply is history from now on
        feedReply(2, "小明", now);
        FeedsMessageActivity feeds = feedsPage();
        ListView rows = ((PullToRefreshListView) feeds.findViewById(R.id.lvFragmentMessage)).getRefreshableView();
        int h = rows.getHeaderViewsCount();
        // Both replies must be listed before any row is inspected.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() - h == 2);
        View latest = UserTaps.shownRow(rows, h);
        // The newest reply has its 历史消息 header gone, because it came after the last visit.
        assertEquals(View.GONE, latest.findViewById(R.id.llItemMessageFeedsHistory).getVisibility());
        TextView replyButton = latest.findViewById(R.id.tvItemMessageFeedsReply);
        assertEquals("回复", replyButton.getText().toString());
        UserTaps.tap(replyButton);
        ViewGroup reply = feeds.findViewById(R.id.rpvMessage);
        // Tapping 回复 sets the reply box's hint to the replier's name.
        assertEquals("回复 小明:", ((TextView) reply.getChildAt(0)).getHint().toString());

        View earlier = UserTaps.shownRow(rows, h + 1);
        assertTrue(texts(earlier).contains("小红"));
        View history = earlier.findViewById(R.id.llItemMessageFeedsHistory);
        // Both isShown and a non-zero height are checked, so the history header is not only
        // visible but also laid out.
        assertTrue(history.isShown() && history.getHeight() > 0 && texts(history).contains("历史消息"));
    }

    /** The row at this position as the list shows it, scrolled into view. */

    @Test
    public void pushIdsAreUploadedOnceAndAClickOpensTheMessageCenter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences push = app.getSharedPreferences(app.getString(R.string.sp_push), Context.MODE_PRIVATE);
        new ObtezoBaiduReceiver().onBind(app, 0, "app", "baidu-user-1", "channel-1", "r1");
        // onBind stores the id only after its work finishes, so the wait is on the stored value.
        waitFor(() -> "baidu-user-1".equals(push.getString(app.getString(R.string.baidu_push_id), null)));
        assertEquals("channel-1", push.getString(app.getString(R.string.baidu_channel_id), null));
        // The log size before the second bind is the baseline that shows no further upload.
        int uploads = server.log().size();
        // The same ids come again with only the request id changed, and no new request must reach
        // the server.
        new ObtezoBaiduReceiver().onBind(app, 0, "app", "baidu-user-1", "channel-1", "r2");
        assertEquals(uploads, server.log().size());

        MiPushCommandMessage registered = new MiPushCommandMessage();
        registered.setCommandArguments(Collections.singletonList("mi-reg-1"));
        new ObtezoXiaomiReceiver().onReceiveRegisterResult(app, registered);
        waitFor(() -> server.log().size() > uploads);
        // The Xiaomi registration result makes the next request the push info upload.
        assertTrue(server.log().get(uploads).contains("/update_user_push_info/"));

        MiPushMessage clicked = new MiPushMessage();
        clicked.setContent(Json.write(Json.obj("message_type", 1, "message_id", 9, "message_sent_time", 1,
                "message_content", "{\"title\":\"t\",\"content\":\"c\"}", "push_type", 1)));
        new ObtezoXiaomiReceiver().onNotificationMessageClicked(app, clicked);
        // The receiver starts the screen from the application context, so the intent is read from
        // the application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        // The extra tells the message center it was opened from a notification.
        assertTrue(opened.getBooleanExtra("IS_FROM_NOTIFICATION", false));
    }

    @Test
    public void theComeBackReminderIsShownAndRescheduledUntilItsLimit() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reminder = new Intent(app, TimedTaskReceiver.class).setAction(TimedTaskReceiver.ACTION_USER_CALLBACK);
        // cancel clears any alarm registered under an equal PendingIntent, so each count only
        // reflects what that onReceive scheduled.
        PendingIntent next = PendingIntent.getBroadcast(app, 3, reminder,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int shown = 1; shown <= 3; shown++) {
            alarms.cancel(next);
            new TimedTaskReceiver().onReceive(app, reminder);
            // The runs for shown 1 and 2 each schedule one next reminder; the third schedules
            // none, which is the limit.
            assertEquals(shown < 3 ? 1 : 0, shadowOf(alarms).getScheduledAlarms().size());
        }
        assertTrue(shadowOf(notes).getAllNotifications().size() > 0);
    }

    /** A reply to my question, opened from its notification: the thread shows it, the second time from the post kept on the device. */
    @Test
    public void aReplyOpenedFromItsNotificationShowsTheThread() throws Exception {
        long postId = post("速度怎么求");
        answer(postId, server.users().signIn(server.users().byPhone("13800000002")), "先求路程");
        pull();
        // The thread is opened with the notification's own intent, as a tap would open it.
        Intent clicked = notificationOpening(ChatActivity.class);
        assertTrue("no notification opens the thread", clicked != null);
        // The second pass follows the first, which has stored the post, so it shows the thread
        // from the device copy.
        for (int i = 0; i < 2; i++) {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, clicked).setup().get();
            ListView rows = ((PullToRefreshListView) chat.findViewById(R.id.lvChat)).getRefreshableView();
            waitFor(() -> rows.getAdapter() != null && texts(rows).contains("先求路程"));
            assertTrue(texts(rows), texts(rows).contains("先求路程"));
        }
    }

    /** The intent of the last notification that opens the given screen, or null. */
    private static Intent notificationOpening(Class<?> screen) {
        Intent clicked = null;
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification note : shadowOf(notes).getAllNotifications()) {
            Intent opens = shadowOf(note.contentIntent).getSavedIntent();
            if (screen.getName().equals(opens.getComponent().getClassName())) {
                clicked = opens;
            }
        }
        return clicked;
    }
}
