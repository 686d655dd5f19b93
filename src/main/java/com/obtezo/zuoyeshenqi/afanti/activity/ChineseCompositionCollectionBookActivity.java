/*
 * Shows the user's saved compositions in a list that loads more when pulled up, with all data held
 * in one list shared with CompositionListAdapter. Each onResume reloads from the start, using
 * beforeId "0". A pull from the end, or scrolling to the last row, fetches the next page, using
 * the last item's paperId as the cursor. onCompositionsLoaded merges the page, updates reachedEnd
 * and switches between the list and the empty view. Tapping an item opens the detail screen with
 * its id and url.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompositionListAdapter;
import unnamed.Paper;
import unnamed.NetworkManager2;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

/**
 * 语文作文收藏集页面
 * 在这里展示用户收藏的语文作文列表，点击进入作文详情页面
 */
public class ChineseCompositionCollectionBookActivity extends BackActionBarActivity {

    private CompositionListAdapter adapter;
    private static final int MODE_RELOAD = 0;
    private static final int MODE_LOAD_MORE = 1;
    private PullToRefreshListView listView;
    private TextView emptyView;
    /**
     * The adapter holds this same instance, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<Paper> compositions = new ArrayList<Paper>();
    /**
     * Stops the scroll listener from starting a load on every scroll event. It is set when a
     * scroll-triggered load starts or an empty page arrives, and cleared when a non-empty page
     * arrives.
     */
    private boolean reachedEnd = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_composition_collection_book;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("我的收藏");
        initViews();
    }

    @Override
    public void onResume()
    {
        // Reloading on every resume means changes made on the detail screen show up when the user
        // comes back.
        super.onResume();
        //refresh composition collection
        loadCompositions(MODE_RELOAD);
    }

    private void initViews(){
        emptyView =(TextView)findViewById(R.id.tv_empty);
        listView = (PullToRefreshListView)findViewById(R.id.ptr_composition_collection);
        adapter = new CompositionListAdapter(this,compositions);
        listView.setAdapter(adapter);
        // Only loading from the end is supported; onPullDownToRefresh does nothing.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //not supported
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadCompositions(MODE_LOAD_MORE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position-1<compositions.size())// position counts a header row before the items
                openCompositionDetail(compositions.get(position-1).paperId,compositions.get(position-1).url);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible and the list is longer than the screen. For
                // example, first=8, visible=5, total=13 gives 13 >= 13 and 5 < 13, so a load
                // starts. A list that fits on screen never triggers one.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && visibleItemCount < totalItemCount && !reachedEnd) {
                    listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
                    reachedEnd = true;
                }
            }
        });
    }


    private void loadCompositions(final int mode){
        // "0" asks for the first page; loading more sends the paperId of the last item shown.
        String beforeId = "0";
        if(mode == MODE_LOAD_MORE && !compositions.isEmpty()){
            Paper lastComposition = compositions.get(compositions.size()-1);
            beforeId = lastComposition.paperId;
        }
        NetworkManager2.getInstance().loadCollectionBook(beforeId, new VolleyCallbacks.ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject root = new JSONObject(response);
                    // A missing status defaults to 1000, so only an explicit 0 counts as success.
                    int status = root.optJSONObject("meta").optInt("status", 1000);
                    if(status == 0){
                        JSONObject data =root.optJSONObject("data");
                        JSONArray compositionArray = data.optJSONArray("paper");
                        List<Paper> loadedCompositions = Paper.parsePapers(compositionArray);
                        // A null parse result leaves the list and flags unchanged.
                        if(loadedCompositions != null)
                            onCompositionsLoaded(loadedCompositions,mode);
                    }else{
                        ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                    }
                }catch (JSONException e){
                    ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                }
            }
        }, new VolleyCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils2.showShort("作文获取失败,请检查网络后重试");
            }
        });
        // Runs as soon as the request is queued, before any response; onCompositionsLoaded calls
        // it again when data arrives.
        listView.onRefreshComplete();

    }

    private void onCompositionsLoaded(List<Paper> compositionsLoaded,int mode){
        // A reload clears the list first, so an empty reload page leaves it empty and shows the
        // empty view without a toast. The "no more" toast appears only when an empty page follows
        // items already shown.
        if(mode == MODE_RELOAD){
            compositions.clear();
        }
        if(!compositionsLoaded.isEmpty()){
            reachedEnd= false;
            compositions.addAll(compositionsLoaded);
        }else{
            reachedEnd = true;
            if(!compositions.isEmpty()){
                ToastUtils2.showShort("没有更多了");
            }
        }
        updateEmptyState();
        listView.onRefreshComplete();
    }

    private void updateEmptyState(){
        // The list and the empty view are switched according to the adapter's count after the
        // redraw.
        if(adapter!= null){
            adapter.notifyDataSetChanged();
            if(adapter.getCount() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }else{
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void openCompositionDetail(String paperId,String paperUrl){
        // The detail screen reads the composition_id and composition_url extras.
        Intent intent = new Intent(ChineseCompositionCollectionBookActivity.this,ChineseCompositionDetailActivity.class);
        intent.putExtra("composition_id",paperId);
        intent.putExtra("composition_url",paperUrl);
        startActivity(intent);
    }
}
