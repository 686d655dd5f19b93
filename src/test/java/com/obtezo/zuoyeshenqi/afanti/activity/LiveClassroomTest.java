/*
 * Drives the live-class screens under Robolectric against a stub server: the course list, one
 * course's class list, the classroom opened from an on-air class, and the replay and rating opened
 * from a finished class. setUp signs in a fixed phone user and saves its token before each test,
 * so every screen's requests go out as that user. Each next activity is built from the intent the
 * previous one started, read from its shadow. await pumps the main looper while background answers
 * arrive. The static helpers find rows in adapter-backed lists, either by view type or by
 * ClassInfo class id, and read the latest toast's text.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.ClassInfo;
import unnamed.TokenManager;

/** Live classes: my courses, a course's classes, the classroom (gensee stand-in) and the replay. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassroomTest {

    @Before
    public void setUp() {
        // reset follows start so each test begins from the server's seed data, whatever an earlier
        // test posted or changed.
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // The login status is set directly, without the login screen, so screens that check it
        // behave as signed in.
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        // signIn gives this user's token; saving it makes the screens' requests carry it.
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
    }

    /**
     * Polls for up to 10 s of wall time, idling the main looper every 20 ms so callbacks posted
     * from network threads get to run. It returns quietly on timeout, so callers assert the
     * condition again afterwards.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything queued after the final check, including work posted just as
        // the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide run: the clock moves on a frame at a time and the screen is drawn (which moves the slide), until done or 2 s. */
    private static void settle(Activity activity, BooleanSupplier done) {
        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, because createBitmap rejects a zero width or height; the
        // bitmap is only a target for drawing.
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // 120 frames of 16 ms move the clock 1920 ms, which is the 2 s limit the comment gives.
        for (int i = 0; i < 120 && !done.getAsBoolean(); i++) {
            // idleFor moves the paused looper clock by one frame and runs every task due by then,
            // such as the drawer's animation steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas(frame));
        }
    }

    /**
     * Gives null when no toast has been shown. A toast with a custom view has no text of its own,
     * so its title_tv is read instead.
     */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        TextView title = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.title_tv);
        return title == null ? null : title.getText().toString();
    }

    /**
     * Section rows are skipped by view type, so an adapter holding two sections and three courses
     * gives 3; with no adapter the result is 0.
     */
    private static int courses(ListView list) {
        int n = 0;
        if (list.getAdapter() == null) return 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) n++; // a course row, not a section row
        }
        return n;
    }

    /**
     * getView with a null convertView inflates a fresh row that is not attached to the list, which
     * is enough to check that a class is listed but not to tap it.
     */
    private static View row(ListView list, String classId) {
        if (list.getAdapter() == null) return null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ClassInfo && classId.equals(((ClassInfo) item).getClassId())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** The class's row as the list shows it, scrolled to as a user would. */
    private static View shownRow(ListView list, String classId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ClassInfo && classId.equals(((ClassInfo) item).getClassId())) {
                // setSelection scrolls the row into view; the idle lets layout place it before the
                // child is read.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                // ListView children hold only the visible rows, so the child index is the position
                // minus the first visible one: position 5 with first visible 3 gives child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    @Test
    public void coursesClassesClassroomAndReplay() throws Exception {
        // setup() runs create, start and resume, so the list request has already been sent when
        // this returns.
        Activity courses = Robolectric.buildActivity(MyLiveCourseListActivity.class).setup().get();
        // The pull-to-refresh wrapper holds the real ListView that carries the adapter.
        ListView courseList = ((PullToRefreshListView) courses.findViewById(R.id.ptr_help_list)).getRefreshableView();
        // the courses under their section rows (on air / finished)
        await(() -> courses(courseList) >= 3);
        // Checked again after the wait, so a fourth course would fail here rather than pass the
        // at-least-three wait.
        assertEquals(3, courses(courseList));
        // findViewById returns the first tv_subject in the hierarchy, which is the subject of the
        // first visible course row.
        assertEquals("数学", ((TextView) courses.findViewById(R.id.tv_subject)).getText().toString());

        Intent open = new Intent().putExtra("COURSE_ID", "101");
        // The class list is built straight from an intent carrying the course id, without tapping
        // through the course list.
        Activity classes = Robolectric.buildActivity(MyLiveClassListActivity.class, open).setup().get();
        ListView classList = ((PullToRefreshListView) classes.findViewById(R.id.ptr_help_list)).getRefreshableView();
        // The wait is on the last class, 1013, so all three rows are present before any of them is
        // used.
        await(() -> row(classList, "1013") != null);
        assertNotNull(row(classList, "1011"));

        // the class on air: the classroom opens with the class the server sent
        UserTaps.tap(shownRow(classList, "1012").findViewById(R.id.tvItemLiveClassJoin));
        // peek waits without using up the intent; get then takes it, so the later checks see the
        // next started activity.
        await(() -> shadowOf(classes).peekNextStartedActivity() != null);
        Intent live = shadowOf(classes).getNextStartedActivity();
        assertEquals(LiveNewActivity.class.getName(), live.getComponent().getClassName());

        // Built from the started intent, so the classroom gets exactly the class data the list
        // sent.
        LiveNewActivity room = Robolectric.buildActivity(LiveNewActivity.class, live).setup().get();
        ListView chat = (ListView) room.findViewById(R.id.lv_chat);
        // A chat adapter appears only once the room has loaded, so taps before that point would
        // reach a half-built screen.
        await(() -> chat.getAdapter() != null);
        // 聊天 opens the input; 发送 sends and closes it
        UserTaps.tap(room.findViewById(R.id.ll_chat));
        ((EditText) room.findViewById(R.id.et_send)).setText("老师好");
        UserTaps.tap(room.findViewById(R.id.btn_send));
        await(() -> chat.getAdapter().getCount() > 0);
        assertEquals(1, chat.getAdapter().getCount());
        // After a send the input row is hidden, which is why the second message has to reopen it
        // with ll_chat.
        assertFalse(room.findViewById(R.id.et_send).isShown());
        // a second message within the chat interval is refused
        UserTaps.tap(room.findViewById(R.id.ll_chat));
        ((EditText) room.findViewById(R.id.et_send)).setText("再问一句");
        UserTaps.tap(room.findViewById(R.id.btn_send));
        // Read without await: the refusal toast has to appear during the tap itself, and the count
        // stays at 1.
        assertEquals("发言太快了", toast());
        assertEquals(1, chat.getAdapter().getCount());
        UserTaps.tap(room.findViewById(R.id.iv_close));

        TextView hand = (TextView) room.findViewById(R.id.tv_hand_name);
        UserTaps.tap(room.findViewById(R.id.ll_hand));
        assertEquals("取消", hand.getText().toString());
        UserTaps.tap(room.findViewById(R.id.ll_hand));
        assertEquals("举手", hand.getText().toString());

        // the video button hides the teacher's video with its switch, and shows it again
        UserTaps.tap(room.findViewById(R.id.ll_video_button));
        assertFalse(room.findViewById(R.id.iv_switch).isShown());
        UserTaps.tap(room.findViewById(R.id.ll_video_button));
        assertTrue(room.findViewById(R.id.iv_switch).isShown());

        // the bars hide with their controls after a while; a tap on the class brings them back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveNewActivity.HEADER_HIDE_DELAY_MS));
        assertFalse(room.findViewById(R.id.ll_back).isShown());
        assertFalse(room.findViewById(R.id.ll_chat).isShown());
        // v_above covers the class area, and a tap on it brings the bars back.
        UserTaps.tap(room.findViewById(R.id.v_above));
        assertTrue(room.findViewById(R.id.ll_chat).isShown());

        // leaving: back asks first, then the classroom closes
        UserTaps.tap(room.findViewById(R.id.ll_back));
        // The back tap only opens a dialog; the classroom finishes only after its positive button
        // is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        await(room::isFinishing);
        assertEquals(true, room.isFinishing());

        // a class not open yet gives no classroom
        UserTaps.tap(shownRow(classList, "1013").findViewById(R.id.tvItemLiveClassJoin));
        // The row refuses synchronously with a toast and starts no activity.
        assertEquals("课堂将在上课前30分钟开始", toast());

        // the finished class plays back its record
        UserTaps.tap(shownRow(classList, "1011").findViewById(R.id.tvItemLiveClassRecord));
        await(() -> shadowOf(classes).peekNextStartedActivity() != null);
        Intent replay = shadowOf(classes).getNextStartedActivity();
        assertEquals(LivePlayBackActivity.class.getName(), replay.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(LivePlayBackActivity.class, replay).setup().get();
        // The player's title shows the finished class's lesson name taken from the replay intent.
        assertEquals("第1课 一次函数", ((TextView) player.findViewById(R.id.tv_course_name)).getText().toString());
        // 目录 opens the drawer of the class's records, which shows its one record; a tap beside
        // the drawer closes it
        DrawerLayout drawer = (DrawerLayout) player.findViewById(R.id.drawer_layout);
        View records = player.findViewById(R.id.ll_right_drawer);
        TextView menu = (TextView) player.findViewById(R.id.tv_menu);
        assertEquals("目录", menu.getText().toString());
        UserTaps.tap(menu);
        settle(player, () -> drawer.isDrawerOpen(records));
        assertTrue(drawer.isDrawerOpen(records));
        // tv_menu also names the 目录 button, so the lookup is limited to the drawer; "1" is what
        // the drawer shows for its single record.
        assertEquals("1", ((TextView) UserTaps.shown(records, R.id.tv_menu)).getText().toString());
        long now = SystemClock.uptimeMillis();
        // Down and up at x=10 and mid-height land beside the drawer, which is the one at
        // ll_right_drawer; both events share the same down time, as one gesture.
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, drawer.getHeight() / 2, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, drawer.getHeight() / 2, 0));
        // Waits on visibility rather than open state, so the drawer has fully slid out and not
        // merely begun closing.
        settle(player, () -> !drawer.isDrawerVisible(records));
        assertFalse(drawer.isDrawerVisible(records));
        UserTaps.tap(player.findViewById(R.id.ll_back));
        assertTrue(player.isFinishing());

        // the finished class, not yet rated, opens its rating
        UserTaps.tap(shownRow(classList, "1011").findViewById(R.id.tvItemLiveClassComment));
        // Taken with no wait, because the rating screen must be started during the tap.
        Intent rate = shadowOf(classes).getNextStartedActivity();
        assertEquals(LiveEvaluationActivity.class.getName(), rate.getComponent().getClassName());
    }

    @Test
    public void theJoinButtonIsColouredByWhetherTheClassIsOpen() throws Exception {
        Intent open = new Intent().putExtra("COURSE_ID", "101");
        Activity classes = Robolectric.buildActivity(MyLiveClassListActivity.class, open).setup().get();
        ListView classList = ((PullToRefreshListView) classes.findViewById(R.id.ptr_help_list)).getRefreshableView();
        await(() -> row(classList, "1013") != null);
        // Each row is first scrolled into view, so the colours read are those of rows as the list
        // lays them out.
        TextView onAir = shownRow(classList, "1012").findViewById(R.id.tvItemLiveClassJoin);
        TextView notYet = shownRow(classList, "1013").findViewById(R.id.tvItemLiveClassJoin);
        // The on-air class uses the skin's special text colour and the not-yet-open class uses
        // gray.
        assertEquals(classes.getResources().getColor(R.color.skin_normal_special_text_color), onAir.getCurrentTextColor());
        assertEquals(classes.getResources().getColor(R.color.text_gray), notYet.getCurrentTextColor());
    }

    @Test
    public void aHandPutDownByItsCountdownIsRaisedByTheNextTap() throws Exception {
        Intent open = new Intent().putExtra("COURSE_ID", "101");
        Activity classes = Robolectric.buildActivity(MyLiveClassListActivity.class, open).setup().get();
        ListView classList = ((PullToRefreshListView) classes.findViewById(R.id.ptr_help_list)).getRefreshableView();
        // Only the on-air class 1012 is needed here, so the wait stops as soon as it is listed.
        await(() -> row(classList, "1012") != null);
        UserTaps.tap(shownRow(classList, "1012").findViewById(R.id.tvItemLiveClassJoin));
        await(() -> shadowOf(classes).peekNextStartedActivity() != null);
        LiveNewActivity room = Robolectric.buildActivity(LiveNewActivity.class, shadowOf(classes).getNextStartedActivity()).setup().get();
        await(() -> ((ListView) room.findViewById(R.id.lv_chat)).getAdapter() != null);

        TextView hand = (TextView) room.findViewById(R.id.tv_hand_name);
        UserTaps.tap(room.findViewById(R.id.ll_hand));
        assertEquals("取消", hand.getText().toString());
        // the raised hand goes down by itself after its 60 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals("举手", hand.getText().toString());
        UserTaps.tap(room.findViewById(R.id.v_above)); // the bars hid meanwhile
        // The next tap raises the hand again, so the countdown left the toggle in its down state
        // and not stuck.
        UserTaps.tap(room.findViewById(R.id.ll_hand));
        assertEquals("取消", hand.getText().toString());
    }
}
