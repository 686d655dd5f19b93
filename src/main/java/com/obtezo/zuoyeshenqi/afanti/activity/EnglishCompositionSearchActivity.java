/*
 * Runs the English composition search screen. A query can come from the search bar, a hot-search
 * tag or a history row. Each path saves the query to the history table, swaps the prepare layout
 * for the search-done layout and calls search. search sends the keyword, a grade string and a last
 * id through NetworkManager2. Parsed CompositionInfo pages then replace or extend the compositions
 * list shared with the result adapter. The grade popup writes gradeArgs[0] and persists the choice
 * in AppPreferences. onCreate must call initData before initViews, because initViews reads the
 * stored grade and hotQueries.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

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

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompositionInfo;
import unnamed.ResearchPaperItem;
import unnamed.MixedListAdapter;
import unnamed.MappedStringList;
import unnamed.NetworkManager2;
import unnamed.AppDatabaseHelper;
import unnamed.AppPreferences;
import unnamed.ToastUtils2;
import unnamed.EnglishCompositionHistoryEntity;
import unnamed.ConditionPopup;
import unnamed.HotSearchTextView;
import unnamed.VolleyCallbacks;

/**
 * The screen has two layers: STATE_PREPARE and STATE_SEARCH_DONE swap the outer layouts, while
 * STATE_LOADING and STATE_LIST swap the spinner and result list inside the search-done layout.
 */
public class EnglishCompositionSearchActivity extends BackActionBarActivity {

  // Corresponds to root layouts
  private static final int STATE_PREPARE = 1;
  /**
   * The four states take the values 1 to 4, and switchState branches on them.
   */
  private static final int STATE_SEARCH_DONE = STATE_PREPARE + 1;
  private static final int STATE_LOADING = STATE_SEARCH_DONE + 1;
  private static final int STATE_LIST = STATE_LOADING + 1;

  // View type in history ListView
  private static final int VIEW_TYPE_ITEM = 0;
  /**
   * Type of the single trailing row that clears history; every other history row is
   * VIEW_TYPE_ITEM.
   */
  private static final int VIEW_TYPE_CLEAR = VIEW_TYPE_ITEM + 1;

  /**
   * Mode 0 is a fresh search: it shows the loading view, sends last id "0" and clears the list.
   * This mode appends the next page instead.
   */
  private static final int MODE_LOAD_MORE = 1;

  private SearchBar searchBar;
  private TextView cancelView;

  private LinearLayout prepareLayout;
  private LinearLayout searchDoneLayout;
  private LoadingView loadingView;
  private CustomListView historyListView;
  private PullToRefreshListView resultListView;
  /**
   * Shared with resultAdapter, so changing it and then notifying the adapter updates the list; its
   * last element's id is the paging cursor.
   */
  private List<CompositionInfo> compositions;

  private MixedListAdapter resultAdapter;

  /**
   * Reset to false when a non-empty page arrives and set to true on an empty page or once an auto
   * load has been fired, so one scroll to the bottom starts only one load.
   */
  private boolean noMoreData; // indicate whether bottom of result list is reached.

  private HistoryAdapter historyAdapter = new HistoryAdapter();
  /**
   * Holds at most ten entries, newest first, as loaded by loadHistory.
   */
  private List<String> historyList = new ArrayList<>(); // history data source.
  private List<String> hotQueries = new ArrayList<>();
  private TextView emptyView;
  private LinearLayout hotSearchLayout;
  private LinearLayout hotSearchLayout2;

