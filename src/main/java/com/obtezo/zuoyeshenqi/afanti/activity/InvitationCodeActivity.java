package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtezo.toptutor.R;

public class InvitationCodeActivity extends BackActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("填写邀请码");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_invitationcode;
    }

    public void gotoNext(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // If a RegisterActivity is already in the task, the activities above it are finished
        // instead of another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
