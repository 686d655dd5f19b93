/*
 * Runs a Chinese composition search screen: the keyboard search bar, hot-query chips and
 * recent-history rows all feed a keyword into searchCompositions, which joins the three filter
 * values and asks NetworkManager2 for one page of papers. Results land in the shared compositions
 * list, either replacing it or, when paging from the end of the list, being appended with the last
 * paperId as the cursor. switchState swaps the idle and results panels, and separately the spinner
 * and the list inside the results panel. The grade filter outlives the screen through
 * AppPreferences, and search history lives in the app database.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.composition.ConditionView;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CustomListView;
import com.obtezo.zuoyeshenqi.afanti.view.CustomScrollView;
import com.obtezo.zuoyeshenqi.afanti.view.LoadingView;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppDatabaseHelper;
import unnamed.AppPreferences;
import unnamed.CompositionHistoryEntity;
import unnamed.CompositionListAdapter;
import unnamed.Paper;
import unnamed.ConditionPopup;
import unnamed.HotSearchTextView;
import unnamed.MappedStringList;
import unnamed.NetworkManager2;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

/**
 * 语文作文搜索页
 */
public class ChineseCompositionSearchActivity extends BackActionBarActivity {

    /**
     * Two separate pairs of states: PREPARE and SEARCH_DONE swap the outer panels, while LOADING
     * and LIST swap the spinner and the list inside the results panel, so a search sets one of
     * each.
     */
    private static final int STATE_PREPARE = 1;
    private static final int STATE_SEARCH_DONE = 2;
    private static final int STATE_LOADING = 3;
    private static final int STATE_LIST = 4;

    /**
     * Number of '_'-joined segments in the condition string sent to the server; it matches the
     * length of conditionValues.
     */
    private static final int CONDITION_COUNT = 3;

    /***
     * The grade condition
     */
    private ConditionView gradeCondition;

    /**
     * The compositions type condition,for example "写人","叙事"
     */
    private ConditionView kindCondition;

    /**
     * The word counts condition
     */
    private ConditionView wordCountCondition;

    /**
     * A single popup shared by all three filters; its condition type (0 grade, 1 kind, 2 word
     * count) records which filter it is showing.
     */
    private ConditionPopup conditionPopup;

    /***
     ****** Data source of three kinds of conditions *******
     */
    private MappedStringList gradeOptions;
    private MappedStringList kindOptions;
    private MappedStringList wordCountOptions;


    /**
     * Result list, only set to page from its end; both the pull gesture and the near-bottom scroll
     * check end up in searchByKeyword(MODE_ALT).
     */
    private PullToRefreshListView compositionList;
    private CompositionListAdapter compositionAdapter;
    private TextView emptyView;
    /**
     * Backing list shared with compositionAdapter, so it is cleared and filled in place and never
     * reassigned.
     */
    private List<Paper> compositions;
    /**
     * Stops the scroll listener from re-triggering a load; it is set when a load is triggered or
     * an empty page arrives, and cleared only when a non-empty page arrives.
     */
    private boolean noMoreData;


    private LinearLayout prepareLayout;
    private LinearLayout hotSearchLayout;
    private LinearLayout hotSearchMoreLayout;
    private SearchBar searchBar;
    private TextView cancelText;
    private LinearLayout searchDoneLayout;
    private CustomListView historyListView;
    private LoadingView loadingView;

    private SearchHistoryAdapter historyAdapter = new SearchHistoryAdapter();
    /**
     * Up to ten recent keywords, newest first, shown by historyAdapter.
     */
    private List<String> historyList = new ArrayList<>();
    private List<String> hotQueries = new ArrayList<>();
    private LinearLayout conditionLayout;
    /**
     * Grade value and display name restored from preferences, empty when no grade has been saved.
     */
    private String gradeValue;
    private String gradeName;

