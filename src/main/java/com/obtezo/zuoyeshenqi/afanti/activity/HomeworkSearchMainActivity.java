/*
 * Entry screen for homework search by barcode, with links to manual search, the history list and
 * back. The action bar is hidden and a status-bar placeholder view is registered in its place. The
 * search button follows the barcode field's length. A one-time tips dialog, gated by the persisted
 * BAR_TIPS_SHOW preference, catches the first touch on that field.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.Analytics;
import unnamed.AppPreferences;

public class HomeworkSearchMainActivity extends BackActionBarActivity {
    private EditText barCodeInput;
    private Button searchButton;
    private TextView manualSearchText;
    private TextView backText;
    private ImageView historyIcon;
    private Dialog barCodeTipsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        initViews();
        bindListeners();
        setStatusBarHoldView(findViewById(R.id.statusbar_standard_header));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_homework_search_main;
    }

    private void initViews() {
        barCodeInput = (EditText) findViewById(R.id.et_bar_code);
        searchButton = (Button) findViewById(R.id.bt_search);
        manualSearchText = (TextView) findViewById(R.id.tv_manual_search);
        backText = (TextView) findViewById(R.id.tv_homework_back);
        historyIcon = (ImageView) findViewById(R.id.iv_homework_history);
        manualSearchText.setText(Html.fromHtml(getResources().getString(R.string.homework_manual_search)));
    }

    private void bindListeners() {
        barCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled only at six or more characters: five keep it disabled and six enable it.
                // The length counts spaces, while the barcode sent is trimmed.
                if (s.length() > 5) {
                    searchButton.setEnabled(true);
                } else {
                    searchButton.setEnabled(false);
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.startPageByName("number_search_click", null);
                Intent intent = new Intent(HomeworkSearchMainActivity.this, HomeworkSearchResultActivity.class);
                // The trimmed barcode is the only query value sent to the result screen.
                intent.putExtra("bar_code", ObtezoUtils.getTrimmedText(barCodeInput));
                intent.putExtra("search_type", 1);
                // TYPE_SEARCH with search_type 1 marks a barcode search.
                intent.putExtra(HomeworkSearchResultActivity.EXTRA_ACTIVITY_TYPE, HomeworkSearchResultActivity.TYPE_SEARCH);
                startActivity(intent);
            }
        });

        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back link only finishes this activity.
                finish();
            }
        });
        historyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.startPageByName("history_click", HomeworkSearchMainActivity.this);
                // TYPE_HISTORY opens the history list.
                startActivity(new Intent(HomeworkSearchMainActivity.this, HomeworkSearchResultActivity.class)
                        .putExtra(HomeworkSearchResultActivity.EXTRA_ACTIVITY_TYPE, HomeworkSearchResultActivity.TYPE_HISTORY));
            }
        });
        manualSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.startPageByName("try_manual_search_click", null);
                startActivity(new Intent(HomeworkSearchMainActivity.this, HomeworkManualSearchActivity.class));
            }
        });

        barCodeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The preference defaults to true, so the first touch before it is ever written
                // shows the tips.
                if (AppPreferences.getInstance().getBoolean("BAR_TIPS_SHOW", true)) {
                    // Cleared before the dialog opens, so the tips appear only once, and the later
                    // events of the same gesture already read false and reach the field.
                    AppPreferences.getInstance().putBoolean("BAR_TIPS_SHOW", false).applyChanges();
                    showBarCodeTips();
                    // Consuming this first event keeps that touch from reaching the field while
                    // the tips open.
                    return true;
                }
                return false;
            }
        });
    }

    private void showBarCodeTips() {
        // A new dialog is built on each call; the preference gate keeps this to a single call
        // unless the stored value is reset.
        barCodeTipsDialog = new Dialog(this, R.style.CustomDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View barCodeTipsDialogView = inflater.inflate(R.layout.dialog_bar_code_tips, null);
        barCodeTipsDialog.setContentView(barCodeTipsDialogView);

        Button dialogTipsButton = (Button) barCodeTipsDialogView.findViewById(R.id.bt_bar_code_tips);
        dialogTipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The showing check means a tap that arrives after the dialog has closed does
                // nothing.
                if (barCodeTipsDialog != null && barCodeTipsDialog.isShowing()) {
                    barCodeTipsDialog.dismiss();
                }
            }
        });
        barCodeTipsDialog.show();
    }

}
