/*
 * Robolectric tests that start a stub server, sign in a test user, fetch a recommended teacher's
 * connect info and open the whiteboard activity with it until its working fragment shows.
 * openSession does this shared setup and stores the server, user and connect info in fields that
 * both tests read afterwards. One test checks that the relay received the user's invite and ready
 * events, and that a drawn stroke reaches the active session record. The other feeds teacher
 * socket messages straight to the activity and checks that a photo on one page is not shown on the
 * next. Each test destroys its activity so its session ends inside that test.
 */
package com.obtezo.zuoyeshenqi.afanti.tutor;

import static com.obtezo.zuoyeshenqi.afanti.tutor.FindTutorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Sessions;
import stubserver.StubServer;
import stubserver.User;
import unnamed.ResponseListener;
import unnamed.TokenManager;
import unnamed.WBNetWorkManager;
import unnamed.WhiteBoardDataManager;
import unnamed.WhiteBoardWorkingFragment;

/** The SIP-generation screen, opened with a recommended teacher's connect info, reaches its working page over the relay and sends the student's stroke. */
@RunWith(RobolectricTestRunner.class)
public class SipWhiteBoardTest {

    /**
     * Set only by openSession, so each test must call it before reading these fields.
     */
    private StubServer server;
    private User user;
    private WhiteBoardConnectInfo info;

    /** Opens the SIP screen with a recommended teacher's connect info and waits for its working page. */
    private ActivityController<WhiteBoardActivity> openSession() throws Exception {
        server = StubServer.start();
        // Reset runs before the user lookup and coin change below, so they act on the stub's
        // starting data.
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        user = server.users().byPhone("13800000001");
        user.coins = 300; // a session needs coins for its first minutes
        // The token is saved before onLoginSuccess is called, so the login handling can find it.
        TokenManager.saveToken(server.users().signIn(user));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        // The real service instance is registered for its component, so a bindService call for it
        // receives this service's binder.
        WhiteBoardService service = Robolectric.buildService(WhiteBoardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteBoardService.class),
                service.onBind(new Intent(app, WhiteBoardService.class)));
        // as on Android, unbinding does not call onServiceDisconnected (a session left by an earlier test may end now)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        // A one-element array lets the anonymous listener hand back the reply; null means no
        // answer yet.
        final String[] answer = new String[1];
        WBNetWorkManager.getInstance().smartCommendTeacherDefault(null, null, 0, new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onError(VolleyError error) {
                // On error an empty string still ends the wait, and the isComplete assertion below
                // then fails.
                answer[0] = "";
            }
        });
        waitFor(() -> answer[0] != null);
        info = new WhiteBoardConnectInfo();
        info.parseInfoList(answer[0]);
        assertTrue(info.isComplete());

        Intent intent = new Intent(app, WhiteBoardActivity.class);
        // The activity reads the connect info and a level of 0 from these extras.
        intent.putExtra("connectInfo", info);
        intent.putExtra("level", 0);
        ActivityController<WhiteBoardActivity> session = Robolectric.buildActivity(WhiteBoardActivity.class, intent).setup();
        final WhiteBoardActivity board = session.get();
        // Robolectric's setup does not give the window focus, so focus is delivered by hand.
        board.onWindowFocusChanged(true);
        waitFor(() -> board.currentFragment instanceof WhiteBoardWorkingFragment);
        // Repeating the condition makes the test fail if the wait ended without the working
        // fragment.
        assertTrue(board.currentFragment instanceof WhiteBoardWorkingFragment);
        return session;
    }

    @Test
    public void reachesWorkingPage() throws Exception {
        ActivityController<WhiteBoardActivity> session = openSession();
        final WhiteBoardActivity board = session.get();
        // Relay entries take the form "<userId>:<event>".
        String me = String.valueOf(user.id);
        assertTrue(server.relay().received.contains(me + ":invite"));
        assertTrue(server.relay().received.contains(me + ":ready"));
        assertEquals(info.teacherInfo.getDisplayName(),
                ((TextView) board.findViewById(R.id.wb_working_title_tv)).getText().toString());

        // the student's stroke goes out through the SIP screen and is kept in the tutor record
        View canvas = board.findViewById(R.id.wb_draw_view);
        // All three events share down time t and are 10 ms apart, going from (20,20) through
        // (90,60) to (160,120), so they form one stroke.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 120, 0));
        // The wait below polls this record's messages until a line message arrives.
        final Sessions.Record record = server.sessions().activeOf(user.id);
        waitFor(() -> record.messages.toString().contains("\"type\":\"line\""));
        assertTrue(record.messages.toString().contains("\"type\":\"line\""));
        // the user leaves: the session ends here, not in a later test
        session.pause().stop().destroy();
    }

    @Test
    public void pageWithoutImageShowsNoImageOfThePageBefore() throws Exception {
        ActivityController<WhiteBoardActivity> session = openSession();
        WhiteBoardActivity board = session.get();
        View image = board.findViewById(R.id.wb_image_view);
        // Teacher messages are injected only after isSyncing turns false.
        waitFor(() -> !WhiteBoardDataManager.isSyncing);
        // the teacher shows a photo on page 1, then writes on page 2, which has no photo
        String teacher = String.valueOf(info.teacherInfo.userId);
        // The message is passed directly to the activity as if it came from the teacher's id, with
        // an image served by the stub server on canvas 1.
        board.onSocketStatusChanged(new WhiteBoardSocketData.WBSocketDataMessage(teacher, "{\"type\":\"image\",\"canvas_id\":1,"
                + "\"image\":{\"url\":\"" + StubServer.BASE_URL + "/home/images/feed.png\",\"rect\":{\"x\":0,\"y\":0,\"w\":200,\"h\":200}}}"));
        // Shown text containing a "Bitmap" line counts as the image being on screen.
        waitFor(() -> TutoringSessionTest.shown(image).contains("\nBitmap"));
        assertTrue(TutoringSessionTest.shown(image).contains("\nBitmap"));
        board.onSocketStatusChanged(new WhiteBoardSocketData.WBSocketDataMessage(teacher, "{\"type\":\"line\",\"canvas_id\":2,"
                + "\"line\":{\"points\":[{\"x\":10,\"y\":10},{\"x\":90,\"y\":60}],\"color\":\"#0000FF\",\"width\":3}}"));
        // A missing image cannot be waited for, so the main looper runs all pending work before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TutoringSessionTest.shown(image).contains("\nBitmap"));
        session.pause().stop().destroy();
    }
}
