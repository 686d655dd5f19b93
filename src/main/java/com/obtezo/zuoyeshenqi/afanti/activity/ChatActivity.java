/*
 * Shows one post's discussion thread as a pull-to-refresh list and lets the post owner, or the
 * user whose answer is being viewed, reply from a bottom bar. onCreate reads the intent extras.
 * When opened from a notification without a post, it first loads the post (cache or network) and
 * runs setupContent only once MSG_POST_LOADED arrives; otherwise it calls setupContent directly.
 * Network callbacks store the raw JSON in commentsJson and post a message to the handler.
 * handleActivityMessage then runs parseComments and onCommentsLoaded, which update the top, bottom
 * and adopted flags and merge pages into the single comments list the ChatAdapter holds. A
 * successful reply and an ANSWER_GOT broadcast both go through refreshOnNewAnswer, which keeps
 * requesting further pages until the bottom is reached.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.ReplyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AppDatabaseHelper;
import unnamed.AppLog;
import unnamed.ChatAdapter;
import unnamed.DiscussionContentViewHolderSetter;
import unnamed.Discussion;
import unnamed.GenericVolleyListener;
import unnamed.MessageUtil;
import unnamed.NetworkManager2;
import unnamed.QuestionManager;
import unnamed.ReportPlayerDialog;
import unnamed.ResponseDecoder;
import unnamed.ScreenUtils;
import unnamed.ToastUtils2;

public class ChatActivity extends ActionBarHandlerActivity implements ListView.OnScrollListener, ChatAdapter.PostActionListener
{
    private static final String TAG = "ChatActivity";
    /**
     * Each value is sent to the server as refresh_type and also selects how parseComments sets the
     * edge flags and how onCommentsLoaded merges. LATEST results go before the existing items,
     * OLDER results go after them, and ALL replaces them.
     */
    private static final int REFRESH_LATEST = 1, REFRESH_OLDER = 2, REFRESH_ALL = 3;
    /**
     * Sent by postCommentsResult and handled in handleActivityMessage.
     */
    private static final int MSG_COMMENTS_LOADED = 1;
    /**
     * onActivityResult passes only results with this request code on to the reply view.
     */
    public static final int REQUEST_PICTURE = 0xc4;
    /**
     * These share the activity handler with MSG_COMMENTS_LOADED (1), so the values must stay
     * distinct.
     */
    public static final int MSG_POST_LOADED = 4;
    public static final int MSG_LOAD_FAILED = 5;

    private BroadcastReceiver answerReceiver;
    private PullToRefreshListView listView;
    private ChatAdapter adapter;
    private ReplyView replyView;
    private Post post;
    /**
     * Created once, then passed to ChatAdapter in setupAdapter, so later loads change it in place
     * with clear and addAll instead of replacing it. Index 0 is sent as oldest_comment_id and the
     * last index as latest_comment_id.
     */
    private ArrayList<Discussion> comments;
    private ImageButton notFoundButton;
    /**
     * Raw response handed from the network callback to handleActivityMessage; null means the
     * request failed.
     */
    private String commentsJson;
    private User user;
    /**
     * Read from the POST_ID extra only when the activity is opened from a notification; loadPost
     * looks the post up by this id.
     */
    private long notificationPostId = -1;
    /**
     * loadingComments stops pull gestures from starting overlapping requests. reachedTop and
     * reachedBottom come from the server paging in parseComments. parseComments can only set
     * adopted to true, while onPostAction can set it either way.
     */
    private boolean showKeyboard, loadingComments = false, reachedBottom = false, reachedTop = false, adopted = false, footerAdded;
    /**
     * Shared by every Discussion built in parseComments, keyed by integer user id, and kept across
     * loads.
     */
    private HashMap<Integer, User> userCache;
    private boolean originQuestionEnabled = false;
    /**
     * While set, each successful comment load requests another REFRESH_OLDER page until
     * parseComments finds the bottom and clears it.
     */
    private boolean pendingRefresh = false;
    private ImageView adoptedImage;
    /**
     * Kept up to date by onScroll; true when the first row of the list is visible.
     */
    private boolean atListTop = false;
    private boolean fromNotification = false;

    @Override
    public void handleActivityMessage(Message msg)
    {
        // A null response or a non-zero first status counts as a failure. In that case the
        // not-found button appears only if nothing has been shown yet, and the pull spinner is
        // stopped.
        if (msg.what == MSG_COMMENTS_LOADED)
        {
            loadingComments = false;
            dismissProgress();
            if (commentsJson == null || ResponseDecoder.getFirstStatus(commentsJson) != 0)
            {
                showNotFound();
                listView.onRefreshComplete();
            }
            else
            {
                onCommentsLoaded(msg.arg1);
                // Chains the next page requested by refreshOnNewAnswer.
                if (pendingRefresh && !reachedBottom)
                    requestComments(REFRESH_OLDER);
            }
        }
        else if (msg.what == MSG_POST_LOADED)
        {
            post = (Post) msg.obj;
            dismissProgress();
            markPostAsRead();
            // The post is saved to the local database only when the current user wrote it; the
            // helper is closed right after the save.
            if (post.getUser() != null && post.getUser().getUserId() == UserInfo.getInstance().getUserId())
            {
                Context context = LeshangxueApplication.getGlobalContext();
                AppDatabaseHelper appDatabaseHelper = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId());
                QuestionManager.getInstance().savePost(post, appDatabaseHelper);
                appDatabaseHelper.closeDatabase();
            }
            // On the notification path onCreate deferred setup, so the list, reply bar and
            // broadcast receiver are wired up here once the post exists.
            setupContent();
        }
        else if (msg.what == MSG_LOAD_FAILED)
        {
            dismissProgress();
            // Unlike showNotFound, this shows the retry button even if an adapter is already
            // present.
            notFoundButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        shouldInputMethodUp();

        readIntentExtras();

        // With no viewed user or an empty user name, the title falls back to a fixed label;
        // otherwise the user name is put in front of it.
        if (user == null || TextUtils.isEmpty(user.getUserName()))
        {
            setActionBarAsBack("回答");
        }
        else
        {
            setActionBarAsBack(user.getUserName() + "的回答");
        }
        setActionBarRightText("举报");

        findViews();
        // Without a post, setupListeners wires only the retry button, because everything else in
        // it needs a post. It runs again in full from setupContent after MSG_POST_LOADED.
        if (fromNotification && post == null)
        {
            //先setup基础组件
            setupListeners();
            loadPost();
        }
        else
        {
            setupContent();
        }
    }

    public void setupContent()
    {
        setupListeners();
        loadInitialComments();
        registerAnswerReceiver();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        markPostAsRead();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The receiver is created only in setupContent, so it stays null if the post never loaded.
        if (answerReceiver != null)
            unregisterReceiver(answerReceiver);
        DiscussionContentViewHolderSetter.reset();
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_chat;
    }

    @Override
    protected void onActionBarRightItemClick()
    {
        openReportDialog();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppLog.logDebug(TAG,"onPause called");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; only a picture result for the reply view is
        // forwarded.
        if (RESULT_OK == resultCode)
        {
            AppLog.logDebug(TAG, "get processReplayPicture " + requestCode);
            if (requestCode == REQUEST_PICTURE && replyView != null)
                replyView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private void registerAnswerReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        // Must match the action string checked in AnswerGotReceiver.onReceive.
        intentFilter.addAction("com.obtezo.zuoyeshenqi.afanti.ANSWER_GOT");
        answerReceiver = new AnswerGotReceiver();
        registerReceiver(answerReceiver, intentFilter);
    }

    private void markPostAsRead()
    {
        // Needs both the post and the viewed user. The database update runs on an AsyncTask, with
        // the post id and the current user id as arguments.
        if (post != null && user != null)
        {
            MarkReadTask markReadTask = new MarkReadTask();
            markReadTask.execute(post.getPostId(), (long) UserInfo.getInstance().getUserId());
        }
    }

    private void readIntentExtras()
    {
        // Assumes the launching intent carries an extras bundle; POST and USER may still be
        // absent.
        Bundle bundle = getIntent().getExtras();
        post = bundle.getParcelable("POST");
        user = bundle.getParcelable("USER");
        fromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
        if (fromNotification)
        {
            int notificationId = getIntent().getIntExtra("NOTIFICATION_ID",0);
            // Used only to name the analytics page: for example, id 150 logs the "post" page name
            // and id 7 the "default" one.
            String targetType = notificationId >= 100?"post":"default";
            // The stored notification is deleted once it has been opened.
            AppDatabaseHelper.getDefaultInstance().deleteNotificationById(notificationId);
            Analytics.startPageByName("enter_ChatActivity_from_notification_"+targetType,this);
            notificationPostId = getIntent().getLongExtra("POST_ID", -1);
        }

        showKeyboard = bundle.getBoolean("SHOW_KEYBOARD");
        originQuestionEnabled = bundle.getBoolean("ENABLE_ORIGIN_QUESTION");
    }

    private void findViews()
    {
        listView = (PullToRefreshListView) findViewById(R.id.lvChat);
        replyView = (ReplyView) findViewById(R.id.replyViewChat);
        notFoundButton = (ImageButton) findViewById(R.id.imbChatNotFound);
        adoptedImage = (ImageView) findViewById(R.id.ivAdopted);
    }

    private void setupListeners()
    {
        // Retries whichever step failed: fetching the post if it is still missing, otherwise a
        // full comment reload.
        notFoundButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showProgressDialog("加载中...");
                if (post == null)
                    loadPost();
                else
                    requestComments(REFRESH_ALL);
            }
        });

        if (post != null)
        {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.setOnScrollListener(this);
            // user 在这里代表的是当前被对方查看回复的用户
            if (user != null && user.getUserId() == UserInfo.getInstance().getUserId() ||
                    post != null && post.getUser() != null && post.getUser().getUserId() == UserInfo.getInstance().getUserId())
            {
                setupReplyView(post);
                replyView.setVisibility(View.VISIBLE);
                try
                {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) adoptedImage.getLayoutParams();
                    lp.bottomMargin = ScreenUtils.dpToPx(48, this);

                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) listView.getLayoutParams();
                    lp.bottomMargin = 0;
                    lp = (FrameLayout.LayoutParams) adoptedImage.getLayoutParams();
                    lp.bottomMargin = 0;
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                replyView.setVisibility(View.GONE);
            }

            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
            {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
                {
                    // Pulls are ignored while a load is running or once the matching edge has been
                    // reached.
                    if (!loadingComments && !reachedTop)
                        requestComments(REFRESH_LATEST);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
                {
                    if (!loadingComments && !reachedBottom)
                        requestComments(REFRESH_OLDER);
                }
            });

            replyView.setOnSendListener(new ReplyView.ReplyViewSendListener()
            {
                @Override
                public void onSendStart()
                {
                    showProgressDialog("正在提交...");
                }

                @Override
                public void onSendEnd()
                {
                    dismissProgress();
                }

                @Override
                public void onSendSuccess(long commentId)
                {
                    //更新AppDatabaseHelper中ReplysPost的replysCount
                    if (post.getUser().getUserId() != UserInfo.getInstance().userID)
                    {
                        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(getApplicationContext(), getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
                        dbHelper.saveReply(post, commentId);
                        int postRepliesCount = post.getReplysCount() + 1;
                        post.setReplysCount(postRepliesCount);
                        dbHelper.updateReplyPost(post);
                        dbHelper.closeDatabase();
                    }
                    refreshOnNewAnswer();
                }
            });
            updateAdoptedVisibility();
        }
    }

    private void updateAdoptedVisibility()
    {
        if (adopted)
        {
            adoptedImage.setVisibility(View.VISIBLE);
        }
        else
        {
            adoptedImage.setVisibility(View.GONE);
        }
    }

    private void loadInitialComments()
    {
        showProgressDialog("加载中...");
        requestComments(REFRESH_ALL);
    }

    private void setupReplyView(Post post)
    {
        if (replyView != null)
        {
            // The post owner replies to the viewed user. If instead the viewed user is the current
            // user, the reply goes to the post owner. If neither holds, no target is set.
            if (post != null && post.getUser() != null && post.getUser().getUserId() == UserInfo.getInstance().getUserId())
            {
                replyView.setReplyTarget(post.getPostId(), user.getUserId(), user.isAudioSupported());
            }
            else if (user != null && user.getUserId() == UserInfo.getInstance().getUserId())
            {
                replyView.setReplyTarget(post.getPostId(), post.getUser().getUserId(), post.getUser().isAudioSupported());
            }
        }
    }

    private void requestComments(int refreshType)
    {
        // Cleared again when the response is handled, in handleActivityMessage and
        // onCommentsLoaded.
        loadingComments = true;
        fetchComments(refreshType);
    }

    private ArrayList<Discussion> parseComments(int refreshType)
    {
        // The response is a JSON array whose index 1 is meta, index 2 the post, index 3 the paging
        // begin and end values, and index 4 the comment array. Index 0 is not read here. An array
        // shorter than 5 yields an empty list.
        ArrayList<Discussion> comments = new ArrayList<>();
        try
        {
            JSONArray array = new JSONArray(commentsJson);
            if (array.length() < 5)
            {
                return comments;
            }
            JSONObject meta = new JSONObject(array.getString(1));
            JSONObject post = new JSONObject(array.getString(2));
            // Combined with OR, so a page without the adoption flag never clears an adoption
            // already seen.
            adopted |= (post.getInt("user_adopted") == 1);

            JSONObject paging = new JSONObject(array.getString(3));
            int begin = paging.getInt("begin"), end = paging.getInt("end");
            String string = array.getString(4);
            JSONArray commentArray = new JSONArray(string);
            int length = commentArray.length();
            switch (refreshType)
            {
                case REFRESH_LATEST:
                    // A page with begin 0, or with no comments, marks the top. For example, under
                    // REFRESH_ALL, begin 0 and end 12 set reachedTop to true and reachedBottom to
                    // false.
                    reachedTop = begin == 0 || length == 0;
                    break;
                case REFRESH_OLDER:
                    // Reaching the bottom also ends the chain of follow-up requests started by
                    // refreshOnNewAnswer.
                    reachedBottom = end == 0 || length == 0;
                    if(pendingRefresh && reachedBottom){
                        pendingRefresh = false;
                    }
                    break;
                case REFRESH_ALL:
                    reachedTop = begin == 0;
                    reachedBottom = end == 0;
                    break;
            }
            // Once the top is reached, pulling is disabled; nothing in this class turns it back
            // on.
            if (reachedTop)
                listView.setMode(PullToRefreshBase.Mode.DISABLED);
            if (userCache == null)
                userCache = new HashMap<Integer, User>();
            for (int i = 0; i < length; i++)
            {
                string = commentArray.getString(i);
                JSONObject jo = new JSONObject(string);
                comments.add(new Discussion(jo, meta, userCache));
            }
        }
        catch (Exception e)
        {
            AppLog.logVerbose(TAG, e.toString());
        }

        return comments;
    }

    private void showNotFound()
    {
        // A failure after some comments are already shown leaves the current list visible.
        if (adapter == null)
            notFoundButton.setVisibility(View.VISIBLE);
    }

    private void onCommentsLoaded(int refreshType)
    {
        loadingComments = false;
        // In every case a missing list is simply created from the page. ALL replaces the contents
        // in place, and OLDER appends only a non-empty page. LATEST puts the page in front: for
        // example, [c5,c6] plus a page [c3,c4] becomes [c3,c4,c5,c6]. An empty LATEST page shows a
        // toast instead.
        if (refreshType == REFRESH_ALL)
        {
            if (comments == null)
            {
                comments = parseComments(refreshType);
                setupAdapter();
            }
            else
            {
                comments.clear();
                comments.addAll(parseComments(refreshType));

                if (adapter == null)
                    setupAdapter();
                else
                    refreshAdapter();
            }
        }
        else if (refreshType == REFRESH_OLDER)
        {
            if (comments == null)
            {
                comments = parseComments(refreshType);
                setupAdapter();
            }
            else
            {
                ArrayList<Discussion> result = parseComments(refreshType);
                if (result != null && result.size() > 0)
                {
                    comments.addAll(result);
                    if (adapter == null)
                        setupAdapter();
                    else
                        refreshAdapter();
                }
            }
        }
        else if (refreshType == REFRESH_LATEST)
        {
            if (comments == null)
            {
                comments = parseComments(refreshType);
                setupAdapter();
            }
            else
            {
                ArrayList<Discussion> result = parseComments(refreshType);
                if (result != null)
                {
                    if (result.size() > 0)
                    {
                        result.addAll(comments);
                        comments.clear();
                        comments.addAll(result);
                        if (adapter == null)
                            setupAdapter();
                        else
                            refreshAdapter();
                    }
                    else
                    {
                        ToastUtils2.showLong(getResources().getString(R.string.no_more_comments));
                    }
                }
            }
        }
        // Stops the pull spinner for every refresh type, including empty pages.
        listView.onRefreshComplete();
    }

    private void fetchComments(final int refreshType)
    {
        long postId = post.getPostId();
        long newestCommentId = 0, oldestCommentId = 0;
        // Both ids stay 0 when nothing has been loaded yet.
        if (comments != null && comments.size() > 0)
        {
            oldestCommentId = comments.get(0).getCommentId();
            newestCommentId = comments.get(comments.size() - 1).getCommentId();
        }
        Map<String, String> params = new HashMap<>();
        params.put("post_id", String.valueOf(postId));
        params.put("refresh_type", String.valueOf(refreshType));
        // The viewed user must be set by this point.
        params.put("reply_user_id", String.valueOf(user.getUserId()));
        params.put("latest_comment_id", String.valueOf(newestCommentId));
        params.put("oldest_comment_id", String.valueOf(oldestCommentId));

        NetworkManager2.getInstance().getDialogueDetail(params, new CommentsResponseListener(refreshType));
    }

    private void postCommentsResult(String json, int refreshType)
    {
        // The JSON is passed through this field rather than through the message; the message
        // carries only the refresh type in arg1.
        commentsJson = json;
        Message message = new Message();
        message.what = MSG_COMMENTS_LOADED;
        message.arg1 = refreshType;
        handler.sendMessage(message);
    }

    /**
     * Success and error both go through postCommentsResult, with a null body on error, so the
     * handler decides between the not-found path and parsing.
     */
    class CommentsResponseListener extends GenericVolleyListener<String>
    {
        int refreshType;

        public CommentsResponseListener(int type)
        {
            refreshType = type;
        }

        @Override
        public void onResponse(String response)
        {
            postCommentsResult(response, refreshType);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            postCommentsResult(null, refreshType);
        }
    }

    /**
     * If a load is already running, only the flags are changed, and its completion in
     * handleActivityMessage issues the next REFRESH_OLDER. Clearing reachedBottom keeps those
     * chained requests going until parseComments finds the bottom again.
     */
    private void refreshOnNewAnswer()
    {
        if (!loadingComments)
            requestComments(REFRESH_OLDER);
        reachedBottom = false;
        pendingRefresh = true;
    }

    /**
     * Builds the adapter over the shared comments list and scrolls to the last row. The 6dp footer
     * is added only once, tracked by footerAdded, because this method can run again after a full
     * reload. If SHOW_KEYBOARD was passed, the keyboard opens 300ms later.
     */
    private void setupAdapter()
    {
        notFoundButton.setVisibility(View.GONE);
        adapter = new ChatAdapter(post, user, comments, originQuestionEnabled, this);
        adapter.setAccepted(adopted);
        updateAdoptedVisibility();
        adapter.setPostListener(this);
        adapter.setHasHeader(reachedTop);
        listView.setAdapter(adapter);
        final ListView lv = listView.getRefreshableView();
        // Selects the last row so the end of the list is in view, for example row 9 of a 10-row
        // adapter.
        lv.setSelection(adapter.getCount() - 1);
        if (!footerAdded)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View footer = inflater.inflate(R.layout.question_history_footer_view, null);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            footer.setLayoutParams(new AbsListView.LayoutParams(-1, height));
            footer.setEnabled(false);
            lv.addFooterView(footer);
            footerAdded = true;
        }
        if (showKeyboard)
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    replyView.showKeyboard();
                }
            }, 300);
    }


    /**
     * Reuses the existing adapter and pushes the current adopted and top flags into it before
     * redrawing.
     */
    private void refreshAdapter()
    {
        updateAdoptedVisibility();
        adapter.setAcceptedFlag(adopted);
        adapter.setHasHeader(reachedTop);
        adapter.notifyDataSetChanged();
    }

    private void openReportDialog()
    {
        // The report dialog needs both the post and the viewed user.
        if (post == null || user == null)
        {
            AppLog.logInfo(TAG, "post and user have not been initialized");
            return;
        }
        ReportPlayerDialog reportPlayerDialog = new ReportPlayerDialog(this, post.getPostId(), user);
        reportPlayerDialog.onReportClicked();
    }

    class AnswerGotReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast applies if either the POST extra's id or the POST_ID extra matches
            // this post. For example, a null POST with POST_ID equal to this post's id still
            // triggers a refresh.
            if (intent.getAction() != null && intent.getAction().equals("com.obtezo.zuoyeshenqi.afanti.ANSWER_GOT"))
            {
                Post result = intent.getParcelableExtra("POST");
                long postId = intent.getLongExtra("POST_ID", 0);
                if (result == null || result.getPostId() != post.getPostId())
                {
                    if (postId != post.getPostId())
                    {
                        return;
                    }
                }


                refreshOnNewAnswer();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // When scrolling stops at the top and older pages remain, a pull refresh starts
        // automatically.
        if (scrollState == SCROLL_STATE_IDLE)
        {
            if (atListTop && !reachedTop)
            {
                listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        atListTop = visibleItemCount > 0 && firstVisibleItem == 0;
    }

    @Override
    public void onPostAction(Post post, User user, boolean isAdopted)
    {
        // Returns the user to the caller through the activity result; the adoption state is kept
        // only in this activity.
        Intent data = new Intent();
        data.putExtra("USER", user);
        setResult(RESULT_OK, data);

        this.adopted = isAdopted;
        updateAdoptedVisibility();
    }

    /**
     * The post response is a JSON array with the status at index 0 and the post object at index 1.
     * A non-zero status, an error response or a parse error all send MSG_LOAD_FAILED.
     */
    class PostResponseListener extends GenericVolleyListener<String>
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
        }

        @Override
        public void onResponse(String response)
        {
            try
            {
                JSONArray array = new JSONArray(response);
                int status = ResponseDecoder.getStatus(array.getString(0));
                if (status == 0)
                {
                    Post loadedPost = new Post(new JSONObject(array.getString(1)));
                    Message message = new Message();
                    message.what = MSG_POST_LOADED;
                    message.obj = loadedPost;
                    handler.sendMessage(message);
                }
                else
                {
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }
            catch (Exception e)
            {
                AppLog.logVerbose(TAG, "Error: " + e);
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        }
    }

    class MarkReadTask extends AsyncTask<Long, Void, Void>
    {
        @Override
        protected Void doInBackground(Long... params)
        {
            // Arguments come in the order postId, userId, as passed by markPostAsRead.
            long postId = params[0], userId = params[1];

            AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(getApplicationContext(), getApplicationContext().getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId());
            dbHelper.markMessagesReadForPost(postId, userId);

            return null;
        }
    }

    void loadPost()
    {
        // The local cache is tried first and the network only as a fallback. A cached post written
        // by the current user, while a different user is viewed, gets the current profile's icon
        // and certification copied onto its owner. The viewed user must be non-null here.
        showProgressDialog("加载中..");
        Post post = MessageUtil.getInstance().loadPost(notificationPostId);
        if (post != null)
        {
            if (user.getUserId() != post.getUser().getUserId() &&
                    post.getUser().getUserId() == UserInfo.getInstance().getUserId())
            {
                post.getUser().iconURL = UserInfo.getInstance().iconURL;
                post.getUser().setUserCertify((UserInfo.getInstance().getUserCertify()));
            }

            Message msg = new Message();
            msg.what = MSG_POST_LOADED;
            msg.obj = post;
            handler.sendMessage(msg);
        }
        else
        {
            PostResponseListener answerListener = new PostResponseListener();
            NetworkManager2.getInstance().getPost(notificationPostId, answerListener);
        }
    }
}
