/*
 * Home screen for English compositions: it shows a loading view, fetches hot compositions and hot
 * search queries, then swaps in the normal layout. As the scroll view moves, updateHeaderOnScroll
 * shrinks the header, lifts the search bar through SearchBarMarginHelper and fades the back
 * button, title and right text. The hot query list gathered by the load is handed to the search
 * screen. Taps open a composition's detail page, the collection screen or registration, or one of
 * two tag-based lists. onCreate builds every view before the load starts, because setViewState and
 * the load callbacks use those views.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CustomListView;
import com.obtezo.zuoyeshenqi.afanti.view.CustomScrollView;
import com.obtezo.zuoyeshenqi.afanti.view.LoadingView;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CompositionInfo;
import unnamed.MixedListAdapter;
import unnamed.NetworkManager2;
import unnamed.ResearchPaperItem;
import unnamed.TemplateItem;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

/**
 * 首页
 */
public class EnglishCompositionMainActivity extends BackActionBarActivity implements View.OnClickListener {

    /**
     * The two values setViewState understands; any other value changes nothing.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_NORMAL = 2;

    /**
     * Scroll distance, in pixels after halving, over which the header goes from fully expanded to
     * fully collapsed.
     */
    private static final int HEADER_SCROLL_RANGE = ObtezoUtils.dpToPx(48);

    // 根布局 ：加载中状态布局
    private LoadingView loadingView;
    // 根布局 ：正常状态布局
    private LinearLayout normalLayout;

    private FrameLayout actionBarLayout;
    private ImageView backButton;
    private TextView titleView;
    private TextView rightTextView;
    private SearchBar searchBar;
    /**
     * Wraps the search bar's layout params so margin changes only trigger a relayout when the
     * value really changes.
     */
    private SearchBarMarginHelper searchBarMargin;

    private CustomScrollView scrollView;
    private CustomListView hotListView;

    /**
     * Backs hotAdapter and is read directly by the item click listener, so list positions map
     * straight onto this list.
     */
    private List<CompositionInfo> hotItems;
    private MixedListAdapter hotAdapter;

    /**
     * Filled by loadHotPapers; if the search bar is tapped before the load finishes, the search
     * screen gets an empty array.
     */
    private List<String> hotQueries = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_english_composition_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();

        setStatusBarHoldView(findViewById(R.id.statusbar_composition));

