/*
 * Books a teacher's free hour through the scheduling screen. The screen is opened with a schedule
 * built in the test: one day with one hour tomorrow at 9, either open or booked. submitAndRead
 * taps submit, confirms, waits for the result dialog and returns its message. Before each submit,
 * the test changes remain_periods in the server's user record, which gives a refusal, a booking,
 * and then a taken hour.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.GetSchedules;
import com.obtezo.zuoyeshenqi.afanti.pojo.SchedulesPojo;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherSchedules;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.User;
import unnamed.TokenManager;

/** Booking a teacher's free hour: refused while the student has no periods left, booked once one is bought. */
@RunWith(RobolectricTestRunner.class)
public class TeacherSchedulingTest {

    /**
     * The server's user record; its extra map holds remain_periods, which the server checks and
     * lowers when a booking succeeds.
     */
    private User me;

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        me = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(me));
    }

    /**
     * A slot must already be selected. The dialog after the confirm click is noted, and the loop
     * waits up to 10 s for a different dialog to become the latest one: the result. Each round
     * runs the main looper's queued work and sleeps so the server's reply can arrive.
     */
    private static String submitAndRead(TeacherSchedulingActivity activity) throws Exception {
        com.obtezo.toptutor.UserTaps.tap(activity.findViewById(R.id.teacher_scheduling_submit));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == confirm && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    /** The teacher's schedule with one hour tomorrow at 9 in this state ("OPEN" or "BOOKED"), as the screen is opened with it. */
    private static Intent tomorrowAtNine(String state) {
        // Times are in seconds. Whole days since the epoch plus one gives tomorrow, and 9 hours
        // are added. For example, 1,000,000,000,000 ms is 11574 whole days; 11575 × 86400 =
        // 1,000,080,000, plus 32400 gives 1,000,112,400.
        long tomorrow9 = (System.currentTimeMillis() / 86400000L + 1) * 86400L + 9 * 3600L;
        SchedulesPojo slot = new SchedulesPojo();
        slot.setTimestamp(tomorrow9);
        slot.setState(state);
        slot.setTimeRange("09:00-10:00");
        TeacherSchedules day = new TeacherSchedules();
        // The timestamp is turned back into milliseconds and formatted in the default time zone as
        // the day key the schedule uses.
        day.setDate(new SimpleDateFormat("yyyyMMdd").format(new Date(tomorrow9 * 1000)));
        // A mutable copy, since singletonList gives a fixed-size list.
        day.setSchedules(new ArrayList<>(Collections.singletonList(slot)));
        GetSchedules schedules = new GetSchedules();
        schedules.setCurDate(day.getDate());
        schedules.setItems(new ArrayList<>(Collections.singletonList(day)));
        return new Intent().putExtra("schedules", schedules).putExtra("teacher_id", 200001);
    }

    @Test
    public void aBookedHourSaysItCannotBeBooked() throws Exception {
        TeacherSchedulingActivity activity = Robolectric.buildActivity(TeacherSchedulingActivity.class, tomorrowAtNine("BOOKED")).setup().get();
        // The first row as it is shown on screen.
        View row = com.obtezo.toptutor.UserTaps.shownRow((ListView) activity.findViewById(R.id.scheduling_lstView), 0);
        // A booked hour shows the tip in place of the checkbox, so it can't be picked.
        assertTrue(row.findViewById(R.id.item_tip).isShown() && !row.findViewById(R.id.item_cbx).isShown());
        assertEquals("不可预约", ((TextView) row.findViewById(R.id.item_tip)).getText().toString());
    }

    @Test
    public void bookingNeedsARemainingPeriod() throws Exception {
        Intent intent = tomorrowAtNine("OPEN");
        TeacherSchedulingActivity activity = Robolectric.buildActivity(TeacherSchedulingActivity.class, intent).setup().get();

        ListView slots = (ListView) activity.findViewById(R.id.scheduling_lstView);
        assertEquals(1, slots.getAdapter().getCount());
        // Clicking the row's layout selects the hour, which enables submit.
        slots.getAdapter().getView(0, null, new FrameLayout(activity)).findViewById(R.id.item_layout).performClick();
        assertTrue(activity.findViewById(R.id.teacher_scheduling_submit).isEnabled());
        // 共选 1 课时 opens the cart with the hour; a tap beside the cart closes it
        com.obtezo.toptutor.UserTaps.tap(activity.findViewById(R.id.teacher_scheduling_selected));
        ListView cart = (ListView) activity.findViewById(R.id.shopping_cart_lstview);
        // The cart lists exactly the one selected hour.
        assertTrue(cart.isShown() && cart.getChildCount() == 1);
        com.obtezo.toptutor.UserTaps.tap(activity.findViewById(R.id.teacher_scheduling_dialog));
        assertTrue(!cart.isShown());

        // The user has no remaining periods, so the server refuses the booking.
        assertEquals("剩余课时不足，请先购买课时", submitAndRead(activity));

        // With one period, the same screen books the hour.
        me.extra.put("remain_periods", 1);
        assertEquals("预约成功啦，快去\"课程\"中查看吧~", submitAndRead(activity));
        // The period is used up by the booking.
        assertEquals(0, me.count("remain_periods"));

        // the same hour again is taken (38): the confirm dialog comes back with it marked
        me.extra.put("remain_periods", 1);
        // The intent still marks the hour OPEN, so the new screen lets it be picked although the
        // server has already booked it.
        TeacherSchedulingActivity late = Robolectric.buildActivity(TeacherSchedulingActivity.class, intent).setup().get();
        ((ListView) late.findViewById(R.id.scheduling_lstView)).getAdapter().getView(0, null, new FrameLayout(late))
                .findViewById(R.id.item_layout).performClick();
        com.obtezo.toptutor.UserTaps.tap(late.findViewById(R.id.teacher_scheduling_submit));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_ok).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        // The confirm dialog closes on ok, and the loop waits until the screen shows it again with
        // the taken hour marked.
        while (!confirm.isShowing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Worked numbers: 1 hour was selected and 1 is taken, leaving 0 others to book.
        assertEquals("1个课时时间被占用，\n继续预约其余0个课时？", ((TextView) confirm.findViewById(R.id.tv_tip)).getText().toString());
        // Nothing was booked, so the period is still there.
        assertEquals(1, me.count("remain_periods"));
    }
}
