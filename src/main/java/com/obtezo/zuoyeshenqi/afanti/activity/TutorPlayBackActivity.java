/*
 * Takes a tutoring record ID typed by the user and opens WhiteBoardBookingPlaybackActivity for it,
 * passing the parsed integer as the "tutor_record_id" extra.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obtezo.toptutor.R;

import android.support.annotation.NonNull;
import unnamed.ToastUtil;

public class TutorPlayBackActivity extends BackActionBarActivity {
    private EditText tutorIdInput;

    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("查看辅导回放");
        tutorIdInput = (EditText) findViewById(R.id.input_tutor_id);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tutor_play_back;
    }

    public void onClickSubmit(View view) {
        // trim() makes input of only spaces count as empty in the check below.
        String tutorId = tutorIdInput.getText().toString().trim();

        if (TextUtils.isEmpty(tutorId)) {
            ToastUtil.showShort("请输入辅导ID！");
            return;
        }

        int tutorRecordId;
        try {
            // Input that is not a plain decimal int, such as "12a" or "3000000000" (above
            // Integer.MAX_VALUE), gets the same prompt as empty input, and nothing is launched.
            tutorRecordId = Integer.parseInt(tutorId);
        } catch (NumberFormatException e) {
            ToastUtil.showShort("请输入辅导ID！");
            return;
        }

        Intent intent = new Intent(this, WhiteBoardBookingPlaybackActivity.class);
        intent.putExtra("tutor_record_id", tutorRecordId);
        startActivity(intent);
    }
}
