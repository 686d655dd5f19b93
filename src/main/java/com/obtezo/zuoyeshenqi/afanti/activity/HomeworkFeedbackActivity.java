/*
 * Collects feedback on a homework book through three toggle options and a free-text field, and
 * sends it as a form request to the homework feedback endpoint. Each toggle flips its own flag and
 * restyles its view, and updateSubmitState uses the flags and the text together to enable or
 * disable submit. Submitting encodes the chosen options as a comma-terminated code list and posts
 * it with the trimmed text and the book id. FeedbackCallback closes the screen on a status-0 reply
 * and shows a failure toast otherwise.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.ApiResult;
import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

public class HomeworkFeedbackActivity extends BackActionBarActivity{

    private CheckedTextView blurredOption;
    private CheckedTextView fragmentOption;
    private CheckedTextView wrongOption;
    private EditText suggestionsInput;
    private TextView suggestionsCount;
    private Button submitButton;
    /**
     * Taken from the book_id extra; it is 0 when the extra is missing.
     */
    private long bookId;

    /**
     * Selection flags read by both updateSubmitState and the submit handler; updateOption makes
     * each view's checked state match its flag.
     */
    private boolean wrongChecked = false;
    private boolean fragmentChecked = false;
    private boolean blurredChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("问题、反馈");
        bookId = getIntent().getLongExtra("book_id", 0);
        initViews();
        bindListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_homework_feedback;
    }

    private void initViews() {
        blurredOption = (CheckedTextView) findViewById(R.id.bt_blurred);
        fragmentOption = (CheckedTextView) findViewById(R.id.bt_fragment);
        wrongOption = (CheckedTextView) findViewById(R.id.bt_wrong);
        suggestionsInput = (EditText) findViewById(R.id.et_suggestions);
        suggestionsCount = (TextView) findViewById(R.id.tv_suggestions_max_size);
        submitButton = (Button) findViewById(R.id.bt_submit);
    }

    private int[] location = new int[2];
    private void bindListeners() {
        blurredOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blurredChecked = !blurredChecked;
                updateOption(blurredOption, blurredChecked);
            }
        });

        fragmentOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentChecked = !fragmentChecked;
                updateOption(fragmentOption, fragmentChecked);
            }
        });

        wrongOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wrongChecked = !wrongChecked;
                updateOption(wrongOption, wrongChecked);
            }
        });

        suggestionsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    shouldInputMethodUp();
                }
            }
        });

        suggestionsInput.addTextChangedListener(new TextWatcher() {

            // Read once from an integer resource when the watcher is created.
            int maxSize = getResources().getInteger(R.integer.edit_max_size);
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Past maxSize the counter and submit state keep their last values. With a max of
                // 200, for example, 12 characters show 12/200.
                if(s.length() <= maxSize) {
                    suggestionsCount.setText(String.format("%d/" + maxSize, s.length()));
                    updateSubmitState();
                }

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each chosen option adds its code and a comma in a fixed order: all three give
                // 1,2,3, and none gives an empty string, which is still sent as the feedback
                // param.
                StringBuilder reason = new StringBuilder();
                if (blurredChecked) {
                    reason.append(1);
                    reason.append(",");
                }
                if (fragmentChecked) {
                    reason.append(2);
                    reason.append(",");
                }
                if (wrongChecked) {
                    reason.append(3);
                    reason.append(",");
                }
                // The text is trimmed here, but updateSubmitState tests the untrimmed text, so
                // whitespace alone enables submit and sends an empty others value.
                FormRequest request = new FormRequest.Builder().setUrl(ObtezoUtils.BASE_URL + "/homework/feedback/").putParam("feedback", reason.toString())
                        .putParam("others", suggestionsInput.getEditableText().toString().trim()).putLongParam("book_id", bookId).setListeners(new FeedbackCallback()).build();
                // The request is queued on the shared network manager, and its reply reaches
                // FeedbackCallback.
                NetworkManager.getInstance().addRequest(request);
            }
        });
    }

    class FeedbackCallback extends GenericVolleyListener<String> {

        @Override
        public void onError(VolleyError volleyError) {
            ToastUtils2.showShort("反馈失败");
        }

        @Override
        public void onSuccess(String response) {
            // Only a parsed meta with status 0 counts as success; a null parse result or any other
            // status shows the failure toast and keeps the screen open.
            ApiResult result = ResponseDecoder.parseMeta(response);
            if(result != null && result.getStatus() == 0) {
                ToastUtils2.showShort("谢谢反馈");
                finish();
            } else {
                ToastUtils2.showShort("反馈失败");
            }
        }

    }

    private void updateOption(CheckedTextView option, boolean isChecked) {
        option.setChecked(isChecked);
        if(isChecked) {
            option.setBackgroundResource(R.drawable.shape_homework_feedback_text_checked_bg);
        } else {
            option.setBackgroundResource(R.drawable.shape_follow_bg_gray);
        }
        // Each toggle rechecks the submit button, so unchecking the last option while the text is
        // empty disables it again.
        updateSubmitState();
    }

    private void updateSubmitState( ) {
        if(blurredChecked || fragmentChecked || wrongChecked || !TextUtils.isEmpty(suggestionsInput.getEditableText().toString())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

}
