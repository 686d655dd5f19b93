/*
 * Builds its own EditText and search TextView in code, with the box taking all the width the
 * button leaves. Both the button click and the keyboard's search action run search, which hands
 * the current raw text, untrimmed and possibly empty, to the listener if one is set.
 * setEditTextOnClickListener turns the box into a tap target so the bar can open another search
 * screen.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

/**
 * A search box with a search button; the button or the keyboard's search key passes the typed
 * text to the OnSearchListener.
 */
public class SearchBar extends LinearLayout {

    public interface OnSearchListener {
        void onSearch(String searchStr);
    }

    private final EditText editText;
    private final TextView searchButton;
    private OnSearchListener onSearchListener;

    public SearchBar(Context context) {
        this(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setId(R.id.ui_search_bar_edit);
        editText.setSingleLine(true);
        // Single-line plus the search IME action makes the keyboard show a search key, which
        // arrives at the editor action listener below.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        searchButton = new TextView(context);
        searchButton.setId(R.id.ui_search_bar_button);
        searchButton.setText(R.string.ui_search);
        searchButton.setGravity(Gravity.CENTER);
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter is matched only on ACTION_DOWN so one press does not search
                // twice. Returning true keeps the editor from handling the action further.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    private void search() {
        if (onSearchListener != null) {
            onSearchListener.onSearch(getSearchStr());
        }
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.onSearchListener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    public String getSearchStr() {
        return editText.getText().toString();
    }

    /**
     * Same value as getSearchStr.
     */
    public String getInputText() {
        return getSearchStr();
    }

    public void setSearchStr(String searchStr) {
        editText.setText(searchStr);
        if (searchStr != null) {
            // Puts the cursor after the last character so typing continues at the end.
            editText.setSelection(editText.getText().length());
        }
    }

    public void setEditHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * Makes the box a button: taps go to the listener (which opens the search screen) instead of
     * starting to type.
     */
    public void setEditTextOnClickListener(OnClickListener listener) {
        // Not focusable means a tap never puts the cursor or keyboard into the box, so the click
        // reaches the listener.
        editText.setFocusable(false);
        editText.setOnClickListener(listener);
    }
}
