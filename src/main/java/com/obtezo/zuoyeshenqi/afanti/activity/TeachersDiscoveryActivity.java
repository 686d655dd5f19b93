/*
 * Shows a pull-to-refresh list of teachers fetched from the server's discovery endpoint, filtered
 * by gender, grade and subject through a popup. Each load goes through requestTeachers: it builds
 * the URL from filterParams, queues a GET request, and 300 ms after a successful response hands
 * the body to parseDiscoveryList, which builds a new adapter and replaces the list. Pull-down, the
 * footer tap, the retry button, a filter change and TrainingApplier's refresh callback all start
 * that same full reload. filterParams, requestUrl and teacherAdapter are shared across these
 * steps, and filterParams must exist before any request is built. Tapping a teacher's bind button
 * starts a TrainingApplier with the current filter and whiteboard data.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FormRequest;
import unnamed.ApiResponse;
import unnamed.FilterCallback;
import unnamed.TeachersFilter;
import unnamed.SubjectLists;
import unnamed.NetworkCallbacks;
import unnamed.PayResponseUtils;
import unnamed.NetworkManager;
import unnamed.ScreenUtils;
import unnamed.TeacherBinder;
import unnamed.TeacherDiscoveryAdapter;
import unnamed.TeacherNoGradeFilterPopup;
import unnamed.ToastUtil;
import unnamed.TrainingApplier;
import unnamed.TutorInfo;

public class TeachersDiscoveryActivity extends BackActionBarActivity implements View.OnClickListener {
    private RelativeLayout contentLayout;
    private ImageView loadingView;
    private ImageButton noNetworkButton;
    private ImageButton noNetworkSubButton;
    private View emptyView;
    private ListView listView;
    private View footerView;
    private TextView footerText;
    private PullToRefreshListView pullToRefreshList;
    /**
     * Shared by every TrainingApplier started from the list. Its onRefresh callback reloads the
     * whole list.
     */
    private TeachersDiscoveryActivity.TeacherCallback teacherCallback;

    /**
     * Read again each time a URL is built or an apply starts. The same object is handed to the
     * filter popup.
     */
    private TeachersFilter filterParams;
    private TeacherNoGradeFilterPopup filterPopup;
    private TextView filterLabel;
    private View labelLayout;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_teachers_discovery;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("发现");
        // Must run before the first requestTeachers, because buildRequestUrl reads filterParams.
        initFilterParams();
        readExtraData();

        contentLayout = findViewById(R.id.teacher_discovery_layout);
        loadingView = findViewById(R.id.loading_imgView);
        noNetworkButton = findViewById(R.id.no_network);
        noNetworkButton.setOnClickListener(this);
        // Created before any list exists, because each bindTeacher call passes this one instance
        // along.
        teacherCallback = new TeachersDiscoveryActivity.TeacherCallback();
        pullToRefreshList = findViewById(R.id.teachers_main_lv);
        emptyView = findViewById(R.id.nothingResultLayout);
        noNetworkSubButton = findViewById(R.id.teachers_sub_nonet);
        labelLayout = findViewById(R.id.act_teachers_label_rl_sub);
        filterLabel = findViewById(R.id.act_teachers_label_tv_filter);
        filterLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter();
            }
        });
        //下拉刷新
        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView = pullToRefreshList.getRefreshableView();
        //FooterView
        footerView = LayoutInflater.from(this).inflate(R.layout.main_teachers_list_footer, null);
        footerText = footerView.findViewById(R.id.teachers_list_tv_footer);
        footerText.setText("点击换一批");
        footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTeachers();
            }
        });

        // Both directions run the same full reload. There is no paging state, so each response
        // replaces the list.
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestTeachers();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestTeachers();
            }
        });

        // Defers the first load by 30 ms on the main thread's Handler, so it runs after onCreate
        // has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestTeachers();
            }
        }, 30);
    }

    /**
     * The default grade filter is the stage derived from the user's own grade.
     */
    private void initFilterParams() {
        filterParams = new TeachersFilter(false);
        String currentStage = SubjectLists.stageOf(UserInfo.getInstance().getGrade());
        filterParams.setGradeByName(currentStage);
    }

    private void readExtraData() {
        // Falls back to an empty object, so TrainingApplier always receives non-null whiteboard
        // data.
        whiteBoardData = getIntent().getParcelableExtra("wbExtraData");
        if (whiteBoardData == null) {
            whiteBoardData = new WhiteBoardExtraData();
        }
    }

    /**
     * The label's selected state tracks whether the popup is open. dismiss is reached only after
     * the else branch has created the popup. The popup is built once and receives the adapter
     * current at that moment; adapters created later by parseDiscoveryList are not passed to it.
     */
    private void toggleFilter() {
        if (filterLabel.isSelected()) {
            filterLabel.setSelected(false);
            filterPopup.dismiss();
        } else {
            filterLabel.setSelected(true);
            if (filterPopup == null) {
                filterPopup = new TeacherNoGradeFilterPopup(this, filterParams,
                        labelLayout, filterLabel, null, teacherAdapter);
                filterPopup.setStage(UserInfo.getInstance().getGrade());
            }
            // Reassigned on every show, so the popup always reports to this activity's callback.
            filterPopup.setFilterCallback(filterPopupCallback);
            filterPopup.showFilter();
        }
    }

    private FilterCallback filterPopupCallback = new FilterCallback() {
        @Override
        public void onDismiss() {
            // Clearing the selection lets the next label tap reopen the popup instead of
            // dismissing it.
            filterLabel.setSelected(false);
        }

        @Override
        public void onFilterChanged() {
            requestTeachers();
        }
    };

    private void loadCachedList() {
        // The cache is keyed by the URL from the last buildRequestUrl call, so this only finds
        // data after a request has been built.
        String cachedItems = NetworkManager.getInstance().getCachedString(getRequestUrl());
        if (cachedItems != null) {
            parseDiscoveryList(cachedItems);
        }
    }

    /**
     * Holds the last URL built, reused as the cache key.
     */
    private String requestUrl = "";

    /**
     * Example: sexIndex 1, gradeIndex 3 and subjectIndex 0 give the base query plus
     * "&gender=1&grade=" followed by getGradeStr(), with no subject. Values are appended without
     * URL encoding.
     */
    private String buildRequestUrl() {
        StringBuilder sb = new StringBuilder(ObtezoUtils.SERVER_URL + "/white_board/teachers/discovery_list/");
        sb.append("?install_id=")
                .append(UserInfo.getInstance().getInstallId())
                .append("&version=" + ObtezoUtils.getAppVersion())
                .append("&platform=a")
                .append("&imei=")
                .append(ScreenUtils.getImei(LeshangxueApplication.getGlobalContext()))
                .append("&terminal_type=")
                .append(2);
        // Index 0 means no restriction, so the parameter is left out.
        if (filterParams.getSexIndex() != 0) {
            sb.append("&gender=").append(filterParams.getSexIndex());
        }
        if (filterParams.getGradeIndex() != 0) {
            sb.append("&grade=").append(filterParams.getGradeStr());
        }
        // A subject is sent only when both its name is non-empty and its index is nonzero.
        if (!TextUtils.isEmpty(filterParams.getSubjectStr()) && filterParams.getSubjectIndex() != 0) {
            sb.append("&subject=").append(filterParams.getSubjectStr());
        }
        requestUrl = sb.toString();
        return requestUrl;
    }

    private String getRequestUrl() {
        return requestUrl;
    }

    private void parseDiscoveryList(String response) {
        ApiResponse meta = PayResponseUtils.parseMeta(response);
        // A response whose meta can't be parsed is treated like a network failure and shows the
        // retry button.
        if (meta == null) {
            hideLoadingState();
            noNetworkButton.setVisibility(View.VISIBLE);
            ToastUtil.showLong("请检查网络!");
            return;
        }
        if (meta.getStatus() == 0) {
            String data = PayResponseUtils.getData(response);
            try {
                JSONObject jsonResp = new JSONObject(data);
                // A missing key calls showEmptyResult with no toast and leaves any footer in
                // place. An empty or null array also removes the footer and shows a toast.
                if (jsonResp.has("discovery_list")) {
                    JSONArray teacherList = jsonResp.optJSONArray("discovery_list");
                    if (teacherList != null && teacherList.length() > 0) {
                        ArrayList<TutorInfo> mainTeachers = new ArrayList<>();
                        int size = teacherList.length();
                        // Entries that are null or that TutorInfo.fromJson rejects are skipped. If
                        // every entry is skipped, an empty adapter is still installed and the
                        // content shown.
                        for (int i = 0; i < size; i++) {
                            JSONObject json = teacherList.getJSONObject(i);
                            if (json != null) {
                                TutorInfo info = TutorInfo.fromJson(json);
                                if (info != null) {
                                    mainTeachers.add(info);
                                }
                            }
                        }
                        hideLoadingState();
                        contentLayout.setVisibility(View.VISIBLE);
                        // A fresh adapter replaces the old list rather than appending to it. This
                        // is how "点击换一批" swaps in a new batch.
                        teacherAdapter = new TeacherDiscoveryAdapter(this, mainTeachers);
                        listView.setAdapter(teacherAdapter);
                        teacherAdapter.setTeacherClickListener(new TeachersDiscoveryActivity.TeacherClickListener());
                        // Removing before adding keeps at most one footer after repeated loads.
                        listView.removeFooterView(footerView);
                        listView.addFooterView(footerView);
                    } else {
                        showEmptyResult();
                        listView.removeFooterView(footerView);
                        ToastUtil.showShort(getResources().getString(R.string.teachers_search_no_data));
                    }
                } else {
                    showEmptyResult();
                }
            } catch (JSONException e) {
                // A malformed body is only logged, so the loading view is left in whatever state
                // it had.
                e.printStackTrace();
            }
        } else {
            hideLoadingState();
            // A nonzero status shows the retry button and toasts the server's message.
            noNetworkButton.setVisibility(View.VISIBLE);
            ToastUtil.showLong(String.valueOf(meta.getMessage()));
        }
    }

    private void showNetworkError() {
        pullToRefreshList.onRefreshComplete();
        // When a list is already shown it stays visible. Only an empty screen switches to the
        // retry button.
        if (teacherAdapter == null || teacherAdapter.getCount() == 0) {
            hideLoadingState();
            noNetworkButton.setVisibility(View.VISIBLE);
        }
        ToastUtil.showLong("没有网络啦");
    }

    private void requestTeachers() {
        // The spinner appears only when nothing is listed, so reloading an existing list keeps it
        // on screen. The cast requires the view's background to be an AnimationDrawable.
        if (teacherAdapter == null || teacherAdapter.getCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) loadingView.getBackground()).start();
        }

        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(buildRequestUrl())
                .setMethod(Request.Method.GET);
        builder.setListener(new NetworkCallbacks.SuccessListener<String>() {
            @Override
            public void onResponse(final String response) {
                dismissProgress();
                //延迟300ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(response)) {
                            parseDiscoveryList(response);
                        } else {
                            showNetworkError();
                        }
                        // Stops the pull-to-refresh indicator whichever branch ran.
                        pullToRefreshList.onRefreshComplete();
                    }
                }, 300);
            }
        });
        builder.setErrorListener(new NetworkCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                showNetworkError();
                pullToRefreshList.onRefreshComplete();
            }
        });
        FormRequest request = builder.build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Stays null until the first non-empty list is parsed. The null-or-empty checks elsewhere use
     * it to choose between spinner or retry button and keeping the current list.
     */
    private TeacherDiscoveryAdapter teacherAdapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_network://重试按钮
                requestTeachers();
                break;
            default:
                break;
        }
    }

    private void hideLoadingState() {
        loadingView.setVisibility(View.GONE);
        noNetworkButton.setVisibility(View.GONE);
    }

    private void showEmptyResult() {
        hideLoadingState();
        // Shows the retry button whenever no teachers are listed, even though no network error
        // occurred.
        if (teacherAdapter == null || teacherAdapter.getCount() == 0) {
            noNetworkButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passed unchanged to each TrainingApplier created in bindTeacher.
     */
    public WhiteBoardExtraData whiteBoardData = null;

    class TeacherClickListener implements TeacherBinder {
        @Override
        public void bindTeacher(Teacher teacher, Button bindButton) {
            // Unsupported devices get a toast instead of an apply attempt. The current grade and
            // subject strings from filterParams go along with the request.
            if (ScreenUtils.isDeviceSupported()) {
                new TrainingApplier(TeachersDiscoveryActivity.this, 1, bindButton,
                        teacher, whiteBoardData, filterParams.getGradeStr(), filterParams.getSubjectStr(), false, teacherCallback)
                        .startApply(null, 11, 0);
            } else {
                ToastUtil.showShort("非常抱歉，您的机型暂不支持此功能");
            }
        }
    }

    class TeacherCallback implements TrainingApplier.ApplyTrainingListener {
        @Override
        public void showRecharge(Teacher teacher, final int status) {
            // The status is written onto the Teacher object passed in.
            teacher.setCurrentWbStatus(status);
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onRefresh() {
            // Reloads with the current filter, replacing the list and its adapter.
            requestTeachers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean selfHandled = false;
        // Only the first back event of a press, with repeat count 0, closes an open popup and is
        // consumed. Otherwise the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (filterPopup != null && filterPopup.isShowing()) {
                filterPopup.dismiss();
                selfHandled = true;
            }
        }
        return selfHandled ? true : super.onKeyDown(keyCode, event);
    }
}
