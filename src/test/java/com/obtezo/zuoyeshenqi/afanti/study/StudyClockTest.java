/*
 * Times a study session on StudyClockActivity with Robolectric's shadow clock and follows it to
 * the history screen. Buttons are pressed through UserTaps, and ShadowSystemClock.advanceBy moves
 * the time the activity reads. waitFor polls until the ranking from the server is shown, and the
 * history screen is then built from the Intent the clock started.
 */
package com.obtezo.zuoyeshenqi.afanti.study;

import static com.obtezo.zuoyeshenqi.afanti.study.TextbookAnswerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.activity.StudyClockActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.StudyClockHistoryActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/** Study clock: time studied is counted, sent when finished, ranked by the server and listed in the history. */
@RunWith(RobolectricTestRunner.class)
public class StudyClockTest {

    @Before
    public void setUp() {
        // A reset stub server makes its study history hold only this session, so the history list
        // has exactly one day.
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void finishedSessionIsRankedAndListed() throws Exception {
        StudyClockActivity clock = Robolectric.buildActivity(StudyClockActivity.class).setup().get();
        UserTaps.tap(clock.findViewById(R.id.btn_start));
        // 65 running seconds now plus 10 after continuing make 75 seconds, shown as 01:15; the 600
        // paused seconds are excluded.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        UserTaps.tap(clock.findViewById(R.id.btn_pause));
        // Paused time does not count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600));
        UserTaps.tap(clock.findViewById(R.id.btn_continue));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        UserTaps.tap(clock.findViewById(R.id.btn_finish));
        final TextView beat = (TextView) clock.findViewById(R.id.tv_result_beat);
        // The ranking text appears only after the server answers the finished session, so it is
        // polled rather than read at once.
        assertTrue(waitFor(() -> beat.getText().length() > 0));
        assertEquals("击败全国99%的同学", beat.getText().toString());

        UserTaps.tap(clock.findViewById(R.id.tv_history));
        StudyClockHistoryActivity history = Robolectric.buildActivity(StudyClockHistoryActivity.class,
                shadowOf(clock).getNextStartedActivity()).setup().get();
        final ListView days = (ListView) history.findViewById(R.id.study_clock_history_list);
        assertTrue(waitFor(() -> days.getAdapter().getCount() == 1));
        String day = String.valueOf(days.getAdapter().getItem(0));
        // The history row must end with the result time the clock screen shows and must contain
        // 01:15, the 75 counted seconds.
        assertTrue(day, day.endsWith(((TextView) clock.findViewById(R.id.tv_result_time)).getText().toString()));
        assertTrue(day, day.contains("01:15"));
    }
}
