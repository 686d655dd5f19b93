package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.QuestionDetailListAdapter;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.view.ReplyView;

import java.util.ArrayList;

import unnamed.Discussion;
import unnamed.PictureQuestionUploader;

/**
 * Detail of one searched question (extra QUESTION) or of the user's own post (extra POST): the
 * answers found for the photo, or the answers other users gave to the post. FROM_WHERE tells
 * where it was opened from and is handed to the list adapter as its page type. While the photo
 * is still being searched, the uploader's PRE_GET_ANSWER broadcasts update the shown question and
 * its download progress.
 */
public class QuestionDetailActivity extends BackActionBarActivity implements QuestionDetailListAdapter.ContentLayoutListener {
    public static final String PRE_GET_ANSWER_ACTION = "com.obtezo.zuoyeshenqi.afanti.PRE_GET_ANSWER";

    private Question question;
    private Post post;
    private QuestionDetailListAdapter adapter;
    private PullToRefreshListView listView;
    private final ArrayList<Discussion> discussions = new ArrayList<>();

    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Question updated = intent.getParcelableExtra("QUESTION");
            // Only broadcasts about the question shown here count; they carry the same photo name.
            if (updated == null || question == null || updated.getTitle() == null
                    || !updated.getTitle().equals(question.getTitle())) {
                return;
            }
            if (intent.hasExtra(PictureQuestionUploader.EXTRA_DOWNLOAD_SPEED)) {
                adapter.setDownloadProgress(intent.getFloatExtra(PictureQuestionUploader.EXTRA_DOWNLOAD_SPEED, 0f));
            }
            question = updated;
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.activity_question_detail));
        Intent intent = getIntent();
        question = intent.getParcelableExtra("QUESTION");
        post = intent.getParcelableExtra("POST");
        int pageType = intent.getIntExtra("FROM_WHERE", 0);

        listView = (PullToRefreshListView) findViewById(R.id.lvQuestionDetail);
        LinearLayout footer = (LinearLayout) findViewById(R.id.llQuestionDetailFooter);
        ReplyView replyView = (ReplyView) findViewById(R.id.replyViewQuestionDetail);
        if (post != null) {
            adapter = new QuestionDetailListAdapter(post, discussions, listView, footer, replyView, pageType, this);
        } else {
            adapter = new QuestionDetailListAdapter(question, discussions, listView, footer, replyView, pageType, this, this);
        }
        listView.setAdapter(adapter);
        registerReceiver(answerReceiver, new IntentFilter(PRE_GET_ANSWER_ACTION));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_question_detail;
    }

    @Override
    public void onLayoutChanged() {
        adapter.notifyDataSetChanged();
    }

    /** The question was posted to the square: the screen now shows that post. */
    public void onSubmitSuccess2(Post p) {
        post = p;
        setResult(RESULT_OK);
    }

    /** The whiteboard tutoring switch changed: the answer options are shown anew. */
    public void updateOptionsVisibility() {
        adapter.notifyDataSetChanged();
    }

    /** From the photo tips: back to the camera for another photo. */
    public void onTakeOneMorePhoto(View view) {
        startActivity(new Intent(this, CameraActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adapter.onActivityResultHandled(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        adapter.setActive(false);
        unregisterReceiver(answerReceiver);
        super.onDestroy();
    }
}
