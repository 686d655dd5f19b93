/*
 * Shows a pull-to-refresh list of posts whose source depends on currentType. The main and square
 * types load the general posts list (post_district 1), the spam type loads district 2, and the
 * answered-posts type uses its own endpoint, paged by the last post id. Pulls at either end go
 * through loadPage, which builds a Volley request. Replies either run processResult directly or
 * arrive as Handler messages, and both paths replace the shared posts list on refresh or append to
 * it on load more. The square type also polls a side list of district-2 posts every five minutes
 * and fetches flying info, and both are pushed into the adapter. Cached replies are read 200 ms
 * after view setup, and then a top refresh is started.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyReplyActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.SubmitQuestionActivity;
import com.obtezo.zuoyeshenqi.afanti.adapter.QuestionSquareListAdapter;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.utils.FlyingInfo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.QuestionSquareFilterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.QuestionListItem;
import unnamed.VolleyCallbacks;

/**
 * Extends TabHostBaseFragment, which inflates getLayoutId once and then calls initViews followed
 * by bindListeners; the scroll callbacks below only watch for the end of the list.
 */
public class QuestionSquareFragment extends TabHostBaseFragment implements
        AbsListView.OnScrollListener {

    /**
     * Handler codes: MSG_LIST_RESULT carries the district-2 side list, and MSG_PAGE_RESULT carries
     * a failed main-list request with its mode in arg1.
     */
    private static final int MSG_LIST_RESULT = 1322;
    private static final int MSG_PAGE_RESULT = 1814;

    private static final int REQUEST_CODE_CROP = 196;
    /**
     * Value sent as post_district for the second list; in non-spam fragments, replies for this
     * district feed the adapter's spam rows instead of the main list.
     */
    private static final int DISTRICT_SPAM = 2;
    /**
     * MODE_REFRESH and MODE_INITIAL share the value 1, so a refresh also counts as the initial
     * load in loadPage and is sent as type 1; LOAD_MORE_MODE 2 appends and adds oldest_post_id.
     */
    private static final int MODE_REFRESH = 1;
    private static final int LOAD_MORE_MODE = 2;

    public static final int TYPE_MAIN = 100;
    public static final String ARG_CURRENT_TYPE = "CURRENT_TYPE";
    public static final int TYPE_SQUARE = 101;
    public static final int TYPE_SPAM = 102;
    /**
     * 103 serves both as the handler code for answered-posts replies and as the currentType of the
     * answered-posts list, so type checks compare currentType with this constant.
     */
    public static final int MSG_ANSWERED_POSTS = 103;
    public static final int MSG_FLYING_INFO = 104;
    private static final String LOG_TAG = "QuestionSquareFragment";
    private static final int MODE_INITIAL = 1;
    /**
     * Posts endpoint; it also prefixes each cache key, which is this URL plus the request
     * parameter values.
     */
    private static final String POSTS_URL = ObtezoUtils.apiBaseUrl + "/image_search/get_posts/";

    private BackActionBarActivity activity;
    private LinearLayout titleLayout;
    private LinearLayout filterLayout;
    private TextView filterTextView;
    private ImageView filterImageView;
    private TextView myAnswerView;
    private PullToRefreshListView listView;
    private ImageButton notifyButton;

    private QuestionSquareListAdapter adapter;
    /**
     * Raw body of the posts reply being handled; it is set just before processResult reads it
     * through parseCurrentPosts and cleared right after.
     */
    private String responseBody;
    /**
     * Main list shown by the adapter; a refresh replaces it, load more appends to it, and its last
     * element supplies the id used for paging.
     */
    private ArrayList<Post> posts;
    /**
     * Counts district-1 load-more requests in buildRequestParams and is sent as request_counts
     * with every posts request.
     */
    private int loadMoreCount = 0;

    /**
     * Set by loadPage and cleared once a reply is handled, so a pull while a request is in flight
     * is ignored.
     */
    private boolean loading;

    private int currentType;

    /**
     * Current filters, passed to the filter popup and read by buildRequestParams and the filter
     * label; both start at the same default value.
     */
    public String grade = "全部";
    public String subject = "全部";
    /**
     * Mode of the pending answered-posts request, read by handleListResponse and reset to 0 once
     * the reply is handled.
     */
    private int refreshMode = 0;
    private Timer refreshTimer;
    private boolean scrollListenerSet;
    private Runnable refreshRunnable;
    /**
     * Blocks repeated end-of-list triggers in onScroll until a parse yields at least one post,
     * which clears it again.
     */
    private boolean reachedEndFlag = false;
    private boolean filterChanged = false;

    /**
     * District-2 posts shown as spam rows in the square type; a failed request leaves the previous
     * list in place.
     */
    private ArrayList<Post> squarePosts;
    private ArrayList<FlyingInfo> flyingInfos;
    /**
     * Volatile because the refresh timer reads it on its own thread, while onResume and onPause
     * write it on the main thread.
     */
    private volatile boolean resumed;

    /**
     * Handler bound to the looper of the thread that constructs the fragment; network callbacks
     * post here so list and adapter updates run on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FLYING_INFO:
                    handleFlyingInfoResponse((String) msg.obj);
                    break;
                // Answered-posts reply, null on error; loading and refreshMode are cleared after
                // handling so the next pull is accepted.
                case MSG_ANSWERED_POSTS:
                    handleListResponse((String) msg.obj);
                    loading = false;
                    refreshMode = 0;
                    break;
                // Only the main-list error path sends this; arg1 holds the mode and responseBody
                // was already nulled, so processResult runs without a body.
                case MSG_PAGE_RESULT:
                    processResult(msg.arg1);
                    loading = false;
                    responseBody = null;
                    break;
                // Side-list reply; a null obj from a failed request keeps the previous
                // squarePosts, otherwise the parsed list replaces it and goes to the adapter if
                // one exists.
                case MSG_LIST_RESULT:
                    if (msg.obj != null) {
                        squarePosts = parsePostsResult((String) msg.obj);
                        if (adapter != null) {
                            adapter.setSpams(squarePosts);
                        }
                    }
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BackActionBarActivity; any other activity makes this cast throw.
        this.activity = (BackActionBarActivity) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take precedence over the field set in newInstance; with no arguments the type
        // defaults to TYPE_SQUARE, and with arguments lacking the key getInt yields 0.
        currentType = getArguments() == null ? TYPE_SQUARE : getArguments().
                getInt(ARG_CURRENT_TYPE);
    }

    /**
     * Stores the type in both the field and the arguments bundle, so onCreate recovers it when the
     * system recreates the fragment from its arguments.
     */
    public static QuestionSquareFragment newInstance(int currentType) {
        QuestionSquareFragment fragment = new QuestionSquareFragment();
        fragment.currentType = currentType;

        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_TYPE, currentType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_question_square;
    }

    @Override
    protected void initViews(final View rootView) {

        titleLayout = (LinearLayout) rootView.findViewById(R.id.llQuestionSquareTitle);
        filterLayout = (LinearLayout) rootView.findViewById(R.id.llFilter);
        titleLayout.setVisibility(View.VISIBLE);
        activity.setStatusBarHoldView(rootView.findViewById(R.id.statusbar_questionsqure));
        filterTextView = (TextView) rootView.findViewById(R.id.tv_question_square_filter);
        filterImageView = (ImageView) rootView.findViewById(R.id.imvQuestionSquareFilter);
        myAnswerView = (TextView) rootView.findViewById(R.id.tvQuestionSquareMyAnswer);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lvQuestionSquare);
        notifyButton = (ImageButton) rootView.findViewById(R.id.imbNotifyQuestionSquare);

        // The title bar is hidden for the spam and answered-posts types.
        if (currentType == TYPE_SPAM || currentType == MSG_ANSWERED_POSTS) {
            titleLayout.setVisibility(View.GONE);
        }

        // BOTH enables pull-down refresh and pull-up paging on the same list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!loading) {
                    loadPage(MODE_REFRESH);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!loading) {
                    // With no posts there is no oldest id to page from, so a pull-up falls back to
                    // a full refresh.
                    if (posts != null && posts.size() > 0) {
                        loadPage(LOAD_MORE_MODE);
                    } else {
                        loadPage(MODE_REFRESH);
                    }
                }
            }
        });
        // Only the square type actually schedules polling; the timer starts before the cached data
        // below is loaded.
        startAutoRefresh();

        // Cache lookups build their keys the same way sendPostsRequest does (URL plus parameter
        // values), so they find the last stored reply for the same filters and mode; an unparsable
        // cached string gives parsePostsResult an empty list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String result;
                if (currentType == MSG_ANSWERED_POSTS) {
                    result = NetworkManager.getInstance().getCachedString(ObtezoUtils
                            .apiBaseUrl + "/post/get_answered_posts/");
                    posts = parseAnsweredPosts(result);
                } else if (currentType == TYPE_SPAM) {
                    result = NetworkManager.getInstance().getCachedString(POSTS_URL +
                            buildRequestParams(MODE_INITIAL, DISTRICT_SPAM).values().toString());
                    posts = parsePostsResult(result);
                } else {
                    result = NetworkManager.getInstance().getCachedString(POSTS_URL +
                            buildRequestParams(MODE_INITIAL, MODE_INITIAL).values().toString());
                    posts = parsePostsResult(result);
                    String flying = NetworkManager.getInstance().getCachedString(ObtezoUtils
                            .apiBaseUrl + "/post/get_flying_info/");
                    // Flying info is parsed into flyingInfos before the adapter exists, so
                    // setupAdapter can hand it over at once.
                    parseFlyingInfo(flying);
                }
                adapter = new QuestionSquareListAdapter(posts, activity, currentType);
                setupAdapter();
                // After the cached data is shown, a top refresh is started to fetch fresh data.
                listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);

            }
        }, 200);

    }

    @Override
    protected void bindListeners() {
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup receives the current grade and subject; choices come back through
                // FilterChangeListener.
                QuestionSquareFilterView filterView = new QuestionSquareFilterView(activity, v,
                        new FilterChangeListener(), grade, subject);
                filterView.show(QuestionSquareFilterView.PopDirection.DROP_DOWN,
                        QuestionSquareFilterView.PopPosition.QUESTION_SQUARE);
            }
        });

        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is only visible after an empty reply with no posts; tapping it
                // restores the list and reloads from the top.
                listView.setVisibility(View.VISIBLE);
                notifyButton.setVisibility(View.GONE);
                listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
                loadPage(MODE_REFRESH);
            }
        });

        myAnswerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuestionSquareFragment.this.getActivity(),
                        MyReplyActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // True once the last row is visible. For example, first visible 10, 5 visible and 15 total
        // gives 15 >= 15, which starts one bottom refresh; the next one waits until reachedEndFlag
        // is cleared by a non-empty parse.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && !reachedEndFlag) {
            listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
            reachedEndFlag = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the timer task send requests again and restarts adapter animations.
        resumed = true;
        if (adapter != null) {
            adapter.startAnimations();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (adapter != null) {
            adapter.cancelAnimations();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic side-list requests; a java.util.Timer thread keeps running until
        // cancelled.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a crop result that carries a compressed image path opens the submit screen; other
        // results are ignored here.
        if(requestCode==REQUEST_CODE_CROP&&data!=null&&data.hasExtra("COMPRESSED_PATH")){
            String croppedPath=data.getStringExtra("COMPRESSED_PATH");
            AppLog.logDebug(LOG_TAG,"croped path "+croppedPath);
            Intent intent = new Intent(activity, SubmitQuestionActivity.class);
            intent.putExtra("POST_TARGET", 2);
            intent.putExtra("IMAGE_PATH", croppedPath);
            startActivity(intent);
        }
    }

    /**
     * Expects an intent with a Post under POST; when that post is solved, entries in posts with
     * the same id are marked solved and the adapter is refreshed.
     */
    public void onPostSolved(Intent data) {
        AppLog.logDebug(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~~~~~receive POST solution~~~~~~~~~~~~~~~~~~");
        if (posts != null) {
            Post mPost = data.getParcelableExtra("POST");
            if (mPost != null) {
                long id = mPost.getPostId();

                AppLog.logDebug(LOG_TAG, "postId is " + id);
                // Unsolved updates are ignored; the loop does not stop at the first match, so
                // duplicate ids are all updated.
                if (mPost.getPostStatus().getSolveStatus() == QuestionListItem.SOLVED) {
                    for (Post post : posts) {
                        if (post.getPostId() == id) {
                            post.setResolveStatus(1);
                            post.getPostStatus().markThisQuestionAsSolved();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                }
            }
        }
    }

    private void startAutoRefresh() {
        // Other types return without scheduling anything.
        if (currentType == TYPE_SQUARE) {
            // Set here so the timer's first run, which has no delay, sends its request even before
            // onResume runs.
            resumed = true;
            if (refreshRunnable == null) {
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendPostsRequest(0, DISTRICT_SPAM);
                    }
                };
            }
            // 3600 * 5 / 60 * 1000 is evaluated left to right: 18000 / 60 = 300, times 1000 =
            // 300000 ms, or five minutes. The timer below uses the same period and also fires once
            // immediately.
            handler.postDelayed(refreshRunnable, 3600 * 5 / 60 * 1000);
            // Cancelling any earlier timer keeps a single polling timer if the views are
            // initialised again.
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (resumed) {
                        sendPostsRequest(0, DISTRICT_SPAM);
                    }
                }
            }, 0, 3600 * 5 / 60 * 1000);
        }
    }

    /**
     * Marks loading and routes by type. Spam requests district 2, answered posts page by the last
     * post id, and main and square request district 1. Because MODE_INITIAL equals MODE_REFRESH,
     * main and square also refetch flying info on each refresh.
     */
    private void loadPage(int mode) {
        loading = true;
        if (currentType == TYPE_SPAM) {
            sendPostsRequest(mode, DISTRICT_SPAM);
        } else if (currentType == MSG_ANSWERED_POSTS) {
            long mLastPostId = 0;
            // A refresh sends id 0; load more sends the id of the last post in the list.
            if (mode == LOAD_MORE_MODE && posts != null && posts.size() > 0) {
                mLastPostId = posts.get(posts.size() - 1).getPostId();
            }
            refreshMode = mode;
            requestAnsweredPosts(mLastPostId);
        } else if (currentType == TYPE_SQUARE || currentType == TYPE_MAIN) {
            sendPostsRequest(mode, MODE_INITIAL);
            if (mode == MODE_INITIAL) {
                requestFlyingInfo();
            }
        }
    }

    /**
     * Returns true, showing the retry button instead of the list, only when the reply is empty and
     * posts is an existing empty list; a null posts or a non-empty list keeps the list visible.
     */
    private boolean updateEmptyState(String response) {
        boolean noPost = false;
        if (TextUtils.isEmpty(response) && posts != null && posts.isEmpty()) {
            notifyButton.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            noPost = true;
        } else {
            listView.setVisibility(View.VISIBLE);
            notifyButton.setVisibility(View.GONE);
        }
        return noPost;
    }

    /**
     * Handles answered-posts replies; a reply whose status cannot be read counts as status -1,
     * which ends the refresh with the list unchanged.
     */
    private void handleListResponse(String response) {
        if (!updateEmptyState(response)) {
            int status = -1;
            try {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getInt("status");
            } catch (Exception e) {
                AppLog.logVerbose(LOG_TAG, "Process talks error " + e);
            }
            if (status != 0) {
                listView.onRefreshComplete();
                return;
            }

            // The scroll listener is attached once, after the first good reply, so end-of-list
            // detection starts only when content exists.
            if (!scrollListenerSet) {
                listView.setOnScrollListener(this);
                scrollListenerSet = true;
            }

            // A refresh replaces posts with the parsed page; an empty data array yields null and
            // ends the refresh without touching the adapter.
            if (refreshMode == MODE_REFRESH) {
                posts = parseAnsweredPosts(response);
                if (posts == null) {
                    listView.onRefreshComplete();
                    return;
                }
                if (adapter == null) {
                    adapter = new QuestionSquareListAdapter(posts, activity, currentType);
                    setupAdapter();
                } else {
                    adapter.setPosts(posts);
                    adapter.notifyDataSetChanged();
                }

            }

            // Load more appends the next page; an empty page ends the refresh, and the parse
            // leaves reachedEndFlag set.
            if (refreshMode == LOAD_MORE_MODE) {

                if (posts != null) {
                    ArrayList<Post> moreArray = parseAnsweredPosts(response);
                    if (moreArray == null) {
                        listView.onRefreshComplete();
                        return;
                    }
                    posts.addAll(moreArray);
                }
                if (adapter == null) {
                    adapter = new QuestionSquareListAdapter(posts, activity, currentType);
                    setupAdapter();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            listView.onRefreshComplete();
        }
    }

    /**
     * Expects an object whose data field holds an array of post objects. A non-empty array clears
     * reachedEndFlag; an empty one sets it and returns null. On a parse error, whatever was
     * collected so far is returned.
     */
    private ArrayList<Post> parseAnsweredPosts(String response) {
        ArrayList<Post> questionArray = new ArrayList<Post>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String array = jsonObject.getString("data");
            AppLog.logDebug(LOG_TAG, "question Array string " + array);
            JSONArray jsonArray = new JSONArray(array);
            int length = jsonArray.length();
            if (length > 0) {
                reachedEndFlag = false;
                for (int i = 0; i < length; i++) {
                    jsonArray.getString(i);
                    Post post = new Post(jsonArray.getJSONObject(i));
                    questionArray.add(post);
                }
            } else {
                reachedEndFlag = true;
                questionArray = null;
            }

        } catch (Exception e) {
            AppLog.logVerbose(LOG_TAG, "getMoneyTalksPostsFromResult: " + e.toString());
        }
        return questionArray;
    }

    /**
     * mode is the request mode passed by the caller; the body comes from responseBody, which the
     * caller must set first.
     */
    private void processResult(int mode) {
        if (!updateEmptyState(responseBody)) {
            int status = ResponseDecoder.getStatusAt(responseBody, 0, "status");
            AppLog.logDebug(LOG_TAG, "processResult: status is " + status + " type " + mode);
            if (status != 0) {
                listView.onRefreshComplete();
                return;
            }

            if (!scrollListenerSet) {
                listView.setOnScrollListener(this);
                scrollListenerSet = true;
            }

            // A refresh replaces the list and updates the filter label from the current grade and
            // subject.
            if (mode == MODE_REFRESH) {
                posts = parseCurrentPosts();
                if (adapter == null) {
                    adapter = new QuestionSquareListAdapter(posts, activity, currentType);
                    setupAdapter();
                } else {
                    adapter.setPosts(posts);
                    adapter.notifyDataSetChanged();
                }
                if (filterTextView != null) {
                    String title = grade + subject;
                    // When both filters hold the default value, the joined label would repeat it,
                    // so it is shortened to a single copy.
                    if (title.equals("全部全部")) {
                        title = "全部";
                    }
                    filterTextView.setText(title);
                } else {
                    AppLog.logVerbose(LOG_TAG, "processResult, error: filterMenu is null");
                }
            }

            // Load more appends the parsed page; parsePostsResult never returns null, so an
            // unreadable page appends nothing.
            if (mode == LOAD_MORE_MODE) {
                if (posts != null) {
                    ArrayList<Post> questions = parseCurrentPosts();
                    posts.addAll(questions);
                    AppLog.logDebug(LOG_TAG,"Square question array size "+posts.size());
                }
                if (adapter == null) {
                    adapter = new QuestionSquareListAdapter(posts, activity, currentType);
                    setupAdapter();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            listView.onRefreshComplete();
        }
    }

    /**
     * Wires the adapter according to type; the square type enables spam rows and the money-talks
     * section and passes any data already loaded.
     */
    private void setupAdapter() {
        if (listView == null || adapter == null) {
            AppLog.logVerbose(LOG_TAG, "setAdapter() error: listview or adapter is null");
        }
        if (currentType == TYPE_SQUARE) {
            adapter.setShowSpam(true);
            if (squarePosts != null) {
                adapter.setSpams(squarePosts);
            }
            adapter.setShowMoneyTalks(true);
            if (flyingInfos != null) {
                adapter.setFlyingInfos(flyingInfos);
                // Flying info is already present, so the adapter's failure state is turned off.
                adapter.setLoadFailed(false);
            }
        } else {
            adapter.setShowSticky(false);
        }

        listView.setAdapter(adapter);
    }

    /**
     * Expects a JSON array whose element at index 1 holds the posts array. A non-empty page clears
     * reachedEndFlag, and on any parse error the posts read so far are returned, never null.
     */
    private ArrayList<Post> parsePostsResult(String response) {

        ArrayList<Post> questionArray = new ArrayList<Post>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            String array = jsonArray.getString(1);
            JSONArray questionJsonArray = new JSONArray(array);
            int length = questionJsonArray.length();
            if (length > 0) {
                reachedEndFlag = false;
            }
            for (int i = 0; i < length; i++) {
                String postString = questionJsonArray.getString(i);
                JSONObject jsonObject = new JSONObject(postString);
                Post post = new Post(jsonObject);
                questionArray.add(post);
            }
        } catch (Exception e) {
            AppLog.logVerbose(LOG_TAG, "getQuestionsFromResult: " + e.toString());
        }
        return questionArray;
    }

    private ArrayList<Post> parseCurrentPosts() {
        return parsePostsResult(responseBody);
    }

    /**
     * Builds the form parameters shared by the request and its cache key; it reads grade, subject
     * and posts, and may increment loadMoreCount.
     */
    private Map<String, String> buildRequestParams(int requestMode, int district) {
        String id = UserInfo.getInstance().getPushId();
        if (id == null) {
            id = "12345";
        }
        long oldestPostId = 0;
        if (posts != null && posts.size() > 0) {
            oldestPostId = posts.get(posts.size() - 1).getPostId();
        }
        // The default filter value is replaced by the fixed grade and subject strings below, the
        // same ones forced for district 2.
        String tempGrade = grade.equals("全部") ? "所有年级" : grade;
        String tempSubject = subject.equals("全部") ? "所有学科" : subject;
        // District-2 requests ignore the filters; outside the spam fragment they are also forced
        // to mode 1, so the side-list poll called with mode 0 goes out as type 1.
        if (district == DISTRICT_SPAM) {
            if (currentType != TYPE_SPAM) {
                requestMode = MODE_REFRESH;
            }
            tempGrade = "所有年级";
            tempSubject = "所有学科";
        }
        // In the spam fragment every request goes to district 2, whatever the caller passed.
        if (currentType == TYPE_SPAM) {
            district = DISTRICT_SPAM;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("third_part_push_id", id);
        params.put("type", String.valueOf(requestMode));
        if (tempGrade != null) {
            params.put("grade", String.valueOf(tempGrade));
        }
        if (tempSubject != null) {
            params.put("subject", String.valueOf(tempSubject));
        }
        // oldest_post_id is only sent for load more, using the last post's id, or 0 when the list
        // is empty.
        if (requestMode == LOAD_MORE_MODE) {
            params.put("oldest_post_id", String.valueOf(oldestPostId));
        }
        if (district != 0) {
            params.put("post_district", String.valueOf(district));
        }
        // Only district-1 load-more requests are counted and reported to analytics; for example,
        // the third such pull sends request_counts 3, since the increment happens before
        // sendPostsRequest reads the counter.
        if (district == 1 && requestMode == LOAD_MORE_MODE) {
            loadMoreCount++;
            Analytics.startPageByName("load_more_activity", activity);
        }
        return params;
    }

    /**
     * add request to server queue.
     */
    private void sendPostsRequest(int requestMode, int district) {
        final FormRequest.Builder builder = new FormRequest.Builder();
        Map<String, String> params = buildRequestParams(requestMode, district);
        FormRequest request = builder.setUrl(POSTS_URL).putAll(params).
                addCommonParams().putIntParam("request_counts", loadMoreCount).
                setListeners(new PageResponseListener(requestMode, district)).
                setErrorListener(new PageErrorListener(requestMode, district)).build();
        // The cache key is the URL plus the map's values in HashMap iteration order, the same
        // construction initViews uses for its lookups.
        String mKey = POSTS_URL + params.values().toString();
        request.setCacheKey("" + mKey);
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Success and failure both reach the handler as MSG_ANSWERED_POSTS, with a null body on error,
     * so handleListResponse also sees failures.
     */
    private void requestAnsweredPosts(long oldestPostId) {
        AppLog.logDebug(LOG_TAG, "Last post id " + oldestPostId);
        FormRequest request = new FormRequest.Builder().setUrl(ObtezoUtils.apiBaseUrl +
                "/post/get_answered_posts/").
                putParam("last_post_id", String.valueOf(oldestPostId)).
                addCommonParams().setListeners(new VolleyCallbacks.ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                Message m = new Message();
                m.what = MSG_ANSWERED_POSTS;
                m.obj = response;
                handler.sendMessage(m);
            }
        }).setErrorListener(new VolleyCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message m = new Message();
                m.what = MSG_ANSWERED_POSTS;
                m.obj = null;
                handler.sendMessage(m);
            }
        }).build();
        NetworkManager.getInstance().addRequest(request);
    }

    public int getCurrentType() {
        return currentType;
    }

    @Override
    public String getAnalyticsName() {
        String name;
        switch (getCurrentType()) {
            case QuestionSquareFragment.TYPE_SQUARE:
                name = getClass().getSimpleName() + "_SQUARE";
                break;
            case QuestionSquareFragment.TYPE_SPAM:
                name = getClass().getSimpleName() + "_SPAM";
                break;
            default:
                name = getClass().getSimpleName();
                break;
        }
        return name;
    }

    @Override
    public void refreshOnTabClick() {
        AppLog.logDebug(LOG_TAG, "onClickTabToRefresh");
        // A tab tap starts a top refresh only when the list is idle in its RESET state, so taps
        // during a refresh are ignored.
        if (listView != null && listView.getState() == PullToRefreshBase.State.RESET) {
            listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Carries the mode and district of its request so the reply can be routed.
     */
    class PageResponseListener implements VolleyCallbacks.ResponseListener<String> {
        private int requestType;
        private int district;

        public PageResponseListener(int requestType, int district) {
            this.requestType = requestType;
            this.district = district;
        }

        @Override
        public void onResponse(String response) {
            // District-2 replies in a non-spam fragment are the side list and go to the handler;
            // everything else is the main list.
            if (district == DISTRICT_SPAM && currentType != TYPE_SPAM) {
                Message m = new Message();
                m.what = MSG_LIST_RESULT;
                m.obj = response;
                handler.sendMessage(m);
                return;
            }

            // processResult reads the body from this field, so the field is set just before the
            // call and cleared after it.
            responseBody = response;
            processResult(requestType);
            loading = false;
            responseBody = null;
        }
    }

    /**
     * Lets the adapter ask for flying info again after a failed load.
     */
    public interface RetryCallback {

        void onRetry();
    }

    class PageErrorListener implements VolleyCallbacks.ErrorListener {
        private int requestType;
        private int district;

        public PageErrorListener(int requestType, int district) {
            this.requestType = requestType;
            this.district = district;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Calls the host's dismissProgress on any failed posts request.
            activity.dismissProgress();
            NetworkManager.getInstance().getCachedString(POSTS_URL + district);
            Message m = new Message();
            // A failed side-list request keeps the previous squarePosts; a failed main-list
            // request reaches processResult through MSG_PAGE_RESULT with no body.
            if (district == DISTRICT_SPAM && currentType != TYPE_SPAM) {
                m.what = MSG_LIST_RESULT;
                m.obj = null;
                handler.sendMessage(m);
                return;
            }
            responseBody = null;
            m.what = MSG_PAGE_RESULT;
            m.arg1 = requestType;
            handler.sendMessage(m);
        }
    }

    /**
     * With no adapter the reply is dropped. parseFlyingInfo keeps the old list when a reply fails
     * and never stores an empty list, so the failure branch with its retry callback is shown only
     * while no flying info has loaded.
     */
    public void handleFlyingInfoResponse(String result) {
        if (adapter != null) {
            parseFlyingInfo(result);
            if (flyingInfos != null && !flyingInfos.isEmpty()) {
                adapter.setFlyingInfos(flyingInfos);
                adapter.setLoadFailed(false);
            } else {
                adapter.setLoadFailed(true);
                adapter.setRetryListener(new RetryCallback() {
                    @Override
                    public void onRetry() {
                        requestFlyingInfo();
                    }
                });
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces flyingInfos only when status is 0 and data is a non-empty array; empty replies,
     * null replies and non-zero status leave the previous value.
     */
    public void parseFlyingInfo(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("status") == 0) {
                    JSONArray flyingArray = jsonObject.getJSONArray("data");
                    if (flyingArray != null && flyingArray.length() > 0) {
                        flyingInfos = new ArrayList<>();
                        for (int i = 0; i < flyingArray.length(); i++) {
                            FlyingInfo info = new FlyingInfo(flyingArray.getJSONObject(i));
                            flyingInfos.add(info);
                        }
                    }
                }
            } catch (JSONException e) {
                AppLog.logVerbose(LOG_TAG, "Process flying info " + e);
            }
        }
    }

    /**
     * Sends the screen width as resolution; success and failure both post MSG_FLYING_INFO, with a
     * null body on failure.
     */
    private void requestFlyingInfo() {
        FormRequest request = new FormRequest.Builder().setUrl(ObtezoUtils.apiBaseUrl +
                "/post/get_flying_info/").
                addCommonParams().putParam("resolution", String.valueOf(ObtezoUtils.getScreenWidth())).
                setListeners(new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Message m = new Message();
                        m.what = MSG_FLYING_INFO;
                        m.obj = response;
                        handler.sendMessage(m);
                    }
                }).setErrorListener(new VolleyCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message m = new Message();
                m.what = MSG_FLYING_INFO;
                m.obj = null;
                handler.sendMessage(m);
            }
        }).build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Receives the popup's choice; buildRequestParams reads the new grade and subject when the top
     * refresh sends its request.
     */
    class FilterChangeListener implements QuestionSquareFilterView.FilterCallback {
        @Override
        public void onFilter(String grade, String subject) {
            QuestionSquareFragment.this.grade = grade;
            QuestionSquareFragment.this.subject = subject;
            QuestionSquareFragment.this.filterChanged = true;

            if (adapter != null) {
                adapter.setFiltered(filterChanged);
            }
            listView.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

}
