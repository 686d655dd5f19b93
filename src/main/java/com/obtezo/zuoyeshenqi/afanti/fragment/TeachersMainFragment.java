/*
 * Shows a pull-to-refresh list of tutors filtered by grade, subject, gender and sort order, with a
 * row of subject tabs and a grade picker in the title bar. On start the cached mixed-list response
 * is shown first, then a pull-down refresh requests the mixed list. Its first successful response
 * creates the TeachersAdapter and the subject tabs, and later responses update them. Tab taps, the
 * footer and grade changes fetch single teacher pages through loadTeachers and showTeachers, and
 * the shared TeachersFilter plus the grade stored in UserInfo decide the list requests. Static
 * fields carry grade state across instances, and trial-lesson applications go through
 * TrainingApplier, whose callbacks reset the retry count and reload the page.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.GetRedPacketActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyTraingActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersBanerActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.pojo.RedPacketPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppEvent;
import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.ApiResult;
import unnamed.ChannelChecker;
import unnamed.DateUtil;
import unnamed.EventBus;
import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.GradePopup;
import unnamed.JsonHelper;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.ScreenUtils;
import unnamed.SubjectLists;
import unnamed.Subscribe;
import unnamed.TeacherBinder;
import unnamed.TeacherNoGradeFilterPopup;
import unnamed.TeachersAdapter;
import unnamed.TeachersFilter;
import unnamed.ToastUtils2;
import unnamed.TrainingApplier;
import unnamed.TutorHomeInfo;
import unnamed.VolleyCallbacks;
import unnamed.WBNetWorkManager;

/**
 * The host activity must be a BackActionBarActivity, because bindViews casts it for the status-bar
 * holder and handleMixedResponse casts the stored context when it builds the adapter.
 */
public class TeachersMainFragment extends TabHostBaseFragment implements View.OnClickListener {
    public static final String KEY_TRAING_OR_ATT = "traing_or_att";
    public static final String KEY_USER_ID = "user_id";
    public static final String CUSTOM_SERVICE_URL = "http://service.example/customservice";
    /**
     * Set from outside this class. onResume consumes it by clearing it and calling
     * applyGradeSelection, and initViews and onDestroy also clear it.
     */
    public static boolean pendingGradeSync;
    private final String logTag = "TeachersMainFragment";
    private TextView emptyView;
    private Button gradeButton, menusButton;
    private ViewGroup titleBar;
    /**
     * Flipped only when the list crosses the header boundary in the scroll listener, so tab scroll
     * offsets are copied once per crossing rather than on every scroll callback.
     */
    private volatile boolean scrolledPastTabs;//是否滑动过tabs
    private PullToRefreshListView refreshList;
    /**
     * Zero-based teacher page sent by loadTeachers. A pull-down resets it to 0, the footer and
     * pull-up advance it, and showTeachers reads it to tell "no results" apart from "no more
     * pages".
     */
    private int pageIndex;
    private ListView listView;
    private TeachersAdapter listAdapter;
    private TeacherNoGradeFilterPopup dropdownMenu;
    private ImageButton noNetButton;

