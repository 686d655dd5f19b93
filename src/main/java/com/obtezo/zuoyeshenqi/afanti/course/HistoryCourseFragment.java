/*
 * Mirrors the upcoming-course list for past courses, and also sends a start and end time with
 * every course request. A refresh resets the cursor and reloads both the courses and the subject
 * choices, while a load-more asks only for the page after lastItemId. Responses pass a status-code
 * check, are flattened from day groups into one item list, and then replace or extend the
 * adapter's data according to requestType. setTimeRange stores a new range and restarts the
 * refresh. The parent fragment reads the history subject, receives the subject choices and is told
 * when each refresh starts and ends.
 */
package com.obtezo.zuoyeshenqi.afanti.course;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordItemPojo;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordPojo;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseResultPojo;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.GradeResultPojo;
import com.obtezo.zuoyeshenqi.afanti.fragment.TabHostBaseFragment;
import com.obtezo.zuoyeshenqi.afanti.widget.choose.pojo.SubjectItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HistoryCourseAdapter;
import unnamed.HistoryRefreshEvent;
import unnamed.ResponseCodeParser;
import unnamed.ResponseStatus;
import unnamed.ResponseCallback;
import unnamed.CourseApi;
import unnamed.JsonUtils;
import unnamed.NetworkUtils;
import unnamed.ToastUtil;
import unnamed.SubjectUtils;
import unnamed.EventBus;

/**
 * Pull-to-refresh list of past courses (course type 2), filtered by subject and a time range and
 * paged by last item id. It registers with the EventBus in initView and unregisters in onDestroy so it
 * receives HistoryRefreshEvent.
 */
public class HistoryCourseFragment extends TabHostBaseFragment
{
    private PullToRefreshListView courseList;
    private HistoryCourseAdapter adapter;
    //空状态View
    private TextView emptyView;
    //网络错误View
    private TextView networkErrorView;
    //总的节数
    private TextView totalCourseView;
    //头布局
    private View headerView;
    //尾布局
    private View footerView;

    /**
     * Set by the refresh or load-more callback and read only when the response arrives, so it
     * decides whether the page replaces or extends the list.
     */
    private int requestType;
    //最后一个条目id
    private String lastItemId;
    //1:待上 2:历史
    private final int courseType = 2;
    //单页最多条目数
    private final int pageSize = 10;
    //上拉加载更多
    private static final int LOAD_MORE_TYPE = 33;
    //下拉刷新
    private static final int REFRESH_TYPE = 34;
    //时间范围
    private long startTime = 0;
    /**
     * Both bounds start at 0 and are sent unchanged with every course request until setTimeRange
     * replaces them.
     */
    private long endTime = 0;

    //父Fragment
    private NewBookingCoursesFragment parentFragment;

    /**
     * Without a parent, the subject index stays 0 and every parent notification is skipped.
     */
    public HistoryCourseFragment()
    {
    }

    /**
     * The parent provides the history subject index and name, and receives the subject choices and
     * refresh state.
     */
    public HistoryCourseFragment(NewBookingCoursesFragment parentFragment)
    {
        this.parentFragment = parentFragment;
    }

    @Override protected int getLayoutId()
    {
        return R.layout.fragment_course;
    }

