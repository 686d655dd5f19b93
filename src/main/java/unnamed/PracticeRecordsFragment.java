/*
 * Shows the user's practice history, fetched page by page through the network manager and grouped
 * under month headers. A floating tip at the top names the month of the first visible row.
 * loadRecords requests a page starting from lastId and flattens the reply into one header row per
 * new month, each followed by that month's submits. It then either replaces or appends to the
 * adapter's list. Pulling up from the end loads the next page after a 500 ms delay, using the host
 * activity's time range. The loading flag blocks a second request until the current one answers or
 * fails. monthTitles maps month names to header text and feeds both the new header rows and the
 * scroll tip.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeRecordActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeMonthRecordsPojo;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeRecordPojo;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeRecordResultPojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 练习记录 Fragment
 */
public class PracticeRecordsFragment extends Fragment {

    private RelativeLayout contentLayout;
    private PullToRefreshListView refreshList;
    private ListView list;
    private AutoLoadMoreListener pageLoader;

    /**
     * True from a pull-up until the response or error callback clears it, so repeated pull-ups do
     * not stack requests.
     */
    private volatile boolean loading = false;
    private ImageView emptyView;

    /**
     * Id of the last adapter record after the latest reply, sent as the start point of the next
     * page. Reset to 0 when the list has at most one row.
     */
    private int lastId;

    // 头部月份提示标记
    private RelativeLayout headerLayout;
    private TextView headerText;
    /**
     * Month name to header text for months already seen. Cleared on a fresh load so headers are
     * rebuilt, and kept during load-more so a month that continues onto the next page gets no
     * second header.
     */
    private HashMap<String, String> monthTitles = new HashMap<String, String>();

