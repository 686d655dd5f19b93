/*
 * Lets the user search for a homework book by grade, subject and optional book and publisher
 * names, then passes the query to the search result screen. The filter view owns the grade and
 * subject choices, and this activity reads them only when search is tapped. A history link opens
 * the same result screen in its history mode.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.Analytics;
import unnamed.GradeSubjectFilter;
import unnamed.ToastUtils2;

public class HomeworkManualSearchActivity extends BackActionBarActivity {
    /**
     * Built in onCreate over the filter_view layout; its getGrade and getSubject supply the two
     * required fields.
     */
    GradeSubjectFilter mFilterView;
    private Button searchButton;
    private EditText bookNameInput;
    private EditText publishInput;
    private TextView historyText;

    private String pendingGrade;
    private String pendingSubject;

    private String pendingBookName;
    private String pendingPublish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("手动搜索");
        View root = findViewById(R.id.filter_view);
        mFilterView = new GradeSubjectFilter(this, root);
        searchButton = (Button) findViewById(R.id.bt_homework_manual_search);
        bookNameInput = (EditText) findViewById(R.id.et_book_name);
        publishInput = (EditText) findViewById(R.id.et_publish);
        historyText = (TextView) findViewById(R.id.tv_manual_history);
        // The history label's string resource goes through Html.fromHtml, so any markup in it is
        // rendered.
        historyText.setText(Html.fromHtml(getResources().getString(R.string.homework_manual_history)));
        bindListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_homework_manual_search;
    }

    private void bindListeners() {
        historyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.startPageByName("history_click", HomeworkManualSearchActivity.this);
                // TYPE_HISTORY opens the history list, the same as the history icon on the barcode
                // screen.
                startActivity(new Intent(HomeworkManualSearchActivity.this, HomeworkSearchResultActivity.class)
                        .putExtra(HomeworkSearchResultActivity.EXTRA_ACTIVITY_TYPE, HomeworkSearchResultActivity.TYPE_HISTORY));
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Grade is checked before subject, so with both missing only the grade toast
                // shows, and no intent starts until both are set.
                if(TextUtils.isEmpty(mFilterView.getGrade())) {
                    ToastUtils2.showShort("请选择年级");
                } else if(TextUtils.isEmpty(mFilterView.getSubject())) {
                    ToastUtils2.showShort("请选择学科");
                } else {
                    Analytics.startPageByName("search_click", null);
                    Intent intent = new Intent(HomeworkManualSearchActivity.this, HomeworkSearchResultActivity.class);
                    // TYPE_SEARCH with search_type 2 marks a manual search. The barcode screen sends
                    // search_type 1.
                    intent.putExtra(HomeworkSearchResultActivity.EXTRA_ACTIVITY_TYPE, HomeworkSearchResultActivity.TYPE_SEARCH);
                    intent.putExtra("search_type", 2);
                    intent.putExtra("grade", mFilterView.getGrade());
                    intent.putExtra("subject", mFilterView.getSubject());

                    // Book and publisher names are optional and are passed as getTrimmedText
                    // returns them, with no emptiness check.
                    intent.putExtra("book_name", ObtezoUtils.getTrimmedText(bookNameInput));
                    intent.putExtra("publish_name", ObtezoUtils.getTrimmedText(publishInput));
                    startActivity(intent);
                }

            }
        });
        
    }

}
