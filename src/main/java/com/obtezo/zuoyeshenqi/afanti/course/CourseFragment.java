/*
 * Shows upcoming courses (type 1) in a pull-to-refresh list for the parent's selected subject, and
 * pages through them using the id of the last item received. A refresh clears that paging id and
 * requests both the course list and the subject choices. A load-more requests only the next page.
 * Each course response is checked for a status code, flattened from day groups into one item list,
 * and then either replaces or extends the adapter's data according to requestType. The handlers
 * switch the visibility of the list, the empty text and the network error text, and tell the
 * parent when a refresh starts and ends.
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

import unnamed.CourseAdapter;
import unnamed.ResponseCodeParser;
import unnamed.ResponseStatus;
import unnamed.ResponseCallback;
import unnamed.CourseApi;
import unnamed.JsonUtils;
import unnamed.NetworkUtils;
import unnamed.ToastUtil;
import unnamed.SubjectUtils;

public class CourseFragment extends TabHostBaseFragment
{
    private PullToRefreshListView courseList;
    private CourseAdapter adapter;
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
     * Kind of request started last, REFRESH_TYPE or LOAD_MORE_TYPE; the response handler reads it
     * when data arrives, not when the request is sent, to decide whether to replace or append.
     */
    private int requestType;
    /**
     * Paging cursor sent with every course request. It is null until first set, reset to empty on
     * refresh, and moved to the id of the last item of each non-empty page. An empty page leaves
     * it unchanged.
     */
    private String lastItemId;
    //1:待上 2:历史
    private final int courseType = 1;
    //单页最多条目数
    private final int pageSize = 10;
    //上拉加载更多
    private static final int LOAD_MORE_TYPE = 33;
    //下拉刷新
    private static final int REFRESH_TYPE = 34;

    //父Fragment
    private NewBookingCoursesFragment parentFragment;

    /**
     * With no parent, every parent call below is skipped and the list always requests subject
     * index 0.
     */
    public CourseFragment()
    {
    }

    /**
     * The parent supplies the selected subject, receives the subject choices and is told when a
     * refresh starts and finishes.
     */
    public CourseFragment(NewBookingCoursesFragment parentFragment)
    {
        this.parentFragment = parentFragment;
    }

    @Override protected int getLayoutId()
    {
        return R.layout.fragment_course;
    }

    /**
     * Header and footer are inflated once here but are attached to the list only when a response
     * needs them; the list starts refreshing before the error view is looked up.
     */
    @Override protected void initView(View view)
    {
        emptyView = (TextView) view.findViewById(R.id.page_empty);
        emptyView.setText("hi，暂无待上课程哦～");

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_course_statistics, null);
        totalCourseView = (TextView) headerView.findViewById(R.id.total_course);

        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_dixian, null);

        courseList = (PullToRefreshListView) view.findViewById(R.id.wait_course_list);
        adapter = new CourseAdapter(getActivity(), new ArrayList<CourseRecordItemPojo>());
        courseList.setAdapter(adapter);
        courseList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        courseList.setOnRefreshListener(new PullToRefreshBase.d<ListView>()
        {
            // Resets the cursor to empty so the first page is fetched, and reloads the subject
            // choices along with the courses.
            @Override public void a(PullToRefreshBase<ListView> refreshView)
            {
                if (parentFragment != null)
                {
                    parentFragment.setCourseRefreshFinished(false);
                }
                requestType = REFRESH_TYPE;
                lastItemId = "";
                loadCourseList();
                loadSubjects(courseType);
            }

            // Keeps lastItemId so the request continues after the last item already shown; subject
            // choices are not reloaded here.
            @Override public void b(PullToRefreshBase<ListView> refreshView)
            {
                if (parentFragment != null)
                {
                    parentFragment.setCourseRefreshFinished(false);
                }
                requestType = LOAD_MORE_TYPE;
                loadCourseList();
            }
        });
        // Starts the first load as soon as the views exist.
        courseList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
        ((ListView) courseList.getRefreshableView()).setOverScrollMode(View.OVER_SCROLL_NEVER);
        ((ListView) courseList.getRefreshableView()).setVerticalFadingEdgeEnabled(false);

        networkErrorView = (TextView) view.findViewById(R.id.networkError);
        networkErrorView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Retries only when the network is back; otherwise the tap does nothing and the
                // error text stays.
                if (NetworkUtils.isNetworkAvailable())
                {
                    networkErrorView.setVisibility(View.GONE);
                    refresh();
                }
            }
        });

        // Shown up front when offline, before any request has answered.
        if (!NetworkUtils.isNetworkAvailable())
        {
            showNetworkError();
        }
    }

    @Override protected void onLazyLoad()
    {

    }

    /**
     * Requests one page for the parent's selected subject; the two zero arguments sit where
     * HistoryCourseFragment passes its startTime and endTime.
     */
    private void loadCourseList()
    {
        int currentSubjectIndex = 0;
        if (parentFragment != null)
        {
            currentSubjectIndex = parentFragment.getCourseSubjectIndex();
        }
        CourseApi.getInstance().getCourseRecords(courseType, currentSubjectIndex, 0, 0, lastItemId, new ResponseCallback<String>()
        {
            @Override
            public void onError(VolleyError error)
            {
                // Ends the refresh state before showing the error, so the parent is not left
                // marked as refreshing.
                stopRefreshing();
                showNetworkError();
            }

            @Override
            public void onResponse(String data)
            {
                // Called before any checks, so each branch below, including every failure toast,
                // leaves the refresh finished.
                stopRefreshing();
                if (TextUtils.isEmpty(data))
                {
                    ToastUtil.showToast("网络错误!");
                }
                else
                {
                    //解析响应码
                    ResponseStatus responseStatus = ResponseCodeParser.parseStatus(data);
                    // A response whose status cannot be parsed gets the same network message as an
                    // empty body.
                    if (responseStatus == null)
                    {
                        ToastUtil.showMessage("网络错误!");
                    }
                    else
                    {
                        // Only code 0 carries data; any other code shows the server's own message
                        // and leaves the list as it was.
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
                                // A missing result or record list counts as a failure and leaves
                                // the adapter unchanged.
                                if (courseResultPojo != null && courseResultPojo.records != null)
                                {
                                    showContent();
                                    List<CourseRecordItemPojo> courseResList = new ArrayList<>();
                                    // Records are grouped by day, and each item gets its group's
                                    // date_day copied into dateDay while the groups are flattened
                                    // in order. For example, groups of 3 and 2 items give a 5-item
                                    // list, and lastItemId becomes the id of the fifth.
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
                                    // On refresh, this page and the role replace whatever the
                                    // adapter held.
                                    if (requestType == REFRESH_TYPE)
                                    {
                                        adapter.setData(courseResList, courseResultPojo.role);
                                        // An empty first page leaves only pull-from-start and
                                        // shows the empty text; otherwise mode BOTH allows pulling
                                        // from the end to load more, and the header with the total
                                        // is attached.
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
                                        // Marks a short first page: 7 items (below pageSize 10)
                                        // show the end footer, while exactly 10 items or an empty
                                        // page hide it.
                                        if (courseResList.size() > 0 && courseResList.size() < pageSize)
                                        {
                                            showEndFooter();
                                        }
                                        else
                                        {
                                            hideEndFooter();
                                        }
                                        // The total comes from tutor_count in the response, not
                                        // from the number of items loaded so far.
                                        totalCourseView.setText("共" + courseResultPojo.tutor_count + "节");
                                    }
                                    else if (requestType == LOAD_MORE_TYPE)
                                    {
                                        // Appends to what is shown; any page with fewer than 10
                                        // items, an empty one included, shows the end footer.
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
     * Fetches the subject choices for this course type and hands them to the parent. Each failure
     * path calls onSubjectLoadFailed, except a JSON parse error, which is only printed.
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
                                    // Checked before the typed parse, so a body without the
                                    // subjects key is reported as a failure.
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
                                                currentSubject = parentFragment.getCourseSubjectName();
                                            }
                                            // Index 0 always goes first, ahead of the server's
                                            // subjects. Each entry is marked selected when its
                                            // name equals the parent's current subject name,
                                            // ignoring case.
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
                                                parentFragment.setCourseSubjects(subjectItems);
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

    private void onSubjectLoadFailed()
    {
        if (parentFragment != null)
        {
            parentFragment.onCourseSubjectsFailed();
        }
    }

    /**
     * Drops the header and footer so an empty list shows neither the total nor the end marker; the
     * list itself stays visible beneath the empty text.
     */
    private void showEmptyState()
    {
        ((ListView) courseList.getRefreshableView()).removeFooterView(footerView);
        ((ListView) courseList.getRefreshableView()).removeHeaderView(headerView);
        courseList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both the list and the empty text; the error text's click handler is the way back.
     */
    public void showNetworkError()
    {
        networkErrorView.setVisibility(View.VISIBLE);
        courseList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Called before the data is applied, so a successful response clears an earlier error or empty
     * state.
     */
    public void showContent()
    {
        networkErrorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        courseList.setVisibility(View.VISIBLE);
    }


    /**
     * Adds the footer only while the list reports at most one footer view; with two or more, the
     * list is left as is.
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
        // Same rule as the footer: the header is added only while at most one header view is
        // present.
        if (((ListView) courseList.getRefreshableView()).getHeaderViewsCount() <= 1)
        {
            ((ListView) courseList.getRefreshableView()).addHeaderView(headerView);
        }
    }

    /**
     * Ends any refresh in progress and its parent flag, then sets the list refreshing from the
     * start again; the error view's retry uses this.
     */
    public void refresh()
    {
        stopRefreshing();
        courseList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * The null check covers calls before initView has run; the parent is told the refresh finished
     * either way.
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
            parentFragment.setCourseRefreshFinished(true);
        }
    }
}
