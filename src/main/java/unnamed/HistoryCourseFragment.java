/*
 * Loads a paged course list with getPreorders(2, ...) into a pull-to-refresh list backed by
 * HistoryCourseAdapter, and marks rows as commented when an IndexHolder event arrives over
 * EventBus. The view is built once in onCreate, which also sends the first request, and that view
 * is reused each time the fragment's view is recreated. The listeners set requestMode and lastId
 * before each request, and the reply callback reads them to choose between replacing and appending
 * rows. Registration happens in initViews and is undone in onDestroy, so events arrive for the
 * fragment's whole life, even while its view is detached.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordItemPojo;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordPojo;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseResultPojo;

import java.util.ArrayList;
import java.util.List;

public class HistoryCourseFragment extends Fragment {
    private static final int LOAD_MORE = 0x21;
    private static final int REFRESH = 0x22;
    protected View rootView;
    private PullToRefreshListView listView;
    private HistoryCourseAdapter adapter;
    /**
     * Paging cursor holding the id of the last item received; it is empty after a reset and null
     * before the first reply sets it.
     */
    private String lastId;
    private int requestMode;
    private TextView errorView;
    private ImageView emptyView;
    private View footerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here; onCreateView hands back this same view on every recreation, so its rows
        // are kept.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_course, null);
        initViews(rootView);
        loadData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the old container so the kept rootView no longer has a parent when onCreateView
        // returns it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }
    }

    protected void initViews(View rootView) {
        Log.e("TAG", "HistoryCourseFragment create");
        emptyView = (ImageView) rootView.findViewById(R.id.page_empty);
        emptyView.setImageResource(R.drawable.empty_history_course);
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_dixian, null);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.wait_course_list);
        adapter = new HistoryCourseAdapter(getActivity(), new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // pull down: reload from the start
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestMode = REFRESH;
                // An empty cursor means the request sends no previous id.
                lastId = "";
                requestHistory();
            }

            // pull up: load the next page
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestMode = LOAD_MORE;
                // Reuses the current cursor to fetch what follows the rows already shown.
                requestHistory();
            }
        });

        errorView = (TextView) rootView.findViewById(R.id.networkError);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error view retries from the start, but only when the network is
                // reported available.
                if (NetworkUtils.isNetworkAvailable()) {
                    errorView.setVisibility(View.GONE);
                    requestMode = REFRESH;
                    lastId = "";
                    requestHistory();
                }
            }
        });
        // Only shows the error view; onCreate still calls loadData afterwards.
        if (!NetworkUtils.isNetworkAvailable()) {
            showNetworkError();
        }

        // Registered here, inside onCreate's call chain, and unregistered in onDestroy, which
        // pairs the two over the fragment's life.
        EventBus.getDefault().register(this);
    }

    protected void loadData() {
        requestMode = REFRESH;
        requestHistory();
    }

    private void requestHistory() {
        // Same request as CourseFragment but with 2 as the first argument, and the reply goes
        // through the same handling.
        WBNetWorkManager.getInstance().getPreorders(2, lastId, new GenericVolleyListener<String>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                showNetworkError();
            }

            @Override
            public void onResponse(String response) {
                // Stops the pull animation first on both the success path and the error path.
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                // Failures show a toast and keep the current rows: an empty body, unreadable meta,
                // empty data or missing records. A non-zero status shows the server's message.
                if (TextUtils.isEmpty(response)) {
                    ToastUtils2.showShort("网络错误!");
                } else {
                    ApiResult apiResult = ResponseDecoder.parseMeta(response);
                    if (apiResult == null) {
                        ToastUtils2.showLong("网络错误!");
                        return;
                    }
                    if (apiResult.getStatus() == 0) {
                        String data = ResponseDecoder.getData(response);
                        if (TextUtils.isEmpty(data)) {
                            ToastUtils2.showLong("获取失败!");
                        } else {
                            CourseResultPojo courseResultPojo = JsonHelper.fromJson(data, CourseResultPojo.class);
                            if (courseResultPojo != null && courseResultPojo.records != null) {

                                List<CourseRecordItemPojo> flatten = new ArrayList<>();
                                // Copies each day's date_day onto its items before flattening; one
                                // day with 2 items and one with 1 yields 3 rows.
                                for (CourseRecordPojo pojo : courseResultPojo.records) {
                                    if (pojo.items != null && pojo.items.size() > 0) {
                                        // 将数组的数组转换为数组
                                        for (CourseRecordItemPojo item : pojo.items) {
                                            item.dateDay = pojo.date_day;
                                            flatten.add(item);
                                        }
                                    }
                                }
                                // The cursor advances only on a non-empty page.
                                if (flatten.size() > 0) {
                                    lastId = flatten.get(flatten.size() - 1).id;
                                }

                                if (requestMode == REFRESH) {
                                    // Unlike CourseFragment, an empty refresh leaves any end
                                    // footer in place before showing the empty image. A reply that
                                    // has days but no items still replaces the rows with an empty
                                    // list.
                                    if (courseResultPojo.records.size() == 0) {
                                        showEmpty();
                                        return;
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                        listView.setVisibility(View.VISIBLE);
                                        // A refresh replaces the rows and passes the reply's role;
                                        // load-more only appends.
                                        adapter.updateCourses(flatten, courseResultPojo.role);
                                    }
                                } else if (requestMode == LOAD_MORE) {
                                    adapter.appendCourses(flatten);
                                    // getCount here counts the old rows plus the appended ones.
                                    if (adapter.getCount() == 0) {
                                        showEmpty();
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                        listView.setVisibility(View.VISIBLE);
                                    }

                                }
                                // Fewer than 10 items marks the last page, so the end footer is
                                // added if the list holds no more than one footer; a full page of
                                // 10 or more removes it.
                                if (flatten.size() >= 0 && flatten.size() < 10) {
                                    if (listView.getRefreshableView().getFooterViewsCount() <= 1) {
                                        listView.getRefreshableView().addFooterView(footerView);
                                    }

                                } else {
                                    listView.getRefreshableView().removeFooterView(footerView);
                                }
                            } else {
                                ToastUtils2.showLong("获取失败!");
                            }
                        }
                    } else {
                        ToastUtils2.showLong(apiResult.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in initViews, so the fragment stops receiving IndexHolder
        // events once destroyed.
        EventBus.getDefault().unregister(this);
    }

    private void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        // Both stay visible, so the list can still be pulled to refresh over the empty image.
        listView.setVisibility(View.VISIBLE);
    }

    public void showNetworkError() {
        // Stays up until the error view's click handler hides it.
        errorView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    @Subscribe
    public void onEvent(IndexHolder holder) {
        if (adapter != null) {
            adapter.markCommented(holder.index);
        }
    }
}
