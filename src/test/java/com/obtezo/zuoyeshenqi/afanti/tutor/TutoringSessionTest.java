/*
 * Robolectric tests for the whiteboard session path. setUp signs in a student with coins and
 * registers a real WhiteBoardService binder, so the board activity's bindService connects to it.
 * boardFrom takes a teachers list to the board screen, and shown and linesShown count the paths a
 * board view draws through Robolectric's bitmap description. The last test drives the service
 * directly against a raw ServerSocket, to check that frames sent before the socket connects leave
 * in order.
 */
package com.obtezo.zuoyeshenqi.afanti.tutor;

import static com.obtezo.zuoyeshenqi.afanti.tutor.FindTutorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.activity.AFTWhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyTraingActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersSubActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardPlaybackActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.Sessions;
import stubserver.StubServer;
import stubserver.User;
import unnamed.HeartBeatMessage;
import unnamed.TokenManager;
import unnamed.WhiteBoardWorkingFragment;

/** A 1-to-1 session runs over the relay on 127.0.0.1: the tutor joins and draws back, the student's line gets through; its replay draws both. */
@RunWith(RobolectricTestRunner.class)
public class TutoringSessionTest {

    private StubServer server;
    private User user;

    @Before
    public void setUp() {
        // Reset right after start, so no session record from an earlier test is still active for
        // this user.
        server = StubServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        user = server.users().byPhone("13800000001");
        user.coins = 300; // a session needs coins for its first minutes
        TokenManager.saveToken(server.users().signIn(user));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        // One service instance is created per test, and its binder is registered for the service's
        // component, so binding to it returns this instance.
        WhiteBoardService service = Robolectric.buildService(WhiteBoardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteBoardService.class),
                service.onBind(new Intent(app, WhiteBoardService.class)));
        // as on Android, unbinding does not call onServiceDisconnected (a session left by an earlier test may end now)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Turns the screen as Android does for an activity the manifest holds in one orientation. */
    public static void turnAsDeclared(Class<?> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any declared orientation other than landscape, including unspecified, turns the screen
        // to portrait.
        int declared = app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0).screenOrientation;
        RuntimeEnvironment.setQualifiers(declared == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
    }

