/*
 * Shows a one-time guide over the screen and closes it on a tap.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obtezo.toptutor.R;

import unnamed.PreferenceStore;

/**
 * 求助老师引导页: SeekTeacherActivity opens it on the paid path while "IS_SHOW_SEEK_HELP_GUIDE"
 * is false. Showing it once sets the flag; a tap anywhere closes it.
 */
public class SeekTeacherGuideActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seek_teacher_guide);
        // The flag is set when the guide is created, not when it is dismissed, so leaving with
        // back also counts as shown.
        PreferenceStore.getInstance().putBoolean("IS_SHOW_SEEK_HELP_GUIDE", true).applyChanges();
        findViewById(R.id.seek_teacher_guide_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