    private static final int MODE_DEFAULT = 0;
    private static final int MODE_ALT = 1;
    /**
     * Filter values by index: 0 grade, 1 kind, 2 word count; null or empty means no restriction.
     */
    private String[] conditionValues = new String[3];

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chinese_composition_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_composition));
        initSearchState();
        initViews();
        showPrepareState();
    }

    private void initSearchState() {
        // Hot queries come from the launching Intent's string-array extra and are copied into
        // hotQueries before addHotSearchViews lays them out.
        String[] defaultHotList = getIntent().getStringArrayExtra("hot_query_list");
        hotQueries.addAll(Arrays.asList(defaultHotList));
        loadHistory();
        gradeValue = AppPreferences.getInstance().getString("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_REALL",
                "");
        gradeName = AppPreferences.getInstance().getString("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_DISPLAY",
                "");
        // Seeds the grade filter so the first search already uses the saved grade, or an empty
        // value, which is sent as "不限".
        conditionValues[0] = gradeValue;
    }

    /**
     * Dynamically add all the query strings to current page
     * There will be two lines of query at maximum
     */
    private void addHotSearchViews() {
        int currentWidth = 0;
        // UNSPECIFIED lets each chip report its natural width, so the row budget can be checked
        // before the chip is added.
        int specValue = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int i = 0;
        for (; i < hotQueries.size(); i++) {
            final HotSearchTextView tv = new HotSearchTextView(this);
            final String keyword = hotQueries.get(i);
            tv.setText(keyword);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = ObtezoUtils.dpToPx(8);
            params.rightMargin = ObtezoUtils.dpToPx(8);
            tv.setLayoutParams(params);
            tv.measure(specValue, specValue);
            currentWidth += tv.getMeasuredWidth() + ObtezoUtils.dpToPx(16);
            if (currentWidth >= ObtezoUtils.getScreenWidth() - ObtezoUtils.dpToPx(20)) {
                break;
            }
            // A chip tap runs the same sequence as a typed search: fill the bar, search page one,
            // record history, show results, hide the keyboard.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchBar.setSearchStr(keyword);
                    searchByKeyword(MODE_DEFAULT);
                    saveSearchHistory(keyword);
                    switchState(STATE_SEARCH_DONE);
                    hideKeyboard();
                }
            });
            hotSearchLayout.addView(tv);
        }
        //All the querys have been added to current page
        if (i == hotQueries.size()) {
            hotSearchMoreLayout.setVisibility(View.GONE);
        } else {
            int currentMoreWidth = 0;
            for (; i < hotQueries.size(); i ++) {
                final HotSearchTextView tv = new HotSearchTextView(this);
                final String keyword = hotQueries.get(i);
                tv.setText(keyword);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                 LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = ObtezoUtils.dpToPx(8);
                params.rightMargin = ObtezoUtils.dpToPx(8);
                tv.setLayoutParams(params);
                tv.measure(specValue, specValue);
                currentMoreWidth += tv.getMeasuredWidth() + ObtezoUtils.dpToPx(16);
                if (currentMoreWidth >= ObtezoUtils.getScreenWidth() - ObtezoUtils.dpToPx(20)) {
                    break;
                }
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchBar.setSearchStr(keyword);
                        searchByKeyword(MODE_DEFAULT);
                        saveSearchHistory(keyword);
                        switchState(STATE_SEARCH_DONE);
                        hideKeyboard();
                    }
                });
                hotSearchMoreLayout.addView(tv);
            }
        }

    }


    private void initViews() {
        prepareLayout = (LinearLayout) findViewById(R.id.layout_prepare);
        searchDoneLayout = (LinearLayout) findViewById(R.id.layout_search_done);
        loadingView = (LoadingView) findViewById(R.id.layout_loading);

        // Returning false hides the keyboard on a touch-down but still lets the results panel and
        // its children handle the event.
        searchDoneLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hideKeyboard();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        hotSearchLayout = (LinearLayout) findViewById(R.id.layout_hot_search);
        hotSearchMoreLayout = (LinearLayout) findViewById(R.id.layout_hot_search2);

        searchBar = (SearchBar) findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
            @Override
            public void onSearch(String key) {
                // A blank or whitespace-only key starts no search and keeps focus in the bar so
                // the user can keep typing.
                if (!TextUtils.isEmpty(key.trim())) {
                    // The search is issued before the panel switch; the two touch different views,
                    // so this order does not change what is shown.
                    searchCompositions(key, conditionValues, MODE_DEFAULT);
                    hideKeyboard();
                    saveSearchHistory(key);
                    switchState(STATE_SEARCH_DONE);
                } else {
                    searchBar.requestFocus();
                }
            }
        });

        cancelText = (TextView) findViewById(R.id.tvCancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        historyListView = (CustomListView) findViewById(R.id.search_history_list_view);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // View type 1 is the trailing "clear history" row that the adapter adds after the
                // last entry; every other position indexes historyList directly.
                if (historyAdapter.getItemViewType(position) == 1) {
                    clearHistory();
                } else {
                    searchCompositions(historyList.get(position), conditionValues, MODE_DEFAULT);
                    searchBar.setSearchStr(historyList.get(position));
                    saveSearchHistory(historyList.get(position));
                    switchState(STATE_SEARCH_DONE);
                    hideKeyboard();

                }
            }
        });

        ((CustomScrollView) findViewById(R.id.scroll_view_prepare)).setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrolled(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {
                hideKeyboard();
            }
        });
        ((CustomScrollView) findViewById(R.id.scroll_view_prepare)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hideKeyboard();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // The list is built here but its data comes from searchCompositions and
        // onCompositionsLoaded, which clear or append compositions in place.
        compositionList = (PullToRefreshListView) findViewById(R.id.ptr_composition_main_list);
        compositions = new ArrayList<>();

        compositionAdapter = new CompositionListAdapter(this, compositions);
        compositionList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        compositionList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新
                searchByKeyword(MODE_DEFAULT);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                searchByKeyword(MODE_ALT);
            }
        });
        compositionList.setAdapter(compositionAdapter);
        compositionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions run one ahead of the data indices, so position 1 maps to
                // compositions[0]; the bound check skips positions past the data, such as a footer
                // row.
                if (position - 1 < compositions.size()) {
                    openDetail(compositions.get(position - 1).paperId, compositions.get(position - 1).url);
                }
            }
        });

        compositionList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is visible. The first time, it starts the end refresh
                // (which leads to searchByKeyword(MODE_ALT)) and sets the flag so further scroll
                // events do not start it again until a non-empty page clears it.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (!noMoreData) {
                        compositionList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
                        noMoreData = true;
                    }
                }
            }
        });
        emptyView = (TextView) findViewById(R.id.tv_empty);

        conditionLayout = (LinearLayout) findViewById(R.id.layout_condition);
        gradeCondition = (ConditionView) findViewById(R.id.condition_grade);
        // Shows the saved grade name only when both the name and the value were restored;
        // otherwise the placeholder label stays and the grade value is left as loaded.
        if (TextUtils.isEmpty(gradeName) || TextUtils.isEmpty(gradeValue)) {
            gradeCondition.setConditionName("年级");
        } else {
            gradeCondition.setConditionName(gradeName);
            conditionValues[0] = gradeValue;
        }

        gradeCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the filter whose popup is already open closes it. Otherwise any open
                // popup is closed first, and its dismiss listener resets all three labels; then
                // this filter's options and current value are loaded and the popup is shown below
                // the condition bar, 3px down, with this label highlighted.
                if (conditionPopup.isShowing() && conditionPopup.getConditionType() == 0) {
                    conditionPopup.dismissPopup();
                } else {
                    conditionPopup.dismissPopup();
                    conditionPopup.setConditions(gradeOptions, conditionValues[0]);
                    conditionPopup.setConditionType(0);
                    conditionPopup.showAsDropDown(conditionLayout, 0, 3);
                    gradeCondition.setHighlightState();
                }
            }
        });

        kindCondition = (ConditionView) findViewById(R.id.condition_kinds);
        kindCondition.setConditionName("体裁");
        kindCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conditionPopup.isShowing() && conditionPopup.getConditionType() == 1) {
                    conditionPopup.dismissPopup();
                } else {
                    conditionPopup.dismissPopup();
                    conditionPopup.setConditions(kindOptions, conditionValues[1]);
                    conditionPopup.setConditionType(1);
                    conditionPopup.showAsDropDown(conditionLayout, 0, 3);
                    kindCondition.setHighlightState();
                }
            }
        });

        wordCountCondition = (ConditionView) findViewById(R.id.condition_numbers);
        wordCountCondition.setConditionName("字数");
        wordCountCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conditionPopup.isShowing() && conditionPopup.getConditionType() == 2) {
                    conditionPopup.dismissPopup();
                } else {
                    conditionPopup.dismissPopup();
                    conditionPopup.setConditions(wordCountOptions, conditionValues[2]);
                    conditionPopup.setConditionType(2);
                    conditionPopup.showAsDropDown(conditionLayout, 0, 3);
                    wordCountCondition.setHighlightState();
                }
            }
        });

        initConditions();
        addHotSearchViews();
    }

    private void showPrepareState() {
        switchState(STATE_PREPARE);
    }

    private void openDetail(String id, String url) {
        Intent intent = new Intent(this, ChineseCompositionDetailActivity.class);
        intent.putExtra("composition_id", id);
        intent.putExtra("composition_url", url);
        startActivity(intent);
    }

    /**
     * Builds each option list only once, then creates the shared popup and wires its selection and
     * dismiss callbacks back into conditionValues and the three labels. It must run before any
     * filter is tapped, since the click listeners use conditionPopup without a null check.
     */
    private void initConditions() {
        if (gradeOptions == null) {
            gradeOptions = new MappedStringList();
            gradeOptions.add("不限");
            gradeOptions.add("小学");
            gradeOptions.add("初中");
            gradeOptions.add("高中");
        }
        if (kindOptions == null) {
            kindOptions = new MappedStringList();
            kindOptions.add("不限");
            kindOptions.add("写人");
            kindOptions.add("叙事");
            kindOptions.add("写景");
            kindOptions.add("状物");
            kindOptions.add("议论文");
            kindOptions.add("读后感");
            kindOptions.add("散文");
            kindOptions.add("说明文");
            kindOptions.add("应用文");
            kindOptions.add("书信");
            kindOptions.add("日记");
            kindOptions.add("小说");
            kindOptions.add("其他");
        }
        if (wordCountOptions == null) {
            wordCountOptions = new MappedStringList();
            wordCountOptions.add("不限");
            // addWithLabel gives this entry a separate display text and value.
            wordCountOptions.addWithLabel("200以下", "0-200");
            wordCountOptions.add("200-400");
            wordCountOptions.add("400-600");
            wordCountOptions.add("600-800");
            wordCountOptions.addWithLabel("800以上", "800");
        }

        conditionPopup = new ConditionPopup(this);
        conditionPopup.setOnConditionSelectedListener(new ConditionPopup.OnConditionSelectListener() {
            @Override
            public void onConditionSelected(String conditionName, String value, int conditionType) {
                // The condition type tells which slot of conditionValues to overwrite. Each
                // selection repeats the search from page one; with an empty search bar,
                // searchCompositions returns at once and only the label changes.
                switch (conditionType) {
                    case 0:
                        conditionValues[0] = value;
                        searchByKeyword(MODE_DEFAULT);
                        // Picking "不限" stores that literal in the slot, which produces the same
                        // "不限" segment as an empty value. Only the grade is persisted: a real
                        // grade is saved to preferences, while "不限" removes both keys and clears
                        // the cached name and value.
                        if (!TextUtils.equals(value, "不限")) {
                            gradeCondition.setConditionName(conditionName);
                            saveGradeCondition(conditionName, value);
                        } else {
                            gradeCondition.setConditionName("年级");
                            AppPreferences.getInstance().removeKey("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_DISPLAY")
                                    .removeKey("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_REALL")
                                    .applyChanges();
                            gradeValue = "";
                            gradeName = "";
                        }
                        break;
                    case 1:
                        conditionValues[1] = value;
                        searchByKeyword(MODE_DEFAULT);
                        if (!TextUtils.equals(value, "不限")) {
                            kindCondition.setConditionName(conditionName);
                        } else {
                            kindCondition.setConditionName("体裁");
                        }
                        break;
                    case 2:
                        conditionValues[2] = value;
                        searchByKeyword(MODE_DEFAULT);
                        if (!TextUtils.equals(value, "不限")) {
                            wordCountCondition.setConditionName(conditionName);
                        } else {
                            wordCountCondition.setConditionName("字数");
                        }
                        break;
                }
            }
        });
        // Runs on every dismiss, including the one a click listener triggers before reopening, so
        // at most the newly chosen filter stays highlighted.
        conditionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                gradeCondition.setNormalState();
                kindCondition.setNormalState();
                wordCountCondition.setNormalState();
            }
        });
    }

    /**
     * Writes both keys in one chained edit and mirrors them into gradeValue and gradeName.
     * initSearchState reads the same keys back on the next launch.
     */
    private void saveGradeCondition(String name, String realVal) {
        AppPreferences.getInstance().putString("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_DISPLAY", name)
                .putString("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_REALL", realVal)
                .applyChanges();
        gradeValue = realVal;
        gradeName = name;
    }


    /**
     * 切换当前的布局状态
     */
    private void switchState(int state) {
        switch (state) {
            case STATE_PREPARE:
                prepareLayout.setVisibility(View.VISIBLE);
                searchDoneLayout.setVisibility(View.GONE);
                // Leaving the results panel also stops the spinner, so it is not left running in a
                // hidden view.
                loadingView.stopLoading();
                break;
            case STATE_SEARCH_DONE:
                prepareLayout.setVisibility(View.GONE);
                searchDoneLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                compositionList.setVisibility(View.GONE);
                loadingView.startLoading();
                break;
            case STATE_LIST:
                loadingView.setVisibility(View.GONE);
                compositionList.setVisibility(View.VISIBLE);
                loadingView.stopLoading();
                break;
        }
    }


    /**
     * 保存搜索历史
     */
    private void saveSearchHistory(String key) {
        CompositionHistoryEntity entity = new CompositionHistoryEntity();
        // The literal keys "null" and "NULL" are stored with "//" appended; loadHistory cuts them
        // back to their first four characters when reading.
        if(TextUtils.equals(key, "null") || TextUtils.equals(key, "NULL")){
            key = key + "//";
        }
        entity.search_history_content = key;
        entity.search_time = System.currentTimeMillis();
        // An existing row with the same text only gets a new timestamp; a new row is inserted only
        // when no row matched. This way a repeated keyword moves to the top of the history instead
        // of being stored twice.
        if (entity.updateWhere("search_history_content=?", new String[]{key}) == 0) {
            //The key had never been searched,create a new history record
            entity.insert();
        }
    }

    /**
     * Search compositions
     * @param key keyword
     * @param conditions search conditions
     * @param mode 0-default mode 1-alternative mode
     */
    private void searchCompositions(String key, String[] conditions, int mode) {
        if (TextUtils.isEmpty(key.trim())) {
            return;
        }
        if (mode == MODE_DEFAULT) {
            switchState(STATE_LOADING);
        }
        StringBuffer sb = new StringBuffer();
        // Joins the three filters with "_", with empty slots as "不限". Example: {g, null, w} gives
        // "g_不限_w". A null array, or one of the wrong length, sends "不限_不限_不限".
        if (conditions != null && conditions.length == CONDITION_COUNT) {
            for (int i = 0; i < conditions.length; i++) {
                if (TextUtils.isEmpty(conditions[i])) {
                    sb.append("不限");
                } else {
                    sb.append(conditions[i]);
                }
                if (i != conditions.length - 1) {
                    sb.append("_");
                }
            }
        } else {
            for (int i = 0; i < CONDITION_COUNT; i ++) {
                sb.append("不限");
                if (i != CONDITION_COUNT - 1) {
                    sb.append("_");
                }
            }
        }
        // Paging cursor: "0" asks for the first page, while MODE_ALT sends the paperId of the last
        // loaded paper. With nothing loaded yet, MODE_ALT also sends "0".
        String id = "0";
        if (mode == MODE_DEFAULT) {
            id = "0";
        } else if (compositions != null && !compositions.isEmpty()) {
            id = compositions.get(compositions.size() - 1).paperId;
        }
        NetworkManager2.getInstance().searchCompositions(key, sb.toString(), id, new VolleyCallbacks.ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                // The list state is restored before parsing, so the spinner goes away whether the
                // response succeeds, reports an error status, or fails to parse.
                switchState(STATE_LIST);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject meta = jsonObject.optJSONObject("meta");
                    // Success is only an explicit status of 0; a missing status reads as 1000 and
                    // takes the failure branch.
                    int status = meta.optInt("status", 1000);
                    if (status == 0) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONArray papers = data.optJSONArray("paper");
                        List<Paper> currentPapers =
                                Paper.parsePapers(papers);
                        if (currentPapers != null) {
                            onCompositionsLoaded(currentPapers, mode);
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
            public void onErrorResponse(VolleyError exception) {
                switchState(STATE_LIST);
                ToastUtils2.showShort("作文获取失败,请检查网络后重试");
            }
        });
        // Runs as soon as the request is queued, before any response; onCompositionsLoaded calls
        // it again once data arrives.
        compositionList.onRefreshComplete();
    }

    /**
     * Uses whatever text is in the search bar now, so filter changes and list pulls repeat the
     * latest keyword with the current conditions.
     */
    private void searchByKeyword(int mode) {
        String key = searchBar.getSearchStr();
        searchCompositions(key, conditionValues, mode);
    }

    private void onCompositionsLoaded(List<Paper> papers, int mode) {
        // Page one replaces the list and a later page appends to it. An empty later page sets
        // noMoreData and shows "没有更多了"; an empty first page shows no message and leaves the empty
        // view to refreshListView.
        if (mode == MODE_DEFAULT) {
            compositions.clear();
        }
        if (!papers.isEmpty()) {
            noMoreData = false;
            compositions.addAll(papers);
        } else {
            noMoreData = true;
            if (!compositions.isEmpty()) {
                ToastUtils2.showShort("没有更多了");
            }
        }
        refreshListView(mode);
        compositionList.onRefreshComplete();
    }

    private void resetConditionValues() {
        conditionValues = new String[3];
    }

    /**
     * Clears the in-memory list first so the history panel empties at once, then deletes the
     * stored rows.
     */
    private void clearHistory() {
        historyList.clear();
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
        AppDatabaseHelper.getDefaultInstance().clearCompositionSearchHistory();
    }

    private void hideKeyboard() {
        // Hides the keyboard only when some view has focus and is attached to a window, since
        // hideSoftInputFromWindow needs that view's window token.
        if (getCurrentFocus() != null &&
                getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void loadHistory() {
        CompositionHistoryEntity entity = new CompositionHistoryEntity();
        // Rows come newest first by search_time, and at most the first ten are kept. Example: 14
        // stored rows give the ten most recent.
        ArrayList entities = entity.queryList(this, new String[]{"search_history_content"}, null, null, "search_time DESC");
        historyList.clear();
        for (int i = 0; i < (entities.size() <= 10 ? entities.size(): 10); i++) {
            String content = ((CompositionHistoryEntity)entities.get(i)).search_history_content;
            if(TextUtils.equals(content, "null//") || TextUtils.equals(content, "NULL" + "//")){
                content = content.substring(0,4);
            }
            historyList.add(i,content);
        }
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Page one jumps back to the top; appended pages keep the scroll position. The empty view
     * replaces the list whenever the adapter reports no rows.
     */
    private void refreshListView(int mode) {
        if (compositionAdapter != null) {
            compositionAdapter.notifyDataSetChanged();
            if (mode == MODE_DEFAULT) {
                compositionList.getRefreshableView().setSelection(0);
            }
            if (compositionAdapter.getCount() == 0) {
                compositionList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                compositionList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows historyList plus one extra "clear" row at the end, but only when there is history.
     * Example: three entries give a count of 4, with positions 0 to 2 as view type 0 and position
     * 3 as type 1. With no entries the count is 0, so no clear row appears.
     */
    class SearchHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.isEmpty() ? 0 : historyList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the clear row; every earlier position maps to historyList at
            // the same index.
            return position == getCount() - 1 ? 1 : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Keyword rows reuse their views through the ViewHolder tag. The clear row is inflated
            // anew on each call and carries no holder.
            if (getItemViewType(position) == 0) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(ChineseCompositionSearchActivity.this)
                            .inflate(R.layout.layout_search_history_item, null, false);
                    holder = new ViewHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.search_history_item_tv);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textView.setText(historyList.get(position));
            } else {
                convertView = LayoutInflater.from(ChineseCompositionSearchActivity.this)
                        .inflate(R.layout.item_composition_history_clear, null, false);
            }
            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }
}
