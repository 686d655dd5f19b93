/*
 * Tests the teacher list screen against the stub server, and holds the helpers the other tutor
 * tests import. waitFor runs the main looper until a condition holds. rows reads every teacher
 * row's text from the adapter. shownRow scrolls a row onto the screen and returns its view. Each
 * test builds the list screen and waits for the first answer. It then acts through the subject
 * tabs, the offline-teacher tip or the grade picker popup, and waits again for the reloaded list.
 */
package com.obtezo.zuoyeshenqi.afanti.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersSubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.TokenManager;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

/** The tutoring list shows the server's teachers of the chosen subject, free ones first; with none free it offers to call the offline ones. */
@RunWith(RobolectricTestRunner.class)
public class FindTutorTest {

    @Before
    public void setUp() {
        // Only the server's data and the install id are prepared here; the tests run signed out
        // unless a test signs in itself.
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls done until it is true or 10000 ms of wall-clock time have passed. Each round moves the
     * main looper's clock on 50 ms, running due and delayed tasks, then sleeps 20 ms so background
     * threads can deliver results. It never fails by itself: on timeout it returns, and the
     * caller's next assertion reports the failure.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A last idle runs whatever the final round left queued, so views are settled before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh view for each entry with nothing to reuse, so it reads what the adapter
     * holds, not what is on screen. Entries 0 and 1 are the header and the subject tabs, hence the
     * start at 2; with only those two entries it returns an empty list.
     */
    static List<String> rows(ListView list, int id) {
        // The list wraps its adapter in a HeaderViewListAdapter; the teacher entries are counted
        // in the wrapped one.
        ListAdapter teachers = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 2; i < teachers.getCount(); i++) {
            View row = teachers.getView(i, null, list);
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return out;
    }

    /** The list's row at that position (0 the header, 1 the subject tabs, then the teachers), scrolled to as a user does. */
    static View shownRow(ListView list, int position) throws Exception {
        // Adds the ListView's own header count to the adapter position: with one header view,
        // position 2 (the first teacher) is list position 3.
        final int at = list.getHeaderViewsCount() + position;
        list.setSelection(at);
        // getChildAt counts from the first visible row, so the index is at minus
        // getFirstVisiblePosition: at 3 with row 3 on top is child 0. The wait lets layout run
        // after setSelection.
        waitFor(() -> list.getChildAt(at - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    @Test
    public void listShowsTeachersFreeFirstAndSubjectTabFilters() throws Exception {
        TeachersSubActivity activity = Robolectric.buildActivity(TeachersSubActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv)).getRefreshableView();
        // More than 3 entries means the header and tab rows plus at least two teachers have
        // arrived.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);

        // 数学 of every grade: free teachers first, the offline one last and not bookable
        assertEquals("[张老师, 陈老师, 王老师]", rows(list, R.id.item_teachers_tv_name).toString());
        assertEquals("4.9", rows(list, R.id.item_teachers_tv_star).get(0));
        assertEquals(activity.getString(R.string.teachers_item_outline), rows(list, R.id.item_teachers_btn_traing).get(2));

        // The strip is taken from the row on screen, so the click reaches the listener the list
        // actually bound.
        LinearLayout tabs = (LinearLayout) tabRow(list).findViewById(R.id.subject_tabs_layout);
        assertEquals("物理", ((TextView) tabs.getChildAt(3)).getText().toString());
        // the tabs' ids are their indexes, which UserTaps can't name: the list's own strip, shown, is clicked
        assertTrue(tabs.getChildAt(3).isShown());
        tabs.getChildAt(3).performClick();
        // Waits for the request and for the list to hold exactly one teacher, the 物理 answer.
        waitFor(() -> StubServer.get().called("/white_board/teachers/") && rows(list, R.id.item_teachers_tv_name).size() == 1);
        assertEquals("[李老师]", rows(list, R.id.item_teachers_tv_name).toString());
        assertEquals(activity.getString(R.string.teachers_item_busy), rows(list, R.id.item_teachers_btn_traing).get(0));
        // none free, but none offline either: nobody to call online
        assertEquals(View.GONE, tabRow(list).findViewById(R.id.teachers_main_tab_tip_layout).getVisibility());
    }

    @Test
    public void callingTeachersOnlineAsksTheOfflineOnes() throws Exception {
        // Unlike the other tests here, this one signs in before the screen is built.
        TokenManager.saveToken(StubServer.get().users().signIn(StubServer.get().users().byPhone("13800000001")));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        TeachersSubActivity activity = Robolectric.buildActivity(TeachersSubActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);

        LinearLayout tabs = (LinearLayout) tabRow(list).findViewById(R.id.subject_tabs_layout);
        // The tab is found by its text, so its position in the strip does not matter.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ("化学".equals(((TextView) tabs.getChildAt(i)).getText().toString())) tabs.getChildAt(i).performClick();
        }
        // 孙老师 is offline and none is free: the tab row, bound again on screen, offers to call 化学 teachers online
        waitFor(() -> rows(list, R.id.item_teachers_tv_name).toString().equals("[孙老师]")
                && tabRow(list).findViewById(R.id.teachers_main_tab_tip_layout).getVisibility() == View.VISIBLE);
        View row = tabRow(list);
        View tip = row.findViewById(R.id.teachers_main_tab_tip_layout);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("没老师? 喊化学老师上线", ((TextView) row.findViewById(R.id.teachers_main_tab_tip)).getText().toString());
        UserTaps.tap(tip);
        // The count in the toast is 1, matching the single offline 化学 teacher in the list.
        waitFor(() -> "已通知1位老师上线，请稍候".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已通知1位老师上线，请稍候", ShadowToast.getTextOfLatestToast());
        // The tip hides once the call has gone out.
        assertEquals(View.GONE, tip.getVisibility());
    }

    /**
     * Position 1 is the tab row; it is fetched from the screen every time, because the list binds
     * the row again when its content changes.
     */
    private static View tabRow(ListView list) throws Exception {
        return shownRow(list, 1);
    }

    @Test
    public void juniorGradeFiltersTheList() throws Exception {
        // try/finally puts the grade back however the test ends, since the picker changes the
        // UserInfo singleton that other tests also set.
        try {
            TeachersSubActivity activity = Robolectric.buildActivity(TeachersSubActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
            final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv)).getRefreshableView();
            // Waits for all three 数学 teachers first, so the later drop to one comes from the grade
            // filter.
            waitFor(() -> list.getAdapter() != null && rows(list, R.id.item_teachers_tv_name).size() == 3);
            // the grade picker: a tap on the dimmed page beside it closes it
            activity.findViewById(R.id.btnTeachersMainGrade).performClick();
            android.widget.PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The tap lands on the popup's outer layout, outside the grade grid; the check right
            // after it, with no wait, shows the popup closes at once.
            com.obtezo.toptutor.UserTaps.tap(picker.getContentView().findViewById(R.id.pop_grade_layout));
            assertTrue(!picker.isShowing());
            // opened again, 八年级 (a 初中 grade) is picked
            activity.findViewById(R.id.btnTeachersMainGrade).performClick();
            // Runs the queued work so the reopened popup is the latest one when it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            android.view.ViewGroup grades = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                    .getLatestPopupWindow().getContentView().findViewById(R.id.pop_filter_gv_grade);
            for (int i = 0; i < grades.getChildCount(); i++) {
                View label = grades.getChildAt(i).findViewById(R.id.item_teachers_filter_tv);
                // The grade is matched by its label text, not by its place in the grid.
                if ("八年级".equals(((TextView) label).getText().toString())) com.obtezo.toptutor.UserTaps.tap(label);
            }
            waitFor(() -> list.getAdapter() != null && rows(list, R.id.item_teachers_tv_name).size() == 1);
            assertEquals("[张老师]", rows(list, R.id.item_teachers_tv_name).toString());
        } finally {
            // Sets the grade back even when an assertion above fails.
            UserInfo.getInstance().setGrade("");
        }
    }
}
