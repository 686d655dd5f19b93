package com.obtezo.zuoyeshenqi.afanti.whiteboard;

import static org.junit.Assert.assertEquals;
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
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.obtezo.toptutor.R;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.course.WBAuditActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.course.WBBookingCourseActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment.WBCourseWorkingFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.Sessions;
import stubserver.StubServer;
import stubserver.User;
import unnamed.OrderRegistry;
import unnamed.TokenManager;
import unnamed.WBMessageCache;
import unnamed.WhiteBoardClassEntry;

/** The newer booked-class boards (generation 3): the student joins the open class over the relay on 127.0.0.1, the parent watches it. */
@RunWith(RobolectricTestRunner.class)
public class BookedClassBoardTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        OrderRegistry.pendingKeys.clear();
        WhiteBoardService service = Robolectric.buildService(WhiteBoardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteBoardService.class),
                service.onBind(new Intent(app, WhiteBoardService.class)));
        // as on Android, unbinding does not call onServiceDisconnected (a session left by an earlier test may end now)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void studentJoinsTheOpenClassAndParentWatchesIt() throws Exception {
        User student = server.users().byPhone("13800000001");
        ActivityController<WBBookingCourseActivity> controller = openClassBoard(student);
        final WBBookingCourseActivity board = controller.get();
        await(() -> board.currentFragment instanceof WBCourseWorkingFragment);
        assertTrue(board.currentFragment instanceof WBCourseWorkingFragment);
        String me = String.valueOf(student.id);
        assertTrue(server.relay().received.contains(me + ":join"));

        // the student draws a stroke: it reaches the class record, and the teacher's red line
        // drawn back over it lands on the board's current page
        View canvas = board.findViewById(R.id.wb_draw_view);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 120, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 160, 120, 0));
        final Sessions.Record record = server.sessions().activeOf(student.id);
        await(() -> record.messages.toString().contains("line") && boardColors().contains("#FF0000"));
        assertTrue(record.messages.toString().contains("\"type\":\"line\""));
        assertEquals(2, boardColors().size());
        assertTrue(boardColors().contains("#FF0000"));

        // the parent watches the running class on the audit board, which loads the class's drawing
        // so far (the page store is the process's: the student's copy is cleared first)
        controller.pause().stop();
        WBMessageCache.clear();
        User parent = server.users().byPhone("13800000002");
        TokenManager.saveToken(server.users().signIn(parent));
        final FragmentActivity parentHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new WhiteBoardClassEntry(parentHost, "P1001", "PARENTS").checkAndRequest(null);
        await(() -> shadowOf(parentHost).peekNextStartedActivity() != null);
        Intent watch = shadowOf(parentHost).getNextStartedActivity();
        watch.setClass(parentHost, WBAuditActivity.class);
        ActivityController<WBAuditActivity> session = Robolectric.buildActivity(WBAuditActivity.class, watch).setup();
        final WBAuditActivity audit = session.get();
        audit.onWindowFocusChanged(true);
        await(() -> audit.currentFragment instanceof WBCourseWorkingFragment && boardColors().size() == 2);
        assertTrue(audit.currentFragment instanceof WBCourseWorkingFragment);
        assertTrue(server.relay().received.contains(parent.id + ":join"));
        // the relay keeps what the student sent and what the teacher drew back
        assertEquals(2, boardColors().size());
        assertTrue(boardColors().contains("#FF0000"));
        // the users leave: the sessions end here, not in a later test
        session.pause().stop().destroy();
        controller.destroy();
    }

    @Test
    public void canvasZeroShownDuringTheSyncIsShownAfterIt() throws Exception {
        ActivityController<WBBookingCourseActivity> controller = openClassBoard(server.users().byPhone("13800000001"));
        WBBookingCourseActivity board = controller.get();
        // up to the working page, whose sync of the class's drawing has started but not answered yet
        long deadline = System.currentTimeMillis() + 10000;
        while (!(board.currentFragment instanceof WBCourseWorkingFragment) && System.currentTimeMillis() < deadline) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(WBMessageCache.buffering);
        // meanwhile the teacher goes back to canvas 0 and draws a blue line there
        board.onSocketStatusChanged(new WBProtocolData.WBSocketDataMessage("1", "{\"type\":\"line\",\"canvas_id\":0,"
                + "\"line\":{\"points\":[{\"x\":10,\"y\":10},{\"x\":90,\"y\":60}],\"color\":\"#0000FF\",\"width\":3}}"));
        await(() -> !WBMessageCache.buffering);
        assertEquals(0, WBMessageCache.getCurrentCanvasId());
        assertEquals("[#0000FF]", boardColors().toString());
        controller.pause().stop().destroy();
    }

    /** The student signs in and opens the class board of the open class P1001 (its connect info fetched by the class entry, as the course list does). */
    private ActivityController<WBBookingCourseActivity> openClassBoard(User student) throws Exception {
        TokenManager.saveToken(server.users().signIn(student));
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new WhiteBoardClassEntry(host, "P1001", "STUDENT").checkAndRequest(null);
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        intent.setClass(host, WBBookingCourseActivity.class);
        ActivityController<WBBookingCourseActivity> controller = Robolectric.buildActivity(WBBookingCourseActivity.class, intent).setup();
        controller.get().onWindowFocusChanged(true);
        return controller;
    }

    /** the colours of the lines on the board's current page */
    private static List<String> boardColors() {
        List<String> colors = new ArrayList<String>();
        for (WBProtocolData.WBMessageLineDetail line : WBMessageCache.getPage(WBMessageCache.getCurrentCanvasId()).lines) {
            colors.add(line.color.toUpperCase());
        }
        return colors;
    }
}
