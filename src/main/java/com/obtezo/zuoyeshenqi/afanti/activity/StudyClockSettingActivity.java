/*
 * Shows a settings screen whose only action opens the feedback form; nothing is stored here.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtezo.toptutor.R;

/**
 * Settings of the study clock (ppuc channel): its one entry sends feedback about the clock
 * through FeedbackActivity as TYPE_STUDY_CLOCK.
 */
public class StudyClockSettingActivity extends BackActionBarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_study_clock_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("设置");
        findViewById(R.id.study_clock_setting_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StudyClockSettingActivity.this, FeedbackActivity.class);
                // intent_what carries the feedback type, so this key must match the one
                // FeedbackActivity looks up.
                intent.putExtra("intent_what", FeedbackActivity.TYPE_STUDY_CLOCK);
                startActivity(intent);
            }
        });
    }
}