    private HorizontalScrollView tabsScroll;
    private LinearLayout baseTabsLayout;
    private LinearLayout tabsLayout;
    /**
     * Index of the highlighted subject tab. setSubjectsTabs resets it to 0, and a tab tap sets it
     * from the tapped view's id, which equals the tab's position.
     */
    private int selectedTabIndex = 0;
    private int screenWidth = 0;
    private int tabWidth = 0;
    /**
     * Grade the list was last loaded for, or the empty string when none is stored. onResume
     * compares it with the stored grade to detect a change made elsewhere.
     */
    public static String currentGrade;
    /**
     * Loaded from resources when the class is initialised, so the application's global context
     * must already exist by then. getSubjectsForGrade picks one of these three arrays for the
     * tabs.
     */
    public static String[] subjectsPrimary = LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.main_tab_subject_array0);
    public static String[] subjectsSecondary = LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.main_tab_subject_array1);
    public static String[] gradesDefault = LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.teachers_pop_grade_array2);
    // Filter items
    private String lastSubject;
    private TeachersFilter filterState;
    // Footer View
    private View footerView;
    private TextView footerText;
    // 每屏显示有教师的名额
    private int teacherNum;
    private SharedPreferences prefs;
    /**
     * Passed unchanged to the adapter and to each TrainingApplier. It stays null unless a caller
     * sets it.
     */
    public WhiteBoardExtraData extraData = null;
    // 申请体验课约课失败重试计数
    private int trainTryCount = 0;
    private TrainingCallback trainingCallback;
    /**
     * Reads the stored red_packet value as an int and asks DateUtil whether it lies before today.
     */
    private boolean hasRedPacket() {
        return DateUtil.isBeforeToday(AppPreferences.getInstance().getInt("red_packet", 0));
    }


    /**
     * Cleared together with pendingGradeSync each time the views are created.
     */
    public static boolean loadingGrades;
    /**
     * Static, so the automatic grade prompt opens at most once per process rather than once per
     * fragment instance.
     */
    private static boolean gradePromptShown = false;

    /**
     * One-shot listener: before the next draw it refreshes the grade UI and then removes itself.
     * onResume registers it again, so the grade UI is rebuilt once per resume, after the views are
     * laid out.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            refreshGradeUi();
            if (rootView != null) {
                ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
                if (viewTreeObserver != null) {
                    viewTreeObserver.removeOnPreDrawListener(preDrawListener);
                }
            }
            return true;
        }
    };

    /**
     * Called by the grade popup. A null or empty grade is ignored. Choosing the same grade again
     * only redraws the button; a changed grade resets the subject to math and reloads with
     * refresh=true, so the tabs are rebuilt for the new grade.
     */
    private GradePopup.GradeSelectedListener gradePopupListener = new GradePopup.GradeSelectedListener() {
        @Override
        public void onGradeSelected(String previous, String grade) {
            if (grade != null && !TextUtils.isEmpty(grade)) {
                currentGrade = grade;
                refreshGradeUi();
                if (previous == null || TextUtils.isEmpty(previous) || grade.compareTo(previous) != 0) {
                    showProgress(getResources().getString(R.string.mytraing_loading));
                    filterState.setSubjectByName("数学");
                    requestMixList(true); // true:更新adapter
                }
            }
        }
    };

    /**
     * Returns the grade stored in UserInfo only when it is one of
     * TeachersFilter.gradeDetailOptions. An empty or unknown value yields null, which callers
     * treat as "no grade chosen".
     */
    private String getSavedGrade() {
        String grade = UserInfo.getInstance().getGrade();
        return (TextUtils.isEmpty(grade) || TeachersFilter.gradeDetailOptions.indexOf(grade) < 0) ? null : grade;
    }

    /**
     * Syncs the filter, the button text and the popup with the stored grade. The current subject
     * is kept if the new grade's subject list contains it; for example, if it sits at position 2
     * of that list, the index stays 2. Otherwise the filter falls back to the first subject.
     */
    private void refreshGradeUi() {
        String selectedGrade = getSavedGrade();
        filterState.setGradeByName(selectedGrade);
        if (selectedGrade != null) {
            gradeButton.setText(selectedGrade);
        } else {
            gradeButton.setText("请选择年级");
        }

        // May open the grade popup once if no valid grade is stored.
        promptGradeSelection();

        if (dropdownMenu != null) {
            dropdownMenu.setStage(selectedGrade);
        }
        String currentSubject = filterState.getSubjectStr();
        int subjectIndex = SubjectLists.getSubjects(selectedGrade, true).indexOf(currentSubject);
        if (subjectIndex == -1) {
            filterState.setSubjectIndex(0);
        } else {
            filterState.setSubjectIndex(subjectIndex);
        }
    }

    /**
     * performClick goes through onClick, so the popup opens as if the user had tapped the grade
     * button. The flag is set first so that the prompt is not repeated.
     */
    private void promptGradeSelection() {
        if (!gradePromptShown) {
            if (getSavedGrade() == null) {
                // 没有设置年级
                gradePromptShown = true;
                gradeButton.performClick();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_teachers_main;
    }

    @Override
    protected void initViews(View view) {
        // Matched by the unregister call in onDestroy. While registered, onEvent receives AppEvent
        // posts.
        EventBus.getDefault().register(this);
        loadingGrades = false;
        pendingGradeSync = false;
        prefs = getActivity().getSharedPreferences("FIRST_PREFERENCES_2_0_0", 0);

        // The filter starts with a channel-specific default subject and no grade. refreshGradeUi
        // later sets the grade from UserInfo.
        filterState = new TeachersFilter(false);
        filterState.setFilterMode(true);
        // 兴火版请求数据默认传英语
        if(ChannelChecker.isZhedaChannel()){
            filterState.applySelection(null, "数学");
        }else if(ChannelChecker.isXinghuoChannel()){
            filterState.applySelection(null, "英语");
        }else {
            filterState.applySelection(null, "数学");
        }

        bindViews(view);
        currentGrade = (TextUtils.isEmpty(getSavedGrade()) ? "" : getSavedGrade());
        scrolledPastTabs = false;
    }

    @Override
    protected void bindListeners() {
        // The tab width defaults to a sixth of the screen; for example, a 1080 px wide screen
        // gives 180 px. setSubjectsTabs recomputes it once the subject count is known.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        tabWidth = screenWidth / 6;
        initListeners();
        // 先显示缓存，后发起网络请求
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCachedList();
                refreshList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }, 30);
    }

    /**
     * Looks up the views and derives sizes. It must run after onAttach, because it uses the stored
     * context for inflation and dp conversion.
     */
    private void bindViews(View view) {
        emptyView = (TextView) view.findViewById(R.id.teachers_main_lv_empty);
        titleBar = (RelativeLayout) view.findViewById(R.id.wb_list_title_bar);
        gradeButton = (Button) view.findViewById(R.id.btnTeachersMainGrade);
        menusButton = (Button) view.findViewById(R.id.btnTeachersMainMenus);
        refreshList = (PullToRefreshListView) view.findViewById(R.id.teachers_main_lv);
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView = refreshList.getRefreshableView();
        noNetButton = (ImageButton) view.findViewById(R.id.teachers_main_nonet);
        tabsScroll = (HorizontalScrollView) view.findViewById(R.id.teacher_main_subject_tabs_scroll);
        baseTabsLayout = (LinearLayout) view.findViewById(R.id.teacher_main_subject_base_tabs_layout);
        tabsLayout = (LinearLayout) view.findViewById(R.id.teacher_main_subject_tabs_layout);
        // Teacher slots per screen: the screen width minus 40 dp, divided by 58 dp and rounded
        // down. At 3 px per dp on a 1080 px screen this gives (1080 - 120) / 174 = 5. The value is
        // sent as teacher_num and set as the adapter's itemCount.
        teacherNum = (ScreenUtils.getScreenWidth(context) - ObtezoUtils.dpToPx(40)) / ObtezoUtils.dpToPx(88 - 30);
        // Inflated once and reused. showTeachers and handleMixedResponse remove it before each
        // add, so the list never holds it twice.
        footerView = LayoutInflater.from(context).inflate(R.layout.main_teachers_list_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.teachers_list_tv_footer);
        BackActionBarActivity _activity = (BackActionBarActivity) getActivity();
        _activity.setStatusBarHoldView(view.findViewById(R.id.statusbar_teachers_main));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner loop runs only while the fragment is resumed; onPause stops it.
        if (listAdapter != null) {
            listAdapter.startBannerLoop();
        }
        // A pending grade sync takes precedence. Otherwise, if the grade was changed elsewhere
        // since the last load, the list reloads with the subject reset to math and the tabs
        // rebuilt.
        if (TeachersMainFragment.pendingGradeSync) {
            TeachersMainFragment.pendingGradeSync = false;
            applyGradeSelection();
        } else {
            String selectedGrade = getSavedGrade();
            if (!TextUtils.isEmpty(selectedGrade)) {
                if (!currentGrade.equalsIgnoreCase(selectedGrade)) {
                    showProgress(getResources().getString(R.string.mytraing_loading));
                    filterState.setSubjectByName("数学");
                    requestMixList(true);
                    // Updated after the request is sent, so the same change is not reloaded on the
                    // next resume.
                    currentGrade = (TextUtils.isEmpty(getSavedGrade()) ? "" : getSavedGrade());
                }
            }
        }

        // Re-added on every resume; the listener removes itself after one run.
        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (listAdapter != null) listAdapter.stopBannerLoop();
    }

    /**
     * Posts a pull-down refresh after 10 ms, and the refresh listener then calls requestMixList.
     * onEvent and applyGradeSelection go through this method.
     */
    public void scheduleRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }, 10);
    }

    private Context context;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the activity as the context used for intents, layout inflation and dp conversion.
        context = activity;
    }

    private void initListeners() {
        gradeButton.setOnClickListener(this);
        menusButton.setOnClickListener(this);

        trainingCallback = new TrainingCallback();
        noNetButton.setOnClickListener(this);

        // A pull-down reloads the mixed list from page 0 without rebuilding the tabs. A pull-up
        // asks for the next teacher page.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex = 0;
                requestMixList(false); // false:不更新adapter
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex++;
                loadTeachers(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // While one of the first two rows is at the top and no dropdown is showing, the
                // floating tab bar is hidden; otherwise it is shown. On each crossing, the
                // horizontal offset is copied from the bar being hidden to the bar being shown, so
                // both stay aligned.
                if (firstVisibleItem < 2 && (dropdownMenu == null || !dropdownMenu.isShowing())) {
                    if (scrolledPastTabs) {
                        scrolledPastTabs = false;
                        if (listAdapter != null) {
                            listAdapter.scrollTo(tabsScroll.getScrollX(), tabsScroll.getScrollY());
                        }
                    }
                    baseTabsLayout.setVisibility(View.INVISIBLE);
                } else {
                    if (!scrolledPastTabs) {
                        scrolledPastTabs = true;
                        tabsScroll.scrollTo(listAdapter.getScrollX(), listAdapter.getScrollY());
                    }
                    baseTabsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        footerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A footer tap loads the next page with refresh=true, so the list jumps to row 2
                // when the results arrive.
                showProgress(getResources().getString(R.string.mytraing_loading));
                pageIndex++;
                loadTeachers(true);

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1000 is matched in onOptionsItemSelected. The show-as-action value 1 is
        // SHOW_AS_ACTION_IF_ROOM, applied through MenuItemCompat below Honeycomb.
        MenuItem item = menu.add(0, 1000, 0, getString(R.string.teachers_service));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            MenuItemCompat.setShowAsAction(item, 1);
        } else {
            item.setShowAsAction(1);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case 1000:
                // Opens the customer-service page in TeachersBanerActivity, passing the address as
                // the web_url extra.
                Intent intent = new Intent(context, TeachersBanerActivity.class);
                intent.putExtra("web_url", CUSTOM_SERVICE_URL);
                startActivity(intent);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void refreshOnTabClick() {
        AppLog.logDebug("TeachersMainFragment", "onClickTabToRefresh");
        if (refreshList != null) {
            // Starts a refresh only when the list is idle (RESET), so a tab re-tap during a
            // running refresh is ignored.
            PullToRefreshBase.State currentState = refreshList.getState();
            if (currentState == PullToRefreshBase.State.RESET) {
                refreshList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    @Override
    public boolean onKeyEvent(int code, KeyEvent event) {
        boolean consumed;

        // A back press first closes an open dropdown and is consumed; otherwise the base class
        // handles it.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && code == KeyEvent.KEYCODE_BACK
                && dropdownMenu != null
                && dropdownMenu.isShowing()) {
            dropdownMenu.dismiss();
            consumed = true;
        } else {
            consumed = super.onKeyEvent(code, event);
        }

        return consumed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry button shown when no list could be built. It requests the mixed list again
            // without rebuilding the tabs.
            case R.id.teachers_main_nonet:
                showProgress(getResources().getString(R.string.mytraing_loading));
                requestMixList(false); // false:不更新adapter
                break;
            case R.id.btnTeachersMainGrade:
                // The button's selected state tracks whether the grade popup is open. An
                // unselected button opens a new popup whose dismiss listener clears the state, and
                // the toggle below flips the state in either case.
                if (!gradeButton.isSelected()) {
                    if (dropdownMenu != null && dropdownMenu.isShowing()) {
                        dropdownMenu.dismiss();
                    }
                    GradePopup dropdownMenu = new GradePopup(context);
                    dropdownMenu.setOnGradeSelectedListener(gradePopupListener);
                    dropdownMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            gradeButton.setSelected(false);
                        }
                    });
                    dropdownMenu.setAnimationStyle(0);
                    dropdownMenu.showAsDropDown(titleBar);
                }
                gradeButton.setSelected(!gradeButton.isSelected());
                break;

            case R.id.btnTeachersMainMenus:
                openMyTraining();
                break;
        }

    }

    private void reloadList() {
        filterAndReload(true);
    }

    /**
     * Reloads page 0 under a filtering progress message; refresh=true makes the list jump to row 2
     * when the results arrive.
     */
    private void filterAndReload(boolean refresh) {
        showProgress(getResources().getString(R.string.mytraing_filtering));
        pageIndex = 0;
        loadTeachers(refresh);
    }

    @Override
    public void onDestroy() {
        // The pending sync flag is cleared after teardown so that a later instance does not
        // consume it.
        EventBus.getDefault().unregister(this);
        if (dropdownMenu != null) {
            dropdownMenu.dismiss();
        }
        super.onDestroy();
        TeachersMainFragment.pendingGradeSync = false;
    }

    /**
     * Fetches one teacher page for the current filter and pageIndex, using the stored grade
     * coarsened by normalizeGrade. Success hands the body to showTeachers and failure only shows a
     * toast; the progress dialog is dismissed in both cases.
     */
    private void loadTeachers(final boolean refresh) {
        String gradeFilter = getSavedGrade();
        String grade = normalizeGrade(gradeFilter);

        WBNetWorkManager.getInstance().getTeachers(0,
                grade, filterState.getSubjectStr(), filterState.getSexIndex(),
                filterState.sortIndexes[filterState.getSortIndex()], "home_refresh", null, null, pageIndex,
                new GenericVolleyListener<String>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();
                        ToastUtils2.showShort("请检查网络!");
                    }

                    @Override
                    public void onResponse(String response) {
                        dismissProgress();
                        showTeachers(response, refresh);
                    }
                });
    }

    /**
     * 更新老师列表
     */
    private void showTeachers(String response, boolean refresh) {
        // An empty body skips all list changes but still ends the refresh indicator at the bottom.
        if (!TextUtils.isEmpty(response)) {
            TutorHomeInfo tutorHomeInfo = new TutorHomeInfo();
            TutorHomeInfo.TeacherListResult result = tutorHomeInfo.parseTeacherListResult(response);
            listView.removeFooterView(footerView);
            if (result != null && result.teachers != null && !result.teachers.isEmpty()) {
                if (listAdapter != null) {
                    listView.addFooterView(footerView);
                    // The load-more text shows only for a page of at least 10 teachers; for
                    // example, 7 results hide it.
                    footerText.setVisibility(result.teachers.size() >= 10 ? View.VISIBLE : View.GONE);
                    listAdapter.updateWithMode(null, result.teachers, result.onlineCount);
                    if (refresh) {
                        // Position 2 skips the first two rows of the list.
                        listView.setSelection(2);
                    }
                }
            } else {
                // Empty results on page 0 clear the list and report that nothing matched. On later
                // pages only a no-more-data message is shown, and the current rows stay.
                if (pageIndex == 0) {
                    if (result != null && listAdapter != null && listAdapter.teachers != null) {
                        listAdapter.updateWithMode(null, new ArrayList<Teacher>(), result.onlineCount);
                        listAdapter.notifyDataSetChanged();
                    }
                    ToastUtils2.showLong(getResources().getString(R.string.teachers_search_no_data));

                } else {
                    ToastUtils2.showLong(getResources().getString(R.string.teachers_no_more_data));
                }
            }
        }
        refreshList.onRefreshComplete();
    }

    private void loadCachedList() {
        // Uses the same key under which requestMixList stores its response, so the cached body
        // matches the current filter.
        String cachedResponse = NetworkManager.getInstance().getCachedString(buildCacheKey());
        if (cachedResponse != null) {
            handleMixedResponse(cachedResponse, true, false);
        }
    }

    /**
     * Collapses grades seven to nine into the junior-high label and the three high-school years
     * into the senior-high label; for example, "八年级" becomes "初中". Any other value, including null
     * or empty, is returned unchanged.
     */
    private String normalizeGrade(String grade) {
        if (!TextUtils.isEmpty(grade)) {
            if ("七年级".equalsIgnoreCase(grade)
                    || "八年级".equalsIgnoreCase(grade)
                    || "九年级".equalsIgnoreCase(grade)) {
                return "初中";
            } else if ("高一".equalsIgnoreCase(grade)
                    || "高二".equalsIgnoreCase(grade)
                    || "高三".equalsIgnoreCase(grade)) {
                return "高中";
            }
        }
        return grade;
    }

    /**
     * Requests the mixed home data and caches the response under buildCacheKey. With refresh=true,
     * handleMixedResponse also rebuilds the subject tabs.
     */
    private void requestMixList(final boolean refresh) {
        FormRequest.Builder builder = new FormRequest.Builder().setUrl(buildListUrl()).setMethod(Request.Method.GET);
        builder.setListeners(new VolleyCallbacks.ResponseListener<String>() {
            @Override
            public void onResponse(final String response) {
                dismissProgress();
                // The progress dialog is dismissed at once, but the body is handled 300 ms later.
                // An empty body shows the no-network button only if no list has been built yet.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(response)) {
                            handleMixedResponse(response, false, refresh);
                        } else {
                            if (listAdapter == null) {
                                noNetButton.setVisibility(View.VISIBLE);
                            }
                        }
                        refreshList.onRefreshComplete();
                    }
                }, 300);

            }
        });
        builder.setErrorListener(new VolleyCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(
                    VolleyError error) {
                dismissProgress();
                ToastUtils2.showLong("请检查网络!");
                // Existing content is kept on failure; the retry button appears only when no
                // adapter exists yet.
                if (listAdapter == null) {
                    noNetButton.setVisibility(View.VISIBLE);
                }
                refreshList.onRefreshComplete();
            }
        });
        FormRequest request = builder.build();
        request.setCacheKey(buildCacheKey());
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Builds the GET address from the install id, app version, IMEI and the filter. Gender is
     * omitted when the sex index is 0, and grade and subject are omitted when empty; for example,
     * sex index 2 and no stored grade add &gender=2 and no grade parameter.
     */
    private String buildListUrl() {
        StringBuilder sb = new StringBuilder(ObtezoUtils.secondaryApiUrl + "/white_board/teachers/mix_list/");
        String connector = "?";
        sb.append(connector).append("install_id=").append(UserInfo.getInstance().getInstallId());
        sb.append("&version=" + ObtezoUtils.getAppVersion()).append("&platform=a");
        String imei = ScreenUtils.getImei(LeshangxueApplication.getGlobalContext());
        sb.append("&imei=").append(imei).append("&terminal_type=").append(2);

        if (filterState.getSexIndex() != 0) {
            sb.append("&gender=").append(filterState.getSexIndex());
        }

        sb.append("&order=").append(filterState.sortIndexes[filterState.getSortIndex()]);
        sb.append("&teacher_num=").append(teacherNum);

        String grade = getSavedGrade();
        grade = normalizeGrade(grade);
        if (!TextUtils.isEmpty(grade)) {
            sb.append("&grade=").append(grade);
        }

        if (!TextUtils.isEmpty(filterState.getSubjectStr())) {
            sb.append("&subject=").append(filterState.getSubjectStr());
        }
        return sb.toString();
    }

    /**
     * Handles a mixed-list body from the cache or the network. A null meta shows a network toast,
     * status 0 builds or updates the adapter, and any other status shows the server message. The
     * first success creates the adapter and the tabs; later ones rebuild the tabs only when
     * refresh is true, and otherwise just update the rows and the view mode.
     */
    private void handleMixedResponse(String response, boolean cacheLoad, boolean refresh) {
        AppLog.logDebug(logTag, "mixedResponse " + response);
        noNetButton.setVisibility(View.GONE);
        ApiResult res = ResponseDecoder.parseMeta(response);
        if (res == null) {
            ToastUtils2.showLong("请检查网络!");
        } else if (res.getStatus() == 0) {
            TutorHomeInfo tutorHomeInfo = new TutorHomeInfo();
            tutorHomeInfo.parseHomeData(ResponseDecoder.getData(response));
            listView.removeFooterView(footerView);
            listView.addFooterView(footerView);
            footerText.setVisibility(tutorHomeInfo.getAllTeacherList().size() >= 10 ? View.VISIBLE : View.GONE);
            if (listAdapter == null) {
                // 更新tab
                setSubjectsTabs(getSubjectsForGrade());
                // The adapter receives the same filterState instance that the requests read.
                listAdapter = new TeachersAdapter((BackActionBarActivity) context, tutorHomeInfo.getAllTeacherList(), new GradeSelectListener(), filterState, tutorHomeInfo);
                listAdapter.setViewMode(tutorHomeInfo.getCallTeacherOnline());
                listAdapter.setSubjects(getSubjectsForGrade()); //设置标题头的科目
                listAdapter.setExtraData(extraData);
                listAdapter.setApplyListener(new TrainClickHandler());
                listAdapter.itemCount = teacherNum;
                listView.setAdapter(listAdapter);
            } else {
                if (refresh) {
                    // 更新tab
                    setSubjectsTabs(getSubjectsForGrade());
                    listAdapter.setSubjects(getSubjectsForGrade()); //设置标题头的科目
                }
                listAdapter.updateWithMode(tutorHomeInfo, tutorHomeInfo.getAllTeacherList(), tutorHomeInfo.getCallTeacherOnline());
            }

        } else {
            ToastUtils2.showLong(String.valueOf(res.getMessage()));
        }
    }

    /**
     * The key is the base address followed by the sex index, the grade string, the subject and a
     * literal "2". For example, sex 0, grade "G" and subject "S" give base + "0GS2", so each
     * filter combination is cached separately.
     */
    private String buildCacheKey() {
        StringBuilder sb = new StringBuilder(ObtezoUtils.apiBaseUrl + "/white_board/teachers/mix_list/");
        sb.append(filterState.getSexIndex()).append(filterState.getGradeStr()).append(filterState.getSubjectStr())
                .append("2");
        return sb.toString();
    }

    protected void openMyTraining() {
        // Opens the training screen only when checkLoginOrRegister returns true.
        if (ObtezoUtils.checkLoginOrRegister(context)) {
            Intent trainingIntent = new Intent(context, MyTraingActivity.class);
            startActivity(trainingIntent);
        }
    }

    /**
     * Applies the stored grade and selects the subject named by TrainingApplier.teacherName,
     * falling back to the first subject if that name is not in the grade's list. It then schedules
     * a refresh and shows a toast with the choice, and it does nothing when no grade is stored.
     */
    private void applyGradeSelection() {
        String selectedGrade = getSavedGrade();
        if (!TextUtils.isEmpty(selectedGrade)) {
            filterState.setGradeByName(selectedGrade);
            List<String> subjects = SubjectLists.getSubjects(selectedGrade, true);
            int subjectIndex = subjects.indexOf(TrainingApplier.teacherName);
            if (subjectIndex == -1) {
                filterState.setSubjectIndex(0);
            } else {
                filterState.setSubjectIndex(subjectIndex);
            }

            scheduleRefresh();
            ToastUtils2.showLong(selectedGrade + TrainingApplier.teacherName + "的学科老师都在这里啦");
        }
    }

    /**
     * Writes today's date under red_packet before sending, then fetches the red-packet activity;
     * RedPacketResponseListener handles the reply.
     */
    private void requestRedPacket() {
        AppPreferences.getInstance().putString("red_packet", DateUtil.getToday()).applyChanges();
        String sb = ObtezoUtils.apiBaseUrl + "/white_board/red_packet_activity/" +
                "?platform=a" +
                "&version=" + ObtezoUtils.getAppVersion() +
                "&install_id=" + UserInfo.getInstance().getInstallId();
        FormRequest request = new FormRequest.Builder().setUrl(sb)
                .setMethod(Request.Method.GET)
                .setListeners(new RedPacketResponseListener())
                .setErrorListener(new ErrorListener()).build();
        NetworkManager.getInstance().addRequest(request);
    }

    @Subscribe
    public void onEvent(AppEvent event) {
        scheduleRefresh();
    }

    /**
     * Failure handler for the red-packet request; it logs the error and shows a toast.
     */
    class ErrorListener implements VolleyCallbacks.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.logDebug("TeachersMainFragment", "Failure listener : " + error);
            ToastUtils2.showLong("网络请求错误!");
        }
    }

    /**
     * Opens GetRedPacketActivity only for a status-0 reply with non-empty data, a non-empty id and
     * an attached activity. The object is marked with whereBy 1 and autoRequest 0 before it is
     * passed as the red_packet_activity extra. A non-zero status shows the server message.
     */
    class RedPacketResponseListener implements VolleyCallbacks.ResponseListener<String> {
        @Override
        public void onResponse(String response) {
            ApiResult res = ResponseDecoder.parseMeta(response);
            if (res == null) {
                ToastUtils2.showLong("请检查网络!");
            } else if (res.getStatus() == 0) {
                String data = ResponseDecoder.getData(response);
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                RedPacketPojo redPacketPojo = JsonHelper.fromJson(data, RedPacketPojo.class);
                redPacketPojo.whereBy = 1;
                redPacketPojo.autoRequest = 0;
                if (redPacketPojo != null && !TextUtils.isEmpty(redPacketPojo.id) && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), GetRedPacketActivity.class);
                    intent.putExtra("red_packet_activity", redPacketPojo);
                    startActivity(intent);
                }
            } else {
                ToastUtils2.showLong(res.getMessage());
            }
        }
    }

    /**
     * Receives tab events from the adapter. onTabSelected mirrors the highlight onto the floating
     * tab bar so both bars agree, then loads the tapped subject without jumping the list.
     */
    class GradeSelectListener implements TeachersAdapter.TabListener {
        @Override
        public void onTabSelected(int index, String subject) {
            showProgress(getResources().getString(R.string.mytraing_loading));
            selectedTabIndex = index;
            for (int i = 0; i < tabsLayout.getChildCount(); i++) {
                View tempTab = tabsLayout.getChildAt(i);
                tempTab.setSelected(i == index);
            }
            filterState.setSubjectByName(subject);
            loadTeachers(false);
        }

        @Override
        public void onSubjectSelected(String subject) {
            WBNetWorkManager.getInstance().informOnlineRandom(filterState.getGradeStr(), filterState.getSubjectStr(),
                    new GenericVolleyListener<String>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastUtils2.showShort("请检查网络!");
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                ApiResult res = ResponseDecoder.parseMeta(response);
                                if (res != null) {
                                    if (res.getStatus() == 0) {
                                        ToastUtils2.showLong(res.getMessage());
                                    } else {
                                        ToastUtils2.showLong(res.getMessage());
                                    }
                                }
                            } else {
                                ToastUtils2.showShort("请检查网络!");
                            }
                        }
                    });
        }
    }

    /**
     * Starts a trial-lesson application for the tapped teacher on supported models only. After
     * more than two tries the applier gets true in its flag argument, otherwise false, and all
     * other arguments are the same.
     */
    class TrainClickHandler implements TeacherBinder {
        @Override
        public void bindTeacher(Teacher teacher, Button applyButton) {
            if (!ScreenUtils.isSupportedModel()) {
                ToastUtils2.showShort("非常抱歉，您的机型暂不支持此功能");
                return;
            }
            AppLog.logDebug("train", "try time: " + trainTryCount);
            if(trainTryCount > 2){
                new TrainingApplier(context, 1, applyButton, teacher,
                        extraData, filterState.getGradeStr(), filterState.getSubjectStr(), true,
                        trainingCallback).startApply(TeachersMainFragment.this, 3, 0);
            }else {
                new TrainingApplier(context, 1, applyButton, teacher,
                        extraData, filterState.getGradeStr(), filterState.getSubjectStr(), false,
                        trainingCallback).startApply(TeachersMainFragment.this, 3, 0);
            }

        }
    }

    /**
     * Picks the tab subjects from the stored grade's position in gradeDetailOptions: position 0
     * gives subjectsPrimary, positions 1 to 3 give subjectsSecondary, and no grade or any other
     * position gives gradesDefault.
     */
    private String[] getSubjectsForGrade(){
        String[] subjects;
        if(TextUtils.isEmpty(getSavedGrade())){
            subjects = gradesDefault;
        }else{
            int gradeIndex = TeachersFilter.gradeDetailOptions.indexOf(getSavedGrade());
            if( gradeIndex == 0){
                subjects = subjectsPrimary;
            }else if(gradeIndex>=1 && gradeIndex<=3){
                subjects = subjectsSecondary;
            }else{
                subjects = gradesDefault;
            }
        }

        return subjects;
    }

    /**
     * Rebuilds the tab row. With fewer than six subjects the tabs share the screen width;
     * otherwise each takes a sixth and the row scrolls. For example, a 1080 px screen with 4
     * subjects gives 270 px tabs. The first tab is selected, and nothing happens for a null array
     * or a detached fragment.
     */
    private void setSubjectsTabs(String subjects[]) {
        if(subjects != null && getActivity()!=null){
            if (subjects.length < 6) {
                tabWidth = screenWidth / subjects.length;
            } else {
                tabWidth = screenWidth / 6;
            }
            selectedTabIndex = 0;
            tabsLayout.removeAllViews();
            for (int i = 0; i < subjects.length; i++) {
                final String subject = subjects[i];
                TextView tabItem = new TextView(getActivity());
                tabItem.setTextAppearance(getActivity(), R.style.top_category_scroll_view_item_text);
                tabItem.setGravity(Gravity.CENTER);
                // The view id is the tab's position, which the click handler reads back.
                tabItem.setId(i);
                tabItem.setText(subject);
                tabItem.setBackgroundResource(R.drawable.tab_indicator);
                tabItem.setTextColor(getActivity().getResources().getColorStateList(R.color.tab_item_txt_color));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                if (selectedTabIndex == i) {
                    tabItem.setSelected(true);
                }
                tabItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Scrolls so that two tabs stay to the left of the tapped one; for
                        // example, tab 4 at 180 px scrolls to 360 px. It then highlights only this
                        // tab, tells the adapter and loads the subject with refresh=true.
                        if (v.getId() >= 2) {
                            tabsScroll.scrollTo((v.getId() - 2) * tabWidth, 0);
                        }
                        selectedTabIndex = v.getId();
                        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
                            View tabView = tabsLayout.getChildAt(i);
                            if (tabView != v)
                                tabView.setSelected(false);
                            else
                                tabView.setSelected(true);
                        }
                        listAdapter.setSelectedTab(selectedTabIndex);
                        filterState.setSubjectByName(subject);
                        loadTeachers(true);
                    }
                });

                tabsLayout.addView(tabItem, i, params);
            }
        }


    }

    /**
     * A refresh and a connected session both reset the try count; a refresh also reloads the
     * current teacher page.
     */
    class TrainingCallback implements TrainingApplier.ApplyTrainingListener {
        @Override
        public void onRefresh() {
            trainTryCount = 0;
            loadTeachers(true);
        }

        @Override
        public void showRecharge(Teacher applyingTeacher, int status) {
            // The status is stored on the teacher, then the grade selection is applied
            // again, which schedules a list refresh.
            applyingTeacher.setCurrentWbStatus(status);
            applyGradeSelection();
        }

        @Override
        public void onConnected() {
            trainTryCount = 0;
        }
    }

}