  // condition views
  private LinearLayout conditionLayout;
  private ConditionView gradeCondition;
  private ConditionPopup gradePopup;
  // grade condition
  private MappedStringList gradeOptions;
  private String gradeValue;
  private String gradeDisplay;
  // grade condition value
  private String[] gradeArgs = new String[1];

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_english_composition_search;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideActionBar();
    setStatusBarHoldView(findViewById(R.id.statusbar_composition));
    initData();
    initViews();
    showPrepare();
  }

  /**
   * 初始化数据
   */
  private void initData() {
    String[] list = getIntent().getStringArrayExtra("hot_query_list");
    hotQueries.addAll(Arrays.asList(list));

    loadHistory();

    // Both stored strings must be non-empty for initViews to restore the grade.
    gradeValue = AppPreferences.getInstance().getString("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_REALL", "");
    gradeDisplay = AppPreferences.getInstance().getString("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_DISPLAY", "");
  }

  /**
   * 创建热搜标签
   */
  private void buildHotSearchTags() {
    // Lays hot queries into at most two rows. Each tag counts its natural width plus 16dp for its
    // two 8dp margins, and a row ends once the running total reaches the screen width minus 20dp.
    // The tag that overflows row one is not added there; i stays on it, so row two starts with it.
    // Example: with 1080px width and 3px per dp the limit is 1020. Tags of 300px count 348 each,
    // so totals run 348, 696, 1044, and the third tag opens row two.
    int i;
    int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int firstRowWidth = 0;
    HotSearchTextView tagView;
    for (i = 0; i < hotQueries.size(); i++) {
      tagView = new HotSearchTextView(this);
      final String tagText = hotQueries.get(i);
      tagView.setText(tagText);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.leftMargin = ObtezoUtils.dpToPx(8);
      layoutParams.rightMargin = ObtezoUtils.dpToPx(8);
      tagView.setLayoutParams(layoutParams);
      // An UNSPECIFIED spec lets the unattached view report its natural width.
      tagView.measure(spec, spec);
      firstRowWidth += tagView.getMeasuredWidth() + ObtezoUtils.dpToPx(16);
      if (firstRowWidth >= (ObtezoUtils.getScreenWidth() - ObtezoUtils.dpToPx(20))) {
        break;
      }

      tagView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The text is set first because searchPage reads the keyword back from the search bar.
          searchBar.setSearchStr(tagText);
          searchPage(0);
          saveSearchHistory(tagText);
          switchState(STATE_SEARCH_DONE);
          hideKeyboard();
        }
      });
      hotSearchLayout.addView(tagView);
    }
    // When every tag fits, i equals the size and the empty second row is hidden.
    if (i != hotQueries.size()) {
      // the second row measures its width from zero
      int secondRowWidth = 0;
      int j;
      for (j = i; j < hotQueries.size(); j++) {
        tagView = new HotSearchTextView(this);
        final String tagText = hotQueries.get(j);
        tagView.setText(tagText);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = ObtezoUtils.dpToPx(8);
        layoutParams.rightMargin = ObtezoUtils.dpToPx(8);
        tagView.setLayoutParams(layoutParams);
        tagView.measure(spec, spec);
        secondRowWidth += tagView.getMeasuredWidth() + ObtezoUtils.dpToPx(16);
        if (secondRowWidth >= (ObtezoUtils.getScreenWidth() - ObtezoUtils.dpToPx(20))) {
          break;
        }

        tagView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            searchBar.setSearchStr(tagText);
            searchPage(0);
            saveSearchHistory(tagText);
            switchState(STATE_SEARCH_DONE);
            hideKeyboard();
          }
        });
        hotSearchLayout2.addView(tagView);
      }
    } else {
      hotSearchLayout2.setVisibility(View.GONE);
    }
  }

  /**
   * 初始化View
   */
  private void initViews() {
    prepareLayout = (LinearLayout) findViewById(R.id.layout_prepare);
    searchDoneLayout = (LinearLayout) findViewById(R.id.layout_search_done);
    loadingView = (LoadingView) findViewById(R.id.layout_loading);
    // Returning false hides the keyboard on touch-down while still passing the event on to the
    // result views.
    searchDoneLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          EnglishCompositionSearchActivity.this.hideKeyboard();
        }
        return false;
      }
    });

    hotSearchLayout = (LinearLayout) findViewById(R.id.layout_hot_search);
    hotSearchLayout2 = (LinearLayout) findViewById(R.id.layout_hot_search2);

    searchBar = (SearchBar) findViewById(R.id.search_bar);
    searchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
      @Override
      public void onSearch(String searchStr) {
        // A blank or whitespace-only query sends nothing; it only puts focus back on the bar.
        if (!TextUtils.isEmpty(searchStr.trim())) {
          search(searchStr, gradeArgs, 0);
          hideKeyboard();
          saveSearchHistory(searchStr);
          switchState(STATE_SEARCH_DONE);
        } else {
          searchBar.requestFocus();
        }
      }
    });

    cancelView = (TextView) findViewById(R.id.tvCancel);
    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideKeyboard();
        finish();
      }
    });

    // history list
    historyListView = (CustomListView) findViewById(R.id.search_history_list_view);
    historyListView.setAdapter(historyAdapter);
    historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last row is the clear row, so every other position indexes historyList directly.
        if (historyAdapter.getItemViewType(position) == VIEW_TYPE_CLEAR) {
          clearHistory();
        } else {
          search(historyList.get(position), gradeArgs, 0);
          searchBar.setSearchStr(historyList.get(position));
          saveSearchHistory(historyList.get(position));
          switchState(STATE_SEARCH_DONE);
          hideKeyboard();
        }
      }
    });

    CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.scroll_view_prepare);
    scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
      @Override
      public void onScrolled(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {
        hideKeyboard();
      }
    });
    // The same scroll view also gets a touch listener, so touch-down hides the keyboard even
    // before any scrolling.
    CustomScrollView scrollView2 = (CustomScrollView) findViewById(R.id.scroll_view_prepare);
    scrollView2.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          EnglishCompositionSearchActivity.this.hideKeyboard();
        }
        return false;
      }
    });

    // result list
    resultListView = (PullToRefreshListView) findViewById(R.id.ptr_composition_main_list);
    compositions = new ArrayList<>();
    resultAdapter = new MixedListAdapter(this, compositions);
    // Only pulling up from the end is enabled, and that gesture loads the next page.
    resultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    resultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        searchPage(0);
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        searchPage(MODE_LOAD_MORE);
      }
    });
    resultListView.setAdapter(resultAdapter);
    resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The refreshable list counts one extra leading row, so position 1 maps to
        // compositions[0]. Only ResearchPaperItem entries open the detail screen; other entries do
        // nothing.
        int headerOffset = 1;
        if (position - headerOffset < compositions.size() && compositions.get(position - headerOffset) instanceof ResearchPaperItem) {
          ResearchPaperItem item = (ResearchPaperItem) compositions.get(position - headerOffset);
          openCompositionDetail(item.id, item.url);
        }
      }
    });
    resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        //hide keyboard
        if (scrollState == 1) {
          hideKeyboard();
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reaching the end triggers an end refresh, which runs onPullUpToRefresh and loads more.
        // The flag is set at once so repeated onScroll calls do not fire again before a non-empty
        // page resets it.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
          if (!noMoreData) {
            resultListView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
            noMoreData = true;
          }
        }
      }
    });
    emptyView = (TextView) findViewById(R.id.tv_empty);

    // condition views
    conditionLayout = (LinearLayout) findViewById(R.id.layout_condition);
    gradeCondition = (ConditionView) findViewById(R.id.condition_grade);
    // Without both stored strings, the label stays "年级" and gradeArgs[0] stays null.
    if (!TextUtils.isEmpty(gradeDisplay) && !TextUtils.isEmpty(gradeValue)) {
      gradeCondition.setConditionName(gradeDisplay);
      gradeArgs[0] = gradeValue;
    } else {
      gradeCondition.setConditionName("年级");
    }
    gradeCondition.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping while this popup is open closes it. Otherwise the popup is refilled with the
        // options and the current selection, shown 3px below the condition bar, and the condition
        // is highlighted.
        if (gradePopup.isShowing() && gradePopup.getConditionType() == 0) {
          gradePopup.dismissPopup();
        } else {
          gradePopup.dismissPopup();
          gradePopup.setConditions(gradeOptions, gradeArgs[0]);
          gradePopup.setConditionType(0);
          gradePopup.showAsDropDown(conditionLayout, 0, 3);
          gradeCondition.setHighlightState();
        }
      }
    });
    // The click listener only reads gradePopup when tapped, so creating it here is early enough.
    initGradePopup();

    // hot tags
    buildHotSearchTags();
  }

  /**
   * 显示准备界面
   */
  private void showPrepare() {
    switchState(STATE_PREPARE);
  }

  /**
   * 打开作文详情
   *
   * @param compositionId
   */
  private void openCompositionDetail(String compositionId, String url) {
    Intent intent = new Intent(this, EnglishCompositionDetailActivity.class);
    intent.putExtra("composition_id", compositionId);
    intent.putExtra("composition_url", url);
    // Type 1 is passed to the detail screen together with the id and url.
    intent.putExtra("composition_type", 1);
    startActivity(intent);
  }

  /**
   * 初始化年级选择弹窗
   */
  private void initGradePopup() {
    // The option list is built only once, even if this method runs again.
    if (gradeOptions == null) {
      gradeOptions = new MappedStringList();
      gradeOptions.add("不限");
      gradeOptions.add("小学");
      gradeOptions.add("初中");
      gradeOptions.add("高中");
    }
    gradePopup = new ConditionPopup(this);
    gradePopup.setOnConditionSelectedListener(new ConditionPopup.OnConditionSelectListener() {
      @Override
      public void onConditionSelected(String conditionName, String condition, int conditionType) {
        switch (conditionType) {
          case 0:
            // The condition is stored before searchPage so the new search uses it. Choosing "不限"
            // removes both stored keys and clears the fields instead of saving, so the next launch
            // shows "年级". gradeArgs[0] keeps "不限", which search sends unchanged.
            gradeArgs[0] = condition;
            searchPage(0);
            if (!TextUtils.equals(condition, "不限")) {
              gradeCondition.setConditionName(conditionName);
              saveGradePref(conditionName, condition);
            } else {
              gradeCondition.setConditionName("年级");
              AppPreferences.getInstance().removeKey("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_DISPLAY").removeKey("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_REALL").applyChanges();
              gradeValue = "";
              gradeDisplay = "";
            }
            break;
          default:
            break;
        }
      }
    });
    gradePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        // Any dismissal, whether from a selection or an outside tap, returns the condition view to
        // normal.
        gradeCondition.setNormalState();
      }
    });
  }

  /**
   * 存储用户选择的年级
   * @param display
   * @param value
   */
  private void saveGradePref(String display, String value) {
    // Both keys are written in one chain and applied together, keeping the pair that initData
    // reads consistent.
    AppPreferences.getInstance().putString("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_DISPLAY", display).putString("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_REALL", value).applyChanges();
    this.gradeValue = value;
    this.gradeDisplay = display;
  }

  /**
   * 切换界面状态
   *
   * @param state 界面状态,具体有{@link EnglishCompositionSearchActivity#STATE_PREPARE},
   *              {@link EnglishCompositionSearchActivity#STATE_SEARCH_DONE},
   *              {@link EnglishCompositionSearchActivity#STATE_LOADING},
   *              {@link EnglishCompositionSearchActivity#STATE_LIST}
   */
  private void switchState(int state) {
    // Outer and inner states change different views, so callers can combine them. Example: search
    // switches to LOADING and the caller then switches to SEARCH_DONE.
    switch (state) {
      case STATE_PREPARE:
        prepareLayout.setVisibility(View.VISIBLE);
        searchDoneLayout.setVisibility(View.GONE);
        loadingView.stopLoading();
        break;
      case STATE_SEARCH_DONE:
        prepareLayout.setVisibility(View.GONE);
        searchDoneLayout.setVisibility(View.VISIBLE);
        break;
      case STATE_LOADING:
        loadingView.setVisibility(View.VISIBLE);
        resultListView.setVisibility(View.GONE);
        loadingView.startLoading();
        break;
      case STATE_LIST:
        loadingView.setVisibility(View.GONE);
        resultListView.setVisibility(View.VISIBLE);
        loadingView.stopLoading();
        break;
      default:
        break;
    }
  }

  /**
   * 保存搜索历史
   *
   * @param searchStr 搜索关键词
   */
  private void saveSearchHistory(String searchStr) {
    EnglishCompositionHistoryEntity entity = new EnglishCompositionHistoryEntity();
    // The strings "null" and "NULL" are stored with "//" appended, and loadHistory strips the
    // suffix when reading them back.
    if (TextUtils.equals(searchStr, "null") || TextUtils.equals(searchStr, "NULL")) {
      searchStr = searchStr + "//";
    }
    entity.search_history_content = searchStr;
    entity.search_time = System.currentTimeMillis();
    // only when update return 0 (when there is no such item in the table) can we insert
    if (entity.updateWhere("search_history_content=?", new String[]{searchStr}) == 0) {
      entity.insert();
    }
  }

  /**
   * 搜索作文
   *
   * @param searchStr 关键词
   * @param args  参数
   */
  private void search(String searchStr, String[] args, final int mode) {
    // Blank keywords leave the state and list untouched.
    if (!TextUtils.isEmpty(searchStr.trim())) {
      if (mode == 0) {
        switchState(STATE_LOADING);
      }

      // With a one-slot args array, the grade is that slot or "不限" when it is empty. A "_" goes
      // only between slots, so one slot never gets one. Example: {"初中"} gives "初中" and {null}
      // gives "不限". Other array shapes also give "不限".
      String grade = "";
      if (args != null && args.length == 1) {
        for (int i = 0; i < args.length; i++) {
          grade = grade + (TextUtils.isEmpty(args[i]) ? "不限" : args[i]);
          if (i != args.length - 1) {
            grade = grade + "_";
          }
        }
      } else {
        for (int i = 0; i < 1; i++) {
          grade = grade + "不限";
          if (i != 0) {
            grade = grade + "_";
          }
        }
      }

      // A fresh search starts from "0"; a load more sends the id of the last loaded item, or "0"
      // if nothing is loaded yet.
      String lastId = "0";
      if (mode == 0) {
        lastId = "0";
      } else {
        if (compositions != null && !compositions.isEmpty()) {
          lastId = compositions.get(compositions.size() - 1).id;
        }
      }

      VolleyCallbacks.ResponseListener<String> responseListener = new VolleyCallbacks.ResponseListener<String>() {
        @Override
        public void onResponse(String response) {
          // Only a fresh search put up the loading view, so only a fresh search takes it down.
          if (mode == 0) {
            switchState(STATE_LIST);
          }
          try {
            JSONObject responseObject = new JSONObject(response);
            // meta.status must be 0; a missing status reads as 1000 and is treated as a failure.
            if (responseObject.optJSONObject("meta").optInt("status", 1000) == 0) {
              // A null list changes nothing, while an empty list still counts as a page without
              // results.
              List<CompositionInfo> newCompositions = CompositionInfo.fromJsonArray(responseObject.optJSONObject("data").optJSONArray("paper"));
              if (newCompositions != null) {
                onResultsLoaded(newCompositions, mode);
              }
            } else {
              ToastUtils2.showShort("作文获取失败,请检查网络后重试");
            }
          } catch (JSONException e) {
            ToastUtils2.showShort("作文获取失败,请检查网络后重试");
          }
        }
      };

      VolleyCallbacks.ErrorListener errorListener = new VolleyCallbacks.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          if (mode == 0) {
            switchState(STATE_LIST);
          }
          ToastUtils2.showShort("作文获取失败,请检查网络后重试");
        }
      };
      NetworkManager2.getInstance().searchCompositionsEn(searchStr, grade, lastId, responseListener, errorListener);

      // The pull indicator is ended right after the request is sent, without waiting for the
      // response.
      resultListView.onRefreshComplete();
    }
  }

  /**
   * Always uses the current search bar text and the grade slot.
   */
  private void searchPage(int mode) {
    search(searchBar.getSearchStr(), gradeArgs, mode);
  }

  private void onResultsLoaded(List<CompositionInfo> newCompositions, int mode) {
    // A fresh search replaces the list and a load more appends to it. An empty page sets
    // noMoreData, but the "没有更多了" toast appears only when earlier results exist; an empty first
    // search shows emptyView instead.
    if (mode == 0) {
      compositions.clear();
    }
    if (!newCompositions.isEmpty()) {
      noMoreData = false;
      compositions.addAll(newCompositions);
    } else {
      noMoreData = true;
      if (!compositions.isEmpty()) {
        ToastUtils2.showShort("没有更多了");
      }
    }
    refreshResultView(mode);
    resultListView.onRefreshComplete();
  }

  private void resetGrade() {
    // The new array's single slot is null, which search sends as "不限".
    gradeArgs = new String[1];
  }

  /**
   * 清除历史记录.会同时清除数据库中存储的搜索历史记录.
   */
  private void clearHistory() {
    // Clears both the list in memory and the stored table, so the history stays empty after a
    // reload too.
    historyList.clear();
    if (historyAdapter != null) {
      historyAdapter.notifyDataSetChanged();
    }
    AppDatabaseHelper.getDefaultInstance().clearEnglishCompositionSearchHistory();
  }

  /**
   * 隐藏软键盘
   */
  private void hideKeyboard() {
    // The keyboard is hidden only when a focused view is attached to a window.
    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * 从数据库读取历史记录
   */
  private void loadHistory() {
    // Rows come back newest first and only the first ten are kept; 15 stored rows give 10 entries.
    EnglishCompositionHistoryEntity entity = new EnglishCompositionHistoryEntity();
    ArrayList entities = entity.queryList(EnglishCompositionSearchActivity.this, new String[]{"search_history_content"},
        null, null, "search_time DESC");
    historyList.clear();
    for (int i = 0; i < (entities.size() <= 10 ? entities.size() : 10); i++) {
      String item = ((EnglishCompositionHistoryEntity) (entities.get(i))).search_history_content;
      if (TextUtils.equals(item, "null//") || TextUtils.equals(item, "NULL//")) {
        // Keeping the first four characters turns "null//" back into "null".
        item = item.substring(0, 4);
      }

      historyList.add(i, item);
    }
    if (historyAdapter != null) {
      historyAdapter.notifyDataSetChanged();
    }
  }

  private void refreshResultView(int mode) {
    if (resultAdapter != null) {
      resultAdapter.notifyDataSetChanged();
      if (mode == 0) {
        // A fresh search scrolls back to the top; appended pages keep the current scroll position.
        resultListView.getRefreshableView().setSelection(0);
      }
      // With no items, the list is hidden and emptyView is shown.
      if (resultAdapter.getCount() == 0) {
        resultListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
      } else {
        resultListView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
      }
    }
  }

  // history list adapter.
  class HistoryAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // One extra row is the clear row. Example: three entries give four rows, with position 3 as
      // the clear row. An empty history shows no clear row.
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
    public int getItemViewType(int position) {
      // The last position is the clear row; getCount already includes it.
      return position == getCount() - 1 ? VIEW_TYPE_CLEAR : VIEW_TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (getItemViewType(position) == VIEW_TYPE_ITEM) {
        ViewHolder holder;
        if (convertView == null) {
          convertView = LayoutInflater.from(EnglishCompositionSearchActivity.this).inflate(R.layout.layout_search_history_item, null, false);
          holder = new ViewHolder();
          holder.textView = (TextView) (convertView.findViewById(R.id.search_history_item_tv));
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) (convertView.getTag());
        }
        holder.textView.setText(historyList.get(position));
      } else {
        // The clear row is inflated fresh on every call and gets no holder.
        convertView = LayoutInflater.from(EnglishCompositionSearchActivity.this).inflate(R.layout.item_composition_history_clear, null, false);
      }
      return convertView;
    }

    class ViewHolder {
      TextView textView;
    }
  }
}
