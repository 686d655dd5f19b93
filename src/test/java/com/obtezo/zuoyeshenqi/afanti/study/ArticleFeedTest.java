package com.obtezo.zuoyeshenqi.afanti.study;

import static com.obtezo.zuoyeshenqi.afanti.study.TextbookAnswerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.feeds.inflater.FeedInflater;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedCategoryActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedCollectionsActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedItemDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.HomepageInflater;
import unnamed.TokenManager;

/** Article feed: home pages appended until the end, an article's comments, an upvote kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class ArticleFeedTest {
    private int loads;
    private Boolean end;

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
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

    private FeedItemDetailActivity open(long feedId) throws Exception {
        final FeedItemDetailActivity detail = Robolectric.buildActivity(FeedItemDetailActivity.class,
                new Intent().putExtra(FeedItemDetailActivity.EXTRA_FEED_ID, feedId)).setup().get();
        assertTrue(waitFor(() -> upvotes(detail, "很实用，已经开始整理了") != null));
        return detail;
    }

    @Test
    public void homePagesAppendUntilTheEndAndAnUpvoteIsKept() throws Exception {
        final HomepageInflater feed = new HomepageInflater(new FeedInflater.InflaterCallback() {
            public void onDataLoaded() { loads++; }
            public void setLoadEnd(boolean loadEnd) { end = loadEnd; }
            public void onLoadFailed() { loads = -1; }
        });
        assertTrue(waitFor(() -> loads == 1));
        assertEquals(5, feed.getFeedInfos().size());
        assertEquals(5, feed.getItemCount());
        feed.refresh();
        assertTrue(waitFor(() -> loads == 2));
        // Six articles: the category row goes before the sixth.
        assertEquals(6, feed.getFeedInfos().size());
        assertEquals(FeedInflater.InflaterViewType.CategoryListTemplate, feed.getViewTypes().get(5));
        feed.refresh();
        assertTrue(waitFor(() -> loads == 3));
        assertEquals(Boolean.TRUE, end);

        long first = feed.getFeedInfos().get(0).getFeedBasicEntity().getFeedId();
        FeedItemDetailActivity detail = open(first);
        TextView count = upvotes(detail, "很实用，已经开始整理了");
        assertEquals("12", count.getText().toString());
        count.performClick();
        assertEquals("13", count.getText().toString());
        assertTrue(waitFor(() -> StubServer.get().called("/home_feed/submit_home_feed_upvote/")));
        assertEquals("13", upvotes(open(first), "很实用，已经开始整理了").getText().toString());

        // The category row: a category's articles, then "我的收藏" (nothing collected yet).
        unnamed.CategoryAdapter row = new unnamed.CategoryAdapter(detail, feed.getCategories());
        unnamed.CategoryAdapter.CategoryViewHolder cell = row.createItemViewHolder(new android.widget.FrameLayout(detail), 0);
        row.bindItemView(cell, 1);
        cell.rootView.performClick();
        final FeedCategoryActivity category = Robolectric.buildActivity(FeedCategoryActivity.class,
                org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
        final ListView articles = (ListView) ((PullToRefreshListView) category.findViewById(R.id.ptr_category_main)).getRefreshableView();
        assertTrue(waitFor(() -> articles.getAdapter().getCount() > 1)); // header row + category 1's articles
        assertEquals("学习方法", ((TextView) category.findViewById(com.gensee.rtlib.R.id.title)).getText().toString());
        row.bindItemView(cell, 0);
        cell.rootView.performClick();
        final FeedCollectionsActivity mine = Robolectric.buildActivity(FeedCollectionsActivity.class,
                org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> mine.findViewById(R.id.standard_empty).getVisibility() == View.VISIBLE));
    }
}
