/*
 * Shows a list of homework books that the user can pull up to extend, filled either from local
 * history or from a server search, as chosen by the ACTIVITY_TYPE extra in onCreate. History pages
 * are read from the database helper by offset. Search pages are posted to /homework/search/ and
 * continue from the id of the last book shown. Both kinds of page are appended to homeworkList,
 * which is handed to the adapter after each page. Pulling from the list end calls loadMore, which
 * stops once offset or startId has been set to -1, and the loading, failure and empty views are
 * switched around these loads.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.entity.HomeworkEntity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResult;
import unnamed.AppDatabaseHelper;
import unnamed.AppLog;
import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.HomeworkBookAdapter;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

public class HomeworkSearchResultActivity extends BackActionBarActivity {
    private static final String TAG = "HomeworkSearchResultActivity";

    public static String EXTRA_ACTIVITY_TYPE = "ACTIVITY_TYPE";

    public static final int TYPE_HISTORY = 33;

    public static final int TYPE_SEARCH = 34;

    private PullToRefreshListView listView;

    private ImageView loadingImage;

    private LinearLayout failureLayout;

    private TextView failureMessageView;

    private LinearLayout emptyLayout;

    private HomeworkBookAdapter adapter;

    /**
     * Every book loaded so far, in arrival order, shared by both modes; the adapter is given this
     * same list after each page is added.
     */
    private List<HomeworkEntity> homeworkList;

    /**
     * 请求数据的偏移量
     */
    private int offset = 0;

    /**
     * 标记从哪里打开，是历史还是搜索结果
     */
    private int activityType;

    /**
     * Search cursor sent as start_id; set to -1 once a search page returns no books, which makes
     * loadMore stop.
     */
    private long startId;

    private String barCode;

    /**
     * 1 sends bar_code, 2 sends grade, subject, book name and publisher; any other value sends no
     * request when the screen opens.
     */
    private int searchType;

    private String subject;

    private String bookName;

    private String grade;

    private String publishName;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_homework_search_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeworkList = new ArrayList<>();
        Intent intent = getIntent();
        activityType = intent.getIntExtra(EXTRA_ACTIVITY_TYPE, 0);
        barCode = intent.getStringExtra("bar_code");
        searchType = intent.getIntExtra("search_type", 0);
        subject = intent.getStringExtra("subject");
        grade = intent.getStringExtra("grade");
        bookName = intent.getStringExtra("book_name");
        publishName = intent.getStringExtra("publish_name");
        startId = intent.getLongExtra("start_id", 0);
        listView = (PullToRefreshListView) findViewById(R.id.lv_homework);
        loadingImage = (ImageView) findViewById(R.id.iv_homework_list_loading);
        failureLayout = (LinearLayout) findViewById(R.id.ll_homework_search_failure);
        failureMessageView = (TextView) findViewById(R.id.tv_homework_search_failure_msg);
        emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
        adapter = new HomeworkBookAdapter(this);
        listView.setAdapter(adapter);

        // The title reads "history" or "search results"; an unknown type leaves the list empty and
        // only wires the listeners below.
        if (activityType == TYPE_HISTORY) {
            setActionBarAsBack("历史记录");
            loadHistory();
        } else if (activityType == TYPE_SEARCH) {
            setActionBarAsBack("搜索结果");
            AppLog.logDebug(TAG, "searchType " + searchType);
            if (searchType == 1 || searchType == 2) {
                showLoading();
                requestSearch();
            }
        }

        // Only pulling from the bottom is enabled, so a refresh always means loading the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore();
                // The indicator is closed after a fixed 800 ms because a search page arrives later
                // through the Volley listener, not within this call.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 800);
            }
        });
        failureMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the failure text opens manual search only after a bar-code search; for
                // other search types the tap does nothing.
                if (searchType == 1) {
                    startActivity(new Intent(
                            HomeworkSearchResultActivity.this, HomeworkManualSearchActivity.class));
                }
            }
        });
    }

    private void loadMore() {
        // An empty list, startId -1 or offset -1 all mean there is nothing further to fetch.
        if (homeworkList.size() == 0 || startId == -1 || offset == -1) {
            ToastUtils2.showShort("没有更多了");
        } else if (activityType == TYPE_SEARCH) {
            // The next search resumes after the last shown book; for example, if the last book has
            // id 812, start_id 812 is posted.
            startId = homeworkList.get(homeworkList.size() - 1).getBookId();
            requestSearch();
        } else if (activityType == TYPE_HISTORY) {
            loadHistory();
        }
    }

    /**
     * Reads synchronously in pages of 5: offset 0 loads the first page and becomes 5, the next
     * call reads from 5 and sets 10, and an empty or null page sets offset to -1.
     */
    public void loadHistory() {
        int pageSize = 5;
        List<HomeworkEntity> books = AppDatabaseHelper.getDefaultInstance()
                .loadHomeworkPage(pageSize, offset);
        if (books != null && books.size() > 0) {
            homeworkList.addAll(books);
            adapter.setBooks(homeworkList);
            adapter.notifyDataSetChanged();
            offset += pageSize;
        } else {
            offset = -1;
            // The empty layout replaces the list only when nothing was ever loaded, so an
            // exhausted later page keeps the books already shown.
            if (homeworkList.isEmpty()) {
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showLoading() {
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(ObtezoUtils.createRotateAnimation());
    }

    private void hideLoading() {
        if (loadingImage.getVisibility() == View.VISIBLE) {
            loadingImage.setAnimation(null);
            loadingImage.setVisibility(View.GONE);
        }
    }

    /**
     * Bar-code failures use a string resource rendered as HTML so the text can be formatted; every
     * other search shows the plain failure string.
     */
    private void showSearchFailure() {
        if (searchType == 1) {
            failureLayout.setVisibility(View.VISIBLE);
            failureMessageView.setText(Html.fromHtml(getResources().getString(R.string.homework_search_failure_param_error)));
        } else {
            failureLayout.setVisibility(View.VISIBLE);
            failureMessageView
                    .setText(getResources().getString(R.string.homework_search_failure));
        }
    }

    private void requestSearch() {
        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(ObtezoUtils.SERVER_URL + "/homework/search/")
                .setMethod(Request.Method.POST)
                .putIntParam("search_type", searchType)
                .putLongParam("start_id", startId);
        // The query fields depend on searchType; start_id and search_type are sent in both cases.
        if (searchType == 1) {
            builder.putParam("bar_code", barCode);
        } else if (searchType == 2) {
            builder.putParam("grade", grade)
                    .putParam("subject", subject)
                    .putParam("book_name", bookName)
                    .putParam("publish_name", publishName);
        }
        builder.setListener(new SearchResponseListener());
        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Both callbacks hide the spinner first, so it disappears whether the request succeeds or
     * fails.
     */
    class SearchResponseListener extends GenericVolleyListener<String> {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            hideLoading();
            showSearchFailure();
        }

        @Override
        public void onResponse(String response) {
            hideLoading();
            List<HomeworkEntity> books = new ArrayList<>();
            try {
                ApiResult result = ResponseDecoder.parseMeta(response);
                String data = ResponseDecoder.getData(response);
                // A null meta result shows no failure view, and the empty books list below still
                // ends paging.
                if (result != null) {
                    if (result.getStatus() == 0) {
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jsonObject = new JSONObject(data);
                            String booksString = jsonObject.getString("books");
                            JSONArray bookArray = new JSONArray(booksString);
                            for (int i = 0; i < bookArray.length(); i++) {
                                books.add(new HomeworkEntity(bookArray.getString(i)));
                            }
                        }
                        // The failure view is shown only when nothing was found at all; an empty
                        // later page just ends paging.
                        if (homeworkList.size() == 0 && books.size() == 0) {
                            showSearchFailure();
                        }
                    } else {
                        showSearchFailure();
                    }
                }
            } catch (JSONException e) {
                AppLog.logVerbose("HomeworkEntity", "" + e);
            }
            if (books.size() > 0 && listView != null && adapter != null) {
                homeworkList.addAll(books);
                adapter.setBooks(homeworkList);
                adapter.notifyDataSetChanged();
            }
            // An empty page, whether from a bad status, missing data or a parse error, sets
            // startId to -1 so later pulls only show the "no more" toast.
            if (books.size() == 0) {
                startId = -1;
            }
        }
    }
}
