/*
 * Shows a list of English compositions for one of two categories picked by the "TYPE" intent
 * extra: 5 for templates, 6 for proverbs. onCreate reads the extras, sets the title, builds the
 * views and starts a first MODE_REFRESH load. Each load asks NetworkManager2 for papers after a
 * last id and hands the parsed items to onCompositionsLoaded, which clears or appends to mItems
 * and then refreshes the shared adapter. Template lists page by pulling up or by scrolling to the
 * end, while proverb lists reload from the start through a refresh button in the adapter. Tapping
 * a row opens EnglishCompositionDetailActivity with that row's id and url.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompositionInfo;
import unnamed.MixedListAdapter;
import unnamed.NetworkManager2;
import unnamed.ResearchPaperItem;
import unnamed.TemplateItem;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

/**
 * 英文专项作文
 */
public class EnglishSpecialCompositionActivity extends BackActionBarActivity {

    /** 万能模板*/
    public static final int TYPE_TEMPLATE = 5;
    /** 谚语名言*/
    public static final int TYPE_PROVERB = 6;
    /**
     * The two states swap the loading view and the list; see setLoadingState.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;
    /**
     * MODE_REFRESH replaces mItems and asks from id "0"; MODE_LOAD_MORE appends the items that
     * come after the last id held.
     */
    private static final int MODE_REFRESH = 1;
    private static final int MODE_LOAD_MORE = 2;
    /**
     * Category from the "TYPE" extra, 0 when absent; only 5 and 6 get a title and a list mode of
     * their own.
     */
    private int mType;

    private PullToRefreshListView mListView;
    private LoadingView mLoadingView;
    private TextView mEmptyView;

    /**
     * Backing list handed to mAdapter, so changes made here show once notifyDataSetChanged runs.
     */
    private List<CompositionInfo> mItems = new ArrayList<>();
    private MixedListAdapter mAdapter;
    /**
     * Set when a load returns no items, and also set by the scroll listener as soon as it starts a
     * load-more, so repeated onScroll calls at the bottom start only one load until a non-empty
     * page clears it.
     */
    private boolean mNoMoreData = false;
    /**
     * Read from the intent only for template lists; otherwise it stays 0 and is still sent with
     * each request.
     */
    private int mSubType;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_english_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read first, because the title and the view setup both branch on mType.
        loadTypeExtras();
        if (mType == TYPE_TEMPLATE) {
            setActionBarAsBack("万能模板");
        } else if (mType == TYPE_PROVERB) {
            setActionBarAsBack("谚语名言");
        }

