/*
 * Collects plain feedback, complaints or study-clock feedback on one screen, chosen by the
 * intent_what extra (default TYPE_FEEDBACK). That type sets the title, the hint and whether the
 * bottom row is shown. The submit button is enabled only while the text box is non-empty, and the
 * phone text opens a call dialog. Submitting checks the network, sends the text together with the
 * record_id extra without waiting for a reply, thanks the user and finishes.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import unnamed.CustomerServiceDialog;
import unnamed.NetworkUtil;
import unnamed.NetworkManager2;
import unnamed.ToastUtil;

public class FeedbackActivity extends BackActionBarActivity {
    /**
     * 反馈提交
     */
    public static final int TYPE_FEEDBACK = 1;

    /**
     * 投诉提交
     */
    public static final int TYPE_COMPLAINT = 2;
    /**
     * Study-clock feedback goes through the same request as plain feedback, with its text prefixed
     * by studyClock_.
     */
    public static final int TYPE_STUDY_CLOCK = 3;

    private EditText feedbackEdit;
    private Button submitButton;
    private LinearLayout bottomLayout;

    private int feedbackType;
    private TextView phoneText;
    /**
     * Sent with every submission; it is -1 when the launch intent carries no record_id.
     */
    private int recordId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();
        initViews();
        // A type other than the three constants sets no title and leaves the bottom row as the
        // layout defines it; pressing submit then does nothing.
        switch (feedbackType) {
            case TYPE_FEEDBACK:
                setActionBarAsBack("反馈");
                bottomLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_COMPLAINT:
                setActionBarAsBack("投诉");
                feedbackEdit.setHint("哪里用得不爽的,快点告诉我,小神龙给你做主!");
                bottomLayout.setVisibility(View.GONE);
                break;
            case TYPE_STUDY_CLOCK:
                setActionBarAsBack("反馈");
                bottomLayout.setVisibility(View.VISIBLE);
                break;
        }
        initListeners();
        // Sets the initial enabled state, because the text watcher fires only on later edits.
        updateSubmitState();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feedback;
    }

    private void readIntentExtras() {
        feedbackType = getIntent().getIntExtra("intent_what", TYPE_FEEDBACK);
        recordId = getIntent().getIntExtra("record_id", -1);
    }

    private void initViews() {
        feedbackEdit = (EditText) findViewById(R.id.etFeedbackFeedback);
        submitButton = (Button) findViewById(R.id.btFeedbackSubmit);
        bottomLayout = (LinearLayout) findViewById(R.id.feedback_bottom_layout);
        phoneText = (TextView) findViewById(R.id.tv_phone);
    }

    private void initListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string counts as missing; text made only of spaces is accepted and
                // sent.
                if (feedbackEdit.getText() == null || feedbackEdit.getText().toString().equals("")) {
                    ToastUtil.showShort("您还没有留下您的宝贵意见");
                } else {
                    switch (feedbackType) {
                        case TYPE_FEEDBACK:
                            submitFeedback();
                            break;
                        case TYPE_COMPLAINT:
                            submitComplaint();
                            break;
                        case TYPE_STUDY_CLOCK:
                            submitStudyClock();
                            break;
                    }
                }
            }
        });

        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerServiceDialog.showCallDialog(FeedbackActivity.this);
            }
        });
    }

    /**
     * 提交反馈
     */
    private void submitFeedback() {
        // If the network check fails, nothing is sent and the screen stays open. Otherwise the
        // thank-you toast and finish follow right after the request is issued, whatever its
        // result.
        if (NetworkUtil.checkNetworkOrToast()) {
            sendFeedback(feedbackEdit.getText().toString());
            ToastUtil.showLong("非常感谢您的宝贵意见！");
            finish();
        }
    }

    private void submitStudyClock() {
        if (NetworkUtil.checkNetworkOrToast()) {
            sendFeedback("studyClock_" + feedbackEdit.getText().toString());
            ToastUtil.showLong("非常感谢您的宝贵意见！");
            finish();
        }
    }

    private void sendFeedback(String content) {
        // No response listener is passed, so the callers here can't tell whether the upload
        // succeeded.
        NetworkManager2.getInstance().submitUserFeedback(content, null, recordId);
    }

    /**
     * 提交投诉
     */
    private void submitComplaint() {
        if (NetworkUtil.checkNetworkOrToast()) {
            sendFeedback(feedbackEdit.getText().toString());
            ToastUtil.showLong("提交成功,感谢您的反馈.");
            finish();
        }
    }

    private void updateSubmitState() {
        if (feedbackEdit.getText() == null || feedbackEdit.getText().toString().equals("")) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }
}
