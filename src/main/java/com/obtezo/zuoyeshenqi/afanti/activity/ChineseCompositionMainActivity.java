/*
 * Shows the composition home screen: a collapsing header with a search bar, four category tags,
 * and a list of hot compositions loaded from the server. onCreate wires the views and then
 * requests the data. A loading view is shown until a successful response fills hotCompositions and
 * hotQueries and swaps in the normal layout. Scroll events drive adjustHeaderOnScroll, which
 * shrinks the header and raises the search bar through SearchBarMarginHelper while fading the
 * title, back button and right text. Taps lead to the detail, search, category and collection
 * screens, and the collection screen is opened only for logged-in users.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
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

import unnamed.AppLog;
import unnamed.CompositionListAdapter;
import unnamed.NetworkManager2;
import unnamed.Paper;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

public class ChineseCompositionMainActivity extends BackActionBarActivity implements View.OnClickListener {
    /**
     * The two values showState acts on; it ignores any other value.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_NORMAL = 2;
    /**
     * Limit for half the scroll distance, so the header is fully collapsed after 96 dp of
     * scrolling.
     */
    private static final int SCROLL_THRESHOLD = ObtezoUtils.dpToPx(48);

    private LoadingView loadingView;
    private LinearLayout normalLayout;
    private FrameLayout actionBarLayout;
    private ImageView backButton;
    private TextView titleText, rightText;

    private SearchBar searchBar;

    private SearchBarMarginHelper searchBarMargin;

    private CustomScrollView scrollView;

    private CustomListView hotListView;
    /**
     * The adapter is built on this same list and the list is filled in place, so new items show
     * after notifyDataSetChanged.
     */
    private List<Paper> hotCompositions;
    private CompositionListAdapter adapter;
    /**
     * Suggested search terms from the server. The list is empty until the hot list response
     * arrives, so a search tap before then passes an empty array.
     */
    private List<String> hotQueries = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chinese_composition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_composition));

        initViews();
        initData();
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        //确保进入界面时ScrollView在顶部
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
                adjustHeaderOnScroll(oldt, t);
            }
        });

        // The placeholder reserves 108 dp above the content, the header's expanded height, plus
        // the status bar height on API 19 and above. Existing params are reused so their other
        // attributes are kept, and new params are made only when none exist.
        View placeHolder = findViewById(R.id.place_holder);
        int holderHeight;
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            holderHeight = getStatusBarHeight() + ObtezoUtils.dpToPx(108);
        } else {
            holderHeight = ObtezoUtils.dpToPx(108);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) placeHolder.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holderHeight);
        }
        layoutParams.height = holderHeight;
        placeHolder.setLayoutParams(layoutParams);

        backButton = (ImageView) findViewById(R.id.ivBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.tvTitleC);
        rightText = (TextView) findViewById(R.id.tvRightTextC);
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users go to registration, and logged-in users open the collection
                // book.
                if (LeshangxueApplication.getGlobalContext().getLoginStatus() !=
                        ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                    startActivity(new Intent(ChineseCompositionMainActivity.this, RegisterActivity.class));
                } else {
                    startActivity(new Intent(ChineseCompositionMainActivity.this,
                            ChineseCompositionCollectionBookActivity.class));
                }
            }
        });


        searchBar = (SearchBar) findViewById(R.id.search_bar);
        searchBar.setEditTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChineseCompositionMainActivity.this, ChineseCompositionSearchActivity.class);
                // Copies hotQueries as they stand at tap time into a String array for the search
                // screen.
                intent.putExtra("hot_query_list",
                        hotQueries.toArray(new String[hotQueries.size()]));
                startActivity(intent);
            }
        });

        // Created after searchBar is looked up, because the helper captures the bar's layout
        // params in its constructor.
        searchBarMargin = new SearchBarMarginHelper(searchBar);

        hotListView = (CustomListView) findViewById(R.id.list_view_hot_composition);
        hotCompositions = new ArrayList<>();
        adapter = new CompositionListAdapter(this, hotCompositions);
        hotListView.setAdapter(adapter);
        hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used as an index into hotCompositions, the list the
                // adapter was built with, to pass that paper's id and url.
                openCompositionDetail(hotCompositions.get(position).paperId,hotCompositions.get(position).url);

            }
        });

        bindTagClicks();
    }

    private void bindTagClicks() {
        // All four tags share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.tag_1).setOnClickListener(this);
        findViewById(R.id.tag_2).setOnClickListener(this);
        findViewById(R.id.tag_3).setOnClickListener(this);
        findViewById(R.id.tag_4).setOnClickListener(this);
    }

    private void openCompositionDetail(String paperId,String paperUrl) {
        Intent intent = new Intent(this, ChineseCompositionDetailActivity.class);
        intent.putExtra("composition_id",paperId);
        intent.putExtra("composition_url",paperUrl);
        startActivity(intent);
    }

    /**
     * Uses three ranges of alphaPoint = scrollY / 2. Within [0, threshold], the search bar margin
     * and the header height drop one pixel per pixel. Below 0 they stay expanded, and above the
     * threshold they stay collapsed at 10 dp and 60 dp. Those values equal 58 - 48 and 108 - 48,
     * so the collapsed state meets the end of the sliding range. Example at 3 px per dp: the
     * threshold is 144, and scrollY 100 gives alphaPoint 50, margin 174 - 50 = 124 and height 324
     * - 50 = 274.
     */
    private void adjustHeaderOnScroll(int oldScrollY, int scrollY) {
        // Does nothing when the vertical position did not change.
        if (oldScrollY != scrollY) {
            AppLog.logWarning("TEST", "");
            int alphaPoint = scrollY / 2;
            if (alphaPoint <= SCROLL_THRESHOLD && alphaPoint >= 0) {
                searchBarMargin.setTopMargin(ObtezoUtils.dpToPx(58) - alphaPoint);

                // The height is changed on the existing params object, so requestLayout is needed
                // to apply it.
                actionBarLayout.getLayoutParams().height = (ObtezoUtils.dpToPx(108) - alphaPoint);
                actionBarLayout.requestLayout();
            } else if (alphaPoint < 0) {
                searchBarMargin.setTopMargin(ObtezoUtils.dpToPx(58));

                actionBarLayout.getLayoutParams().height = ObtezoUtils.dpToPx(108);
                actionBarLayout.requestLayout();
            } else {
                searchBarMargin.setTopMargin(ObtezoUtils.dpToPx(10));

                actionBarLayout.getLayoutParams().height = ObtezoUtils.dpToPx(60);
                actionBarLayout.requestLayout();
            }

            // Fraction of the collapse. Continuing the example, 50 / 144 ≈ 0.35 gives an alpha of
            // about 0.65. Alpha is set only on API 11 and above, where View.setAlpha exists, and
            // older versions only switch visibility.
            float alphaFactor = (float)alphaPoint / SCROLL_THRESHOLD;
            if (alphaFactor <= 1 && alphaFactor >= 0) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    titleText.setAlpha(1 - alphaFactor);
                }
                titleText.setVisibility(View.VISIBLE);

                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    backButton.setAlpha(1 - alphaFactor);
                }
                backButton.setVisibility(View.VISIBLE);

                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    rightText.setAlpha(1 - alphaFactor);
                }
                rightText.setVisibility(View.VISIBLE);

            } else if (alphaFactor < 0) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    titleText.setAlpha(1);
                }
                titleText.setVisibility(View.VISIBLE);

                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    backButton.setAlpha(1);
                }
                backButton.setVisibility(View.VISIBLE);

                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    rightText.setAlpha(1);
                }
                rightText.setVisibility(View.VISIBLE);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    titleText.setAlpha(0);
                }
                titleText.setVisibility(View.GONE);

                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    backButton.setAlpha(0);
                }
                backButton.setVisibility(View.GONE);

                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    rightText.setAlpha(0);
                }
                rightText.setVisibility(View.GONE);
            }
        }
    }

    private void initData() {
        // The loading view covers the content before the request starts, so the empty list is
        // never shown.
        showState(STATE_LOADING);
        requestHotCompositions();
    }

    private void showState(int state) {
        switch (state) {
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                loadingView.startLoading();
                break;

            case STATE_NORMAL:
                loadingView.setVisibility(View.GONE);
                normalLayout.setVisibility(View.VISIBLE);
                loadingView.stopLoading();
                break;

            default:
                break;
        }
    }

    private void requestHotCompositions() {
        // Only a status of 0 with a body that parses fully switches to the normal layout. Any
        // other status, any exception while parsing, or a network error leaves the loading view up
        // and shows a toast.
        NetworkManager2.getInstance().loadHotCompositions(new VolleyCallbacks.ResponseListener<String>() {
            @Override
            public void onResponse(String stringRep) {
                try {
                    JSONObject json = new JSONObject(stringRep);
                    JSONObject meta = json.optJSONObject("meta");
                    int status = meta.optInt("status", 1000);
                    if (status == 0) {
                        JSONObject data = json.optJSONObject("data");
                        List<Paper> papers = Paper.parsePapers(data.optJSONArray("hot_paper"));
                        if (papers != null && !papers.isEmpty()) {
                            // Papers are appended rather than replacing the list. initData is the
                            // only caller, so the list starts empty.
                            hotCompositions.addAll(papers);
                        }

                        JSONArray hotQueryArray = data.optJSONArray("hot_query");
                        // Cleared before refilling, so a repeated response does not duplicate the
                        // terms.
                        hotQueries.clear();
                        for (int i = 0; i < hotQueryArray.length(); ++i) {
                            hotQueries.add(hotQueryArray.getString(i));
                        }

                        // Called once both lists are updated and before the content is revealed.
                        adapter.notifyDataSetChanged();

                        showState(STATE_NORMAL);
                    } else {
                        ToastUtils2.showShort("热门文章获取失败,请检查网络后重试");
                    }
                } catch (Exception e) {
                    ToastUtils2.showShort("热门文章获取失败,请检查网络后重试");
                }
            }
        }, new VolleyCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils2.showShort("热门文章获取失败,请检查网络后重试");
            }
        });
    }

    @Override
    public void onClick(View view) {
        // One intent serves all tags. The ids map in reverse order, so tag_1 gets type 4 and tag_4
        // gets type 1. Any other id starts the activity without the extra.
        Intent intent = new Intent(this, ChineseSpecialCompositionActivity.class);

        switch (view.getId()) {
            case R.id.tag_1:
                intent.putExtra("composition_type", 4);
                break;

            case R.id.tag_2:
                intent.putExtra("composition_type", 3);
                break;

            case R.id.tag_3:
                intent.putExtra("composition_type", 2);
                break;

            case R.id.tag_4:
                intent.putExtra("composition_type", 1);
                break;

            default:
                break;
        }

        startActivity(intent);
    }

    /**
     * Keeps one layout params object for the search bar and reapplies it only when a margin
     * actually changes. This avoids a relayout on every scroll event that lands on the same value.
     */
    class SearchBarMarginHelper {
        private SearchBar searchBar;
        private FrameLayout.LayoutParams layoutParams;

        public SearchBarMarginHelper(SearchBar searchBar) {
            this.searchBar = searchBar;

            // The cast requires the search bar's parent to be a FrameLayout. When no params exist
            // yet, new ones are created, and the bar first gets them on the first margin change.
            layoutParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        public void setTopMargin(int topMargin) {
            // The comparison with the stored value stops unchanged margins from triggering
            // setLayoutParams again.
            if (topMargin != layoutParams.topMargin) {
                layoutParams.topMargin = topMargin;
                searchBar.setLayoutParams(layoutParams);
            }
        }

        public int getTopMargin() {
            return layoutParams.topMargin;
        }

        public void setLeftMargin(int leftMargin) {
            // Uses the same change check as setTopMargin, applied to the left margin.
            if (leftMargin != layoutParams.leftMargin) {
                layoutParams.leftMargin = leftMargin;
                searchBar.setLayoutParams(layoutParams);
            }
        }

        public void setRightMargin(int rightMargin) {
            if (rightMargin != layoutParams.rightMargin) {
                layoutParams.rightMargin = rightMargin;
                searchBar.setLayoutParams(layoutParams);
            }
        }

        public int getRightMargin() {
            return layoutParams.rightMargin;
        }
    }
}
