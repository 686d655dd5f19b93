package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardAuditActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardBookingCourseActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordItemPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Booked classes: the upcoming list, the student's entry into an open class, the parent's watch entry. */
@RunWith(RobolectricTestRunner.class)
public class BookedCourseTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        Context app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        OrderRegistry.pendingKeys.clear();
    }

    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens the upcoming list as phone's user, taps the begin button of the first (open) class. */
    private Intent enterFirstClass(String phone) throws Exception {
        TokenManager.saveToken(server.users().signIn(server.users().byPhone(phone)));
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new CourseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.wait_course_list)).getRefreshableView();
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 2);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        CourseRecordItemPojo first = (CourseRecordItemPojo) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("P1001", first.id);
        assertEquals(1, first.status);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, new FrameLayout(activity))
                .findViewById(R.id.item_begin_course).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void studentEntersTheClassAndParentWatchesIt() throws Exception {
        Intent student = enterFirstClass("13800000001");
        assertNotNull(student);
        assertEquals(WhiteBoardBookingCourseActivity.class.getName(), student.getComponent().getClassName());
        WhiteBoardConnectInfo info = student.getParcelableExtra("connectInfo");
        assertEquals("STUDENT", info.ownInfo.role);

        Intent parent = enterFirstClass("13800000002");
        assertNotNull(parent);
        assertEquals(WhiteBoardAuditActivity.class.getName(), parent.getComponent().getClassName());
        assertEquals("PARENTS", ((WhiteBoardConnectInfo) parent.getParcelableExtra("connectInfo")).ownInfo.role);
    }

    @Test
    public void parentCannotWatchBeforeTheStudentIsIn() throws Exception {
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000002")));
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new CourseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.wait_course_list)).getRefreshableView();
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 2);
        int first = list.getHeaderViewsCount();
        // the class a day ahead cannot be entered yet
        assertFalse(list.getAdapter().getView(first + 1, null, new FrameLayout(activity)).findViewById(R.id.item_begin_course).isEnabled());

        list.getAdapter().getView(first, null, new FrameLayout(activity)).findViewById(R.id.item_begin_course).performClick();
        await(() -> server.called("/white_board/appointment/student/preorder/P1001/observe_info/") && OrderRegistry.pendingKeys.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("学生还未进入课堂", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyOpensTheFeedbackReportAndRefusesAClassNeverHeld() throws Exception {
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new HistoryCourseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.wait_course_list)).getRefreshableView();
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 1);
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, new FrameLayout(activity));
        assertEquals(android.view.View.GONE, row.findViewById(R.id.item_playback).getVisibility());
        row.findViewById(R.id.item_evaluate).performClick();
        assertEquals("辅导记录ID错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        row.findViewById(R.id.item_view_feedback).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("TARGET_URL").endsWith("/web/others/feedback-report/output/170920/index.html?newPage&preorder_id=P0901"));
    }
}
