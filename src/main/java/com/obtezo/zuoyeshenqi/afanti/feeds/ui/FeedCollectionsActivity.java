/*
 * Shows the feeds from a CollectionInflater in a pull-to-refresh list, with an error view when
 * offline and an empty view when the adapter has no rows. initList builds the model, adapter and
 * listeners only when the network is up, and tapping the error view runs it again. Reaching the
 * list end starts a pull-up load while loadEnd is false, and a CollectChangedEvent calls loadMore
 * on the model.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.inflater.FeedInflater;

import unnamed.CollectChangedEvent;
import unnamed.CollectionInflater;
import unnamed.HomeFeedAdapter;
import unnamed.NetworkUtils;
import unnamed.Subscribe;

public class FeedCollectionsActivity extends BackActionBarActivity {
    private PullToRefreshListView listView;
    private HomeFeedAdapter adapter;
    private View emptyView;

    private View networkErrorView;

    /**
     * Starts true, so no automatic load happens until setLoadEnd(false) or a failed load clears
     * it.
     */
    private boolean loadEnd = true;
    private CollectionInflater collectionsModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("我的收藏");
        listView = (PullToRefreshListView) findViewById(R.id.ptr_collections_main);
        emptyView = findViewById(R.id.standard_empty);
        networkErrorView = findViewById(R.id.standard_network_error);
        networkErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap rebuilds the model and adapter from scratch if the network is back.
                initList();
            }
        });

        initList();
    }

    private void initList() {
        if (!NetworkUtils.isNetworkAvailable()) {
            listView.setVisibility(View.GONE);
            networkErrorView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            networkErrorView.setVisibility(View.GONE);
            collectionsModel = new CollectionInflater(new CollectionsInflaterCallback());
            adapter = new HomeFeedAdapter(this, collectionsModel);
            listView.setAdapter(adapter);
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Every pull-up, manual or started by the scroll listener, calls refresh on
                    // the model.
                    collectionsModel.refresh();
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // Once the last item is visible and loadEnd is false, a pull-up starts;
                    // loadEnd is set to true at once, so later scroll events do not start another
                    // load before the callback answers.
                    if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount) && !loadEnd) {
                        FeedCollectionsActivity.this.listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
                        loadEnd = true;
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feed_collections;
    }

    @Subscribe
    public void onEvent(CollectChangedEvent event) {
        // The model is null until initList has run with the network up, hence the check.
        if (collectionsModel != null) {
            collectionsModel.loadMore();
        }
    }

    class CollectionsInflaterCallback implements FeedInflater.InflaterCallback {

        @Override
        public void onDataLoaded() {
            if (listView != null && adapter != null) {
                // An empty result swaps the list for the empty view, and a later result with rows
                // shows the list again.
                if (adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                }
            }
        }

        @Override
        public void onLoadFailed() {
            if (listView != null) {
                listView.onRefreshComplete();
            }
            FeedCollectionsActivity.this.loadEnd = false;
        }

        @Override
        public void setLoadEnd(boolean loadEnd) {
            FeedCollectionsActivity.this.loadEnd = loadEnd;
        }
    }
}
