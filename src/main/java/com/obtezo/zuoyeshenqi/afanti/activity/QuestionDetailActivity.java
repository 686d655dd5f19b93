/*
 * Shows the detail list for either a searched question or the user's post, and keeps it in step
 * with the answer search. showQuestion builds a new adapter from whichever object is present, and
 * the post wins when both are. loadDiscussions fills the shared discussions list, for posts only.
 * One receiver, registered both globally and locally, rebuilds the adapter when the shown
 * question's state changes and passes on download progress. Activity results, option updates and
 * teardown all go through the current adapter, so it must exist from onCreate on. Posting the
 * question swaps in the new post and reloads.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.QuestionDetailListAdapter;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.view.ReplyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.BroadcastSender;
import unnamed.Discussion;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.PictureQuestionUploader;
import unnamed.PostChecks;
import unnamed.ResponseDecoder;

/**
 * Detail of one searched question (extra QUESTION) or of the user's own post (extra POST): the
 * answers found for the photo, or the answers other users gave to the post, which the asker can
 * adopt (asked for as the discussion board asks: one row per answerer for a plain post, else every
 * comment). FROM_WHERE tells where it was opened from and is handed to the list adapter as its
 * page type. While the photo is still being searched, the uploader's PRE_GET_ANSWER broadcasts
 * update the shown question and its download progress.
 */
public class QuestionDetailActivity extends BackActionBarActivity implements QuestionDetailListAdapter.ContentLayoutListener {
    public static final String PRE_GET_ANSWER_ACTION = "com.obtezo.zuoyeshenqi.afanti.PRE_GET_ANSWER";

    private Question question;
    private Post post;
    private QuestionDetailListAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * One list shared by every adapter built here. loadDiscussions refills it in place, so a
     * rebuilt adapter still sees the comments.
     */
    private final ArrayList<Discussion> discussions = new ArrayList<>();
    /** The state the list was built for: the uploader may change the question object itself. */
    private int shownStatus;

    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are matched by title alone; one without a question, or with a different
            // title, is ignored.
            Question updated = intent.getParcelableExtra("QUESTION");
            // Only broadcasts about the question shown here count; they carry the same photo name.
            if (updated == null || question == null || updated.getTitle() == null
                    || !updated.getTitle().equals(question.getTitle())) {
                return;
            }
            // A new state (answer found, none, failed) gets a new list; the adapter keeps its question.
            if (updated.getStatus().questionStatus != shownStatus) {
                // The old adapter is dropped; the progress below is then set on the new one.
                question = updated;
                showQuestion();
            }
            if (intent.hasExtra(PictureQuestionUploader.EXTRA_DOWNLOAD_SPEED)) {
                adapter.setDownloadProgress(intent.getFloatExtra(PictureQuestionUploader.EXTRA_DOWNLOAD_SPEED, 0f));
            }
            // Runs for every matching broadcast, even when neither the state nor the progress
            // changed.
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
        listView = (PullToRefreshListView) findViewById(R.id.lvQuestionDetail);
        // Must come before loadDiscussions, whose callback notifies the adapter built here.
        showQuestion();
        loadDiscussions();
        // The uploader's progress comes as a broadcast, the answer (BroadcastSender) as a local one.
        registerReceiver(answerReceiver, new IntentFilter(PRE_GET_ANSWER_ACTION));
        // The same receiver is registered twice, so onDestroy must remove it from both managers.
        LocalBroadcastManager.getInstance(this).registerReceiver(answerReceiver,
                new IntentFilter(BroadcastSender.ANSWER_GOT_ACTION));
    }

    private void showQuestion() {
        // Read again on every rebuild; it is 0 when the extra is missing.
        int pageType = getIntent().getIntExtra("FROM_WHERE", 0);
        LinearLayout footer = (LinearLayout) findViewById(R.id.llQuestionDetailFooter);
        ReplyView replyView = (ReplyView) findViewById(R.id.replyViewQuestionDetail);
        if (question != null) {
            // Updated only when there is a question; on a page that shows only a post it stays at
            // its initial 0.
            shownStatus = question.getStatus().questionStatus;
        }
        // A post takes priority over a question for the adapter's source.
        if (post != null) {
            adapter = new QuestionDetailListAdapter(post, discussions, listView, footer, replyView, pageType, this);
        } else {
            adapter = new QuestionDetailListAdapter(question, discussions, listView, footer, replyView, pageType, this, this);
        }
        listView.setAdapter(adapter);
    }

    private void loadDiscussions() {
        // A searched question has no comments to load.
        if (post == null) {
            return;
        }
        GenericVolleyListener<String> listener = new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                // The answer is [status, comments as JSON text]. A nonzero status leaves the old
                // list in place.
                if (ResponseDecoder.getFirstStatus(response) != 0) {
                    return;
                }
                // Cleared before parsing. If a comment fails part way, the comments already read
                // stay and the older ones are gone.
                discussions.clear();
                try {
                    // Element 1 is itself JSON text, hence the second parse; each comment is read
                    // from its string form the same way.
                    JSONArray comments = new JSONArray(new JSONArray(response).getString(1));
                    for (int i = 0; i < comments.length(); i++) {
                        discussions.add(new Discussion(new JSONObject(comments.getString(i))));
                    }
                } catch (Exception e) {
                    AppLog.logVerbose("QuestionDetailActivity", "comments: " + e);
                }
                adapter.notifyDataSetChanged();
            }
        };
        // A plain post asks for comments by user. Any other post asks for all comments with the
        // fixed params below.
        if (PostChecks.isPlainPost(post)) {
            NetworkManager2.getInstance().getCommentsByUser(post.getPostId(), 1, 0, listener);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("type", "1");
            params.put("post_id", String.valueOf(post.getPostId()));
            params.put("latest_comment_id", "0");
            NetworkManager2.getInstance().getPostComments(params, listener);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_question_detail;
    }

    /**
     * Called after every layout of the answer page. The list is not refreshed here: a refresh lays
     * the page out again, which calls this again without end. A page whose height changes asks its
     * list for a new layout by itself.
     */
    @Override
    public void onLayoutChanged() {
    }

    /** The question was posted to the square: the screen now shows that post. */
    public void onPostSubmitted(Post submittedPost) {
        // showQuestion now builds the list from the post, and the caller gets RESULT_OK when this
        // screen closes.
        post = submittedPost;
        showQuestion();
        loadDiscussions();
        setResult(RESULT_OK);
    }

    /** The whiteboard tutoring switch changed: the answer options are shown anew. */
    public void updateOptionsVisibility() {
        adapter.notifyDataSetChanged();
    }

    /** From the photo tips: back to the camera for another photo. */
    public void onTakeOneMorePhoto(View view) {
        // The detail screen finishes, so it is not left on the back stack under the camera.
        startActivity(new Intent(this, CameraActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, whatever its request code; this activity handles none itself.
        adapter.onActivityResultHandled(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The adapter is told first, then both registrations are removed. The platform's
        // unregisterReceiver throws if the receiver was never registered, so onCreate must have
        // reached its registerReceiver call.
        adapter.setActive(false);
        unregisterReceiver(answerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(answerReceiver);
        super.onDestroy();
    }
}
