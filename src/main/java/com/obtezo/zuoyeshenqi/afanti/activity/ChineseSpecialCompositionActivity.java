/*
 * Shows a paged list of compositions for the category given by the "composition_type" extra,
 * filtered by a bar of drop-down conditions. initCompositionData must run before initViews,
 * because it fills conditionOptions and sizes selectedConditions, and initConditionBar builds one
 * ConditionView per key from them. A pick in the shared ConditionPopup writes
 * selectedConditions[index] and reloads from the first page. loadPapers joins the picks into one
 * "_"-separated string and pages by the last paper's id. onPapersLoaded and updateList then fill
 * the shared papers list and toggle the list, loading and empty views. For TYPE_EXCELLENT the
 * grade pick is kept in AppPreferences and restored on the next launch.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.obtezo.zuoyeshenqi.afanti.view.LoadingView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.CompositionListAdapter;
import unnamed.Paper;
import unnamed.ConditionPopup;
import unnamed.MappedStringList;
import unnamed.NetworkManager2;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

/**
 * Lists the compositions of one category, filtered by the selected conditions.
 */
public class ChineseSpecialCompositionActivity extends BackActionBarActivity {

    /**
     * Values of the "composition_type" extra: they pick the title and option set in
     * initCompositionData and are sent unchanged to loadSpecialPapers; any other value leaves the
     * condition bar empty.
     */
    public static final int TYPE_GAOKAO= 1;
    public static final int TYPE_ZHONGKAO = 2;
    public static final int TYPE_PRIMARY = 3;
    public static final int TYPE_EXCELLENT = 4;

    /**
     * REFRESH replaces the list and asks from id "0"; MORE appends and asks from the last loaded
     * paper's id.
     */
    private static final int LOAD_MODE_REFRESH = 0;
    private static final int LOAD_MODE_MORE = 1;

    /**
     * States handled by setViewState; loading hides the list, content hides the loading view.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_CONTENT = 2;

    private LoadingView loadingView;

    private PullToRefreshListView pullListView;
    private TextView emptyView;

    /**
     * The adapter is built over this list, and the code only changes it in place with clear and
     * addAll, never by assigning a new list.
     */
    private List<Paper> papers;
    private CompositionListAdapter adapter;

    private List<ConditionView> conditionViews = new ArrayList<ConditionView>();
    private ConditionPopup conditionPopup;

    /**
     * 刷新锁
     */
    private boolean loadingOrEnd = false;

    /**
     * Read once from the intent; it decides the options and whether the grade pick is persisted.
     */
    private int compositionType;

    /**
     * Insertion order matters: key i lines up with conditionViews index i, with
     * selectedConditions[i] and with segment i of the condition string.
     */
    private LinkedHashMap<String,MappedStringList> conditionOptions = new LinkedHashMap<String,MappedStringList>();
    /**
     * One entry per key; null means nothing picked yet and is sent as "不限".
     */
    private String[] selectedConditions;

