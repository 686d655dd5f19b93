/*
 * Lists the user's collected compositions in a pull-to-refresh list that loads pages from the end.
 * Every onResume reloads the first page, and pulling up or scrolling to the bottom requests the
 * page after the last loaded item, identified by its id and type. Responses are read from
 * meta.status and data.paper, merged into papers by onPapersLoaded, and refreshEmptyState switches
 * between the list and an empty text. Tapping an item opens the detail activity with its id, url
 * and type.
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

public class EnglishCompositionCollectionActivity extends BackActionBarActivity {
    /**
     * Refresh starts from the first page and replaces papers, while load-more continues after the
     * last item and appends to it.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOAD_MORE = 1;

    private PullToRefreshListView listView;
    private MixedListAdapter adapter;
    private TextView emptyView;
    /**
     * Backs the adapter directly, so changes appear after notifyDataSetChanged.
     */
    private List<CompositionInfo> papers = new ArrayList<>();
    /**
     * Set when scrolling triggers a load-more or when a page comes back empty, and cleared by any
     * non-empty page; it keeps onScroll from firing repeated loads.
     */
    private boolean noMoreData = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_composition_collection_book;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("我的收藏");
        initListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPapers(MODE_REFRESH);
    }

    private void initListView() {
        emptyView = (TextView) findViewById(R.id.tv_empty);
        listView = (PullToRefreshListView) findViewById(R.id.ptr_composition_collection);
        adapter = new MixedListAdapter(this, papers);
        listView.setAdapter(adapter);
        // Only pull-up is enabled, so onPullDownToRefresh stays empty and refreshing happens in
        // onResume.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPapers(MODE_LOAD_MORE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions run one ahead of papers, so row 1 maps to papers.get(0). Only
                // TemplateItem and ResearchPaperItem entries open a detail page, and other
                // CompositionInfo types do nothing.
                if (position - 1 < papers.size()) {
                    if (papers.get(position - 1) instanceof TemplateItem) {
                        TemplateItem item = (TemplateItem) papers.get(position - 1);
                        if (item != null)
                            openDetail(item.id, item.url, item.type);
                    } else if (papers.get(position - 1) instanceof ResearchPaperItem) {
                        ResearchPaperItem item = (ResearchPaperItem) papers.get(position - 1);
                        if (item != null)
                            openDetail(item.id, item.url, item.type);
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible and the list is longer than the screen: first
                // 10, visible 6 and total 16 gives 16 >= 16 and 6 < 16. A list that fits on one
                // screen never fires it.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount < totalItemCount
                        && noMoreData == false) {
                    listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
                    noMoreData = true;
                }
            }
        });
    }

    private void loadPapers(final int mode) {
        String id;
        int type;
        // Refresh, or an empty list, starts from the cursor id "0" and type 0; otherwise the last
        // loaded item is the cursor.
        if (mode == MODE_REFRESH || papers.isEmpty()) {
            id = "0";
            type = 0;
        } else {
            id = papers.get(papers.size() - 1).id;
            type = papers.get(papers.size() - 1).type;
        }
        NetworkManager2.getInstance().loadCollectionBookEn(id, type, new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject root = new JSONObject(response);
                            JSONObject meta = root.optJSONObject("meta");
                            // A missing status defaults to 1000, so only an explicit 0 counts as
                            // success.
                            if (meta.optInt("status", 1000) == 0) {
                                JSONObject data = root.optJSONObject("data");
                                List<CompositionInfo> templates = CompositionInfo.parseList(data.optJSONArray("paper"));
                                // A null parse result is dropped without a message.
                                if (templates != null) {
                                    onPapersLoaded(templates, mode);
                                }
                            } else {
                                ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                            }
                        } catch (JSONException e) {
                            ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                        }
                    }
                }, new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                    }
                }
        );
        // The request is asynchronous, so this ends the refresh indicator before any response;
        // onPapersLoaded ends it again once data arrives.
        listView.onRefreshComplete();
    }

    private void onPapersLoaded(final List<CompositionInfo> templates, int mode) {
        if (mode == MODE_REFRESH) {
            papers.clear();
        }
        if (!templates.isEmpty()) {
            noMoreData = false;
            papers.addAll(templates);
        } else {
            // An empty page marks the end of the data; the toast appears only when items already
            // exist, so an empty collection shows the empty view instead.
            noMoreData = true;
            if (!papers.isEmpty()) {
                ToastUtils2.showShort("没有更多了");
            }
        }
        refreshEmptyState();
        listView.onRefreshComplete();
    }

    private void refreshEmptyState() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // An empty adapter hides the list and shows emptyView in its place.
            if (adapter.getCount() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void openDetail(String paperId, String url, int type) {
        Intent intent = new Intent(this, EnglishCompositionDetailActivity.class);
        intent.putExtra("composition_id", paperId);
        intent.putExtra("composition_url", url);
        intent.putExtra("composition_type", type);
        startActivity(intent);
    }
}
