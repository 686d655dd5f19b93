/*
 * Shows an English dictionary home screen: a collapsing header with a search bar over a list of
 * past searches read from the local "dictionary.db" file. onCreate builds the views, opens the
 * database and builds the history adapter, then binds listeners. bindListeners uses the adapter,
 * so initDictionary must run first. onResume re-reads the history on every return and switches
 * between the list and an empty-state text. Scroll events drive onScrollChanged, which shrinks the
 * header and search bar margin and fades the top buttons. Tapping the search field or a history
 * row opens the search screen, and the last row clears the history.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.entity.EnglishWordEntity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CustomListView;
import com.obtezo.zuoyeshenqi.afanti.view.CustomScrollView;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

import java.util.List;

import unnamed.ExternalDbHelper;
import unnamed.SearchHistoryAdapter;

public class EnglishDictionaryActivity extends BackActionBarActivity {
    static private final String TAG = "EnglishDictionaryActivity";

    /**
     * 48dp in pixels; half the scroll offset is compared against it, so the header is fully
     * collapsed after about 96dp of scrolling.
     */
    static private final int scrollThreshold = ObtezoUtils.dpToPx(48);
    private CustomScrollView mScrollView;
    private LinearLayout mNormalLayout;
    private FrameLayout mActionBarLayout;
    private ImageView mBackBtn;
    private TextView mTitleView;
    private TextView mRightTextView;
    private SearchBar mSearchBar;

    /**
     * Keeps the search bar's layout params so each scroll step only changes the top margin.
     */
    private SearchBarMarginAdjuster mSearchBarAdjuster;

    private CustomListView mSearchedHistoryLv;
    private SearchHistoryAdapter mSearchedHistoryAdapter;
    private List<EnglishWordEntity> wordList;

    private TextView mEmptyView;

    private ExternalDbHelper mExternalDbHelper;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_english_dictionary_main;
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_composition));
        initViews();
        initDictionary();
        bindListeners();
        ObtezoUtils.reportAction("english_dictionary");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mScrollView.smoothScrollTo(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading the history again on each resume means words written to the database while
        // another screen was in front appear on return.
        wordList = mExternalDbHelper.getSearchHistory();
        // An empty history hides the list and shows the random hint text set in bindListeners.
        if(mSearchedHistoryAdapter != null && wordList.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mNormalLayout.setVisibility(View.VISIBLE);
            mSearchedHistoryAdapter.setWords(wordList);
            mSearchedHistoryAdapter.notifyDataSetChanged();
        } else {
            showEmptyView();
        }
    }

    private void initViews() {
        mNormalLayout = (LinearLayout)findViewById(R.id.layout_normal);
        mActionBarLayout = (FrameLayout)findViewById(R.id.layout_action_bar);
        mScrollView = (CustomScrollView)findViewById(R.id.scroll_view_normal);
        mSearchedHistoryLv = (CustomListView)findViewById(R.id.list_view_searched_history);
        mBackBtn = (ImageView)findViewById(R.id.ivBackBtn);
        mTitleView = (TextView)findViewById(R.id.tvTitleC);
        mRightTextView = (TextView)findViewById(R.id.tvRightTextC);
        mSearchBar = (SearchBar)findViewById(R.id.search_bar);
        mEmptyView = (TextView)findViewById(R.id.empty_view);

        // The placeholder reserves room for the expanded 108dp header. On API 19 and later the
        // status bar height is added, so with a 24dp status bar it is 132dp.
        View placeHolder = findViewById(R.id.place_holder);
        int searchBarSpace;
        if (Build.VERSION.SDK_INT >= 19)
            searchBarSpace = getStatusBarHeight() + ObtezoUtils.dpToPx(108);
        else
            searchBarSpace = ObtezoUtils.dpToPx(108);
        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams)placeHolder.getLayoutParams());
        // Layout params may not exist yet, so new ones are created; the height is set in both
        // cases.
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, searchBarSpace);
        }
        params.height = searchBarSpace;
        placeHolder.setLayoutParams(params);
        mSearchBar.setEditHint("请输入英语单词");
    }

    public void initDictionary() {
        mExternalDbHelper = new ExternalDbHelper(this, "dictionary.db");
        mSearchBarAdjuster = new SearchBarMarginAdjuster(mSearchBar);
        wordList = mExternalDbHelper.getSearchHistory();
        mSearchedHistoryAdapter = new SearchHistoryAdapter(this, wordList, SearchHistoryAdapter.MODE_HISTORY);
    }

    /**
     * While 0 <= semiT <= threshold, the search bar margin goes from 58dp down to 10dp and the
     * header from 108dp down to 60dp, both shrinking by semiT. Example: a 60dp scroll gives semiT =
     * 30dp, so the margin is 28dp and the header 78dp. Past the threshold they stay at 10dp/60dp.
     * A negative offset snaps back to 58dp/108dp.
     */
    private void onScrollChanged(int oldT, int newT) {
        if (oldT != newT) {
            // Halving the offset makes the header shrink at half the scroll speed.
            int semiT = newT / 2;
            // Offsets outside 0..threshold clamp to one end: a negative offset gives the expanded
            // size, and a large one gives the collapsed size.
            if (semiT > scrollThreshold || semiT < 0) {
                if(semiT < 0) {
                    mSearchBarAdjuster.setTopMargin(ObtezoUtils.dpToPx(58));
                    mActionBarLayout.getLayoutParams().height = ObtezoUtils.dpToPx(108);
                    mActionBarLayout.requestLayout();
                } else {
                    mSearchBarAdjuster.setTopMargin(ObtezoUtils.dpToPx(10));
                    mActionBarLayout.getLayoutParams().height = ObtezoUtils.dpToPx(60);
                    mActionBarLayout.requestLayout();
                }
            } else {
                // Subtracting the same semiT from both keeps the search bar and header moving
                // together.
                mSearchBarAdjuster.setTopMargin(ObtezoUtils.dpToPx(58) - semiT);
                mActionBarLayout.getLayoutParams().height = ObtezoUtils.dpToPx(108) - semiT;
                mActionBarLayout.requestLayout();
            }

            // alpha is the collapse fraction. For example, semiT = 24dp of 48dp gives 0.5, so the
            // buttons show at 50% opacity. Above 1 they are hidden, and below 0 they are fully
            // opaque.
            float alpha = (float)semiT / scrollThreshold;
            if(alpha <= 1.f && alpha >= 0.f) {
                // setAlpha exists only from API 11, so older devices only switch visibility.
                if (Build.VERSION.SDK_INT >= 11) mTitleView.setAlpha(1.f - alpha);
                mTitleView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 11) mBackBtn.setAlpha(1.f - alpha);
                mBackBtn.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 11) mRightTextView.setAlpha(1.f - alpha);
                mRightTextView.setVisibility(View.VISIBLE);
            } else if(alpha < 0.f) {
                if (Build.VERSION.SDK_INT >= 11) mTitleView.setAlpha(1.f);
                mTitleView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 11) mBackBtn.setAlpha(1.f);
                mBackBtn.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 11) mRightTextView.setAlpha(1.f);
                mRightTextView.setVisibility(View.VISIBLE);
            } else {
                if (Build.VERSION.SDK_INT >= 11) mTitleView.setAlpha(0.f);
                mTitleView.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 11) mBackBtn.setAlpha(0.f);
                mBackBtn.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 11) mRightTextView.setAlpha(0.f);
                mRightTextView.setVisibility(View.GONE);
            }
        }
    }

    private void bindListeners() {
        mSearchedHistoryLv.setAdapter(mSearchedHistoryAdapter);
        mScrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrolled(CustomScrollView scrollView, int x, int y, int lastX, int lastY) {
                // Passes the previous and new vertical offsets. onScrollChanged ignores events
                // where they are equal, such as horizontal-only scrolls.
                onScrollChanged(lastY, y);
            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EnglishDictionaryActivity.this.finish();
            }
        });

        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user who is not logged in is sent to registration; otherwise the
                // collected-words screen opens.
                if(LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                    EnglishDictionaryActivity.this.startActivity(new Intent(EnglishDictionaryActivity.this, RegisterActivity.class));
                } else {
                    EnglishDictionaryActivity.this.startActivity(new Intent(EnglishDictionaryActivity.this, EnglishDictionaryCollectionActivity.class));
                }
            }
        });

        mSearchBar.setEditTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EnglishDictionaryActivity.this, EnglishDictionarySearchActivity.class);
                EnglishDictionaryActivity.this.startActivity(intent);
            }
        });

        mSearchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        mSearchedHistoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps are ignored while the adapter holds no words.
                if(mSearchedHistoryAdapter.getWords().size() > 0) {
                    // the last row clears the search history
                    if(position == (mSearchedHistoryAdapter.getCount() -1)) {
                        resetWordList();
                    } else {
                        // Any other position indexes straight into the adapter's word list.
                        EnglishWordEntity entity = mSearchedHistoryAdapter.getWords().get(position);
                        openWordDetail(entity);
                    }
                }
            }
        });

        mEmptyView.setText(ObtezoUtils.randomHintText(2));
    }

    private void openWordDetail(EnglishWordEntity word) {
        Intent intent = new Intent(EnglishDictionaryActivity.this, EnglishDictionarySearchActivity.class);
        intent.putExtra("SEARCH_WORD", word);
        // If the search screen is already in the task, the activities above it are closed and it
        // is brought forward instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void resetWordList() {
        // The page scrolls back to the top first. Hiding the list and clearing the database run
        // 180 ms later, once the smooth scroll has started.
        mScrollView.smoothScrollTo(0, 0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EnglishDictionaryActivity.this.showEmptyView();
                mExternalDbHelper.clearSearchHistory();
            }
        }, 180);
    }

    /**
     * Only visibility changes here, and the adapter keeps its words. onResume shows the list again
     * when the database has history.
     */
    private void showEmptyView() {
        mNormalLayout.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the search bar's FrameLayout params so onScrollChanged can move its top margin.
     */
    class SearchBarMarginAdjuster {
        private SearchBar searchBar;
        private FrameLayout.LayoutParams params;

        public SearchBarMarginAdjuster(SearchBar searchBar) {
            this.searchBar = searchBar;
            // The cast requires the search bar's parent to be a FrameLayout; any other parent
            // throws ClassCastException.
            params = (FrameLayout.LayoutParams)searchBar.getLayoutParams();
            if(params == null) {
                // Newly created params are applied only on the first setTopMargin call.
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            }
        }

        public void setTopMargin(int marginTop) {
            // Scroll events in the clamped range repeat the same margin, so this skips a needless
            // layout request.
            if(marginTop == params.topMargin) {
                return;
            }
            params.topMargin = marginTop;
            searchBar.setLayoutParams(params);
        }
    }
}
