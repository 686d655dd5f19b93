/*
 * Collects feedback on an answer: the user may pick one of four problem options, type a
 * suggestion, or both. Submit is enabled while at least one of these is present.
 * AnswerFeedbackSubmitter gets this activity as both its data source (getTags, getContent) and its
 * callback, and submitFeedback is called with the image_search_id and answer_id extras. On success
 * the result text is returned under FEEDBACK_INFO and the screen closes; on failure the button is
 * re-enabled.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.AnswerFeedbackSubmitter;
import unnamed.TouchHitUtils;

public class AnswerFeedbackActivity extends BackActionBarActivity implements AnswerFeedbackSubmitter
        .FeedbackSource, AnswerFeedbackSubmitter.FeedbackCallback {

    private AnswerFeedbackSubmitter feedbackPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldInputMethodUp();
        feedbackPresenter = new AnswerFeedbackSubmitter(this, this, this);
        initViews();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_answer_feedback;
    }

    private TextView sizeCounter;
    private Button answerWrongButton, questionWrongButton, layoutWrongButton, detailWrongButton;
    private Button submitButton;
    private EditText suggestionInput;
    /**
     * Maps each option button id to its selected flag and code. The submitter reads it through
     * getTags, and onSelectItem changes the same FeedbackOption objects.
     */
    private HashMap<Integer, FeedbackOption> optionStates = new HashMap<Integer,
            FeedbackOption>(4);

    /**
     * Screen position of the input, read once in initViews. onTouchEvent uses it to decide whether
     * a press landed inside the input.
     */
    private int[] inputLocation = new int[2];

    private void initViews() {
        hideActionBar();
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("答案反馈");

        sizeCounter = (TextView) findViewById(R.id.suggtions_max_size);

        suggestionInput = (EditText) findViewById(R.id.suggtions);
        suggestionInput.addTextChangedListener(new TextWatcher() {

            // Read once, when the watcher is created.
            int maxSize = getResources().getInteger(R.integer.edit_max_size);

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Past maxSize, the counter and flags are left as they were. With maxSize 200 and
                // 15 characters the counter shows "15/200".
                if (s.length() <= maxSize) {
                    sizeCounter.setText(String.format("%d/" + maxSize, s.length()));
                    contentEmpty = s.length() == 0;
                    updateSubmitEnabled();
                }
            }
        });

        submitButton = (Button) findViewById(R.id.submit);
        questionWrongButton = (Button) findViewById(R.id.question_wrong);
        answerWrongButton = (Button) findViewById(R.id.answer_wrong);
        detailWrongButton = (Button) findViewById(R.id.detail_wrong);
        layoutWrongButton = (Button) findViewById(R.id.layout_wrong);

        View statusbar = findViewById(R.id.statusbar_standard_header);
        setStatusBarHoldView(statusbar);

        suggestionInput.getLocationOnScreen(inputLocation);

        optionStates.put(R.id.question_wrong, new FeedbackOption(false, 5));
        optionStates.put(R.id.answer_wrong, new FeedbackOption(false, 2));
        optionStates.put(R.id.detail_wrong, new FeedbackOption(false, 6));
        optionStates.put(R.id.layout_wrong, new FeedbackOption(false, 7));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled and relabelled until onSubmitSuccess or onSubmitFailed
                // runs. image_search_id arrives as a string and is parsed to long here; a missing
                // or non-numeric extra throws.
                submitButton.setEnabled(false);
                submitButton.setText("反馈提交中...");
                long imageSearchId = Long.valueOf(getIntent().getStringExtra("image_search_id"));
                String answerId = getIntent().getStringExtra("answer_id");
                feedbackPresenter.submitFeedback(imageSearchId, answerId);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press outside the input hides the keyboard and consumes the event. Presses inside the
        // input, and every other action, get the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!TouchHitUtils.isPointInRect(inputLocation, suggestionInput.getWidth(),
                    suggestionInput.getHeight(), event)) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(suggestionInput.getWindowToken(), 0);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public HashMap<Integer, FeedbackOption> getTags() {
        return optionStates;
    }

    @Override
    public CharSequence getContent() {
        return suggestionInput.getText();
    }

    /**
     * Submit is enabled unless both flags are true, so either text or a chosen option is enough.
     */
    private boolean contentEmpty = true, noOptionSelected = true;

    private void updateSubmitEnabled() {
        submitButton.setEnabled(!(contentEmpty & noOptionSelected));
    }

    /**
     * Option clicks act as a single choice that can be toggled off: any other selected option is
     * first reset to gray, then the tapped one flips. With answer_wrong selected, tapping
     * question_wrong selects only question_wrong, while tapping answer_wrong again leaves none
     * selected. v must be one of the four ids in optionStates.
     */
    public void onSelectItem(View v) {
        for (Map.Entry<Integer, FeedbackOption> option : optionStates.entrySet()) {
            FeedbackOption current = option.getValue();
            if (current.selected && option.getKey() != v.getId()) {
                Button unSelected = (Button) findViewById(option.getKey());
                unSelected.setTextColor(getResources().getColor(R.color
                        .answer_feedback_selection_btn));
                unSelected.setBackgroundResource(R.drawable.shape_follow_bg_gray);
                current.selected = !current.selected;
            }
        }
        FeedbackOption option = optionStates.get(v.getId());
        option.selected = !option.selected;
        if (option.selected) {
            ((Button) v).setTextColor(getResources().getColor(R.color.teachers_item_math));
            v.setBackgroundResource(R.drawable.shape_follow_bg_yellow);
        } else {
            ((Button) v).setTextColor(getResources().getColor(R.color.answer_feedback_selection_btn));
            v.setBackgroundResource(R.drawable.shape_follow_bg_gray);
        }
        optionStates.put(v.getId(), option);
        // Stops at the first selected option; noneFlag stays true only if every option is
        // unselected.
        boolean noneFlag = true;
        for (Map.Entry<Integer, FeedbackOption> entry : optionStates.entrySet()) {
            if (!entry.getValue().selected) {
                noneFlag = true;
            } else {
                //有一个被选中 直接退出
                noneFlag = false;
                break;
            }
        }
        noOptionSelected = noneFlag;
        updateSubmitEnabled();
    }

    @Override
    public void onBack(View v) {
        finish();
    }

    @Override
    public void onSubmitSuccess(String resultString) {
        // Locks all inputs before returning the result text to the caller.
        submitButton.setText("已反馈");
        questionWrongButton.setEnabled(false);
        answerWrongButton.setEnabled(false);
        detailWrongButton.setEnabled(false);
        layoutWrongButton.setEnabled(false);
        suggestionInput.setEnabled(false);
        setResult(RESULT_OK, new Intent().putExtra("FEEDBACK_INFO", resultString));
        finish();
    }

    @Override
    public void onSubmitFailed(String resultString) {
        submitButton.setText("提交反馈");
        submitButton.setEnabled(true);
    }

    /**
     * Holds an option's selected flag and its code. Both are public and mutable, because the
     * activity and the submitter work on them directly.
     */
    public static class FeedbackOption {
        public boolean selected = false;
        public int code;

        public FeedbackOption(boolean defaultState, int code) {
            this.selected = defaultState;
            this.code = code;
        }
    }

    public static final int FEEDBACK_REQUEST_CODE = 1;
}
