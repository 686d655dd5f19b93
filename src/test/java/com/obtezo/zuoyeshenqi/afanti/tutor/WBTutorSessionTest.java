/*
 * Runs one tutoring session end to end against the stub server, in a landscape Robolectric run
 * with native graphics. setUp signs in a user who has coins and binds the activity to a real
 * WhiteBoardService. The test fetches a teacher's connect info and opens WBTutorActivity with it.
 * It then checks the invite, the title, the clock and a drawn stroke in turn, and hasRed scans a
 * rendering of the canvas. Each wait is followed by an assertion on the same condition, so a wait
 * that runs out still fails the test.
 */
package com.obtezo.zuoyeshenqi.afanti.tutor;

import static com.obtezo.zuoyeshenqi.afanti.tutor.FindTutorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.tutor.WBTutorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Sessions;
import stubserver.StubServer;
import stubserver.User;
import unnamed.GenericVolleyListener;
import unnamed.TokenManager;
import unnamed.WBNetWorkManager;
import unnamed.WBWorkingFragment;

/** The generation-3 one-to-one screen: the relay's teacher accepts, the working page opens, timing starts, the student's line gets through and the teacher's red copy is drawn back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WBTutorSessionTest {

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
        // The service is created by Robolectric and its binder is registered for the
        // WhiteBoardService component, so a bindService call from the activity receives that
        // binder in the test process.
        WhiteBoardService service = Robolectric.buildService(WhiteBoardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteBoardService.class),
                service.onBind(new Intent(app, WhiteBoardService.class)));
        // as on Android, unbinding does not call onServiceDisconnected (a session left by an earlier test may end now)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Test
    public void sessionReachesWorkingPageAndSendsALine() throws Exception {
        // the connect info of a free teacher, as the recommend answer gives it
        final String[] answer = new String[1];
        // Empty strings and level -1 ask for the default recommendation. Only onSuccess is
        // overridden, so a failed request leaves answer[0] null and the wait ends without an
        // answer.
        WBNetWorkManager.getInstance().smartCommendTeacherDefault("", "", -1, new GenericVolleyListener<String>() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }
        });
        waitFor(() -> answer[0] != null);
        WhiteBoardConnectInfo info = new WhiteBoardConnectInfo();
        info.parseInfoList(answer[0]);
        assertTrue(info.isComplete());

        // The connect info travels under the connectInfo key, the same key WiseRecomTest reads
        // from the intent the recommendation screen starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WBTutorActivity.class)
                .putExtra("connectInfo", info).putExtra("level", -1);
        ActivityController<WBTutorActivity> session = Robolectric.buildActivity(WBTutorActivity.class, intent).setup();
        final WBTutorActivity board = session.get();
        board.onWindowFocusChanged(true);
        // Both the working fragment and its drawing view are awaited, since the view lookups below
        // need the fragment's layout attached.
        waitFor(() -> board.fragment instanceof WBWorkingFragment && board.findViewById(R.id.wb_draw_view) != null);
        assertTrue(board.fragment instanceof WBWorkingFragment);
        String me = String.valueOf(user.id);
        // Relay entries read as user id, a colon and the event, so the invite is looked up as the
        // id followed by ":invite".
        assertTrue(server.relay().received.contains(me + ":invite"));
        assertEquals(info.teacherInfo.getDisplayName(),
                ((TextView) board.findViewById(R.id.wb_working_title_tv)).getText().toString());

        // the relay's charging message (left_seconds) starts the clock: the time left is shown
        final TextView time = (TextView) board.findViewById(R.id.wb_tv_time);
        // Any change from the not-started placeholder means the charging message arrived. The
        // pattern then requires the remaining-time prefix followed by digits and colons, such as
        // 05:00.
        waitFor(() -> !"未开始计时".equals(time.getText().toString()));
        assertTrue(time.getText().toString(), time.getText().toString().matches("剩余 [0-9:]+"));

        // the student draws a stroke; it reaches the relay and is kept in the tutor record
        final View canvas = board.findViewById(R.id.wb_draw_view);
        // All four events share t as their down time and are 10 ms apart, so the canvas sees one
        // continuous gesture from (20,20) through (90,60) to (160,120).
        long t = android.os.SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 120, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 160, 120, 0));
        final Sessions.Record record = server.sessions().activeOf(user.id);
        waitFor(() -> record.messages.toString().contains("line"));
        assertTrue(record.messages.toString().contains("\"type\":\"line\""));
        waitFor(() -> hasRed(canvas));
        assertTrue(hasRed(canvas));
        // the user leaves: the session ends here, not in a later test
        session.pause().stop().destroy();
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of its own size and looks for an exactly opaque red
     * pixel (Color.RED), so anti-aliased or translucent edge pixels do not count. A view with zero
     * width or height makes createBitmap throw, so the view must already be laid out.
     */
    private static boolean hasRed(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int y = 0; y < shot.getHeight(); y++) {
                if (shot.getPixel(x, y) == Color.RED) return true;
            }
        }
        return false;
    }
}
