/*
 * Shows a pull-to-refresh list of teachers fetched page by page with the grade, subject, sex and
 * sort filters of the hosting TutorShipActivity, and starts a TrainingApplier when a teacher's
 * action button is used. loadTeachers sends one request for the current page, and its response
 * goes to showTeachers, which replaces the adapter contents on page 0 and appends to them
 * otherwise. The field page is the shared cursor: pulling down, the no-network button, refresh()
 * and TeacherActionCallback.onRefresh set it to 0, while pulling up adds one. actionCount counts
 * showRecharge callbacks and decides the boolean flag that bindTeacher hands to TrainingApplier.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.TutorShipActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;

import java.util.ArrayList;
import java.util.List;

import unnamed.GenericVolleyListener;
import unnamed.TeacherBinder;
import unnamed.TeacherListAdapter2;
import unnamed.TeachersFilter;
import unnamed.ScreenUtils;
import unnamed.ToastUtils2;
import unnamed.TrainingApplier;
import unnamed.TutorHomeInfo;
import unnamed.WBNetWorkManager;

public class TutorShipTeachersFragment extends TabHostBaseFragment implements View.OnClickListener {

    private PullToRefreshListView listView;
    private ListView innerListView;
    private View headerView;
    private TextView emptyView;
    private ImageView loadingView;
    private ImageButton noNetworkButton;
    private TeacherListAdapter2 adapter;
    private List<Teacher> teachers;
    /**
     * Zero-based page index sent with each request; 0 means the response replaces the list, any
     * other value means it is appended.
     */
    private int page;
    private TeachersFilter searchParams;
    /**
     * Stays null until loadArguments runs unless a caller assigns this public field first;
     * loadArguments always leaves a non-null value.
     */
    public WhiteBoardExtraData extraData = null;
    private TeacherActionCallback actionCallback;
    private String source;
    private int sourceType;
    /**
     * Incremented by showRecharge and reset to 0 by onRefresh and onConnected; once above 2 it
     * switches the flag passed to TrainingApplier to true.
     */
    private int actionCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter receives whatever extraData holds at this moment, null by default;
        // loadArguments later passes the real value through setExtraData.
        adapter = new TeacherListAdapter2(getActivity(), new ArrayList<Teacher>(), extraData);
        adapter.setItemClickListener(new TeacherButtonListener());
    }

    private void loadArguments() {
        // Falls back to an empty WhiteBoardExtraData when the intent has none, so the adapter and
        // TrainingApplier always get a non-null object.
        extraData = getActivity().getIntent().getParcelableExtra("wbExtraData");
        if (extraData == null) {
            extraData = new WhiteBoardExtraData();
        }
        adapter.setExtraData(extraData);
        source = getActivity().getIntent().getStringExtra("source");
        // Converts the intent's source string into the numeric code that bindTeacher passes to
        // startApply.
        sourceType = getSourceType(source);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Starts the first load; this needs loadingView, emptyView and listView already looked up,
        // because loadTeachers touches all three.
        loadTeachers();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tutor_ship_teachers;
    }

    @Override
    protected void initViews(View parent) {
        listView = (PullToRefreshListView) parent.findViewById(R.id.teachers_sub_lv);
        // BOTH enables pull-down, which reloads page 0, and pull-up, which loads the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        innerListView = listView.getRefreshableView();
        innerListView.setAdapter(adapter);
        loadingView = (ImageView) parent.findViewById(R.id.loading_imgView);
        noNetworkButton = (ImageButton) parent.findViewById(R.id.no_network);
        emptyView = (TextView) parent.findViewById(R.id.empty_view);
        noNetworkButton.setOnClickListener(this);
        // Inflated once here but attached to the list only by showTeachers, and only when the
        // adapter has rows.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_tutor_ship_teachers, null);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 0;
                loadTeachers();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page += 1;
                loadTeachers();
            }

        });
    }

    @Override
    protected void bindListeners() {
        // Cached for bindTeacher; loadTeachers reads the picker again on each call so it always
        // uses the current filter values.
        searchParams = ((TutorShipActivity) getActivity()).getSubjectPicker();
        actionCallback = new TeacherActionCallback();
        loadArguments();
    }

    private void loadTeachers() {
        // The loading animation appears only while the list is empty, so pulling on a filled list
        // relies on the pull indicator alone; the background must be an AnimationDrawable or the
        // cast fails.
        if ((adapter == null) || (adapter.getCount() == 0)) {
            loadingView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) (loadingView.getBackground())).start();
        }
        emptyView.setVisibility(View.GONE);
        TeachersFilter searchParams = ((TutorShipActivity) getActivity()).getSubjectPicker();

        // The sort value sent is looked up in sortIndexes at the picker's selected position, so
        // that position must be within the array's bounds.
        WBNetWorkManager
                .getInstance()
                .getTeachers(3, searchParams.getGradeStr(), searchParams.getSubjectStr(), searchParams.getSexIndex(), searchParams.sortIndexes[searchParams.getSortIndex()], source, null, null, page,
                        new GenericVolleyListener<String>() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Both callbacks end the pull indicator before updating views, so
                                // a refresh gesture never stays stuck in progress.
                                listView.onRefreshComplete();
                                hideAllViews();
                                noNetworkButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onResponse(String response) {
                                listView.onRefreshComplete();
                                showTeachers(response);
                            }
                        });
    }

    /**
     * Hides loading, retry and list together; each caller then makes visible the single view it
     * wants.
     */
    private void hideAllViews() {
        loadingView.setVisibility(View.GONE);
        noNetworkButton.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.no_network:
                page = 0;
                loadTeachers();
                break;
        }
    }

    private void showTeachers(String response) {
        // The response arrives asynchronously, so the fragment may already be detached;
        // getResources would then fail.
        if (getActivity() == null) {
            return;
        }
        if (response != null) {
            hideAllViews();
            teachers = new TutorHomeInfo().parseTeacherList(response);

            // An empty result shows the "no more data" toast only on later pages; an empty page 0
            // is handled by the empty view below.
            if ((teachers == null || teachers.isEmpty()) && page != 0) {
                ToastUtils2.showLong(getResources().getString(R.string.teachers_no_more_data));
            }
            if (getActivity() != null) {
                listView.setVisibility(View.VISIBLE);
                // Page 0 replaces the rows; later pages append only when both the adapter's list
                // and the parsed list exist, so a failed parse leaves the rows as they were.
                if (page == 0) {
                    adapter.refreshTeachers(teachers);
                } else {
                    if (adapter.getTeachers() != null && teachers != null) {
                        adapter.appendTeachers(teachers);
                    }
                }
                if (adapter.getCount() > 0) {
                    // Removing before adding keeps exactly one header after repeated loads; for
                    // example, a second successful page would otherwise add the same header twice.
                    innerListView.removeHeaderView(headerView);
                    innerListView.addHeaderView(headerView);
                    if (page == 0) {
                        // After a fresh load the list jumps to the first row below the header;
                        // appended pages keep the scroll position.
                        innerListView.setSelectionAfterHeaderView();
                    }
                    emptyView.setVisibility(View.GONE);
                } else {
                    innerListView.removeHeaderView(headerView);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            hideAllViews();
            noNetworkButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This resets the page number to 0 and reloads the list.
     */
    public void refresh() {
        page = 0;
        loadTeachers();
    }

    private int getSourceType(String source) {
        int result = 0;
        // Unknown or null sources give 0, since calling equalsIgnoreCase on the literal never
        // throws on a null argument.
        if ("search_answer".equalsIgnoreCase(source)) {
            result = 14;
        } else if ("search_unanswered".equalsIgnoreCase(source)) {
            result = 16;
        } else if ("post_answer".equalsIgnoreCase(source)) {
            result = 18;
        } else if ("post_unanswered".equalsIgnoreCase(source)) {
            result = 20;
        } else if ("message".equalsIgnoreCase(source)) {
            result = 22;
        }
        return result;
    }

    class TeacherActionCallback implements TrainingApplier.ApplyTrainingListener {

        @Override
        public void onRefresh() {
            actionCount = 0;
            page = 0;
            loadTeachers();
        }

        @Override
        public void showRecharge(Teacher teacher, int status) {
            teacher.setCurrentWbStatus(status);
            adapter.notifyDataSetChanged();
            // Each recharge status change raises the count; the fourth bindTeacher after three
            // such changes passes true.
            actionCount++;
        }

        @Override
        public void onConnected() {
            actionCount = 0;
        }
    }

    class TeacherButtonListener implements TeacherBinder {

        @Override
        public void bindTeacher(final Teacher teacher, final Button teacherActionBtn) {
            // Unsupported devices get a toast and no apply flow at all.
            if (!ScreenUtils.isDeviceSupported()) {
                ToastUtils2.showShort("非常抱歉，您的机型暂不支持此功能");
                return;
            }
            // Counts 0 to 2 pass false and 3 or more pass true; otherwise both calls are
            // identical, with type 2 and offset 0.
            if (actionCount > 2) {
                new TrainingApplier(getActivity(), 2, teacherActionBtn, teacher, extraData, searchParams.getGradeStr(), searchParams.getSubjectStr(), true, actionCallback
                ).startApply((TutorShipActivity) getActivity(), sourceType, 0);
                return;
            } else {
                new TrainingApplier(getActivity(), 2, teacherActionBtn, teacher, extraData, searchParams.getGradeStr(), searchParams.getSubjectStr(), false, actionCallback
                ).startApply((TutorShipActivity) getActivity(), sourceType, 0);
            }
        }

    }
}