    /** What a board view shows now: Robolectric's canvas lists each path it draws ("Path [Point(x,y,MOVE_TO), ...]"). */
    public static String shown(View board) {
        // A view that has not been laid out has zero size; returning "" makes linesShown report 0,
        // so waits keep polling.
        if (board.getWidth() == 0 || board.getHeight() == 0) return "";
        Bitmap shot = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(shot));
        return shadowOf(shot).getDescription();
    }

    /** The lines a board view shows now. */
    static int linesShown(View board) {
        // Counts the "Path [Point" markers: a description holding two paths splits into 3 pieces,
        // giving 2. The -1 limit keeps trailing empty pieces, so a marker at the very end is still
        // counted.
        return shown(board).split("Path \\[Point", -1).length - 1;
    }

    /** Taps the tutoring button of the teachers list's first teacher and opens the board screen it starts. */
    private static ActivityController<AFTWhiteBoardActivity> boardFrom(TeachersSubActivity list) throws Exception {
        final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.teachers_main_lv)).getRefreshableView();
        // More than three items must be present before the row at index 2 can be fetched.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
        UserTaps.tap(FindTutorTest.shownRow(lv, 2).findViewById(R.id.item_teachers_btn_traing));
        // The confirm dialog is only accepted if one is showing and has a positive button;
        // otherwise the tap alone starts the board.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive) != null) {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        }
        // peek does not consume the intent, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        // The orientation is set before the board is built, so the activity is created in its
        // declared orientation.
        turnAsDeclared(AFTWhiteBoardActivity.class);
        return Robolectric.buildActivity(AFTWhiteBoardActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    @Test
    public void sessionRunsThroughTheRelayAndIsReplayed() throws Exception {
        TeachersSubActivity list = Robolectric.buildActivity(TeachersSubActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
        ActivityController<AFTWhiteBoardActivity> controller = boardFrom(list);
        final AFTWhiteBoardActivity board = controller.get();
        // Window focus is delivered by hand before waiting for the working fragment.
        board.onWindowFocusChanged(true);
        String me = String.valueOf(user.id);
        waitFor(() -> board.currentFragment instanceof WhiteBoardWorkingFragment);
        assertTrue(board.currentFragment instanceof WhiteBoardWorkingFragment);
        // The relay records the string "<user id>:ready" once the student's side is ready.
        assertTrue(server.relay().received.contains(me + ":ready"));
        // a first session shows the camera tip above the bar
        TextView cameraTip = (TextView) board.findViewById(R.id.wb_bottom_camera_tip);
        assertTrue(cameraTip.isShown());
        assertEquals("点拍照，把题目拍给老师", cameraTip.getText().toString());
        // 放大 hides both bars with all their controls; the zoom-out button brings them back
        View back = board.findViewById(R.id.wb_back_btn);
        com.obtezo.toptutor.UserTaps.tap(board.findViewById(R.id.wb_btn_zoom_in));
        org.junit.Assert.assertFalse(back.isShown() || board.findViewById(R.id.wb_btn_pen).isShown());
        com.obtezo.toptutor.UserTaps.tap(board.findViewById(R.id.wb_btn_zoom_out));
        assertTrue(back.isShown() && board.findViewById(R.id.wb_btn_pen).isShown());

        // the student draws a stroke: it reaches the relay and the record, and the tutor's red line
        // drawn back over it shows on the board beside it
        final View canvas = board.findViewById(R.id.wb_draw_view);
        // One stroke: down, two moves and up share the down time t, and their event times step by
        // 10 ms through three points.
        long t = android.os.SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 120, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 160, 120, 0));
        // The active record is looked up after the stroke, while the session is still running.
        final Sessions.Record record = server.sessions().activeOf(user.id);
        // Waits for two things: the tutor's red drawing in the record and two lines on the canvas
        // (the student's and the tutor's).
        waitFor(() -> record.messages.toString().contains("#FF0000") && linesShown(canvas) == 2);
        assertEquals(2, linesShown(canvas));
        assertTrue(record.messages.toString().contains("\"type\":\"line\""));
        // the user ends the session (back, then 确定 under 确定结束答疑？): the record ends
        board.onBackPressed();
        // A second back press is sent only when the first did not leave a confirm dialog showing.
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) board.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> !record.active());
        // The board is torn down before moving on, so its service binding is released.
        controller.pause().stop().destroy();

        // 我的辅导 from the tutoring tab: the held session's 回放 draws both lines again
        UserTaps.tap(list.findViewById(R.id.btnTeachersMainMenus));
        // The records screen is built from the intent the menu button started.
        final MyTraingActivity records = Robolectric.buildActivity(MyTraingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        final ListView rows = ((PullToRefreshListView) records.findViewById(R.id.act_my_traing_plv)).getRefreshableView();
        // At least one data row beyond the headers and footers must be present.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        // A FrameLayout parent gives the inflated row layout params; the first data row is the
        // held session.
        rows.getAdapter().getView(rows.getHeaderViewsCount(), null, new FrameLayout(records)).findViewById(R.id.btn_play_back).performClick();
        Intent replay = shadowOf(records).getNextStartedActivity();
        assertEquals(WhiteBoardPlaybackActivity.class.getName(), replay.getComponent().getClassName());
        // the recording the replay plays (the stand-in's silence) as Robolectric's player knows it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubServer.BASE_URL + "/white_board/playback/" + record.id + "/audio.wav"),
                new ShadowMediaPlayer.MediaInfo((int) Math.max(1, record.duration()) * 1000, 0));
        // Set before building, so the playback screen is created in its declared orientation.
        turnAsDeclared(WhiteBoardPlaybackActivity.class);
        final WhiteBoardPlaybackActivity playback = Robolectric.buildActivity(WhiteBoardPlaybackActivity.class, replay).setup().get();
        final View replayBoard = playback.findViewById(R.id.wb_draw_view);
        // The replay must redraw both the student's line and the tutor's line.
        waitFor(() -> linesShown(replayBoard) == 2);
        assertEquals(2, linesShown(replayBoard));
        // the replay's bars hide by themselves with their controls; a tap on the board brings them
        // back, and 返回 leaves the replay
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        // After 15 seconds of idle time, the back control and the loading bar must both be hidden.
        View leave = playback.findViewById(R.id.ll_back);
        org.junit.Assert.assertFalse(leave.isShown() || playback.findViewById(R.id.loading_bar).isShown());
        com.obtezo.toptutor.UserTaps.tap(playback.findViewById(R.id.wb_text_view));
        com.obtezo.toptutor.UserTaps.tap(leave);
        // Leaving the replay finishes the playback activity.
        assertTrue(playback.isFinishing());
    }

    @Test
    public void boardLeftBeforeItsServiceConnectsClosesAndStopsTheService() throws Exception {
        TeachersSubActivity list = Robolectric.buildActivity(TeachersSubActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
        ActivityController<AFTWhiteBoardActivity> controller = boardFrom(list);
        // Focus is delivered so the board goes on to bind its service.
        controller.get().onWindowFocusChanged(true);
        // the board asks for its socket service; the user leaves before the service has answered
        Application app = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();
        // The main looper is pumped by hand for up to 10 seconds: one task is run when any is
        // queued, otherwise the thread sleeps so background threads can progress. The loop stops
        // once a connection is bound.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(app).getBoundServiceConnections().isEmpty() && System.currentTimeMillis() < deadline) {
            if (shadowOf(main).isIdle()) Thread.sleep(20);
            else shadowOf(main).runOneTask();
        }
        // The first bound connection is the board's, kept so its removal can be checked after
        // destroy.
        ServiceConnection board = shadowOf(app).getBoundServiceConnections().get(0);
        controller.pause().stop().destroy();
        // Idling after destroy lets the queued unbind and stop work run before the assertions.
        shadowOf(main).idle();
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(board));
        Intent stopped = shadowOf(app).getNextStoppedService();
        // Stopping the service is checked by the action string on the stopped-service intent.
        assertEquals("com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService.action", stopped.getAction());
    }

    @Test
    public void framesSentWhileTheSocketConnectsGoOutAfterItInOrder() throws Exception {
        // a relay whose accept queue is full: the socket's connect waits until the queue has room again
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName(StubServer.HOST))) {
            // A backlog of 1 is requested, but the OS may queue more, so connections are opened
            // until one times out after 200 ms, which shows the queue is full.
            List<Socket> queued = new ArrayList<Socket>();
            while (true) {
                Socket s = new Socket();
                try {
                    s.connect(relay.getLocalSocketAddress(), 200);
                    queued.add(s);
                } catch (SocketTimeoutException full) {
                    s.close();
                    break;
                }
            }
            // as the session model does: start the socket, send connect and the next frame at once
            WhiteBoardService service = Robolectric.buildService(WhiteBoardService.class).create().get();
            // Both packets are sent right away, while the service's connect is still waiting for
            // queue room.
            service.startSocket(StubServer.HOST, relay.getLocalPort());
            service.sendPacket(new HeartBeatMessage("{\"action\":\"connect\"}"));
            service.sendPacket(new HeartBeatMessage("{\"action\":\"ready\"}"));
            // Closing the filler sockets frees the queue, so the service's pending connect can
            // complete.
            for (Socket s : queued) s.close();
            relay.setSoTimeout(10000);
            List<String> frames = new ArrayList<String>();
            // Connections are accepted until one yields frames; the filler connections end with
            // EOF and are skipped.
            while (frames.isEmpty()) {
                Socket in = relay.accept();
                in.setSoTimeout(10000);
                DataInputStream data = new DataInputStream(in.getInputStream());
                try {
                    for (int i = 0; i < 2; i++) {
                        // Each frame is a 4-byte length and then a body; the first five bytes of
                        // each body are skipped and the rest is read as UTF-8.
                        byte[] body = new byte[data.readInt()];
                        data.readFully(body);
                        frames.add(new String(body, 5, body.length - 5, "UTF-8"));
                    }
                } catch (EOFException queuedOne) {
                    // one of the connections that filled the queue
                }
                in.close();
            }
            // The socket is cleaned up before the assertion, so it is closed even when the
            // assertion fails.
            service.cleanUpSocket();
            // Both frames must arrive on one connection, in the order they were sent.
            assertEquals("[{\"action\":\"connect\"}, {\"action\":\"ready\"}]", frames.toString());
        }
    }
}
