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
import stubserver.User;
import unnamed.TokenManager;
import unnamed.WhiteBoardReplayFragment;

/** Tutoring records list a held session; its replay loads the drawing messages relayed in it. */
@RunWith(RobolectricTestRunner.class)
public class TutorRecordsTest {

    private StubServer server;
    private Sessions.Record record;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        User me = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(me));
        Map<String, Object> teacher = (Map<String, Object>) ((List<Object>) Data.object("teachers.json").get("teachers")).get(0);
        record = server.sessions().open(me, teacher, null);
        String size = "{\"type\":\"size\",\"canvas_id\":1,\"canvas\":{\"width\":1024,\"height\":768}}";
        server.sessions().keep(record.id, Json.obj("action", "message", "message_id", 3, "message",
                Json.list(Json.obj("sender_id", "200001", "message", size, "packet_id", 7, "begin_id", 7, "end_id", 7))));
        server.sessions().end(record.id);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void recordOpensItsReplay() throws Exception {
        final MyTraingActivity activity = Robolectric.buildActivity(MyTraingActivity.class).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.act_my_traing_plv)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, new FrameLayout(activity));
        assertEquals("张老师", ((TextView) row.findViewById(R.id.item_my_traing_tv_name)).getText().toString());
        row.findViewById(R.id.btn_play_back).performClick();
        Intent replay = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhiteBoardPlaybackActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals((int) record.id, replay.getIntExtra("tutor_record_id", 0));

        final WhiteBoardPlaybackActivity playback = Robolectric.buildActivity(WhiteBoardPlaybackActivity.class, replay).setup().get();
        await(() -> playback.playbackFragment.getModelCount() > 0);
        assertEquals(1, playback.playbackFragment.getModelCount());
        assertTrue(server.called("/white_board/playback/" + record.id + "/draw.json"));
    }

    @Test
    public void typedRecordIdOpensTheBookingReplay() throws Exception {
        TutorPlayBackActivity activity = Robolectric.buildActivity(TutorPlayBackActivity.class).setup().get();
        EditText input = (EditText) activity.findViewById(R.id.input_tutor_id);
        input.setText("  ");
        activity.findViewById(R.id.tutor_play_back_submit).performClick();
        assertEquals("请输入辅导ID！", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        input.setText(String.valueOf(record.id));
        activity.findViewById(R.id.tutor_play_back_submit).performClick();
        Intent replay = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhiteBoardBookingPlaybackActivity.class.getName(), replay.getComponent().getClassName());
        final WhiteBoardBookingPlaybackActivity playback = Robolectric.buildActivity(WhiteBoardBookingPlaybackActivity.class, replay).setup().get();
        await(() -> playback.playbackFragment.getModelCount() > 0);
        assertTrue(playback.playbackFragment instanceof WhiteBoardReplayFragment);
        assertEquals(1, playback.playbackFragment.getModelCount());
    }

    @Test
    public void replayOfARunningSessionFailsToLoad() throws Exception {
        Sessions.Record running = server.sessions().open(server.users().byPhone("13800000001"), record.teacher, null);
        Intent intent = new Intent().putExtra("tutor_record_id", (int) running.id);
        WhiteBoardPlaybackActivity playback = Robolectric.buildActivity(WhiteBoardPlaybackActivity.class, intent).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        assertEquals("回放视频加载失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(server.called("/white_board/playback/" + running.id + "/draw.json"));
        assertEquals(0, playback.playbackFragment.getModelCount());
    }
}
