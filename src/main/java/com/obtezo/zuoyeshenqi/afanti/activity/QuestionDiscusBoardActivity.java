/*
 * Shows one post's discussion thread: a pull-to-refresh list of comments with a reply box at the
 * bottom and a share button. The post comes from the intent, or is fetched by id through
 * PostDetailCallback, which hands off to messageHandler on the main thread. Comments are then
 * requested in pages through requestComments. CommentListCallback stores the raw body in
 * jsonResponse, and onCommentsLoaded turns it into the shared replies list through parseComments,
 * either replacing it or appending to it. The fields post, replies, adapter, jsonResponse and
 * loading are shared by these steps, and share data can only be built once post is set.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.ReplyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppDatabaseHelper;
import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.Analytics;
import unnamed.Discussion;
import unnamed.DiscussionContentViewHolderSetter;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.PostChecks;
import unnamed.QuestionDiscusBoardAdapter;
import unnamed.ReportPlayerDialog;
import unnamed.ResponseDecoder;
import unnamed.ShareInfo;
import unnamed.ShareManager;
import unnamed.Subscribe;
import unnamed.ToastUtils2;
import unnamed.WxResultEvent;

/**
 * Uses the inherited layout hook and the right-hand action bar item, which this class turns into a
 * report button.
 */
public class QuestionDiscusBoardActivity extends BackActionBarActivity {
    /**
     * onActivityResult passes results to the reply view only when they carry this code and
     * RESULT_OK.
     */
    public static final int REQUEST_CODE_REPLY_PICTURE = 196;
    private static final String TAG = "QuestionDiscusBoardActivity";
    private static final int REQUEST_CODE_RESERVED = 29027;
    /**
     * Both codes are handled only by messageHandler, so the post-detail outcome is always finished
     * on the handler's thread.
     */
    private static final int MESSAGE_POST_LOADED = 8285206;
    private static final int MESSAGE_POST_LOAD_FAILED = 8285764;
    private Context context;
    private PullToRefreshListView lvQuestionDiscusBoard;
    private QuestionDiscusBoardAdapter adapter;
    private ReplyView replyView;
    private Button btnQuestionDiscusBoardReplyAgain;
    private ImageButton imbQuestionDiscusBoardNotFound;
    private ArrayList<Discussion> replies;
    private View footerView;
    /**
     * Height in dp. It starts at 6 when the footer is first inflated and becomes 90 once the
     * current user's own reply is found, which gives a 60 dp footer.
     */
    private int footerHeight;
    private String generatedImagePath;
    /**
     * Set by onScroll when it starts an end refresh. parseComments clears it only when a page has
     * at least one comment, so after an empty page, scrolling to the end no longer triggers an
     * automatic load.
     */
    private boolean loadingMore = false;
    /**
     * Set by the layout listener when the keyboard seems open, and cleared in hideKeyboardIfEmpty.
     */
    private boolean keyboardShown = false;
    private boolean pendingBackDismiss = false;

    private boolean filtered = false;                          //flag for Filtered post
    /**
     * Raw body of the last successful comment response. parseComments expects a JSON array whose
     * element 1 holds the comments.
     */
    private String jsonResponse;
    /**
     * True from requestComments until onCommentsLoaded or onLoadFailed runs. Both refresh
     * listeners ignore a pull while it is set.
     */
    private boolean loading;
    private long postId;
    private String shareContent;
    private int activityId;
    private long messageId;
    private Post post;
    private int shareFrom;
    private boolean showKeyboardOnStart;
    private ShareInfo shareData;
    private boolean shareable;
    private String sharedUrlFromLatestActivity;
    private ShareManager shareDialog;
    private String shareUrl;
    private String questionInfo;
    private ImageView ibTopicShare;

