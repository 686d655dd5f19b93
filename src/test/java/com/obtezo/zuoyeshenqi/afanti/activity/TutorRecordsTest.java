/*
 * Replays a finished tutoring session. setUp opens a session for a second user with the first
 * teacher in teachers.json, relays one message holding two drawing packets (a canvas size and a
 * line), and ends it. The tests reach its replay from the discovery list and by typing its id.
 * Both count two models in the playback fragment, one for each relayed packet. A typed id too long
 * for an int opens nothing, and a session still running fails with a dialog before any drawing is
 * requested.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;
import stubserver.Json;
import stubserver.Sessions;
import stubserver.StubServer;
import unnamed.TokenManager;
import unnamed.WhiteBoardReplayFragment;

/** A held session's replay loads the drawing messages relayed in it: from the discovery list, by its typed id; a running one does not. */
@RunWith(RobolectricTestRunner.class)
public class TutorRecordsTest {

    /**
     * Shared by the tests: the server, for checking which paths were called, and the ended session
     * they replay.
     */
    private StubServer server;
    private Sessions.Record record;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // The app signs in as the first user, so the session below belongs to another student.
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        // 小红's session with 张老师 on a generation-3 board (packet batches over the relay)
        Map<String, Object> teacher = (Map<String, Object>) ((List<Object>) Data.object("teachers.json").get("teachers")).get(0);
        record = server.sessions().open(server.users().byPhone("13800000002"), teacher, null);
        // Each drawing message is a JSON string carried inside the relayed message's own field.
        String size = "{\"type\":\"size\",\"canvas_id\":1,\"canvas\":{\"width\":1024,\"height\":768}}";
        String line = "{\"type\":\"line\",\"canvas_id\":1,\"line\":{\"color\":\"#FF0000\",\"width\":4,\"points\":[{\"x\":1,\"y\":2},{\"x\":30,\"y\":40}]}}";
        // One relayed message, message_id 3, holds two packets, 7 and 8; each packet's begin and
        // end ids equal its own id.
        server.sessions().keep(record.id, Json.obj("action", "message", "message_id", 3, "message",
                Json.list(Json.obj("sender_id", "200001", "message", size, "packet_id", 7, "begin_id", 7, "end_id", 7),
                        Json.obj("sender_id", "200001", "message", line, "packet_id", 8, "begin_id", 8, "end_id", 8))));
        // Ending the session makes it replayable; a session left open fails to load, as the last
        // test shows.
        server.sessions().end(record.id);
    }

    /**
     * The same polling as in the other tests, except that the looper clock moves 50 ms each round;
     * the limit is 10 s.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void discoveryReplaysAnotherStudentsSession() throws Exception {
        TeachersDiscoveryActivity activity = Robolectric.buildActivity(TeachersDiscoveryActivity.class).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv)).getRefreshableView();
        // Waits until the adapter has at least one row besides headers and footers.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Data rows start after the headers, so the first session row is at the header count.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, new FrameLayout(activity));
        assertEquals("小红", ((TextView) row.findViewById(R.id.discovery_student_name)).getText().toString());
        row.findViewById(R.id.discovery_playback_layout).performClick();
        Intent replay = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhiteBoardPlaybackActivity.class.getName(), replay.getComponent().getClassName());

        final WhiteBoardPlaybackActivity playback = Robolectric.buildActivity(WhiteBoardPlaybackActivity.class, replay).setup().get();
        await(() -> playback.playbackFragment.getModelCount() > 1);
        assertEquals(2, playback.playbackFragment.getModelCount());
        // The replay fetched this record's drawing file from the server.
        assertTrue(server.called("/white_board/playback/" + record.id + "/draw.json"));
    }

    @Test
    public void typedRecordIdOpensTheBookingReplay() throws Exception {
        TutorPlayBackActivity activity = Robolectric.buildActivity(TutorPlayBackActivity.class).setup().get();
        EditText input = (EditText) activity.findViewById(R.id.input_tutor_id);
        // Spaces only are treated as an empty id, so the input is trimmed before it is checked.
        input.setText("  ");
        activity.findViewById(R.id.tutor_play_back_submit).performClick();
        assertEquals("请输入辅导ID！", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The record's id opens the booking replay screen rather than the plain playback screen.
        input.setText(String.valueOf(record.id));
        activity.findViewById(R.id.tutor_play_back_submit).performClick();
        Intent replay = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhiteBoardBookingPlaybackActivity.class.getName(), replay.getComponent().getClassName());
        final WhiteBoardBookingPlaybackActivity playback = Robolectric.buildActivity(WhiteBoardBookingPlaybackActivity.class, replay).setup().get();
        await(() -> playback.playbackFragment.getModelCount() > 1);
        assertTrue(playback.playbackFragment instanceof WhiteBoardReplayFragment);
        assertEquals(2, playback.playbackFragment.getModelCount());
    }

    @Test
    public void typedIdTooLongForANumberOpensNothing() {
        // Eleven digits is more than an int holds, since the int maximum 2147483647 has ten
        // digits.
        TutorPlayBackActivity activity = Robolectric.buildActivity(TutorPlayBackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_tutor_id)).setText("12345678901");
        activity.findViewById(R.id.tutor_play_back_submit).performClick();
        // the screen stays for another try (its toast is the one typedRecordIdOpensTheBookingReplay reads)
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void replayOfARunningSessionFailsToLoad() throws Exception {
        // A second session for the signed-in user with the same teacher, never ended.
        Sessions.Record running = server.sessions().open(server.users().byPhone("13800000001"), record.teacher, null);
        // The id is cast to int for the tutor_record_id extra the playback screen reads.
        Intent intent = new Intent().putExtra("tutor_record_id", (int) running.id);
        WhiteBoardPlaybackActivity playback = Robolectric.buildActivity(WhiteBoardPlaybackActivity.class, intent).setup().get();
        // Waits for a dialog that has a message view, since other dialogs may appear first.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        assertEquals("回放视频加载失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        // The failure comes before the drawing file is requested.
        assertFalse(server.called("/white_board/playback/" + running.id + "/draw.json"));
        assertEquals(0, playback.playbackFragment.getModelCount());
    }
}
