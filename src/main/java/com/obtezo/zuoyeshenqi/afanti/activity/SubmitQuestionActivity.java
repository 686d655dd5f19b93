/*
 * Hands the whole submit flow to a SubmitPostHelper. onCreate picks the post target from the
 * intent, gives the helper the layout, the image path and the target, and registers a callback
 * that reacts only to success. onActivityResult forwards every result to the helper, so any screen
 * the helper starts reports back through this activity.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;

import unnamed.SubmitPostHelper;

/**
 * Posts a photo (extra IMAGE_PATH) as a new question without a search: to teachers or the square
 * (extra POST_TARGET, asking with a reward by default), or for homework correction
 * (IS_GOTO_CORRECTION). The form and the upload are SubmitPostHelper's; a successful post closes
 * the screen with RESULT_OK.
 */
public class SubmitQuestionActivity extends BackActionBarActivity {
    private SubmitPostHelper submitHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.activity_submit_question));
        Intent intent = getIntent();
        // IS_GOTO_CORRECTION wins: when it is true, any POST_TARGET value is ignored and the
        // target is TARGET_HOMEWORK.
        int target = intent.getBooleanExtra("IS_GOTO_CORRECTION", false)
                ? SubmitPostHelper.TARGET_HOMEWORK
                : intent.getIntExtra("POST_TARGET", SubmitPostHelper.TARGET_ASK);

        findViewById(R.id.ivSearchFailureSubmit).setVisibility(View.GONE);
        // The first argument is null here; the helper builds its form inside linearLayoutSubmit.
        submitHelper = new SubmitPostHelper(null, (LinearLayout) findViewById(R.id.linearLayoutSubmit), this);
        submitHelper.setImagePath(intent.getStringExtra("IMAGE_PATH"));
        submitHelper.setPostTarget(target);
        // Start and failure are no-ops, so a failed post keeps the user on the form; only success
        // closes it.
        submitHelper.setCallback(new SubmitPostHelper.SubmitCallback() {
            @Override
            public void onSubmitStart() {
            }

            @Override
            public void onSubmitSuccess(Post post) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onSubmitFailure(Post post) {
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_submit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relies on submitHelper having been set in onCreate; every request code is passed on
        // unfiltered.
        submitHelper.handleResult(requestCode, resultCode, data);
    }
}
