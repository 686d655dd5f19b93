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

import stubserver.StubServer;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

/** The tutoring list shows the server's teachers of the chosen subject, free ones first. */
@RunWith(RobolectricTestRunner.class)
public class FindTutorTest {

    @Before
    public void setUp() {
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> rows(ListView list, int id) {
        ListAdapter teachers = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 2; i < teachers.getCount(); i++) {
            View row = teachers.getView(i, null, list);
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return out;
    }

    @Test
    public void listShowsTeachersFreeFirstAndSubjectTabFilters() throws Exception {
        TeachersSubActivity activity = Robolectric.buildActivity(TeachersSubActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);

        // 数学 of every grade: free teachers first, the offline one last and not bookable
        assertEquals("[张老师, 陈老师, 王老师]", rows(list, R.id.item_teachers_tv_name).toString());
        assertEquals("4.9", rows(list, R.id.item_teachers_tv_star).get(0));
        assertEquals(activity.getString(R.string.teachers_item_outline), rows(list, R.id.item_teachers_btn_traing).get(2));

        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.teacher_main_subject_tabs_layout);
        assertEquals("物理", ((TextView) tabs.getChildAt(3)).getText().toString());
        tabs.getChildAt(3).performClick();
        waitFor(() -> StubServer.get().called("/white_board/teachers/") && rows(list, R.id.item_teachers_tv_name).size() == 1);
        assertEquals("[李老师]", rows(list, R.id.item_teachers_tv_name).toString());
        assertEquals(activity.getString(R.string.teachers_item_busy), rows(list, R.id.item_teachers_btn_traing).get(0));
    }

    @Test
    public void juniorGradeFiltersTheList() throws Exception {
        UserInfo.getInstance().setGrade("八年级"); // a 初中 grade as the grade picker lists it
        try {
            TeachersSubActivity activity = Robolectric.buildActivity(TeachersSubActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
            final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv)).getRefreshableView();
            waitFor(() -> list.getAdapter() != null && rows(list, R.id.item_teachers_tv_name).size() == 1);
            assertEquals("[张老师]", rows(list, R.id.item_teachers_tv_name).toString());
        } finally {
            UserInfo.getInstance().setGrade("");
        }
    }
}
