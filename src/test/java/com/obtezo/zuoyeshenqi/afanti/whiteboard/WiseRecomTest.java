/*
 * Robolectric tests that drive the recommendation screen against an in-process stub server. Before
 * each test, setUp resets the stub, signs in one user with coins and marks the app as logged in.
 * Most tests only create the activity and then work the main looper by hand: they run one queued
 * task at a time and sleep briefly when it is idle, so answers posted from background requests get
 * handled. The tests check three outcomes: a started tutor board with complete connect info, a
 * back press that suppresses the later answer, and the empty-answer screen. A further test checks
 * that no single main-thread task of the teacher animation runs long.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.WiseRecomActivtiy;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.tutor.WBTutorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.User;
import unnamed.TokenManager;

/** The newer recommendation screen finds another free teacher of the grade and subject and opens the tutor board. */
@RunWith(RobolectricTestRunner.class)
public class WiseRecomTest {

    private StubServer server;
    private User user;

    @Before
    public void setUp() {
        server = StubServer.start();
        // Reset so each test starts from the stub's initial users and sessions, whatever an
        // earlier test left behind.
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // The same user is checked later on the server side through sessions().activeOf(user.id).
        user = server.users().byPhone("13800000001");
        user.coins = 300; // a session needs coins for its first minutes
        TokenManager.saveToken(server.users().signIn(user));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
    }

    @Test
    public void freeTeacherOpensTheTutorBoard() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WiseRecomActivtiy.class)
                .putExtra("tip", "老师忙碌中").putExtra("grade", "初中").putExtra("subject", "数学");
        // created only; the main looper runs one task at a time below until the answer arrives
        WiseRecomActivtiy activity = Robolectric.buildActivity(WiseRecomActivtiy.class, intent).create().get();
        // The "tip" extra is shown with a fixed suffix on a new line: "老师忙碌中" becomes
        // "老师忙碌中,\n正在连线其他优质老师".
        assertEquals("老师忙碌中,\n正在连线其他优质老师", ((TextView) activity.findViewById(R.id.wise_recom_tip)).getText().toString());
        long deadline = System.currentTimeMillis() + 10000;
        // This stops at the first started activity or after 10 s; sleeping only when the looper is
        // idle gives background threads time to post their results.
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WBTutorActivity.class.getName(), next.getComponent().getClassName());
        // The tutor board receives its connection data as the parcelable extra "connectInfo".
        WhiteBoardConnectInfo info = next.getParcelableExtra("connectInfo");
        assertTrue(info.isComplete());
        assertTrue(server.sessions().activeOf(user.id) != null);
        // The display name joins grade, subject and the teacher's name, here "初中" + "数学" + " 张老师".
        assertEquals("初中数学 张老师", info.teacherInfo.getDisplayName());
    }

    /** Back while the request is on its way: the answer that comes later opens no tutor board. */
    @Test
    public void backBeforeTheAnswerOpensNoTutorBoard() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WiseRecomActivtiy.class)
                .putExtra("tip", "老师忙碌中").putExtra("grade", "初中").putExtra("subject", "数学");
        WiseRecomActivtiy activity = Robolectric.buildActivity(WiseRecomActivtiy.class, intent).create().get();
        // A single ACTION_DOWN of the back key is enough to finish the activity, as the next
        // assertion shows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        long deadline = System.currentTimeMillis() + 10000;
        // This waits on the server's side only, without running the looper, so the answer stays
        // queued for the main thread until the loop below.
        while (server.sessions().activeOf(user.id) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // the server has answered: its answer reaches the screen within the next second
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void noFreeTeacherHidesTheCyclingTeachersAndSaysSo() throws Exception {
        // no 小学 物理 teacher
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WiseRecomActivtiy.class)
                .putExtra("tip", "老师忙碌中").putExtra("grade", "小学").putExtra("subject", "物理");
        WiseRecomActivtiy activity = Robolectric.buildActivity(WiseRecomActivtiy.class, intent).create().get();
        TextView cancel = (TextView) activity.findViewById(R.id.wise_recom_cancel);
        long deadline = System.currentTimeMillis() + 10000;
        // The cancel text turning into "知道了" marks that the empty answer has been handled.
        while (!"知道了".equals(cancel.getText().toString()) && System.currentTimeMillis() < deadline) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals("当前没有适合你的老师,\n等会儿再试吧", ((TextView) activity.findViewById(R.id.wise_recom_tip)).getText().toString());
        // "Hidden" means that the icon or one of its ancestors is not VISIBLE.
        for (int id : new int[]{R.id.teacher_icon1, R.id.teacher_icon2, R.id.teacher_icon3}) {
            assertTrue(!visibleOnScreen(activity.findViewById(id)));
        }
        android.widget.ImageView none = (android.widget.ImageView) activity.findViewById(R.id.recom_no_teacher);
        // The placeholder must be on screen and also have an image set.
        assertTrue(visibleOnScreen(none) && none.getDrawable() != null);
    }

    /** The teacher icons slide in and out, pausing between slides, without holding up the screen. */
    @Test
    public void cyclingTeachersNeverHoldTheScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WiseRecomActivtiy.class)
                .putExtra("tip", "老师忙碌中").putExtra("grade", "小学").putExtra("subject", "物理");
        // The activity is only created; its queued tasks, including the animation's, are run step
        // by step below.
        Robolectric.buildActivity(WiseRecomActivtiy.class, intent).create();
        long longest = 0;
        // a few slides and the pauses after them, one step at a time
        for (int step = 0; step < 100; step++) {
            long start = System.currentTimeMillis();
            // Wall-clock time is measured per task, so a pause made by blocking inside a task
            // would exceed the bound, while a pause posted as a delayed task would not.
            shadowOf(Looper.getMainLooper()).runOneTask();
            longest = Math.max(longest, System.currentTimeMillis() - start);
        }
        assertTrue("the screen was held " + longest + " ms", longest < 300);
    }

    /** The view and all its parents up to the window's content are visible. */
    private static boolean visibleOnScreen(android.view.View view) {
        // This walks up the parents until the window's content view, or until a parent that is not
        // a View. For example, a VISIBLE icon inside a GONE container returns false.
        for (android.view.View v = view; v != null && v.getId() != android.R.id.content;
             v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null) {
            if (v.getVisibility() != android.view.View.VISIBLE) return false;
        }
        return true;
    }
}
