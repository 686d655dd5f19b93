package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.push.receiver.ObtezoXiaomiReceiver;
import com.obtezo.zuoyeshenqi.afanti.receiver.ObtezoBaiduReceiver;
import com.obtezo.zuoyeshenqi.afanti.receiver.TimedTaskReceiver;
import com.obtezo.zuoyeshenqi.afanti.service.PullMessageService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Json;
import stubserver.StubServer;
import stubserver.User;
import unnamed.AppPreferences;
import unnamed.MessageListFragment;
import unnamed.ReadStatusManager;
import unnamed.TokenManager;

/** The message center fed by the background pull, and the push receivers' id upload and click. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.reset();
        Context app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        User me = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(me));
        LeshangxueApplication.getGlobalContext().saveUserInfo(new JSONObject(Json.write(me.toJson())), me.password, "aishangxue");
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger leaves it
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void pulledSystemMessagesShowInTheSystemTab() throws Exception {
        Robolectric.buildService(PullMessageService.class, new Intent()
                .putExtra("DEADLINE", System.currentTimeMillis() + 60000)).create().startCommand(0, 1);
        waitFor(() -> server.called("/image_search/get_message/"));
        Thread.sleep(300);
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        for (int i = 0; i < 20; i++) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
        ListView list = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageListFragment.SystemMessageFragment) {
                list = ((PullToRefreshListView) f.getView().findViewById(R.id.lvFragmentMessage)).getRefreshableView();
            }
        }
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        String shown = texts(list.getAdapter().getView(1, null, list)) + texts(list.getAdapter().getView(2, null, list));
        assertTrue(shown, shown.contains("欢迎使用") && shown.contains("辅导优惠"));

        // opening one marks it read; the background service sends the read ids to the server
        ListView rows = list;
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        assertTrue(AppPreferences.getInstance().getString("MSG_READED", "").length() > 0);
        ReadStatusManager.getInstance().syncReadedToServer();
        waitFor(() -> AppPreferences.getInstance().getString("MSG_READED", "").isEmpty());
        assertTrue(server.called("/mark_read_message/"));
        assertEquals("", AppPreferences.getInstance().getString("MSG_READED", ""));
    }

    @Test
    public void pushIdsAreUploadedOnceAndAClickOpensTheMessageCenter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences push = app.getSharedPreferences(app.getString(R.string.sp_push), Context.MODE_PRIVATE);
        new ObtezoBaiduReceiver().onBind(app, 0, "app", "baidu-user-1", "channel-1", "r1");
        waitFor(() -> "baidu-user-1".equals(push.getString(app.getString(R.string.baidu_push_id), null)));
        assertEquals("channel-1", push.getString(app.getString(R.string.baidu_channel_id), null));
        int uploads = server.log().size();
        new ObtezoBaiduReceiver().onBind(app, 0, "app", "baidu-user-1", "channel-1", "r2");
        assertEquals(uploads, server.log().size());

        MiPushCommandMessage registered = new MiPushCommandMessage();
        registered.setCommandArguments(Collections.singletonList("mi-reg-1"));
        new ObtezoXiaomiReceiver().onReceiveRegisterResult(app, registered);
        waitFor(() -> server.log().size() > uploads);
        assertTrue(server.log().get(uploads).contains("/update_user_push_info/"));

        MiPushMessage clicked = new MiPushMessage();
        clicked.setContent(Json.write(Json.obj("message_type", 1, "message_id", 9, "message_sent_time", 1,
                "message_content", "{\"title\":\"t\",\"content\":\"c\"}", "push_type", 1)));
        new ObtezoXiaomiReceiver().onNotificationMessageClicked(app, clicked);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("IS_FROM_NOTIFICATION", false));
    }

    @Test
    public void theComeBackReminderIsShownAndRescheduledUntilItsLimit() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reminder = new Intent(app, TimedTaskReceiver.class).setAction(TimedTaskReceiver.ACTION_USER_CALLBACK);
        PendingIntent next = PendingIntent.getBroadcast(app, 3, reminder,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int shown = 1; shown <= 3; shown++) {
            alarms.cancel(next);
            new TimedTaskReceiver().onReceive(app, reminder);
            assertEquals(shown < 3 ? 1 : 0, shadowOf(alarms).getScheduledAlarms().size());
        }
        assertTrue(shadowOf(notes).getAllNotifications().size() > 0);
    }
}
