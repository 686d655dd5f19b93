/*
 * Shows the feeds of one category, tag or series, chosen by whichever intent id is positive, in a
 * pull-to-refresh list backed by a ClassifyInflater. onCreate reads the ids, builds the views,
 * creates the model and adapter in loadData and then wires the listeners that attach that adapter,
 * so loadData must come before setListeners. Header text and image come from the model's header
 * callback, and only the first header that brings a title is kept. Paging relies on hasMore and
 * autoLoading, which the scroll listener, the pull-up handler and setLoadEnd share.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.inflater.FeedInflater;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import unnamed.ClassifyInflater;
import unnamed.HomeFeedAdapter;
import unnamed.Logger;
import unnamed.NetworkUtils;
import unnamed.ToastUtil;

public class FeedCategoryActivity extends BackActionBarActivity {
    private static String TAG = "FeedCategoryActivity";
    private ImageView goBackButton;
    private View navigationBar;
    private ImageView backButton;
    private TextView titleView;
    private View networkErrorView;
    private View displayArea;
    private View headerView;
    private PullToRefreshListView listView;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private ImageView headerImage;
    private TextView headerCategorySubtitle;
    private View statusBarHolder;

    private ClassifyInflater dataModel;
    private HomeFeedAdapter adapter;
    // set through setLoadEnd: true once a load returned no further feeds
    private boolean hasMore = true;
    // true while a load started by the scroll listener waits for its pull-up callback
    private boolean autoLoading;
    private long tagId;
    private long categoryId;
    private long seriesId;
    private String headerImageUrl;
    private String title;
    private String subtitle;
    private String categorySubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, and every later check treats 0 as not set because they test
        // for > 0 or == 0.
        tagId = getIntent().getLongExtra("feed_tag_id", 0);
        seriesId = getIntent().getLongExtra("feed_series_id", 0);
        categoryId = getIntent().getLongExtra("feed_category_id", 0);
        initViews();
        loadData();
        setListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feed_category;
    }

    private void initViews() {
        displayArea = findViewById(R.id.feed_category_display_area);
        listView = (PullToRefreshListView) findViewById(R.id.ptr_category_main);
        goBackButton = (ImageView) findViewById(R.id.ib_feed_category_go_back);
        navigationBar = findViewById(R.id.feed_category_navigation);
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(com.gensee.rtlib.R.id.title);
        networkErrorView = findViewById(R.id.feed_category_network_error);

        // Inflated without a parent; it is added to the list as a header only when there is no tag
        // id.
        headerView = getLayoutInflater().inflate(R.layout.item_feed_category_header, null);
        headerTitle = (TextView) headerView.findViewById(R.id.tv_title);
        headerSubtitle = (TextView) headerView.findViewById(R.id.tv_subtitle);
        headerImage = (ImageView) headerView.findViewById(R.id.iv_image);
        headerCategorySubtitle = (TextView) headerView.findViewById(R.id.tv_feed_category_subtitle);

        statusBarHolder = findViewById(R.id.statusbar_feed_category_holder);
        Logger.logDebug(TAG, "tag id " + tagId + " series id " + seriesId + " category id " + categoryId);
        // A tag page keeps the action bar and hides the floating back button. Category and series
        // pages hide the action bar, reserve status-bar space and add the image header, and series
        // pages also hide the header subtitle.
        if (tagId > 0) {
            goBackButton.setVisibility(View.GONE);
        } else {
            hideActionBar();
            setStatusBarHoldView(statusBarHolder);
            ((ListView) listView.getRefreshableView()).addHeaderView(headerView);
            if (seriesId > 0) {
                headerSubtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between the error view and the content area and reports whether the network is up,
     * so callers can decide whether to reload.
     */
    private boolean updateNetworkState() {
        if (!NetworkUtils.isNetworkAvailable()) {
            networkErrorView.setVisibility(View.VISIBLE);
            displayArea.setVisibility(View.GONE);
            return false;
        } else {
            networkErrorView.setVisibility(View.GONE);
            displayArea.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * The body runs only while the header title is still empty, so the header is bound once.
     * Without a tag id, it loads the image with memory and disk caching, sets the title and, for
     * categories, the subtitle; with a tag id, the title goes to the action bar instead.
     */
    private void bindHeader() {
        if (TextUtils.isEmpty(headerTitle.getText())) {
            if (tagId == 0) {
                ImageLoader.getInstance().displayImage(headerImageUrl, headerImage,
                        new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .build());
                headerTitle.setText(title);
                if (categoryId > 0) {
                    headerSubtitle.setText(subtitle);
                }
            } else {
                setActionBarAsBack(title);
            }
        }
    }

    private void setListeners() {
        updateNetworkState();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        networkErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry reloads only after the network check has switched the content back into
                // view.
                if (updateNetworkState()) {
                    dataModel.refresh();
                }
            }
        });

        listView.setAdapter(adapter);
        // Only pulling from the list end is enabled, and paging happens there.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull started by the scroll listener has autoLoading set, so it always reaches
                // refresh and clears the flag. A manual pull shows a toast and stops when hasMore
                // is true, which means the last page came back empty or a scroll-triggered load is
                // pending; otherwise it loads.
                if (hasMore && !autoLoading) {
                    ToastUtil.showLong("没有更多了");
                    listView.onRefreshComplete();
                    return;
                }
                autoLoading = false;
                dataModel.refresh();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // On category and series pages, the navigation bar replaces the floating back
                // button once the first visible position is 2 or more; positions include the added
                // header view.
                if (categoryId > 0 || seriesId > 0) {
                    if (firstVisibleItem >= 2) {
                        navigationBar.setVisibility(View.VISIBLE);
                        goBackButton.setVisibility(View.GONE);
                    } else {
                        navigationBar.setVisibility(View.GONE);
                        goBackButton.setVisibility(View.VISIBLE);
                    }
                }
                // When the last item is visible and the previous page had feeds (hasMore false), a
                // pull-up load starts. Setting hasMore to true right away stops later scroll
                // events from starting another load until setLoadEnd runs again.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount) && !hasMore) {
                    autoLoading = true;
                    listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
                    hasMore = true;
                }
            }
        });
    }

    /**
     * Picks one id in the order category, tag, series; when none is set, the model still gets the
     * initial key and an id of 0.
     */
    private void loadData() {
        long id = 0;
        String paramKey = "";
        if (categoryId > 0) {
            paramKey = "category_id";
            id = categoryId;
        } else if (tagId > 0) {
            paramKey = "tag_id";
            id = tagId;
        } else if (seriesId > 0) {
            paramKey = "series_id";
            id = seriesId;
        }
        // title has not been assigned yet here, so the header listener sets this text again once
        // the header arrives.
        titleView.setText(title);
        dataModel = new ClassifyInflater(new CategoryInflaterCallback(), paramKey, String.valueOf(id));
        dataModel.setListener(new ClassifyInflater.OnHeaderLoadedListener() {
            @Override
            public void onHeaderLoaded(String title, String subtitle, String categorySubtitle, String headerImageUrl) {
                // Only a header that arrives while the activity title is still empty is applied;
                // once a non-empty title is stored, later headers are ignored.
                if (TextUtils.isEmpty(FeedCategoryActivity.this.title)) {
                    FeedCategoryActivity.this.title = title;
                    FeedCategoryActivity.this.subtitle = subtitle;
                    FeedCategoryActivity.this.headerImageUrl = headerImageUrl;
                    FeedCategoryActivity.this.categorySubtitle = categorySubtitle;
                    if (tagId > 0) {
                        goBackButton.setVisibility(View.GONE);
                    } else if (seriesId > 0) {
                        headerCategorySubtitle.setVisibility(View.VISIBLE);
                        headerCategorySubtitle.setText(FeedCategoryActivity.this.categorySubtitle);
                    }
                    titleView.setText(FeedCategoryActivity.this.title);
                    bindHeader();
                }
            }
        });
        adapter = new HomeFeedAdapter(this, dataModel);
        adapter.setSourcePage(getIntent().getIntExtra(FeedItemDetailActivity.EXTRA_SHOULD_FINISH, 0));
    }

    /**
     * After a load, refreshes the adapter and ends the pull indicator. After a failure, ends the
     * indicator and shows a toast only when the network is down and the error view is hidden.
     * Stores the end flag in hasMore.
     */
    class CategoryInflaterCallback implements FeedInflater.InflaterCallback {

        @Override
        public void onDataLoaded() {
            if (listView != null && adapter != null) {
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
        }

        @Override
        public void onLoadFailed() {
            if (listView != null) {
                listView.onRefreshComplete();
                if (!NetworkUtils.isNetworkAvailable() && networkErrorView.getVisibility() == View.GONE) {
                    ToastUtil.showLong("请检查网络");
                }
            }
        }

        @Override
        public void setLoadEnd(boolean loadEnd) {
            // The flag is stored as is: true after an empty page, and then a true hasMore blocks
            // auto-loading and makes a manual pull show the toast.
            hasMore = loadEnd;
        }
    }
}
