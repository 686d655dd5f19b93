/*
 * Hosts ModifyPostHelper on the llAddPostInfoParent view so the user can add information to the
 * Post from the POST extra, and turns the helper's events into this screen's result. onCreate
 * binds the container before building the helper, and activity results are forwarded to the
 * helper.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;

import unnamed.ModifyPostHelper;

public class AddPostInformationActivity extends BackActionBarActivity {

    private Post post;
    private ModifyPostHelper informationPresenter;
    private View container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("补充信息");

        post = getIntent().getParcelableExtra("POST");
        bindViews();
        initPresenter();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_post_information;
    }

    private void bindViews() {
        container = findViewById(R.id.llAddPostInfoParent);
    }

    /**
     * onPostUpdated sets RESULT_OK with the updated post but keeps the screen open, so leaving
     * later still returns the latest post. onSubmitSuccess sets the same result and finishes.
     * Prepared and failed events change nothing here.
     */
    private void initPresenter() {
        informationPresenter = new ModifyPostHelper(container, post, this);
        informationPresenter.setListener(new ModifyPostHelper.ModifyPostListener() {
            @Override
            public void onPostPrepared(Post post) {

            }

            @Override
            public void onSubmitSuccess(Post post) {
                Intent intent = new Intent();
                intent.putExtra("POST", post);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onSubmitFailed(Post post) {

            }

            @Override
            public void onPostUpdated(Post post) {
                Intent intent = new Intent();
                intent.putExtra("POST", post);
                setResult(RESULT_OK, intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards results so that screens started by the helper can report back to it.
        informationPresenter.onActivityResult(requestCode, resultCode, intent);
    }
}