    /**
     * Saved grade pick, value and label, read in initCompositionData; initConditionBar applies it
     * only for TYPE_EXCELLENT when both are non-empty.
     */
    private String gradeValue;
    private String gradeDisplay;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chinese_special_composition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: initViews reads conditionOptions and selectedConditions, and its first
        // load needs compositionType.
        initCompositionData();
        initViews();
    }

    private void initViews() {
        initConditionBar();

        pullListView = (PullToRefreshListView) findViewById(R.id.ptr_composition_main_list);

        papers = new ArrayList<Paper>();
        adapter = new CompositionListAdapter(this, papers);
        // Only pulling up from the end is enabled, so the pull-down callback below stays empty.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullListView.setAdapter(adapter);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPapers(LOAD_MODE_MORE);
            }
        });
        pullListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is on screen, e.g. first 5 + visible 6 >= total 11.
                // Setting loadingOrEnd stops repeated scroll events from starting more loads until
                // a load ends or the data runs out.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (loadMore && !loadingOrEnd) {
                    pullListView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
                    loadingOrEnd = true;
                }
            }
        });
        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are one ahead of papers indices; the check keeps a position past
                // the last paper from reaching get.
                if (position - 1 <papers.size()) {
                    openDetail(papers.get(position - 1).paperId, papers.get(position -1).url);
                }
            }
        });

        loadingView = (LoadingView) findViewById(R.id.layout_loading);
        emptyView = (TextView) findViewById(R.id.tv_empty);

        // First page with the initial conditions, which may include the restored grade.
        loadPapers(LOAD_MODE_REFRESH);

    }

    /**
     * 初始化条件信息，如年份和试卷
     */
    private void initConditionBar() {
        final LinearLayout conditionBar = ((LinearLayout) findViewById(R.id.layout_condition));

        // Keys copied in insertion order; index i is shared by the popup callback, the views and
        // selectedConditions.
        final String[] keys = new String[conditionOptions.keySet().size()];
        conditionOptions.keySet().toArray(keys);

        conditionPopup = new ConditionPopup(this);
        conditionPopup.setOnConditionSelectedListener(new ConditionPopup.OnConditionSelectListener() {

            @Override
            public void onConditionSelected(String name, String value, int index) {
                // "不限" means no filter. A real pick shows its label and, for the excellent grade,
                // is saved. A reset puts the key name back on the view and removes both stored
                // grade keys.
                if (!TextUtils.equals(value,"不限")) {
                    conditionViews.get(index).setConditionName(name);
                    if (compositionType == TYPE_EXCELLENT && TextUtils.equals(keys[index], "年级")) {
                        saveGradeSelection(name, value);
                    }
                } else {
                    conditionViews.get(index).setConditionName(keys[index]);
                    AppPreferences.getInstance()
                            .removeKey("SP_FIRST_CHINESE_COMPOSITION_MEIWEN_GRADE_DISPLAY")
                            .removeKey("SP_FIRST_CHINESE_COMPOSITION_MEIWEN_GRADE_REALL")
                            .applyChanges();
                    gradeValue = "";
                    gradeDisplay = "";
                }
                // The raw value is stored even when it is "不限", and the list reloads from the
                // first page.
                selectedConditions[index] = value;
                loadPapers(LOAD_MODE_REFRESH);
            }
        });
        conditionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // The popup does not track which view opened it, so every view is reset on
                // dismiss.
                for (int i = 0; i < conditionViews.size(); ++i) {
                    conditionViews.get(i).setNormalState();
                }
            }

        });

        for (int i = 0; i < keys.length; ++i) {

            final ConditionView conditionView = new ConditionView(this);
            // The saved grade is restored only for TYPE_EXCELLENT and only when both the label and
            // the value were saved.
            if (compositionType == TYPE_EXCELLENT
                    && TextUtils.equals(keys[i], "年级")
                    && !TextUtils.isEmpty(gradeDisplay) && !TextUtils.isEmpty(gradeValue)) {
                conditionView.setConditionName(gradeDisplay);
                selectedConditions[i] = gradeValue;
            } else {
                conditionView.setConditionName(keys[i]);
            }
            conditionView.setGravity(Gravity.CENTER);
            // Zero width with weight 1 makes every condition view share the bar's width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            conditionBar.addView(conditionView,params);
            final int index = i;
            final String key = keys[i];
            conditionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the condition that is already open closes it. Otherwise any open
                    // popup is closed, refilled with this key's options and current pick, tagged
                    // with the index so the callback can map back, then shown 3 px below the bar.
                    if (conditionPopup.isShowing() && conditionPopup.getConditionType() == index) {
                        conditionPopup.dismissPopup();
                    } else {
                        conditionPopup.dismissPopup();
                        conditionPopup.setConditions(conditionOptions.get(key), selectedConditions[index]);
                        conditionPopup.setConditionType(index);
                        conditionPopup.showAsDropDown(conditionBar, 0, 3);
                        conditionView.setHighlightState();
                    }
                }
            });
            conditionViews.add(conditionView);

            // Dividers go only between views, so n conditions get n - 1 one-dp dividers.
            if (i < keys.length - 1) {
                View dividerView = new View(this);
                dividerView.setBackgroundColor(Color.parseColor("#EDEFF1"));
                conditionBar.addView(dividerView, new LinearLayout.LayoutParams(ObtezoUtils.dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    private void initCompositionData() {
        // A missing extra falls back to 1, TYPE_GAOKAO.
        compositionType = getIntent().getIntExtra("composition_type", 1);
        switch (compositionType) {
            case TYPE_GAOKAO:
                setActionBarAsBack("高考满分作文");
                MappedStringList year = new MappedStringList();
                year.add("不限");
                year.add("2016");
                year.add("2015");
                year.add("2014");
                year.add("2013");
                year.add("2012");
                year.add("2011");
                year.add("2010");
                conditionOptions.put("年份", year);

                MappedStringList paper = new MappedStringList();
                paper.add("不限");
                paper.add("全国卷");
                paper.addWithLabel("全国I卷","全国卷1");
                paper.addWithLabel("全国II卷","全国卷2");
                paper.addWithLabel("全国III卷","全国卷3");
                paper.add("新课标卷");
                paper.addWithLabel("新课标I卷","新课标1");
                paper.addWithLabel("新课标II卷","新课标2");
                paper.add("安徽卷");
                paper.add("北京卷");
                paper.add("重庆卷");
                paper.add("福建卷");
                paper.add("广东卷");
                paper.add("广西卷");
                paper.add("湖北卷");
                paper.add("湖南卷");
                paper.add("江苏卷");
                paper.add("江西卷");
                paper.add("辽宁卷");
                paper.add("山东卷");
                paper.add("上海卷");
                paper.add("四川卷");
                paper.add("天津卷");
                paper.add("浙江卷");
                conditionOptions.put("试卷", paper);
                break;
            case TYPE_ZHONGKAO:
                setActionBarAsBack("中考满分作文");

                MappedStringList style = new MappedStringList();
                style.add("不限");
                style.add("写人");
                style.add("叙事");
                style.add("写景");
                style.add("状物");
                style.add("议论文");
                style.add("读后感");
                style.add("散文");
                style.add("说明文");
                style.add("应用文");
                style.add("书信");
                style.add("日记");
                style.add("小说");
                style.add("其他");
                conditionOptions.put("体裁", style);

                MappedStringList words = new MappedStringList();
                words.add("不限");
                words.addWithLabel("200以下","0-200");
                words.add("200-400");
                words.add("400-600");
                words.add("600-800");
                words.addWithLabel("800以上","800");
                conditionOptions.put("字数",words);
                break;
            case TYPE_PRIMARY:
                setActionBarAsBack("小学优秀作文");
                MappedStringList grade = new MappedStringList();
                grade.add("不限");
                grade.add("一年级");
                grade.add("二年级");
                grade.add("三年级");
                grade.add("四年级");
                grade.add("五年级");
                grade.add("六年级");
                conditionOptions.put("年级",grade);

                MappedStringList genre = new MappedStringList();
                genre.add("不限");
                genre.add("写人");
                genre.add("叙事");
                genre.add("写景");
                genre.add("状物");
                genre.add("议论文");
                genre.add("读后感");
                genre.add("散文");
                genre.add("说明文");
                genre.add("应用文");
                genre.add("书信");
                genre.add("日记");
                genre.add("小说");
                genre.add("其他");
                conditionOptions.put("体裁", genre);

                MappedStringList wordNum = new MappedStringList();
                wordNum.add("不限");
                wordNum.addWithLabel("200以下","0-200");
                wordNum.add("200-400");
                wordNum.add("400-600");
                wordNum.add("600-800");
                wordNum.addWithLabel("800以上","800");
                conditionOptions.put("字数",wordNum);
                break;
            case TYPE_EXCELLENT:
                setActionBarAsBack("优质美文");
                MappedStringList excellentGrade = new MappedStringList();
                excellentGrade.add("不限");
                excellentGrade.add("小学");
                excellentGrade.add("初中");
                excellentGrade.add("高中");
                conditionOptions.put("年级",excellentGrade);

                MappedStringList excellentGenre = new MappedStringList();
                excellentGenre.add("不限");
                excellentGenre.add("写人");
                excellentGenre.add("叙事");
                excellentGenre.add("写景");
                excellentGenre.add("状物");
                excellentGenre.add("议论文");
                excellentGenre.add("读后感");
                excellentGenre.add("散文");
                excellentGenre.add("说明文");
                excellentGenre.add("应用文");
                excellentGenre.add("书信");
                excellentGenre.add("日记");
                excellentGenre.add("小说");
                excellentGenre.add("其他");
                conditionOptions.put("体裁", excellentGenre);

                MappedStringList excellentWordNum = new MappedStringList();
                excellentWordNum.add("不限");
                excellentWordNum.addWithLabel("200以下","0-200");
                excellentWordNum.add("200-400");
                excellentWordNum.add("400-600");
                excellentWordNum.add("600-800");
                excellentWordNum.addWithLabel("800以上","800");
                conditionOptions.put("字数",excellentWordNum);
                break;
                default:
                    break;
        }
        // Sized after the switch so it matches the number of keys, and starts all null. The grade
        // preferences are read for every type but used only for TYPE_EXCELLENT.
        selectedConditions = new String[conditionOptions.keySet().size()];
        gradeValue = AppPreferences.getInstance().getString("SP_FIRST_CHINESE_COMPOSITION_MEIWEN_GRADE_REALL", "");
        gradeDisplay = AppPreferences.getInstance().getString("SP_FIRST_CHINESE_COMPOSITION_MEIWEN_GRADE_DISPLAY", "");
    }

    /**
     * Persists the label and the value together, and mirrors them in the fields used by this
     * screen.
     */
    private void saveGradeSelection(String name, String value){
        AppPreferences.getInstance()
                .putString("SP_FIRST_CHINESE_COMPOSITION_MEIWEN_GRADE_DISPLAY", name)
                .putString("SP_FIRST_CHINESE_COMPOSITION_MEIWEN_GRADE_REALL", value)
                .applyChanges();
        gradeValue = value;
        gradeDisplay = name;
    }

    private void loadPapers(final int mode) {
        if (mode == LOAD_MODE_REFRESH) {
            // Only a refresh covers the list with the loading view; loading more keeps the list
            // visible.
            setViewState(STATE_LOADING);
        }
        // The cursor is "0" for a refresh or an empty list; for more it is the last paper's
        // paperId.
        String id = "0";
        if (!(mode == LOAD_MODE_REFRESH) && !papers.isEmpty()) {
            if (mode == LOAD_MODE_MORE) {
                id = papers.get(papers.size() - 1).paperId;
            }
        }
        String condition = "";
        // Joins the picks with "_", with "不限" for unset entries: {null, "2015"} gives "不限_2015".
        // No keys gives "".
        for (int i = 0; i < selectedConditions.length; ++i) {
            if (TextUtils.isEmpty(selectedConditions[i])) {
                condition += "不限";
            } else {
                condition += selectedConditions[i];
            }
            if (i < selectedConditions.length - 1) {
                condition += "_";
            }
        }
        NetworkManager2.getInstance().loadSpecialPapers(compositionType, condition, id, new VolleyCallbacks.ResponseListener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject metaData = json.optJSONObject("meta");
                    // A missing status defaults to 1000, so only an explicit status of 0 counts as
                    // success.
                    if (metaData.optInt("status",1000) == 0) {
                        JSONObject data = json.optJSONObject("data");
                        List<Paper> list = Paper.parsePapers(data.optJSONArray("paper"));
                        // A null parse result leaves the list and views unchanged.
                        if (list != null) {
                            onPapersLoaded(list,mode);
                        }
                    } else {
                        ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                    }
                } catch (JSONException e) {
                    ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                    // Releasing the lock lets scrolling start another load after a parse or
                    // network failure.
                    loadingOrEnd = false;
                    updateList(mode);
                }
            }

        }, new VolleyCallbacks.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils2.showShort("作文获取失败,请检查网络后重试");
                loadingOrEnd = false;
                updateList(mode);
            }
        });
        // Runs as soon as the request is queued, before any reply; onPapersLoaded calls it again
        // when data arrives.
        pullListView.onRefreshComplete();
    }

    /**
     * An empty page sets loadingOrEnd so scrolling stops asking for more. The "没有更多了" toast
     * appears only when papers are already shown, so an empty first result just shows the empty
     * view.
     */
    private void onPapersLoaded(List<Paper> list, int mode) {
        if (mode == LOAD_MODE_REFRESH) {
            papers.clear();
        }

        if (!list.isEmpty()) {
            loadingOrEnd = false;
            papers.addAll(list);
        } else {
            loadingOrEnd = true;
            if (!papers.isEmpty()) {
                ToastUtils2.showShort("没有更多了");
            }
        }
        updateList(mode);
        pullListView.onRefreshComplete();
    }

    /**
     * Ends the loading state and jumps to the top after a refresh. An empty adapter swaps the list
     * for emptyView.
     */
    private void updateList(int mode) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            setViewState(STATE_CONTENT);
            if (mode == LOAD_MODE_REFRESH) {
                pullListView.getRefreshableView().setSelection(0);
            }
            if (adapter.getCount() == 0) {
                pullListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                pullListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The detail screen gets the paper's id and url as extras.
     */
    private void openDetail(String id,String url) {
        Intent intent = new Intent(this, ChineseCompositionDetailActivity.class);
        intent.putExtra("composition_id", id);
        intent.putExtra("composition_url", url);
        startActivity(intent);
    }

    /**
     * Starting or stopping the loading animation goes with its visibility; other values do
     * nothing.
     */
    private void setViewState(int state) {
        switch (state) {
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                pullListView.setVisibility(View.GONE);
                loadingView.startLoading();
                break;
            case STATE_CONTENT:
                loadingView.setVisibility(View.GONE);
                pullListView.setVisibility(View.VISIBLE);
                loadingView.stopLoading();
                break;
            default:
                break;
        }
    }

}
