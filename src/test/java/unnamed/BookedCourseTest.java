/*
 * End-to-end tests of booked classes on the courses tab, run against the stub server with a
 * signed-in account, a connected Wi-Fi shadow and a bound WhiteBoardService. enterFirstClass signs
 * in by phone, opens the tab, waits for the upcoming-course list and clicks the first row's begin
 * button, then returns the intent that was started. The drawing test builds each board activity
 * from such an intent and checks the student's stroke reaches the parent's view through the server
 * relay. It binds a second service before the parent's turn so each side has its own socket
 * service. The other tests check refusals: a parent arriving before the student, and a history row
 * with no record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardAuditActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardBookingCourseActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordItemPojo;
import com.obtezo.zuoyeshenqi.afanti.fragment.TutorWhiteBoardWorkingFragment;
import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.tutor.TutoringSessionTest;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Booked classes from the courses tab: the student draws in the open class and the parent watches it on the board; the history page. */
@RunWith(RobolectricTestRunner.class)
public class BookedCourseTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        Context app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        // Marks the global application as logged in before any screen is built.
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the connectivity shadow a connected Wi-Fi network so the app's network checks see
        // one.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared so an entry left by an earlier test cannot satisfy or block the isEmpty wait in
        // parentCannotWatchBeforeTheStudentIsIn.
        OrderRegistry.pendingKeys.clear();
        bindService();
    }

    /** The phone's socket service, bound as Android binds it (unbinding does not report a disconnect). */
    private static void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // The created service's binder is registered for WhiteBoardService, so any later
        // bindService from the app receives it. Calling this again swaps in a fresh service.
        WhiteBoardService service = Robolectric.buildService(WhiteBoardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteBoardService.class),
                service.onBind(new Intent(app, WhiteBoardService.class)));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Unlike the other files' helpers, this one uses idleFor(50 ms), which also moves the looper
     * clock forward so delayed posts run.
     */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The courses tab (课程) of the main screen as phone's user. */
    private MainActivity coursesTab(String phone) {
        // The token is saved before the activity starts so the tab's first requests are made as
        // this user.
        TokenManager.saveToken(server.users().signIn(server.users().byPhone(phone)));
        // The TARGET_TAB extra makes the main screen open on the courses tab.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("TARGET_TAB", "课程")).setup().get();
    }

    /** The list of one page of the tab (upcoming CourseFragment or past HistoryCourseFragment), once it has rows. */
    private static ListView list(MainActivity main, Class<?> page, int rows) throws Exception {
        Fragment shown = null;
        // Scans the child fragments of the tab tagged 课程 and keeps the last one of the requested
        // class. If none matches, the next line throws.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("课程").getChildFragmentManager().getFragments()) if (page.isInstance(f)) shown = f;
        final ListView list = ((PullToRefreshListView) shown.getView().findViewById(R.id.wait_course_list)).getRefreshableView();
        // Counts data rows only, excluding the list's header and footer views, because rows arrive
        // asynchronously.
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= rows);
        return list;
    }

    /** Opens the courses tab as phone's user, taps the begin button of the first (open) class. */
    private Intent enterFirstClass(String phone) throws Exception {
        final MainActivity main = coursesTab(phone);
        ListView list = list(main, CourseFragment.class, 2);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The first data row sits just after the header views.
        CourseRecordItemPojo first = (CourseRecordItemPojo) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("P1001", first.id);
        assertEquals(1, first.status);
        // Builds the row view through the adapter with a throwaway parent and clicks its begin
        // button.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, new FrameLayout(main))
                .findViewById(R.id.item_begin_course).performClick();
        // peek leaves the intent queued so getNextStartedActivity can take it.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void parentsBoardShowsTheStudentsStrokeInTheClass() throws Exception {
        Intent student = enterFirstClass("13800000001");
        assertEquals(WhiteBoardBookingCourseActivity.class.getName(), student.getComponent().getClassName());
        assertEquals("STUDENT", ((WhiteBoardConnectInfo) student.getParcelableExtra("connectInfo")).ownInfo.role);
        TutoringSessionTest.turnAsDeclared(WhiteBoardBookingCourseActivity.class);
        ActivityController<WhiteBoardBookingCourseActivity> studentBoard = Robolectric.buildActivity(WhiteBoardBookingCourseActivity.class, student).setup();
        final WhiteBoardBookingCourseActivity board = studentBoard.get();
        // The focus change is delivered by hand, then the test waits until the working board
        // fragment is shown.
        board.onWindowFocusChanged(true);
        await(() -> board.currentFragment instanceof TutorWhiteBoardWorkingFragment);

        // the parent watches on another phone (its own socket service)
        bindService();
        Intent parent = enterFirstClass("13800000002");
        assertEquals(WhiteBoardAuditActivity.class.getName(), parent.getComponent().getClassName());
        assertEquals("PARENTS", ((WhiteBoardConnectInfo) parent.getParcelableExtra("connectInfo")).ownInfo.role);
        TutoringSessionTest.turnAsDeclared(WhiteBoardAuditActivity.class);
        ActivityController<WhiteBoardAuditActivity> watch = Robolectric.buildActivity(WhiteBoardAuditActivity.class, parent).setup();
        final WhiteBoardAuditActivity audit = watch.get();
        audit.onWindowFocusChanged(true);
        // The parent is ready only when the working fragment is shown, the relay has received
        // "100002:ready" and the draw view has been laid out with a width.
        await(() -> audit.currentFragment instanceof TutorWhiteBoardWorkingFragment && server.relay().received.contains("100002:ready")
                && audit.findViewById(R.id.wb_draw_view).getWidth() > 0);

        // the student draws a stroke: the parent's board shows it where the student drew it
        View canvas = board.findViewById(R.id.wb_draw_view);
        long t = SystemClock.uptimeMillis();
        // Down at (20,20), moves through (90,60) to (160,120), then up. The expected path holds
        // only the first and last points, so the middle move is not among them.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 120, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 160, 120, 0));
        final View watched = audit.findViewById(R.id.wb_draw_view);
        final String stroke = "Path [Point(20.0,20.0,MOVE_TO), Point(160.0,120.0,LINE_TO)]";
        await(() -> TutoringSessionTest.shown(watched).contains(stroke));
        assertTrue(TutoringSessionTest.shown(watched).contains(stroke));
        // Both boards are torn down so their sockets and services do not leak into later tests.
        watch.pause().stop().destroy();
        studentBoard.pause().stop().destroy();
    }

    @Test
    public void parentCannotWatchBeforeTheStudentIsIn() throws Exception {
        final MainActivity activity = coursesTab("13800000002");
        ListView list = list(activity, CourseFragment.class, 2);
        int first = list.getHeaderViewsCount();
        // the class a day ahead cannot be entered yet
        assertFalse(list.getAdapter().getView(first + 1, null, new FrameLayout(activity)).findViewById(R.id.item_begin_course).isEnabled());

        list.getAdapter().getView(first, null, new FrameLayout(activity)).findViewById(R.id.item_begin_course).performClick();
        // Waits for the observe_info request and for the pending keys to empty, so the answer has
        // been handled before checking that nothing opened.
        await(() -> server.called("/white_board/appointment/student/preorder/P1001/observe_info/") && OrderRegistry.pendingKeys.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("学生还未进入课堂", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyOpensTheFeedbackReportAndRefusesAClassNeverHeld() throws Exception {
        final MainActivity activity = coursesTab("13800000001");
        ListView list = list(activity, HistoryCourseFragment.class, 1);
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, new FrameLayout(activity));
        // The history row hides playback.
        assertEquals(android.view.View.GONE, row.findViewById(R.id.item_playback).getVisibility());
        // Evaluate on this row shows an error toast and starts no activity.
        row.findViewById(R.id.item_evaluate).performClick();
        assertEquals("辅导记录ID错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The feedback button opens the browser activity on the feedback report page for preorder
        // P0901.
        row.findViewById(R.id.item_view_feedback).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("TARGET_URL").endsWith("/web/others/feedback-report/output/170920/index.html?newPage&preorder_id=P0901"));
    }
}
