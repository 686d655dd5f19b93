/*
 * Drives AutoLoadMoreListener.onScroll by hand on a PullToRefreshListView set to both modes, and
 * counts which refresh callback fires. The listener starts a pull-up load once the visible rows
 * reach the end of the list, as long as the first row is no longer on screen. It then stays quiet
 * until resetLoadMore re-arms it, and it never triggers a pull-down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoLoadMoreListenerTest {

    /**
     * Counters bumped by the refresh listener. They are fields so the anonymous listener class can
     * change them.
     */
    private int pulledDown;
    private int pulledUp;

    @Test
    public void reachingTheBottomLoadsMoreOnceUntilReset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView list = new PullToRefreshListView(activity);
        list.setMode(PullToRefreshBase.Mode.BOTH);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pulledDown++;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pulledUp++;
            }
        });
        // The listener wraps the pull-to-refresh view, while onScroll receives the inner ListView.
        AutoLoadMoreListener loader = new AutoLoadMoreListener(list);
        ListView view = list.getRefreshableView();

        // A list still showing its first row never loads more, even when all rows fit.
        loader.onScroll(view, 0, 10, 10);
        assertEquals(0, pulledUp);

        // The arguments are first visible, visible count and total. Here 5 + 10 = 15 reaches the
        // total with row 0 off screen, so one pull-up fires and the view starts refreshing.
        loader.onScroll(view, 5, 10, 15);
        assertEquals(1, pulledUp);
        assertTrue(list.isRefreshing());
        // Ending the refresh alone does not re-arm the listener, as the next scroll shows.
        list.onRefreshComplete();
        assertFalse(list.isRefreshing());

        // Still at the bottom: no second load until the page arrived and resetLoadMore ran.
        loader.onScroll(view, 6, 10, 15);
        assertEquals(1, pulledUp);
        // After the reset, the same scroll (6 + 10 = 16, which is at least 15) starts a second
        // load.
        loader.resetLoadMore();
        loader.onScroll(view, 6, 10, 15);
        assertEquals(2, pulledUp);
        assertEquals(0, pulledDown);
    }
}