    /**
     * On success it logs an analytics page name built from the post type ("_top_" for type 1,
     * "_general_" otherwise) and the post id. It then builds share data under the same lock that
     * PostDetailCallback writes post under.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (MESSAGE_POST_LOADED):
                    synchronized (QuestionDiscusBoardActivity.this) {
                        if (post != null) {
                            if (post.getPostType() == 1) {
                                Analytics.startPageByName(context.getResources().getString(R.string.umeng1_enter_post) + "_top_" + post.getPostId(), QuestionDiscusBoardActivity.this);
                            } else {
                                Analytics.startPageByName(context.getResources().getString(R.string.umeng1_enter_post) + "_general_" + post.getPostId(), QuestionDiscusBoardActivity.this);
                            }
                            setupShareData();
                        }
                    }
                    // Dropping the adapter makes onCommentsLoaded build a new one around the
                    // freshly fetched post, instead of notifying an adapter that holds the old
                    // post reference.
                    adapter = null;
                    requestComments(1);
                    break;
                case (MESSAGE_POST_LOAD_FAILED):
                    dismissProgress();
                    // With no adapter, onLoadFailed shows the retry image and hides the reply
                    // view.
                    adapter = null;
                    onLoadFailed();
                    break;
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_question_discus_board;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldInputMethodUp();

        context = this;

        setActionBarAsBack("主题");

        // Defaults to 0. If a parcelled "POST" extra is present, its id replaces this value
        // further down.
        postId = getIntent().getLongExtra("POST_ID", 0l);
        Post postFromIntent = getIntent().getParcelableExtra("POST");

        // Notification ids of 100 or more are tagged "post", lower ones "default"; for example id
        // 150 logs "enter_QuestionDiscussBoard_from_notification_post". This block uses the
        // POST_ID extra, because the parcelled post has not been applied yet.
        boolean isFromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
        if (isFromNotification) {
            int notificationID = getIntent().getIntExtra("NOTIFICATION_ID", 0);
            String from = "default";
            if (notificationID >= 100) {
                from = "post";
            }
            AppDatabaseHelper db = AppDatabaseHelper.getDefaultInstance();
            db.deleteNotificationsByPost(postId, -1l);
            // Marks this user's messages for the post as read on a background thread.
            new ViewRecordTask().execute(new Long[]{postId, (long) UserInfo.getInstance().getUserId()});
            Analytics.startPageByName("enter_QuestionDiscussBoard_from_notification_" + from, this);
        }

        filtered = getIntent().getBooleanExtra("FLAG_FILTERED", false);
        shareable = getIntent().getBooleanExtra("SHARE_ABLE", false);
        sharedUrlFromLatestActivity = getIntent().getStringExtra("SHARED_URL_FROM_LATEST_ACTIVITY");
        activityId = getIntent().getIntExtra("ACTIVITY_ID", 0);
        shareFrom = getIntent().getIntExtra("SHARE_FROM", 0);
        messageId = getIntent().getLongExtra("MESSAGE_ID", 0l);
        showKeyboardOnStart = getIntent().getBooleanExtra("SHOW_KEYBOARD", false);
        if (postFromIntent != null) {
            post = postFromIntent;
            postId = post.getPostId();
        }

        AppLog.logDebug(TAG, "post id is " + postId);

        showProgressDialog("加载中...");

        // If the database holds an answer message for this post, the per-user key
        // userId+"FIRST_ADOPTED" moves from "init" to "is_first". Only the "init" value is
        // overwritten, so later visits leave it as it is.
        if (post != null) {
            long adoptedPostId = post.getPostId();
            AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(context, "video_storage", UserInfo.getInstance().userID);

            AppLog.logWarning(TAG, "query db get somthing...");
            if (dbHelper.hasAnswerMessage(adoptedPostId)) {
                String userId = AppPreferences.getInstance().getString("USER_ID", "");
                String adopted = AppPreferences.getInstance().getString(userId + "FIRST_ADOPTED", "init");
                if (adopted.equals("init")) {
                    AppPreferences.getInstance().putString(userId + "FIRST_ADOPTED", "is_first").applyChanges();
                }
            }
        }

        setupKeyboardListener();

        lvQuestionDiscusBoard = (PullToRefreshListView) findViewById(R.id.lvQuestionDiscusBoard);
        replyView = (ReplyView) findViewById(R.id.replyViewQuestionDiscusboard);
        btnQuestionDiscusBoardReplyAgain = (Button) findViewById(R.id.btnQuestionDiscusBoardReplyAgain);
        imbQuestionDiscusBoardNotFound = (ImageButton) findViewById(R.id.imbQuestionDiscusBoardNotFound);

        ibTopicShare = (ImageView) findViewById(R.id.ib_topicShare);

        // With a post already known this goes straight to comments; otherwise it fetches the post
        // first.
        loadData();

        setupListView();
        setupListeners();

        // When the post came from the intent, share data is ready now. Otherwise messageHandler
        // builds it after the fetch.
        if (post != null) {
            setupShareData();
        }

        // The report item appears only for posts that are not type 1 and were written by someone
        // other than the current user.
        if (post != null && post.getPostType() != 1
                && post.getUser() != null && post.getUser().getUserId() != UserInfo.getInstance().getUserId()) {
            setActionBarRightText("举报");
        }
    }

    @Override
    protected void onActionBarRightItemClick() {
        showReportMenu();
    }

    /**
     * Treats the keyboard as hidden when the root view's height minus this layout's height is
     * under 15% of the root view's height. For example, a 2000 px window with a 1900 px layout
     * gives 100 < 300, so it is hidden; a 1200 px layout gives 800, so it is shown.
     */
    private void setupKeyboardListener() {
        final View root = findViewById(R.id.relativeLayoutActivityQuestionDiscusBoardRoot);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = root.getRootView().getHeight() - root.getHeight();
                AppLog.logDebug(TAG, "HEIGHT: " + root.getRootView().getHeight() + " :: " + root.getHeight());
                if (heightDiff < (int) (root.getRootView().getHeight() * 0.15)) {
                    // Runs only on a change from shown to hidden, and only once comments have
                    // produced an adapter.
                    if (adapter != null && keyboardShown) {
                        hideKeyboardIfEmpty();
                    }
                } else {
                    keyboardShown = true;
                }
            }
        });
    }

    private void setupListView() {
        lvQuestionDiscusBoard.setMode(PullToRefreshBase.Mode.BOTH);
        lvQuestionDiscusBoard.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Hide keyboard on scroll
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(absListView.getWindowToken(), 0);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Starts an end refresh when the last row is visible and no load-more is pending.
                // For example, first 5 plus visible 6 against a total of 11 triggers it. A list
                // whose first visible row is 0, such as one that fits on screen, never triggers
                // it.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && !loadingMore && firstVisibleItem != 0) {
                    lvQuestionDiscusBoard.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
                    loadingMore = true;
                }
            }
        });

        // Type 1 fetches from the newest and replaces the list; type 2 fetches older comments and
        // appends them.
        lvQuestionDiscusBoard.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull down to refresh
                if (!loading) {
                    requestComments(1);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull up to get earlier comments
                if (!loading) {
                    // An empty list falls back to type 1, because type 2 needs an oldest comment
                    // id taken from replies.
                    if (replies == null || replies.size() <= 0) {
                        requestComments(1);
                    } else {
                        requestComments(2);
                    }
                }
            }
        });
    }

    private void setupListeners() {
        bindReplyView(post);
        replyView.setOnSendListener(new ReplyView.ReplyViewSendListener() {
            @Override
            public void onSendStart() {
                showProgressDialog("正在提交...");
            }

            @Override
            public void onSendFinish() {
                dismissProgress();
            }

            // When the post belongs to someone else, the reply is saved locally and the post's
            // reply count is raised by one in the database. The list is refetched only while fewer
            // than 10 replies are loaded; with 10 or more, the new reply appears after a manual
            // refresh.
            @Override
            public void onSendSuccess(long replyID) {
                // Increase reply count and save reply to db
                if (post.getUser().getUserId() != UserInfo.getInstance().userID) {
                    AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(getApplicationContext(),
                            getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
                    databaseHelper.saveReply(post, replyID);
                    int newReplyCount = post.getReplysCount() + 1;
                    post.setReplysCount(newReplyCount);
                    databaseHelper.updateReplyPost(post);
                    databaseHelper.closeDatabase();
                }

                // New comment added, refresh comments
                if (replies == null || replies.size() < 10) {
                    requestComments(1);
                }
            }
        });

        // 再次提问
        btnQuestionDiscusBoardReplyAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("POST", post);
                bundle.putParcelable("USER", UserInfo.getInstance());
                bundle.putBoolean("SHOW_KEYBOARD", true);
                startActivity(new Intent(QuestionDiscusBoardActivity.this, ChatActivity.class).putExtras(bundle));
            }
        });
        // Retry starts over through loadData, so a missing post is fetched again before its
        // comments.
        imbQuestionDiscusBoardNotFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog("加载中...");
                loadData();
            }
        });
        ibTopicShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
    }

    /**
     * Does nothing while post or the reply view is null. For that reason PostDetailCallback calls
     * it again once a fetched post exists. Plain posts use setupForPost, and all others use
     * setupForPostReply.
     */
    private void bindReplyView(Post post) {
        if (replyView != null && post != null) {
            if (PostChecks.isPlainPost(post)) {
                replyView.setupForPost(post.getPostId(), 0, post.getUser().isAudioSupported());
            } else {
                replyView.setupForPostReply(post.getPostId(), 0L, post.getUser().isAudioSupported());
            }
            AppLog.logDebug(TAG, "POSTID " + post.getPostId());
        }
    }

    private void updateShareButtonVisibility() {
        if (post != null) {
            // Because && binds tighter than ||, the button shows when the post is type 1 with a
            // non-empty shared URL, or whenever the SHARE_ABLE extra was set.
            if (post.getPostType() == 1 && !TextUtils.isEmpty(post.getShared_url()) || shareable) {
                ibTopicShare.setVisibility(View.VISIBLE);
            } else {
                ibTopicShare.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A non-OK result clears generatedImagePath for every request code except 0x40.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            AppLog.logDebug(TAG, "get processReplayPicture " + requestCode);
            switch (requestCode) {
                case REQUEST_CODE_REPLY_PICTURE:
                    if (replyView != null) {
                        replyView.handleActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }
        } else {
            switch (requestCode) {
                case 0x40:
                    break;
                default:
                    generatedImagePath = null;
                    break;
            }
        }
    }

    private void loadData() {
        if (post != null) {
            requestComments(1);
        } else {
            loadPostDetail();
        }
    }

    private void loadPostDetail() {
        NetworkManager2.getInstance().getPost(postId, new PostDetailCallback());
    }

    /**
     * Paging cursors come from the current list. For example, with comment ids [50, 40, 30] a
     * non-plain post sends latest 50 and oldest 30, while a plain post sends 30 as latest. Both
     * are 0 when the list is empty.
     */
    private void requestComments(int type) {
        loading = true;

        long latestID = 0;
        long oldestID = 0;
        boolean isPlain = PostChecks.isPlainPost(post);
        if (replies != null && replies.size() > 0) {
            oldestID = replies.get(replies.size() - 1).getCommentId();
            latestID = isPlain ? oldestID : replies.get(0).getCommentId();
        }

        // Plain posts use the per-user endpoint, which takes only the latest id.
        if (isPlain) {
            NetworkManager2.getInstance().getCommentsByUser(postId, type, latestID, new CommentListCallback(type));
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", String.valueOf(type));
            params.put("post_id", String.valueOf(postId));
            params.put("latest_comment_id", String.valueOf(latestID));
            // Only older-page requests carry the oldest id.
            if (type == 2) {
                params.put("oldest_comment_id", String.valueOf(oldestID));
            }
            NetworkManager2.getInstance().getPostComments(params, new CommentListCallback(type));
        }
    }

    /**
     * Type 1 refills the same ArrayList in place, so an existing adapter that holds it only needs
     * notifyDataSetChanged. Type 2 appends, and an empty page shows a "no more comments" toast
     * instead.
     */
    private void onCommentsLoaded(int type) {
        loading = false;

        imbQuestionDiscusBoardNotFound.setVisibility(View.GONE); // 再次刷新界面时隐藏图片

        // Show reply view unless the reply-again button is visible
        if (btnQuestionDiscusBoardReplyAgain == null || btnQuestionDiscusBoardReplyAgain.getVisibility() != View.VISIBLE) {
            replyView.setVisibility(View.VISIBLE);
            replyView.refresh();
        }

        if (type == 1) {
            if (replies == null) {
                replies = parseComments();

                adapter = new QuestionDiscusBoardAdapter(post, replies, replyView, this);
                lvQuestionDiscusBoard.setAdapter(adapter);
            } else {
                replies.clear();
                replies.addAll(parseComments());

                if (adapter == null) {
                    adapter = new QuestionDiscusBoardAdapter(post, replies, replyView, this);
                    lvQuestionDiscusBoard.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (type == 2) {
            if (replies == null) {
                replies = parseComments();

                adapter = new QuestionDiscusBoardAdapter(post, replies, replyView, this);
                lvQuestionDiscusBoard.setAdapter(adapter);
            } else {
                ArrayList<Discussion> newReplies = parseComments();

                if (newReplies != null) {
                    if (newReplies.size() > 0) {
                        replies.addAll(newReplies);

                        if (adapter == null) {
                            adapter = new QuestionDiscusBoardAdapter(post, replies, replyView, this);
                            lvQuestionDiscusBoard.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtils2.showLong(getResources().getString(R.string.no_more_comments));
                    }
                }
            }
        }
        // The footer must exist before its visibility pass, because that pass resizes footerView.
        updateFooter();
        lvQuestionDiscusBoard.onRefreshComplete();
    }

    /**
     * With no adapter, nothing has loaded yet, so the retry image replaces the list and the reply
     * view is hidden. Otherwise the loaded list stays and only the reply view is refreshed.
     */
    private void onLoadFailed() {
        loading = false;

        if (adapter == null) {
            imbQuestionDiscusBoardNotFound.setVisibility(View.VISIBLE);
            replyView.setVisibility(View.GONE);
        } else {
            replyView.refresh();
            imbQuestionDiscusBoardNotFound.setVisibility(View.GONE);
        }

        ToastUtils2.showShort("加载失败");
    }

    /**
     * Created only once, at 6 dp, and disabled so it cannot be clicked. It is added to the inner
     * ListView, not to the pull-to-refresh wrapper.
     */
    private void updateFooter() {
        // Footer for anchor
        // If contains comment under this topic, reply view currently is replaced by "Reply Again" button
        // Therefore it is necessary to add placeholder footer with height to compensate
        if (footerView == null) {

            footerHeight = 6;

            footerView = LayoutInflater.from(this).inflate(R.layout.question_history_footer_view, null);
            int heightDp = footerHeight;
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, heightPx);
            footerView.setLayoutParams(params);
            footerView.setEnabled(false);
            lvQuestionDiscusBoard.getRefreshableView().addFooterView(footerView);
        }
        updateFooterVisibility();
    }

    /**
     * For plain posts, finding any loaded reply by the current user swaps the reply view for the
     * reply-again button and skips the keyboard. footerHeight is then exactly 90, so the check
     * still passes on later loads and the same 60 dp params are applied again.
     */
    private void updateFooterVisibility() {
        boolean showKeyboard = true;
        if (PostChecks.isPlainPost(post) && replies != null) {
            for (Discussion s : replies)
                if (s.getUser().getUserId() == UserInfo.getInstance().getUserId()) {
                    replyView.setVisibility(View.GONE);
                    // 调整主题底部应答按钮的高度
                    if (footerHeight <= 90) {
                        footerHeight = 90;
                        int heightDp = footerHeight - 30 ;
                        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, heightPx);
                        footerView.setLayoutParams(params);
                    }
                    btnQuestionDiscusBoardReplyAgain.setVisibility(View.VISIBLE);
                    showKeyboard = false;
                    break;
                }
        }

        // Show keyboard unless the current user has already replied
        if (replies == null || showKeyboard) {
            AppLog.logDebug(TAG, "Does show keyboard. Discussion array null." + showKeyboardOnStart);
            showKeyboardDelayed();
        }
    }

    /**
     * Posted 300 ms later on messageHandler, on the handler's thread.
     */
    private void showKeyboardDelayed() {
        if (showKeyboardOnStart) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    replyView.showKeyboard();
                }
            }, 300);
        }
    }

    // 得到返回json数据中的第二个数据， 即关于评论的json格式字符串
    private ArrayList<Discussion> parseComments() {
        // Any exception is logged and stops parsing, and the comments parsed before it are still
        // returned. The method therefore returns a list, which may be empty, rather than null.
        ArrayList<Discussion> dataDiscussion = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonResponse);
            String jsonCommentJSONArray = jsonArray.getString(1);
            jsonArray = new JSONArray(jsonCommentJSONArray);
            int length = jsonArray.length();
            if (length > 0) {
                loadingMore = false;
            }
            for (int i = 0; i < length; i++) {
                String jsonStr = jsonArray.getString(i);
                // 解析单条评论
                JSONObject discussionJson = new JSONObject(jsonStr);
                Discussion discussion = new Discussion(discussionJson);
                dataDiscussion.add(discussion);

                // Mark the discussion's messages as read when the post target is 2
                if (post != null && post.getPostTarget() == 2) {
                    new ViewRecordTask().execute(new Long[]{post.getPostId(), (long) discussion.getUser().userID});
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, e.toString());
        }
        return dataDiscussion;
    }

    /**
     * A non-empty draft keeps the reply view open. An empty one clears the adapter's accepting
     * index to -1 and collapses the reply view.
     */
    private void hideKeyboardIfEmpty() {
        AppLog.logDebug(TAG, "reply is empty " + replyView.isEmpty());
        if (replyView != null && replyView.isEmpty()) {
            if (adapter != null) {
                adapter.setAcceptingIndex(-1);
            }

            replyView.collapse();
            keyboardShown = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (replyView != null) {
            replyView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Makes sure no progress dialog is left showing after the activity leaves the screen.
        dismissProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the path across recreation of the activity, and onRestoreInstanceState reads it
        // back.
        outState.putString("GENERATED_IMAGE_PATH", generatedImagePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        generatedImagePath = savedInstanceState.getString("GENERATED_IMAGE_PATH");
    }

    /**
     * Hide keyboard when back key is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && pendingBackDismiss) {
            pendingBackDismiss = false;

            if (replyView != null) {
                replyView.dismissKeyboard();
            }
        }
        // The key event is always passed on, so back still does its default action after the
        // keyboard is dismissed.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Target-2 posts are reported with kind 4 and all others with kind 1. In both cases -1 is
     * passed as the second id.
     */
    private void showReportMenu() {
        ReportPlayerDialog dialog;
        if (post.getPostTarget() == 2) {
            dialog = new ReportPlayerDialog(this, post.getPostId(), -1l, 4);
        } else {
            dialog = new ReportPlayerDialog(this, post.getPostId(), -1l, 1);
        }
        dialog.onReportClicked();
    }

    /**
     * Needs shareData from setupShareData. Only a successful share gives feedback, as a toast.
     */
    private void showShareDialog() {
        shareDialog = new ShareManager(this, shareData, new ShareManager.ShareListener() {
            @Override
            public void onShareStarted(int destination) {

            }

            @Override
            public void onShareSucceeded(int destination) {
                ToastUtils2.showShort("转发成功");
            }

            @Override
            public void onShareFailed() {

            }

            @Override
            public void onShareCancelled() {
            }

        });
        shareDialog.setTitle(questionInfo);

        String adoptAnswerContent = "   " + getResources().getString(R.string.umeng_pannel_adopted);
        SpannableString adoptedText = new SpannableString(adoptAnswerContent);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(0xffff0000);
        adoptedText.setSpan(redSpan, 0x12, 0x17, 0);

        // The content is the adopted-answer string with three leading spaces.
        shareDialog.setContent(adoptAnswerContent);
        shareDialog.show();
    }

    /**
     * The URL passed from the launching activity is used when sharing is enabled and that URL is
     * non-empty; otherwise the post's own URL is used. post must be non-null here, since it is
     * dereferenced before the builder. Title and content are both the question information.
     */
    private void setupShareData() {
        if (shareable && !TextUtils.isEmpty(sharedUrlFromLatestActivity)) {
            shareUrl = sharedUrlFromLatestActivity;
        } else {
            shareUrl = post.getShared_url();
        }
        questionInfo = post.getQuestionInformation();
        shareContent = post.getQuestionInformation();
        shareData = new ShareInfo.ShareInfoBuilder(shareUrl, questionInfo, shareContent).setImageUrl(post.getShareImageUrl()).
                setPostId(post == null ? 0 : post.getPostId()).setActivityId(activityId).setMessageId(messageId)
                .setShareFrom(shareFrom).setAutoShare(true).setScene(3).build();

        updateShareButtonVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DiscussionContentViewHolderSetter.reset();
    }

    /**
     * 监听朋友圈 调用第三方SDK 进行分享所需
     *
     * @param event
     */
    @Subscribe
    public void onEvent(WxResultEvent event) {
        // Passes the event to the dialog made in showShareDialog, so it assumes that dialog has
        // already been shown.
        shareDialog.onEvent(event);
    }

    /**
     * Status 0 in element 0 means success: element 1 becomes post under the activity lock, and the
     * reply view is bound. Any other status, parse error or network error sends the failure
     * message.
     */
    class PostDetailCallback extends GenericVolleyListener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            messageHandler.sendEmptyMessage(MESSAGE_POST_LOAD_FAILED);
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                int status = ResponseDecoder.getStatus(jsonArray.getString(0));
                if (status == 0) {
                    synchronized (QuestionDiscusBoardActivity.this) {
                        post = new Post(new JSONObject(jsonArray.getString(1)));

                        bindReplyView(post);
                    }

                    Message message = new Message();
                    message.what = MESSAGE_POST_LOADED;
                    message.obj = post;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(MESSAGE_POST_LOAD_FAILED);
                }
            } catch (Exception e) {
                AppLog.logVerbose("MessageAdapterMyQuestion", "error," + e);
                messageHandler.sendEmptyMessage(MESSAGE_POST_LOAD_FAILED);
            }
        }
    }

    /**
     * Remembers the page type, so that the response is applied as a replace (1) or an append (2).
     */
    class CommentListCallback extends GenericVolleyListener<String> {
        int type;

        public CommentListCallback(int type) {
            this.type = type;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            dismissProgress();
            onLoadFailed();
        }

        /**
         * Both outcomes close the progress dialog. jsonResponse is set only on status 0 and
         * cleared otherwise.
         */
        @Override
        public void onResponse(String response) {
            dismissProgress();
            int result = ResponseDecoder.getFirstStatus(response);
            if (result == 0) {
                QuestionDiscusBoardActivity.this.jsonResponse = response;
                onCommentsLoaded(type);
            } else {
                QuestionDiscusBoardActivity.this.jsonResponse = null;
                onLoadFailed();
            }
        }
    }

    /**
     * params[0] is the post id and params[1] the user id. The database update runs off the main
     * thread.
     */
    class ViewRecordTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(getApplicationContext(),
                    getApplicationContext().getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId());
            databaseHelper.markMessagesReadForPost(params[0], params[1]);
            return null;
        }
    }
}