        initViews();
        startLoadingHotPapers();
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starting at the top keeps the header in its expanded state, which fits the 108 dp
        // placeholder set in initViews.
        scrollView.scrollTo(0, 0);
    }

    private void initViews() {
        loadingView = (LoadingView) findViewById(R.id.layout_loading);
        normalLayout = (LinearLayout) findViewById(R.id.layout_normal);

        actionBarLayout = (FrameLayout) findViewById(R.id.layout_action_bar);

        scrollView = (CustomScrollView) findViewById(R.id.scroll_view_normal);
        scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrolled(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {
                updateHeaderOnScroll(oldt, t);
            }
        });

        // The placeholder keeps list content below the header: 108 dp matches the expanded header
        // height, and from SDK 19 the status bar height is added on top.
        View placeHolder = findViewById(R.id.place_holder);
        int placeHolderHeight;
        if (Build.VERSION.SDK_INT >= 19) {
            placeHolderHeight = getStatusBarHeight() + ObtezoUtils.dpToPx(108);
        } else {
            placeHolderHeight = ObtezoUtils.dpToPx(108);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) placeHolder.getLayoutParams();
        // If the view has no params yet, new ones are made here; the height is then set in both
        // cases.
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, placeHolderHeight);
        }
        layoutParams.height = placeHolderHeight;
        placeHolder.setLayoutParams(layoutParams);

        backButton = (ImageView) findViewById(R.id.ivBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tvTitleC);

        rightTextView = (TextView) findViewById(R.id.tvRightTextC);
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                    // Without a full login the user is sent to register and never reaches the
                    // collection screen.
                    startActivity(new Intent(EnglishCompositionMainActivity.this, RegisterActivity.class));
                } else {
                    startActivity(new Intent(EnglishCompositionMainActivity.this, EnglishCompositionCollectionActivity.class));
                }
            }
        });

        searchBar = (SearchBar) findViewById(R.id.search_bar);
        searchBar.setEditTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EnglishCompositionMainActivity.this, EnglishCompositionSearchActivity.class);
                // Hot queries travel as a String array under "hot_query_list".
                intent.putExtra("hot_query_list", hotQueries.toArray(new String[hotQueries.size()]));
                startActivity(intent);
            }
        });

        searchBarMargin = new SearchBarMarginHelper(searchBar);

        hotListView = (CustomListView) findViewById(R.id.list_view_hot_composition);
        hotItems = new ArrayList<>();
        hotAdapter = new MixedListAdapter(this, hotItems);
        hotListView.setAdapter(hotAdapter);
        hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only research-paper and template items open a detail page; a tap on any other
                // CompositionInfo subtype does nothing.
                CompositionInfo item = hotItems.get(position);
                if (item instanceof ResearchPaperItem) {
                    ResearchPaperItem paper = (ResearchPaperItem) item;
                    openDetail(paper.id, paper.url);
                } else if (item instanceof TemplateItem) {
                    TemplateItem template = (TemplateItem) item;
                    openDetail(template.id, template.url);
                }
            }
        });

        bindTagClicks();
    }

    private void bindTagClicks() {
        findViewById(R.id.tag_1).setOnClickListener(this);
        findViewById(R.id.tag_2).setOnClickListener(this);
    }

    /**
     * Every detail page opened from here is marked TYPE_DEFAULT.
     */
    private void openDetail(String compositionId, String compositionUrl) {
        Intent intent = new Intent(EnglishCompositionMainActivity.this, EnglishCompositionDetailActivity.class);
        intent.putExtra("composition_id", compositionId);
        intent.putExtra("composition_url", compositionUrl);
        intent.putExtra("composition_type", EnglishCompositionDetailActivity.TYPE_DEFAULT);
        startActivity(intent);
    }

    /**
     * Half the scroll offset drives the header. For semiT from 0 to HEADER_SCROLL_RANGE, the top
     * margin is 58 dp minus semiT and the header height 108 dp minus semiT, and the alpha is 1 −
     * semiT/range. For example, with a range of 96 px and t = 96, semiT is 48, the alpha is 0.5
     * and both sizes drop by 48 px. Outside that band the sizes snap to fixed values.
     */
    private void updateHeaderOnScroll(int oldt, int t) {
        // Events with no vertical change are skipped, so horizontal-only scrolls cause no
        // relayout.
        if (oldt != t) {
            // Integer division truncates toward zero: t = −1 gives 0 (still in range), while t =
            // −3 gives −1 (overscroll).
            int semiT = t / 2;
            if (semiT > HEADER_SCROLL_RANGE || semiT < 0) {
                // A negative offset pins the fully expanded sizes. Past the range, the collapsed
                // sizes 10 dp and 60 dp are used, which equal 58−48 and 108−48, the values the
                // in-range formula reaches at its limit.
                if (semiT < 0) {
                    searchBarMargin.setTopMargin(ObtezoUtils.dpToPx(58));
                    actionBarLayout.getLayoutParams().height = ObtezoUtils.dpToPx(108);
                    actionBarLayout.requestLayout();
                } else {
                    searchBarMargin.setTopMargin(ObtezoUtils.dpToPx(10));
                    actionBarLayout.getLayoutParams().height = ObtezoUtils.dpToPx(60);
                    actionBarLayout.requestLayout();
                }

                // Out of range, the alpha is either below 0 or above 1, so only the last two
                // branches below can run here: below 0 shows the controls fully opaque, and above
                // 1 hides them with GONE.
                float alpha = (float) semiT / HEADER_SCROLL_RANGE;
                if (alpha <= 1.0f && alpha >= 0) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        titleView.setAlpha(1 - alpha);
                    }
                    titleView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        backButton.setAlpha(1 - alpha);
                    }
                    backButton.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        rightTextView.setAlpha(1 - alpha);
                    }
                    rightTextView.setVisibility(View.VISIBLE);
                } else if (alpha < 0) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        titleView.setAlpha(1);
                    }
                    titleView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        backButton.setAlpha(1);
                    }
                    backButton.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        rightTextView.setAlpha(1);
                    }
                    rightTextView.setVisibility(View.VISIBLE);
                } else {
                    if (Build.VERSION.SDK_INT >= 11) {
                        titleView.setAlpha(0);
                    }
                    titleView.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        backButton.setAlpha(0);
                    }
                    backButton.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        rightTextView.setAlpha(0);
                    }
                    rightTextView.setVisibility(View.GONE);
                }
            } else {
                // Inside the band the alpha always lies in 0..1, so the first branch below is the
                // one that applies; at semiT equal to the range, the controls are visible but at
                // alpha 0.
                searchBarMargin.setTopMargin(ObtezoUtils.dpToPx(58) - semiT);
                actionBarLayout.getLayoutParams().height = ObtezoUtils.dpToPx(108) - semiT;
                actionBarLayout.requestLayout();

                float alpha = (float) semiT / HEADER_SCROLL_RANGE;
                if (alpha <= 1.0f && alpha >= 0) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        titleView.setAlpha(1 - alpha);
                    }
                    titleView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        backButton.setAlpha(1 - alpha);
                    }
                    backButton.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        rightTextView.setAlpha(1 - alpha);
                    }
                    rightTextView.setVisibility(View.VISIBLE);
                } else if (alpha < 0) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        titleView.setAlpha(1);
                    }
                    titleView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        backButton.setAlpha(1);
                    }
                    backButton.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        rightTextView.setAlpha(1);
                    }
                    rightTextView.setVisibility(View.VISIBLE);
                } else {
                    if (Build.VERSION.SDK_INT >= 11) {
                        titleView.setAlpha(0);
                    }
                    titleView.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        backButton.setAlpha(0);
                    }
                    backButton.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= 11) {
                        rightTextView.setAlpha(0);
                    }
                    rightTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The loading view must be shown before the request starts, because only a successful reply
     * switches to the normal layout.
     */
    private void startLoadingHotPapers() {
        setViewState(STATE_LOADING);
        loadHotPapers();
    }

    private void setViewState(int state) {
        switch (state) {
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                loadingView.startLoading();
                break;
            case STATE_NORMAL:
                loadingView.setVisibility(View.GONE);
                normalLayout.setVisibility(View.VISIBLE);
                // Stopping the loading animation keeps the hidden view from running on.
                loadingView.stopLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Succeeds only when meta.status is 0 (an absent status counts as 1000, a failure). New hot
     * papers are appended to hotItems, while hotQueries is cleared and refilled. On any failure
     * only a toast is shown, and the screen stays in the loading state with no retry here.
     */
    private void loadHotPapers() {
        NetworkManager2.getInstance().loadHotCompositionsEn(
                new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject metaJson = json.optJSONObject("meta");
                            if (metaJson.optInt("status", 1000) == 0) {
                                JSONObject dataJson = json.optJSONObject("data");

                                List<CompositionInfo> hotPapers = CompositionInfo.fromJsonArray(dataJson.optJSONArray("hot_paper"));
                                if (hotPapers != null && !hotPapers.isEmpty()) {
                                    hotItems.addAll(hotPapers);
                                }

                                JSONArray hotQueryJsonArray = dataJson.optJSONArray("hot_query");
                                hotQueries.clear();
                                // A missing hot_query array throws here; the catch below turns
                                // that into the failure toast, and the list is not refreshed.
                                for (int i = 0; i < hotQueryJsonArray.length(); i++) {
                                    hotQueries.add(hotQueryJsonArray.getString(i));
                                }

                                // The adapter is told about the new items before the normal layout
                                // is shown, so the list appears already filled.
                                hotAdapter.notifyDataSetChanged();
                                setViewState(STATE_NORMAL);
                            } else {
                                ToastUtils2.showShort("热门文章获取失败,请检查网络后重试");
                            }
                        } catch (Exception e) {
                            ToastUtils2.showShort("热门文章获取失败,请检查网络后重试");
                        }
                    }
                }, new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils2.showShort("热门文章获取失败,请检查网络后重试");
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        // Handles the two tag views bound in bindTagClicks. Any other view id keeps the default
        // special-composition screen.
        Intent intent = new Intent(this, EnglishSpecialCompositionActivity.class);
        switch (v.getId()) {
            case R.id.tag_1:
                intent = new Intent(this, EnglishTemplateListActivity.class);
                break;
            case R.id.tag_2:
                intent = new Intent(this, EnglishProverbActivity.class);
                break;
            default:
                break;
        }
        startActivity(intent);
    }

    /**
     * Holds one params object, taken from the search bar once (or newly made if it has none), and
     * changes it in place. Each setter reapplies it only when the margin actually differs, so
     * repeated scroll events with the same value cause no extra layout pass.
     */
    class SearchBarMarginHelper {

        private SearchBar searchBar;
        private FrameLayout.LayoutParams layoutParams;

        public SearchBarMarginHelper(SearchBar searchBar) {
            this.searchBar = searchBar;

            // The cast assumes the search bar sits inside a FrameLayout.
            layoutParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        public void setTopMargin(int margin) {
            // Equal values return at once, so calls on every scroll step do not each trigger a
            // relayout.
            if (margin != layoutParams.topMargin) {
                layoutParams.topMargin = margin;
                searchBar.setLayoutParams(layoutParams);
            }
        }

        public int getTopMargin() {
            return layoutParams.topMargin;
        }

        public void setLeftMargin(int margin) {
            if (margin != layoutParams.leftMargin) {
                layoutParams.leftMargin = margin;
                searchBar.setLayoutParams(layoutParams);
            }
        }

        public void setRightMargin(int margin) {
            if (margin != layoutParams.rightMargin) {
                layoutParams.rightMargin = margin;
                searchBar.setLayoutParams(layoutParams);
            }
        }

        public int getRightMargin() {
            return layoutParams.rightMargin;
        }
    }
}
