/*
 * Shows the confirmation screen after a feedback or refund request succeeds. It picks the title,
 * icon, messages and contact section from the "type" extra. onCreate reads the type before calling
 * initViews, which binds the views and then applies the type, so resultType must be set first.
 * Both phone number views share one listener that opens the dialer with the customer service
 * number taken from resources.
 */
package com.obtezo.zuoyeshenqi.afanti.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;

/**
 * Description: the result page for user's feedback and returns application
 */
public class ResultActivity extends BackActionBarActivity{
    /**
     * Holds WBFeedBackActivity.TYPE_FEEDBACK or TYPE_RETURNS. Any other value leaves the title,
     * icon, texts and both contact sections exactly as the layout defines them.
     */
    private int resultType;
    private ImageView statusIcon;
    private TextView telephoneText;
    private TextView telephone2Text;
    private TextView timeText;
    private TextView statusText;
    private LinearLayout feedbackContactLayout;
    private LinearLayout returnsContactLayout;
    /**
     * Loaded from resources in initViews. The click listener reads it only after that, because
     * clicks cannot arrive before the views are bound.
     */
    private String serviceTelephone;

    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent calIntent = new Intent();
            calIntent.setAction(Intent.ACTION_DIAL);
            // ACTION_DIAL only puts the number into the dialer; the user still has to place the
            // call.
            calIntent.setData(Uri.parse("tel:" + serviceTelephone));
            startActivity(calIntent);
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to the feedback variant.
        resultType = getIntent().getIntExtra("type", WBFeedBackActivity.TYPE_FEEDBACK);
        if (resultType == WBFeedBackActivity.TYPE_FEEDBACK) {
            setActionBarAsBack("反馈结果");
        } else if (resultType == WBFeedBackActivity.TYPE_RETURNS) {
            setActionBarAsBack("申请退费结果");
        }

        initViews();
        initData();
    }

    private void initViews() {
        statusIcon = (ImageView) findViewById(R.id.result_status_icon);
        telephoneText = (TextView) findViewById(R.id.result_telephone);
        telephone2Text = (TextView) findViewById(R.id.result_telephone2);
        timeText = (TextView) findViewById(R.id.result_time);
        statusText = (TextView) findViewById(R.id.result_status);
        feedbackContactLayout = (LinearLayout) findViewById(R.id.feedback_contact_method);
        returnsContactLayout = (LinearLayout) findViewById(R.id.returns_contact_method);

        serviceTelephone = getResources().getString(R.string.customer_service_tel);

        telephoneText.setOnClickListener(callClickListener);
        telephone2Text.setOnClickListener(callClickListener);
        
        // Only one contact section is made visible, the one matching the request type. The
        // promised contact time differs: three working days for feedback, one for refunds.
        if (resultType == WBFeedBackActivity.TYPE_FEEDBACK) {
            statusIcon.setImageResource(R.drawable.result_feedback_ok);
            statusText.setText("     提交成功！");
            timeText.setText("工作人员将在3个工作日内联系您");
            feedbackContactLayout.setVisibility(View.VISIBLE);
        } else if (resultType == WBFeedBackActivity.TYPE_RETURNS) {
            statusIcon.setImageResource(R.drawable.result_returns_ok);
            statusText.setText("  申请退费成功");
            timeText.setText("工作人员将在1个工作日内联系您");
            returnsContactLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {

    }
}
