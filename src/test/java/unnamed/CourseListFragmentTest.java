/*
 * Hosts CourseListFragment in a bare FragmentActivity and waits for its pull-to-refresh list to
 * load from the reset stub server. It then checks the number of data rows and the first course's
 * name. commitNow attaches the fragment synchronously, so its view exists before the list is
 * looked up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The live course list shows the courses the server offers, in the server's order. */
@RunWith(RobolectricTestRunner.class)
public class CourseListFragmentTest {

    @Before
    public void setUp() {
        StubServer.start().reset();
    }

    @Test
    public void listShowsTheServersCourses() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CourseListFragment fragment = new CourseListFragment();
        // commitNow rather than commit, because getView is called on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.live_list_lstview)).getRefreshableView();

        // Polls for up to 10 s, idling the main looper so the loaded page reaches the adapter.
        long deadline = System.currentTimeMillis() + 10000;
        // Data rows are the adapter count minus headers and footers. The loop stops once there are
        // 3.
        while (list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The first data row after the headers holds the server's first course.
        Course first = (Course) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("初二数学 函数专题", first.getCourseName());
    }
}