    /**
     * Builds the views, starts the first load and registers for events last, once the adapter
     * exists.
     */
    @Override protected void initView(View view)
    {
        emptyView = (TextView) view.findViewById(R.id.page_empty);
        emptyView.setText("hi，暂无课程回放信息哦～");

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_course_statistics, null);
        totalCourseView = (TextView) headerView.findViewById(R.id.total_course);

        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_dixian, null);
        courseList = (PullToRefreshListView) view.findViewById(R.id.wait_course_list);
        adapter = new HistoryCourseAdapter(getActivity(), new ArrayList<CourseRecordItemPojo>());
        courseList.setAdapter(adapter);
        courseList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        courseList.setOnRefreshListener(new PullToRefreshBase.d<ListView>()
        {
            // Resets the cursor to empty so the first page in the range comes back, and reloads
            // the subject choices as well.
            @Override public void a(PullToRefreshBase<ListView> refreshView)
            {
                if (parentFragment != null)
                {
                    parentFragment.setHistoryRefreshFinished(false);
                }
                requestType = REFRESH_TYPE;
                lastItemId = "";
                loadCourseList();
                loadSubjects(courseType);
            }

            // Leaves lastItemId as set by the previous page so the server continues after it;
            // subjects are not reloaded.
            @Override public void b(PullToRefreshBase<ListView> refreshView)
            {
                if (parentFragment != null)
                {
                    parentFragment.setHistoryRefreshFinished(false);
                }
                requestType = LOAD_MORE_TYPE;
                loadCourseList();
            }
        });
        // Starts loading as soon as the list is set up.
        courseList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
        ((ListView) courseList.getRefreshableView()).setOverScrollMode(View.OVER_SCROLL_NEVER);
        ((ListView) courseList.getRefreshableView()).setVerticalFadingEdgeEnabled(false);

        networkErrorView = (TextView) view.findViewById(R.id.networkError);
        networkErrorView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // A tap retries only when the network is available again; otherwise the error text
                // stays.
                if (NetworkUtils.isNetworkAvailable())
                {
                    networkErrorView.setVisibility(View.GONE);
                    refresh();
                }
            }
        });

        // Shown immediately when offline at startup.
        if (!NetworkUtils.isNetworkAvailable())
        {
            showNetworkError();
        }

        // Paired with the unregister call in onDestroy; onEvent also checks for a null adapter.
        EventBus.getDefault().register(this);
    }

    @Override protected void onLazyLoad()
    {

    }

    /**
     * Stores the new bounds and calls refresh; loadCourseList reads startTime and endTime on each
     * request, so later pages use them as well.
     */
    public void setTimeRange(long startTime, long endTime)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        refresh();
    }

    /**
     * Requests one page for the parent's history subject index within the current time range,
     * continuing after lastItemId.
     */
    private void loadCourseList()
    {
        int currentSubjectIndex = 0;
        if (parentFragment != null)
        {
            currentSubjectIndex = parentFragment.getHistorySubjectIndex();
        }
        CourseApi.getInstance().getCourseRecords(courseType, currentSubjectIndex, startTime, endTime, lastItemId, new ResponseCallback<String>()
        {
            @Override
            public void onError(VolleyError error)
            {
                // Ends the refresh state first, then replaces the list with the network error
                // text.
                stopRefreshing();
                showNetworkError();
            }

            @Override
            public void onResponse(String data)
            {
                // Runs before the checks so each outcome below, failures included, marks the
                // history refresh finished.
                stopRefreshing();
                if (TextUtils.isEmpty(data))
                {
                    ToastUtil.showToast("网络错误!");
                }
                else
                {
                    //解析响应码
                    ResponseStatus responseStatus = ResponseCodeParser.parseStatus(data);
                    // An unparseable status gives the same network message as an empty body.
                    if (responseStatus == null)
                    {
                        ToastUtil.showMessage("网络错误!");
                    }
                    else
                    {
                        // Only code 0 carries course data; other codes show the server's message
                        // and keep the current list.
                        if (responseStatus.getCode() == 0)
                        {
                            //解析业务数据
                            data = ResponseCodeParser.parseData(data);
                            if (TextUtils.isEmpty(data))
                            {
                                ToastUtil.showMessage("获取失败!");
                            }
                            else
                            {
                                CourseResultPojo courseResultPojo = JsonUtils.fromJson(data, CourseResultPojo.class);
                                // A missing result or record list shows a failure toast and leaves
                                // the adapter untouched.
                                if (courseResultPojo != null && courseResultPojo.records != null)
                                {
                                    showContent();
                                    List<CourseRecordItemPojo> courseResList = new ArrayList<>();
                                    // Flattens the day groups in order and copies each group's
                                    // date_day onto its items. For example, groups of 2 and 4
                                    // items give 6 items, and the cursor becomes the sixth item's
                                    // id.
                                    for (CourseRecordPojo courseRecordPojo : courseResultPojo.records)
                                    {
                                        if (courseRecordPojo.items != null && courseRecordPojo.items.size() > 0)
                                        {
                                            for (CourseRecordItemPojo pojo : courseRecordPojo.items)
                                            {
                                                pojo.dateDay = courseRecordPojo.date_day;
                                                courseResList.add(pojo);
                                            }
                                        }
                                    }
                                    //记录最后一个条目的id
                                    if (courseResList.size() > 0)
                                    {
                                        lastItemId = courseResList.get(courseResList.size() - 1).id;
                                    }
                                    // On refresh, the adapter's data and role are replaced by this
                                    // page.
                                    if (requestType == REFRESH_TYPE)
                                    {
                                        adapter.setData(courseResList, courseResultPojo.role);
                                        // No items leaves only pull-from-start and shows the empty
                                        // text; otherwise mode BOTH allows loading more by pulling
                                        // from the end, and the total header is attached.
                                        if (adapter.getCount() == 0)
                                        {
                                            courseList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                            showEmptyState();
                                        }
                                        else
                                        {
                                            courseList.setMode(PullToRefreshBase.Mode.BOTH);
                                            showHeader();
                                        }
                                        // 1 to 9 items show the end footer; 0 or 10 or more hide
                                        // it.
                                        if (courseResList.size() > 0 && courseResList.size() < pageSize)
                                        {
                                            showEndFooter();
                                        }
                                        else
                                        {
                                            hideEndFooter();
                                        }
                                        // The total is tutor_count from the response, whatever the
                                        // page size.
                                        totalCourseView.setText("共" + courseResultPojo.tutor_count + "节");
                                    }
                                    else if (requestType == LOAD_MORE_TYPE)
                                    {
                                        // Appends the page; fewer than pageSize items, an empty
                                        // page included, shows the end footer.
                                        adapter.addData(courseResList);
                                        if (courseResList.size() >= 0 && courseResList.size() < pageSize)
                                        {
                                            showEndFooter();
                                        }
                                        else
                                        {
                                            hideEndFooter();
                                        }
                                    }
                                }
                                else
                                {
                                    ToastUtil.showMessage("获取失败!");
                                }
                            }
                        }
                        else
                        {
                            ToastUtil.showMessage(responseStatus.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Unregisters after the base cleanup so no further HistoryRefreshEvent reaches this fragment.
     */
    @Override public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Event callback from the EventBus. It passes the event's data to the adapter and does nothing if the
     * view was never built.
     */
    public void onEvent(HistoryRefreshEvent refreshEvent)
    {
        if (adapter != null)
        {
            adapter.update(refreshEvent.data);
        }
    }


    /**
     * Removes the header and footer so only the empty text shows over the still-visible list.
     */
    private void showEmptyState()
    {
        ((ListView) courseList.getRefreshableView()).removeFooterView(footerView);
        ((ListView) courseList.getRefreshableView()).removeHeaderView(headerView);
        courseList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list and the empty text; the error text's click handler retries.
     */
    public void showNetworkError()
    {
        networkErrorView.setVisibility(View.VISIBLE);
        courseList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Called before a successful page is applied, which clears any earlier error or empty view.
     */
    public void showContent()
    {
        networkErrorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        courseList.setVisibility(View.VISIBLE);
    }


    /**
     * Adds the footer only while at most one footer view is present; with two or more, nothing
     * changes.
     */
    private void showEndFooter()
    {
        if (((ListView) courseList.getRefreshableView()).getFooterViewsCount() <= 1)
        {
            ((ListView) courseList.getRefreshableView()).addFooterView(footerView);
        }
    }

    private void hideEndFooter()
    {
        ((ListView) courseList.getRefreshableView()).removeFooterView(footerView);
    }

    //显示头部
    private void showHeader()
    {
        // Adds the header only while at most one header view is present.
        if (((ListView) courseList.getRefreshableView()).getHeaderViewsCount() <= 1)
        {
            ((ListView) courseList.getRefreshableView()).addHeaderView(headerView);
        }
    }

    /**
     * Loads the subject choices for history and passes them to the parent. Failures call
     * onSubjectLoadFailed, but a JSON parse error is only printed.
     */
    private void loadSubjects(final int courseType)
    {
        CourseApi.getInstance().getCourseSubjects(courseType, new ResponseCallback<String>()
        {
            @Override public void onError(VolleyError error)
            {
                onSubjectLoadFailed();
            }

            @Override public void onResponse(String response)
            {
                if (TextUtils.isEmpty(response))
                {
                    onSubjectLoadFailed();
                }
                else
                {
                    ResponseStatus responseStatus = ResponseCodeParser.parseStatus(response);
                    if (responseStatus == null)
                    {
                        onSubjectLoadFailed();
                    }
                    else
                    {
                        if (responseStatus.getCode() == 0)
                        {
                            String data = ResponseCodeParser.parseData(response);
                            if (TextUtils.isEmpty(data))
                            {
                                onSubjectLoadFailed();
                            }
                            else
                            {
                                try
                                {
                                    JSONObject object = new JSONObject(data);
                                    // A body without the subjects key is reported as a failure
                                    // before any typed parsing.
                                    if (!object.has("subjects"))
                                    {
                                        onSubjectLoadFailed();
                                    }
                                    else
                                    {
                                        GradeResultPojo pojo = JsonUtils.fromJson(data, GradeResultPojo.class);
                                        if (pojo != null && pojo.subjects != null)
                                        {
                                            List<SubjectItem> subjectItems = new ArrayList<>();
                                            String currentSubject = "";
                                            if (parentFragment != null)
                                            {
                                                currentSubject = parentFragment.getHistorySubjectName();
                                            }
                                            // Subject index 0 always comes first, then the
                                            // server's subjects in order. Each entry is selected
                                            // when its name equals the parent's history subject
                                            // name, ignoring case.
                                            SubjectItem defaultSubjectItem = new SubjectItem();
                                            defaultSubjectItem.subjectIndex = 0;
                                            defaultSubjectItem.gradeStr = SubjectUtils.getSubjectName(defaultSubjectItem.subjectIndex);
                                            defaultSubjectItem.isSelected = currentSubject.equalsIgnoreCase(defaultSubjectItem.gradeStr);
                                            subjectItems.add(defaultSubjectItem);
                                            for (Integer subject : pojo.subjects)
                                            {
                                                SubjectItem subjectItem = new SubjectItem();
                                                subjectItem.subjectIndex = subject;
                                                subjectItem.gradeStr = SubjectUtils.getSubjectName(subject);
                                                subjectItem.isSelected = currentSubject.equalsIgnoreCase(SubjectUtils.getSubjectName(subject));
                                                subjectItems.add(subjectItem);
                                            }
                                            if (parentFragment != null)
                                            {
                                                parentFragment.setHistorySubjects(subjectItems);
                                            }
                                        }
                                        else
                                        {
                                            onSubjectLoadFailed();
                                        }
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Lets the parent react to missing history subjects; with no parent, nothing happens.
     */
    private void onSubjectLoadFailed()
    {
        if (parentFragment != null)
        {
            parentFragment.onHistorySubjectsFailed();
        }
    }

    /**
     * Ends any running refresh like stopRefreshing but does not tell the parent it finished, then
     * sets the list refreshing from the start.
     */
    public void refresh()
    {
        if (courseList != null)
        {
            if (courseList.d())
            {
                courseList.f();
            }
        }
        courseList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * Safe to call before initView because of the null check; the parent is always told the
     * history refresh is finished.
     */
    private void stopRefreshing()
    {
        if (courseList != null)
        {
            if (courseList.d())
            {
                courseList.f();
            }
        }
        if (parentFragment != null)
        {
            parentFragment.setHistoryRefreshFinished(true);
        }
    }
}
