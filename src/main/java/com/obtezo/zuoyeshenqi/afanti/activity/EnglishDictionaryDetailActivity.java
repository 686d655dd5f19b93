/*
 * Shows a word's explanation in a WebView under a search bar prefilled with the "SEARCH_WORD"
 * string extra. onCreate reads the extra, then looks up the views, then binds listeners that need
 * both. Tapping the search bar or the cancel text closes the screen. The page URL comes from a
 * string resource and does not include the word.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

public class EnglishDictionaryDetailActivity extends BackActionBarActivity {
    private SearchBar searchBar;
    private TextView cancelView;
    private WebView explainWebView;
    private String searchWord;
    private Context activityContext;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_english_dictionary_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_composition));
        activityContext = this;
        // Must run before bindListeners, which copies searchWord into the search bar.
        loadSearchWord();
        initViews();
        bindListeners();
    }

    public void loadSearchWord() {
        // searchWord is null when the intent has no string extra under this key.
        searchWord = getIntent().getStringExtra("SEARCH_WORD");
    }

    private void bindListeners() {
        searchBar.setSearchStr(searchWord);

        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchBar.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ObtezoUtils.loadWebUrl(explainWebView, getString(R.string.dictionary_detail_url));
    }

    public void initViews() {
        searchBar = (SearchBar) findViewById(R.id.search_bar);
        explainWebView = (WebView) findViewById(R.id.wv_word_explain);
        cancelView = (TextView) findViewById(R.id.tvCancel);
    }

    /**
     * Acts only when a focused view with a window token exists, because hideSoftInputFromWindow
     * needs that token.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