    public PracticeRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_practice_records, container, false);
        contentLayout = (RelativeLayout) root.findViewById(R.id.records_content);
        headerLayout = (RelativeLayout) root.findViewById(R.id.header_tip_layout);
        headerText = (TextView) root.findViewById(R.id.header_tip);

        refreshList = (PullToRefreshListView) root.findViewById(R.id.records_list);
        // Only pulling from the end is enabled, and the pull-down callback below is empty.
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        list = refreshList.getRefreshableView();
        pageLoader = new AutoLoadMoreListener(refreshList);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 滚动到底部加载更多
                if (!loading) {
                    loading = true;
                    // loading is already true, so further pulls during the 500 ms wait are
                    // ignored.
                    refreshList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadNextPage();
                        }
                    }, 500);
                }
            }
        });

        // 滚动状态监听
        refreshList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The position is checked against the record count so it never indexes past the
                // records list.
                if (adapter != null && adapter.getRecords() != null && firstVisibleItem < adapter.getRecords().size()) {
                    PracticeRecordPojo record = adapter.getRecords().get(firstVisibleItem);
                    if (null != record) {
                        // Item records get monthTag from their month in loadRecords. A tag with no
                        // stored title yields null, and showHeaderTip then leaves the tip
                        // unchanged.
                        String monthTipText = monthTitles.get(record.monthTag);
                        showHeaderTip(monthTipText);
                    }
                }
            }
        });

        // 空view
        emptyView = (ImageView) root.findViewById(R.id.practice_empty_view);

        // The cast requires the host to be a PracticeRecordActivity. The adapter starts with an
        // empty ArrayList so addRecords can append to it.
        adapter = new PracticeRecordAdapter(
                (PracticeRecordActivity) getActivity(), new ArrayList<PracticeRecordPojo>());
        adapter.setOnItemClickListener(new PracticeRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is the adapter position of a tapped item row; it opens that record's
                // detail.
                PracticeRecordPojo record = adapter.getRecords().get(position);
                if (record != null && getActivity() instanceof PracticeRecordActivity) {
                    ((PracticeRecordActivity) getActivity())
                            .openRecordDetail(record.id, record.point);
                }
            }
        });
        list.setAdapter(adapter);

        // 刷新数据
        loadRecords(lastId, 0, 0, false);

        return root;
    }

    /**
     * 加载记录
     *
     * @param id          起始序号
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @param isLoadMores 加载更多还是初始化加载 false:初始化重置, true:加载更多
     */
    public void loadRecords(int id, int startTime, int endTime, final boolean isLoadMores) {
        // Both callbacks clear loading and end the refresh animation first, so a failed or empty
        // reply still re-enables paging.
        WBNetWorkManager.getInstance().getSubmits(id, startTime, endTime, new ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                loading = false;
                refreshList.onRefreshComplete();
                ToastUtil.showLong("获取失败，请检查网络!");
            }

            @Override
            public void onResponse(String response) {
                loading = false;
                refreshList.onRefreshComplete();
                // An empty response body shows nothing and leaves the list as it was.
                if (!TextUtils.isEmpty(response)) {
                    ApiResponse meta = PayResponseUtils.parseMeta(response);
                    // Status 0 means success. Any other status only shows the server's message.
                    if (meta == null) {
                        ToastUtil.showLong("请检查网络!");
                    } else if (meta.getStatus() == 0) {
                        // 获取数据

                        PracticeRecordResultPojo recordResult = JsonHelper.fromJson(PayResponseUtils.getData(response), PracticeRecordResultPojo.class);
                        // A reply without a month list shows the empty state, both on a fresh load
                        // and on load-more.
                        if (recordResult != null && recordResult.month != null) {
                            List<PracticeRecordPojo> records = new ArrayList<PracticeRecordPojo>();
                            List<PracticeMonthRecordsPojo> monthRecords = recordResult.month;

                            if (!isLoadMores) {
                                // 重新加载数据
                                monthTitles.clear();
                            }
                            // Example: month A with two submits and month B with one give five
                            // rows: header A, two items tagged A, header B, and one item tagged B.
                            for (PracticeMonthRecordsPojo monthRecord : monthRecords) {
                                if (!TextUtils.isEmpty(monthRecord.name)) {
                                    // A month already titled on an earlier page adds only its
                                    // submits. Header text example: a month with 20 answered and a
                                    // 85 rate ends with （共答20道，正确率85%）.
                                    if (!monthTitles.containsKey(monthRecord.name)) {
                                        String monthTitle = PracticeSession.formatYearMonth(monthRecord.name) + "（共答" + monthRecord.total_count_monthly
                                                + "道，正确率" + monthRecord.right_rate_monthly + "%）";
                                        records.add(new PracticeRecordPojo(true, monthRecord.name, monthTitle));
                                        monthTitles.put(monthRecord.name, monthTitle);
                                    }
                                }

                                if (monthRecord.submits != null && monthRecord.submits.size() > 0) {
                                    for (PracticeRecordPojo submit : monthRecord.submits) {
                                        submit.monthTag = monthRecord.name;
                                        records.add(submit);
                                    }
                                }
                            }

                            // An empty load-more page means there is nothing further, so only a
                            // toast is shown.
                            if (isLoadMores) {
                                // 加载更多
                                if (records.size() > 0) {
                                    adapter.addRecords(records);
                                } else {
                                    ToastUtil.showShort("没有更多数据了！");
                                }
                            } else {
                                // 初始加载
                                adapter.setRecords(records);
                                // 头部提示
                                if (adapter.getRecords().size() > 0) {
                                    // Row 0 is the first month's header when that month has a
                                    // name. showHeaderTip ignores empty text.
                                    showHeaderTip(adapter.getRecord(0).headerTip);
                                }
                            }

                            if (null != adapter.getRecords() && adapter.getRecords().size() > 1) {
                                // Example: with six rows whose last has id 42, the next page
                                // request starts from 42. With zero or one row it starts from 0.
                                lastId = adapter.getRecords().get(adapter.getRecords().size() - 1).id;
                            } else {
                                lastId = 0;
                            }

                            // empty or content
                            updateEmptyState(adapter.getCount());
                        } else {
                            // empty or content
                            updateEmptyState(0);
                        }
                    } else {
                        ToastUtil.showShort(meta.getMessage());
                    }
                }
            }
        });
    }

    private void updateEmptyState(int count) {
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            emptyView.setImageResource(R.drawable.practice_records_fished_empty);
            emptyView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 展示顶部提示
     */
    private void showHeaderTip(String text) {
        // Empty or null text leaves the tip's visibility and previous text unchanged.
        if (!TextUtils.isEmpty(text)) {
            headerLayout.setVisibility(View.VISIBLE);
            headerText.setText(text);
        }
    }

    /**
     * Synchronized on the fragment. It reads the time range from the host activity and runs only
     * when the host is a PracticeRecordActivity.
     */
    private synchronized void loadNextPage() {
        if (getActivity() instanceof PracticeRecordActivity) {
            PracticeRecordActivity activity = (PracticeRecordActivity)getActivity();
            loadRecords(lastId, activity.getStartTime(), activity.getEndTime(), true);
        }
    }

    public void refresh() {
        // Full reset from id 0 with no time range. It replaces the list and clears the month
        // titles.
        loadRecords(0, 0, 0, false);
    }
}
