/*
 * Exercises the home tab's RecyclerView feed and the screens it opens against StubServer. It
 * covers scroll paging, comment upvotes, collecting an article once signed in, the category and
 * collection lists, and a next page that never arrives. Helpers find views by their exact text
 * (shown, row), force a scroll to the end (scrolledToEnd) and count page requests in the server
 * log (pages, collectionPages); waitFor, borrowed from TextbookAnswerFlowTest, polls each
 * condition. Each started activity is taken from Robolectric's queue and rebuilt from its intent,
 * so every step depends on the previous one having queued that intent.
 */
package com.obtezo.zuoyeshenqi.afanti.study;

import static com.obtezo.zuoyeshenqi.afanti.study.TextbookAnswerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedCategoryActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedCollectionsActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedItemDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import stubserver.StubServer;
import unnamed.TokenManager;

/**
 * Home tab: the article feed under the index, paged as the user scrolls, an article's comments and
 * upvotes, collecting it (login first) into 我的收藏, and the category row.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleFeedTest {
    /**
     * Shared StubServer, reset before each test; its request log feeds pages and collectionPages.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    /** The on-screen view under root whose text is given (null when none is shown). */
    static View shown(View root, String text) {
        // Depth-first, children in index order, so the first match in layout order wins. The
        // TextView's whole text must equal the argument; a partial match does not count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The feed row showing the title, after the list is laid out. */
    private static View row(RecyclerView feed, String title) {
        // Idles 50 ms of main-looper time so a pending layout pass binds rows before the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View text = shown(feed, title);
        while (text != null && text.getParent() != feed) text = (View) text.getParent();
        return text;
    }

    /**
     * Always returns true, so it can be chained with && inside a waitFor condition and repeat the
     * scroll on every poll, which keeps triggering the next page load.
     */
    private static boolean scrolledToEnd(RecyclerView feed) {
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }

    /**
     * Counts feed-page requests in the server log. Each page the app asks for, the empty last one
     * included, adds one entry.
     */
    private int pages() {
        int n = 0;
        for (String request : server.log()) if (request.contains("/home_feed/get_home_feed_page/")) n++;
        return n;
    }

    /**
     * Same count for the collection list's page requests.
     */
    private int collectionPages() {
        int n = 0;
        for (String request : server.log()) if (request.contains("/home_feed/get_home_feed_collection/")) n++;
        return n;
    }

    /** The upvote count shown on the comment row whose text is given. */
    private static TextView upvotes(FeedItemDetailActivity detail, String comment) {
        ListView list = (ListView) detail.findViewById(R.id.feed_detail_list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            TextView content = (TextView) row.findViewById(R.id.tv_comment_content);
            if (content != null && comment.equals(content.getText().toString())) {
                return (TextView) row.findViewById(R.id.tv_comment_count);
            }
        }
        return null;
    }

    @Test
    public void homeTabFeedPagesOpensArticlesCollectsAndListsCategories() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView feed = (RecyclerView) main.findViewById(R.id.index_feed_list);
        // the index's entries head the feed and open as before
        shown(feed, main.getString(R.string.main_index_practice)).performClick();
        assertEquals(com.obtezo.zuoyeshenqi.afanti.practice.PracticeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the user scrolls past the index to the articles
        assertTrue(waitFor(() -> feed.getAdapter().getItemCount() > 1));
        feed.scrollToPosition(1);
        assertTrue(waitFor(() -> row(feed, "如何整理错题本") != null));

        row(feed, "如何整理错题本").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        final FeedItemDetailActivity detail = Robolectric.buildActivity(FeedItemDetailActivity.class, open).setup().get();
        assertTrue(waitFor(() -> upvotes(detail, "很实用，已经开始整理了") != null));
        TextView count = upvotes(detail, "很实用，已经开始整理了");
        // The tap changes the shown count at once, 12 to 13. The next wait then checks that the
        // upvote request reached the server.
        assertEquals("12", count.getText().toString());
        count.performClick();
        assertEquals("13", count.getText().toString());
        assertTrue(waitFor(() -> server.called("/home_feed/submit_home_feed_upvote/")));

        // collecting asks a signed-out user to sign in first
        final View star = detail.findViewById(R.id.ivRightIcon);
        assertTrue(waitFor(() -> star.getVisibility() == View.VISIBLE));
        star.performClick();
        // No user is signed in yet, so the star leads to RegisterActivity instead of collecting.
        assertEquals(RegisterActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Signs in by saving a StubServer token and by setting the app's login status.
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        // a later article is collected first, out of the feed's order
        feed.scrollToPosition(2);
        assertTrue(waitFor(() -> row(feed, "中考数学压轴题思路") != null));
        row(feed, "中考数学压轴题思路").performClick();
        final FeedItemDetailActivity later = Robolectric.buildActivity(FeedItemDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final View laterStar = later.findViewById(R.id.ivRightIcon);
        assertTrue(waitFor(() -> laterStar.getVisibility() == View.VISIBLE));
        laterStar.performClick();
        assertTrue(waitFor(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // Toasts persist, so the first success is cleared; otherwise the old toast would end the
        // next wait at once.
        ShadowToast.reset();
        star.performClick();
        assertTrue(waitFor(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        // scrolled to the end: the next page adds the sixth article and, before it, the category
        // row; the empty page after it ends the list, so scrolling on asks for nothing more
        assertTrue(waitFor(() -> scrolledToEnd(feed) && row(feed, "化学方程式配平") != null && pages() == 3));
        // Scrolling back to the top and to the end again must log no fourth request, which shows
        // that the empty page stopped the paging.
        feed.scrollToPosition(0);
        assertTrue(scrolledToEnd(feed));
        assertEquals(3, pages());
        assertEquals(1 + 6 + 1, feed.getAdapter().getItemCount()); // the index, six articles, the category row
        RecyclerView categories = (RecyclerView) feed.findViewById(R.id.rv_feed_category); // 我的收藏, the categories

        // The category row is itself a RecyclerView inside the feed, so row() works on it
        // unchanged.
        row(categories, "学习方法").performClick();
        final FeedCategoryActivity category = Robolectric.buildActivity(FeedCategoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The list is the ListView inside the pull-to-refresh wrapper. Header rows count in
        // getCount, hence the comparison with getHeaderViewsCount.
        final ListView articles = (ListView) ((PullToRefreshListView) category.findViewById(R.id.ptr_category_main)).getRefreshableView();
        // the library's row and the category's header row, then category 1's articles
        assertTrue(waitFor(() -> articles.getAdapter().getCount() > articles.getHeaderViewsCount()));
        // The category name sits in a view whose id comes from the rtlib library's resources, not
        // the app's.
        assertEquals("学习方法", ((TextView) category.findViewById(com.gensee.rtlib.R.id.title)).getText().toString());

        row(categories, "我的收藏").performClick();
        final FeedCollectionsActivity mine = Robolectric.buildActivity(FeedCollectionsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView collected = (ListView) ((PullToRefreshListView) mine.findViewById(R.id.ptr_collections_main)).getRefreshableView();
        // The adapter may still be null until the first reply arrives, so it is checked before
        // counting.
        assertTrue(waitFor(() -> collected.getAdapter() != null && collected.getAdapter().getCount() > collected.getHeaderViewsCount()));
        // the scroll's refresh asks for the page after the last row and adds no row twice
        final PullToRefreshListView pages = (PullToRefreshListView) mine.findViewById(R.id.ptr_collections_main);
        // Two collection requests are the first page and the one the list's end asks for after it.
        // The refresh spinner must also have stopped.
        assertTrue(waitFor(() -> collectionPages() == 2 && !pages.isRefreshing()));
        // Header and footer rows are subtracted, leaving two collected articles as exactly two
        // rows, so the second page repeated none.
        assertEquals(2, collected.getAdapter().getCount() - collected.getHeaderViewsCount() - collected.getFooterViewsCount());
        // Rows are read through the adapter, starting after the header rows.
        View first = collected.getAdapter().getView(collected.getHeaderViewsCount(), null, collected);
        assertTrue(shown(first, "如何整理错题本") != null);
        View second = collected.getAdapter().getView(collected.getHeaderViewsCount() + 1, null, collected);
        assertTrue(shown(second, "中考数学压轴题思路") != null);

        // taken out again, 我的收藏 says nothing is collected
        laterStar.performClick();
        assertTrue(waitFor(() -> "取消收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        ShadowToast.reset();
        star.performClick();
        assertTrue(waitFor(() -> "取消收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // A new FeedCollectionsActivity is built so the list is fetched again after both removals.
        row(categories, "我的收藏").performClick();
        final FeedCollectionsActivity none = Robolectric.buildActivity(FeedCollectionsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final View empty = none.findViewById(R.id.standard_empty);
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
        assertTrue(shown(empty, "还没有收藏任何文章") != null);
    }

    @Test
    public void anUpvoteTakenBackAndGivenAgainCountsOnce() throws Exception {
        // Signed in from the start, so the first upvote is stored for this user.
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView feed = (RecyclerView) main.findViewById(R.id.index_feed_list);
        assertTrue(waitFor(() -> feed.getAdapter().getItemCount() > 1));
        feed.scrollToPosition(1);
        assertTrue(waitFor(() -> row(feed, "如何整理错题本") != null));
        row(feed, "如何整理错题本").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        final FeedItemDetailActivity first = Robolectric.buildActivity(FeedItemDetailActivity.class, open).setup().get();
        assertTrue(waitFor(() -> upvotes(first, "很实用，已经开始整理了") != null));
        upvotes(first, "很实用，已经开始整理了").performClick();
        assertTrue(waitFor(() -> server.called("/home_feed/submit_home_feed_upvote/")));
        // opened again, the server counts the user's upvote; taken back and given again, it counts once
        final FeedItemDetailActivity again = Robolectric.buildActivity(FeedItemDetailActivity.class, open).setup().get();
        assertTrue(waitFor(() -> upvotes(again, "很实用，已经开始整理了") != null
                && "13".equals(upvotes(again, "很实用，已经开始整理了").getText().toString())));
        TextView count = upvotes(again, "很实用，已经开始整理了");
        // Taps toggle: the first takes the upvote back (13 to 12), the second gives it again (12
        // to 13), never reaching 14.
        count.performClick();
        assertEquals("12", count.getText().toString());
        count.performClick();
        assertEquals("13", count.getText().toString());
    }

    /** The server gone after a category's first page: the next page's loading at the list's end stops. */
    @Test
    public void aCategoryPageWhoseNextPageFailsStopsLoading() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView feed = (RecyclerView) main.findViewById(R.id.index_feed_list);
        // Same paging wait as the first test; the category row exists only after the last article
        // page.
        assertTrue(waitFor(() -> scrolledToEnd(feed) && row(feed, "化学方程式配平") != null && pages() == 3));
        row((RecyclerView) feed.findViewById(R.id.rv_feed_category), "学习方法").performClick();
        FeedCategoryActivity category = Robolectric.buildActivity(FeedCategoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) category.findViewById(R.id.ptr_category_main);
        final ListView articles = (ListView) list.getRefreshableView();
        // Waits for the category's first page to show an article before BASE_URL is swapped.
        assertTrue(waitFor(() -> shown(articles, "如何整理错题本") != null));
        String base = ObtezoUtils.BASE_URL;
        // A socket bound to a free loopback port with backlog 1 and no accept call. Connections
        // reach it but get no reply, so the app's request hangs while the socket stays open.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // BASE_URL is a static field the app reads for its requests. It is swapped only inside
        // this try and restored in finally.
        ObtezoUtils.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort(); // a server that never answers
        try {
            // Selecting the last position reaches the list's end, which starts the next-page load
            // and the refreshing state.
            articles.setSelection(articles.getAdapter().getCount() - 1); // at the end, the next page is asked for
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(list.isRefreshing());
            // Closing the socket ends the hanging connection, so the request fails and the list
            // must leave its refreshing state.
            silent.close(); // and then goes away
            assertTrue(waitFor(() -> !list.isRefreshing()));
        } finally {
            ObtezoUtils.BASE_URL = base;
            // Closed again in finally for runs where an assertion failed before the first close;
            // closing an already closed ServerSocket has no effect.
            silent.close();
        }
    }
}