        initViews();
        loadCompositions(MODE_REFRESH);
    }

    private void loadTypeExtras() {
        mType = getIntent().getIntExtra("TYPE", 0);
        if (mType == TYPE_TEMPLATE) {
            mSubType = getIntent().getIntExtra("SUB_TYPE", 0);
        }
    }

    private void initViews() {
        mListView = (PullToRefreshListView) findViewById(R.id.ptr_list_view);
        if (isTemplateType()) {
            // Pull-up is the only gesture allowed; it reaches onPullUpToRefresh and a
            // MODE_LOAD_MORE load.
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadCompositions(MODE_LOAD_MORE);
                }
            });
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // True when the last row is on screen and the list is longer than the screen,
                    // e.g. rows 8 to 11 visible of 12 gives 8+4>=12 and 4<12; a list that fits on
                    // one screen never loads more this way.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount < totalItemCount) {
                        if (!mNoMoreData) {
                            mListView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
                            mNoMoreData = true;
                        }
                    }
                }
            });
        } else {
            // 不上拉加载, 而是点刷新
            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by one before indexing mItems, so position 1 maps to index
                // 0; position 0 and positions past the end are ignored.
                if (position - 1 >= mItems.size() || position - 1 < 0) {
                    return;
                }

                if (mItems.get(position - 1) instanceof TemplateItem) {
                    TemplateItem item = (TemplateItem) mItems.get(position - 1);
                    if (item != null) {
                        openDetail(item.id, item.url);
                    }
                } else if (mItems.get(position - 1) instanceof ResearchPaperItem) {
                    ResearchPaperItem item = (ResearchPaperItem) mItems.get(position - 1);
                    if (item != null) {
                        openDetail(item.id, item.url);
                    }
                }

            }
        });

        // Only TemplateItem and ResearchPaperItem rows react to a tap; any other CompositionInfo
        // subtype is skipped.
        mAdapter = new MixedListAdapter(this, mItems);

        // Proverb lists get a refresh button from the adapter instead of paging.
        if (isProverbType()) {
            mAdapter.setShowRefresh(true);
            mAdapter.setRefreshListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadCompositions(MODE_REFRESH);
                }
            });
        }
        mListView.setAdapter(mAdapter);

        mLoadingView = (LoadingView) findViewById(R.id.layout_loading);
        mEmptyView = (TextView) findViewById(R.id.tv_empty);

    }

    /**
     * composition_type is fixed at 2 for every row opened from this screen.
     */
    private void openDetail(String compositionId, String compositionUrl) {
        Intent intent = new Intent(this, EnglishCompositionDetailActivity.class);
        intent.putExtra("composition_id", compositionId);
        intent.putExtra("composition_url", compositionUrl);
        intent.putExtra("composition_type", 2);
        startActivity(intent);
    }

    /**
     * Any state other than the two constants leaves the views as they are.
     */
    private void setLoadingState(int state) {
        switch (state) {
            case STATE_LOADING:
                mLoadingView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                mLoadingView.startLoading();
                break;
            case STATE_LOADED:
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mLoadingView.stopLoading();
                break;
        }
    }

        /**
         * Only MODE_REFRESH shows the full loading view; a load-more keeps the list visible. The
         * request is asynchronous, so results arrive later in the callbacks.
         */
        private void loadCompositions(final int mode) {
        if (mode == MODE_REFRESH) {
            setLoadingState(STATE_LOADING);
        }

        // lastId stays "0" for a refresh or an empty list; for a load-more it is the id of the
        // last held item, e.g. items with ids "3", "7", "9" send "9".
        String lastId = "0";
        if (mode != MODE_REFRESH && !mItems.isEmpty()) {
            if (mode == MODE_LOAD_MORE) {
                CompositionInfo lastItem = mItems.get(mItems.size() - 1);
                lastId = lastItem.id;
            }
        } else {
            lastId = "0";
        }

        NetworkManager2.getInstance().loadSpecialPapersEn(mType, mSubType, lastId, new VolleyCallbacks.ResponseListener<String>(){
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A missing status counts as 1000, so only an explicit 0 is success; the
                    // papers are read from data.paper.
                    if (jsonObj.optJSONObject("meta").optInt("status", 1000) == 0) {
                        List<CompositionInfo> result = CompositionInfo.parseList(jsonObj.optJSONObject("data").optJSONArray("paper"));
                        if (result != null) {
                            onCompositionsLoaded(result, mode);
                        }
                    } else {
                        ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                        setLoadingState(STATE_LOADED);
                    }
                } catch (JSONException e) {
                    ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                    setLoadingState(STATE_LOADED);
                }
            }
        }, new VolleyCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                setLoadingState(STATE_LOADED);
            }
        });

        // Runs right after the request is queued, before any response, so the pull indicator ends
        // at once; onCompositionsLoaded ends it again when data arrives.
        mListView.onRefreshComplete();
    }

    /**
     * A refresh empties mItems first. An empty page sets mNoMoreData and shows the "no more" toast
     * only when items are already held, so an empty first load shows just the empty view.
     */
    private void onCompositionsLoaded(List<CompositionInfo> newItems, int loadMode) {
        if (loadMode == MODE_REFRESH) {
            mItems.clear();
        }
        if (!newItems.isEmpty()) {
            mNoMoreData = false;
            mItems.addAll(newItems);
        } else {
            mNoMoreData = true;
            if (!mItems.isEmpty()) {
                ToastUtils2.showShort("没有更多了");
            }
        }
        refreshList(loadMode);
        mListView.onRefreshComplete();
    }

    /**
     * Hides the loading view, scrolls back to the top after a refresh, and puts mEmptyView in
     * place of the list when the adapter has no rows; nothing happens before mAdapter is built.
     */
    private void refreshList(int loadMode) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            setLoadingState(STATE_LOADED);
            if (loadMode == MODE_REFRESH) {
                mListView.getRefreshableView().setSelection(0);
            }
            if (mAdapter.getCount() == 0) {
                mListView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }


    private boolean isTemplateType() {
        return mType == TYPE_TEMPLATE;
    }

    private boolean isProverbType() {
        return mType == TYPE_PROVERB;
    }

}
