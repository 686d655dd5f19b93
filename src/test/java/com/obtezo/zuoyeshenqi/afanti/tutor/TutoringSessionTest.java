package com.obtezo.zuoyeshenqi.afanti.tutor;

import static com.obtezo.zuoyeshenqi.afanti.tutor.FindTutorTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.AFTWhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersSubActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Sessions;
import stubserver.StubServer;
import stubserver.User;
import unnamed.TokenManager;
import unnamed.WhiteBoardWorkingFragment;

/** A booked session runs over the relay on 127.0.0.1: the tutor joins and draws, the student's line gets through. */
@RunWith(RobolectricTestRunner.class)
public class TutoringSessionTest {

    private StubServer server;
    private User user;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        user = server.users().byPhone("13800000001");
        user.coins = 300; // a session needs coins for its first minutes
        TokenManager.saveToken(server.users().signIn(user));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        WhiteBoardService service = Robolectric.buildService(WhiteBoardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteBoardService.class),
                service.onBind(new Intent(app, WhiteBoardService.class)));
        // as on Android, unbinding does not call onServiceDisconnected (a session left by an earlier test may end now)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Test
    public void sessionRunsThroughTheRelay() throws Exception {
        TeachersSubActivity list = Robolectric.buildActivity(TeachersSubActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
        final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.teachers_main_lv)).getRefreshableView();
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
        View row = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(2, null, lv);
        row.findViewById(R.id.item_teachers_btn_traing).performClick();
        if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive) != null) {
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        }
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent intent = shadowOf(list).getNextStartedActivity();

        ActivityController<AFTWhiteBoardActivity> controller = Robolectric.buildActivity(AFTWhiteBoardActivity.class, intent).setup();
        final AFTWhiteBoardActivity board = controller.get();
        board.onWindowFocusChanged(true);
        String me = String.valueOf(user.id);
        waitFor(() -> board.currentFragment instanceof WhiteBoardWorkingFragment);
        assertTrue(board.currentFragment instanceof WhiteBoardWorkingFragment);
        assertTrue(server.relay().received.contains(me + ":ready"));

        // the student draws a stroke; it reaches the relay and is kept in the tutor record
        View canvas = board.findViewById(R.id.wb_draw_view);
        long t = android.os.SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 120, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 160, 120, 0));
        final Sessions.Record record = server.sessions().activeOf(user.id);
        waitFor(() -> record.messages.toString().contains("line"));
        assertTrue(record.messages.toString().contains("\"type\":\"line\""));
        // the user leaves: the session ends here, not in a later test
        controller.pause().stop().destroy();
    }
}
