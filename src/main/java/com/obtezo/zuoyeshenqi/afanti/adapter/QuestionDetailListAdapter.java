/*
 * Feeds the question detail screen's pull-to-refresh list with its rows and decides which rows
 * exist and what each one shows. The choice rests on whether a post or only a question is held,
 * the question's search status, the discussion list and the current tab mode. getCount and
 * getItemViewType must agree on that layout, and createView sends each position to a build method
 * that reuses view holders. The server answer row loads answer HTML into a WebView, either from a
 * local file or from the network, and registers a JavaScript bridge for feedback, teacher calls
 * and viewing-time analytics. User-answer rows handle accepting, replying and reporting.
 * notifyDataSetChanged clears the memoised status and the pending flag, so every redraw recomputes
 * the layout.
 */
package com.obtezo.zuoyeshenqi.afanti.adapter;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.AddPostInformationActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.AnswerFeedbackActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChatActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PhotoGuideActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TutorShipActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.network.ServerException;
import com.obtezo.zuoyeshenqi.afanti.network.http.volley.RequestTracer;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinImageView;
import com.obtezo.zuoyeshenqi.afanti.utils.Code;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.HorizontalScrollWebView;
import com.obtezo.zuoyeshenqi.afanti.view.ReplyView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AcceptIndexListener;
import unnamed.AcceptUserAnswerTask;
import unnamed.AnswerFeedbackSubmitter;
import unnamed.AppDatabaseHelper;
import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.AppStartupManager;
import unnamed.AvatarLoader;
import unnamed.BaseModel;
import unnamed.BitmapUtil;
import unnamed.CrashReporter2;
import unnamed.CurrentNetworkState;
import unnamed.Discussion;
import unnamed.DiscussionContentViewHolderSetter;
import unnamed.DiscussionItemViewHolderSetter;
import unnamed.EventPoster;
import unnamed.FileHasher;
import unnamed.FileUtil;
import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.GsonRequest;
import unnamed.ImageSearchFeedbackRequest;
import unnamed.NetworkManager;
import unnamed.NetworkManager2;
import unnamed.PictureQuestionUploader;
import unnamed.PostChecks;
import unnamed.ProfileClickListener;
import unnamed.QuestionCache;
import unnamed.QuestionDiscussHolder;
import unnamed.QuestionHeaderHolder;
import unnamed.QuestionInfoViewHolderSetter;
import unnamed.QuestionListItem;
import unnamed.QuestionManager;
import unnamed.ReportPlayerDialog;
import unnamed.ResponseDecoder;
import unnamed.ScreenUtils;
import unnamed.SkinAwareAdapter;
import unnamed.StorageUtils;
import unnamed.SubmitCallbacks;
import unnamed.SubmitPostHelper;
import unnamed.TagIconBinder;
import unnamed.TextFileIo;
import unnamed.ToastUtils2;
import unnamed.TrainingApplier;
import unnamed.TrainingStatusListener;
import unnamed.UserAgentManager;
import unnamed.VolleyCallbacks;
import unnamed.WebJsBridge;

/**
 * The adapter class for the ListViews of QuestionDetailActivity.
 * It handles following views:
 * Question: Question, which is sent either by a regular user or a teacher's post.
 * Tab: Tab of answer from server, answer from user.
 * Submit: Layout for submitting the user's question.
 * Status: Question's status: 1. Upload Failure. 2. Uploading. 3. Searching Answer 4. Search Answer Failure
 * AnswerServerSuccess: User's question has successfully searched an answer from server
 * AnswerServerFail: Fail to search an answer from server.
 * AnswerUserEmpty: User's question has no answer from other users.
 * Discussion: When post is not null, discussion cell will be displayed.
 */
public class QuestionDetailListAdapter extends SkinAwareAdapter implements SubmitCallbacks.Listener, AcceptIndexListener {
    /**
     * Upper bound for scheduleRefresh. retryCount is only ever incremented, so across the
     * adapter's lifetime at most 11 delayed refreshes are posted (counts 0 through 10 pass the
     * check).
     */
    private static final int MAX_RETRY_COUNT = 10;

    private static final String LOG_TAG = "QuestionDetailListAdapter";
    /**
     * Used to indicate we want to retrieve answer from server and place it into webview.
     */
    public static final int TAB_SERVER_ANSWER = 0;

    /**
     * Used to indicate we want to retrieve user's answer and place it into user answer block.
     */
    public static final int TAB_USER_ANSWER = 1;

    /**
     * Request code used when AddPostInformationActivity is launched from the add-info button.
     * onActivityResultHandled matches it to replace post with the returned "POST" extra.
     */
    public static final int REQUEST_CODE_EDIT_POST = 51;
    /**
     * Compared in two ways: as a pageType, it keeps the question footer hidden in
     * updateFooterVisibility. As the start flag of recordSpendTime, it emits a viewing-time event
     * without moving on to a new page.
     */
    public static final int FLAG_ANSWER_REFRESH = 18;
    public static final int FLAG_ANSWER_SWITCH = 19;
    /**
     * Names under which the two bridges are registered on the answer WebView. removeJsInterfaces
     * must use the same names to unregister them.
     */
    private static final String JS_INTERFACE_SEARCH_STAT = "searchStat";
    private static final String JS_INTERFACE_OBTEZO = "obtezo";
    /**
     * WebView on which CallTeacherListener runs the page's callback. While it is null, the
     * callback is skipped.
     */
    private WebView callbackWebView;

    /**
     * Set to true while a status row is drawn for a question with status 0, and cleared by
     * notifyDataSetChanged. While it is true, getCount and getItemViewType keep the status row and
     * suppress the tab row.
     */
    private boolean isQuestionPending = false;
    /**
     * Memo of isStatusCompleted. -1 means "not computed yet"; 1 means completed; any other
     * non-negative value means not completed.
     */
    private int cachedQuestionStatus = -1;

    /**
     * Only the first constructor sets this. submitted posts and edited posts replace it later, and
     * isSpamPost, getSearchId and most row choices test it before question.
     */
    private Post post;
    private ArrayList<Discussion> discussionList;

    /**
     * Only the second constructor sets this. When only a post is given, isStatusCompleted or
     * findAnswerFilePath looks it up lazily through QuestionManager.
     */
    private Question question;

    /**
     * Shown only in the server tab for a question without a post and with status above 0; see
     * updateFooterVisibility.
     */
    private LinearLayout questionFooter;
    private ReplyView replyView;

    private QuestionDetailActivity activity;

    /**
     * Either TAB_SERVER_ANSWER or TAB_USER_ANSWER. Set by the constructors, the tab clicks and
     * showUserAnswers, and read by getCount, getItemViewType and updateFooterVisibility.
     */
    private int mode;

    /**
     * The pull mode of this list is switched by the tabs: disabled on the server tab,
     * pull-from-end on the user tab when a post exists.
     */
    private PullToRefreshListView listView;

    /**
     * The only message refreshHandler reacts to, and only while isActive is true.
     */
    private static final int MSG_REFRESH_ANSWER = 1373;

    /**
     * When pageType has this value, JsInterface tracks slides and answer ids and the
     * recommendation page is loaded once the answer finishes. As a start flag, it makes
     * recordSpendTime move pageSource and currentAnswerId on to the new slide.
     */
    private static final int SEARCH_MODE_MULTIPART = 17;

    /**
     * Indicate if this adapter is still active.
     */
    private boolean isActive = true;

    /**
     * Used to indicate the origin of our {@link QuestionDetailActivity}.
     * By default, it is <code>0</code>
     */
    private int pageType = 0;

    /**
     * Visibility of the image shown when no server answer is available.
     */
    private int imageVisibility = View.VISIBLE;

    /**
     * -1 stands for "no discussion selected". The user-answer reply button and setSelectedIndex
     * overwrite it.
     */
    private void resetSelectedIndex() {
        selectedIndex = -1;
    }

    /**
     * Notified on every global layout of the answer WebView. Only the question constructor sets
     * it, so it stays null for post-backed adapters.
     */
    private ContentLayoutListener contentListener;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the adapter. scheduleRefresh also uses it for delayed redraws.
     */
    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_ANSWER:
                    if (isActive) {
                        ObtezoUtils.refreshAnswer(activity);
                    }
                    break;
            }
        }
    };

    private int selectedIndex;

    /**
     * Holds the animated background taken from the status icon while an upload is shown, so the
     * animation can be started after the drawable is assigned.
     */
    private AnimationDrawable searchAnimation = null;
    /**
     * Read as a fraction by the -3 status branch, which multiplies it by 100 for the progress bar;
     * 0.35 shows as 35.
     */
    private float downloadProgress = 0.0f;
    /**
     * Selects the network banner in buildStatusView while the status is negative: 1 shows the
     * "network back" state with a re-upload button, -1 shows the "disconnected" state with a
     * settings button, and 0 shows the normal status.
     */
    private int networkState = 0;

    /**
     * Rebuilt for each emitted viewing-time event; its text is the analytics page name.
     */
    private StringBuilder eventBuilder;
    /**
     * Answer being viewed. It is filled from page JavaScript in multipart mode, and
     * recordSpendTime emits nothing while it is empty.
     */
    private String currentAnswerId;
    /**
     * Page index reported with answer page events.
     */
    private String pageSource = "1";
    /**
     * The time when previous answer stopped to be viewed.
     */
    private long lastEventTime = System.currentTimeMillis();

    /**
     * Post-backed adapter. It starts on the user-answer tab and leaves the footer untouched,
     * unlike the question constructor.
     */
    public QuestionDetailListAdapter(Post post,
                                     ArrayList<Discussion> discussionList,
                                     PullToRefreshListView listView,
                                     LinearLayout questionFooter,
                                     ReplyView replyView, int pageType,
                                     QuestionDetailActivity activity) {
        super(activity);
        this.post = post;
        this.discussionList = discussionList;
        this.questionFooter = questionFooter;
        this.replyView = replyView;
        this.listView = listView;
        this.activity = activity;
        this.mode = TAB_USER_ANSWER;
        this.pageType = pageType;
        resetSelectedIndex();
    }

    /**
     * Question-backed adapter. It starts on the server answer tab and sets footer visibility at
     * once, which depends on mode and question but not on contentListener, so assigning the
     * listener afterwards is harmless.
     */
    public QuestionDetailListAdapter(Question question,
                                     ArrayList<Discussion> discussionList,
                                     PullToRefreshListView listView,
                                     LinearLayout questionFooter,
                                     ReplyView replyView,
                                     int pageType,
                                     QuestionDetailActivity activity,
                                     ContentLayoutListener listener) {
        super(activity);
        this.question = question;
        this.discussionList = discussionList;
        this.activity = activity;
        this.questionFooter = questionFooter;
        this.replyView = replyView;
        this.mode = TAB_SERVER_ANSWER;
        this.listView = listView;
        this.pageType = pageType;
        updateFooterVisibility();
        this.contentListener = listener;
        resetSelectedIndex();
    }

    /**
     * Post on the user tab: one row per discussion (or a single empty row), plus the header, plus
     * the tab when the search is completed, plus a trailing tutor entry when there are
     * discussions. Example: 3 discussions and completed gives 3 + 2 + 1 = 6. No discussions and
     * not completed gives 1 + 1 = 2. A completed post on the server tab gives header, tab and
     * answer = 3. Every other case is the header plus one status, fail or answer row.
     */
    @Override
    public int getCount() {
        int result = 2;
        if (post != null && mode == TAB_USER_ANSWER) {
            result = discussionList == null || discussionList.size() == 0 ? 1 : discussionList.size();
            // Why add 2? The header and the tab.
            result += isStatusCompleted() ? 2 : 1;
            if (discussionList != null && discussionList.size() > 0) {
                result += 1;
            }
        } else if (isStatusCompleted() && post != null && !isQuestionPending) {
            result = 3;
        }

        return result;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    /**
     * Must cover every id in ViewTypes, because ListView recycles views per type and needs each
     * type to be below this count.
     */
    @Override
    public int getViewTypeCount() {
        return ViewTypes.getCount();
    }

    /**
     * Row 0 is always the question header. Row 1 is the tab when a completed post is not pending;
     * otherwise it is the single content row picked from mode and status. Rows 2 and beyond are
     * answers, discussions or the trailing tutor entry. This must stay in step with getCount,
     * which decides how many rows exist.
     */
    @Override
    public int getItemViewType(int position) {
        int result;
        if (position == 0) {
            result = ViewTypes.TYPE_QUESTION;
        } else if (position == 1) {
            // Same condition that makes getCount reserve a tab row, so the tab appears only when
            // the count has room for it.
            if (isStatusCompleted() && post != null && !isQuestionPending) {
                result = ViewTypes.TYPE_TAB;
            } else {
                if (mode == TAB_SERVER_ANSWER) {
                    // A question still uploading, downloading, failed or waiting (see
                    // isSearchPending), or one already marked pending, keeps showing the status
                    // row instead of an answer.
                    if (isSearchPending() || isQuestionPending) {
                        result = ViewTypes.TYPE_STATUS;
                    } else {
                        if (isStatusCompleted()) {
                            result = ViewTypes.TYPE_SERVER_SUCCESS;
                        } else {
                            result = ViewTypes.TYPE_SERVER_FAIL;
                        }
                    }
                } else {
                    // User tab without a post has nothing to list, so the server-fail layout fills
                    // the row.
                    if (post == null) {
                        result = ViewTypes.TYPE_SERVER_FAIL;
                    } else {
                        if (discussionList == null || discussionList.size() == 0) {
                            result = ViewTypes.TYPE_EMPTY;
                        } else {
                            // Plain posts use the lighter discussion layout; other posts use the
                            // layout with accept, report and tags.
                            if (PostChecks.isPlainPost(post)) {
                                result = ViewTypes.TYPE_DISCUSSION;
                            } else {
                                result = ViewTypes.TYPE_USER_ANSWER;
                            }
                        }
                    }
                }
            }
        } else {
            // Position >= 2
            if (mode == TAB_SERVER_ANSWER) {
                // In server mode, positions of 2 or more exist only when getCount returned 3
                // (header, tab, answer), so this is the answer row.
                result = ViewTypes.TYPE_SERVER_SUCCESS;
            } else {
                if (post == null) {
                    result = ViewTypes.TYPE_SERVER_FAIL;
                } else {
                    if (discussionList == null || discussionList.size() == 0) {
                        result = ViewTypes.TYPE_EMPTY;
                    } else {
                        // Last row of a non-empty list is the tutor entry, which matches the extra
                        // row getCount adds when discussions exist.
                        if (position == getCount() - 1) {
                            result = ViewTypes.TYPE_TUTOR_ENTRY;
                        } else {
                            if (PostChecks.isPlainPost(post)) {
                                result = ViewTypes.TYPE_DISCUSSION;
                            } else {
                                result = ViewTypes.TYPE_USER_ANSWER;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean shouldSkipSkin(int position) {
        // No row is exempt from skinning.
        return false;
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        // Each case returns a view whose tag holds the holder type that the build method expects
        // when the view comes back for reuse.
        switch (getItemViewType(position)) {
            case ViewTypes.TYPE_QUESTION:
                return buildQuestionView(convertView);
            case ViewTypes.TYPE_EMPTY:
                return buildEmptyAnswerView(convertView);
            case ViewTypes.TYPE_SUBMIT:
                return buildSubmitView(convertView);
            case ViewTypes.TYPE_STATUS:
                return buildStatusView(convertView);
            case ViewTypes.TYPE_SERVER_FAIL:
                return buildServerFailView(convertView);
            case ViewTypes.TYPE_SERVER_SUCCESS:
                return buildServerAnswerView(convertView, parent);
            case ViewTypes.TYPE_DISCUSSION:
                return buildDiscussionItemView(position, convertView);
            case ViewTypes.TYPE_USER_ANSWER:
                return buildUserAnswerView(position, convertView);
            case ViewTypes.TYPE_TAB:
                return buildTabView(convertView);
            case ViewTypes.TYPE_TUTOR_ENTRY:
                return buildTutorEntryView(convertView);
        }
        // A type with no case falls back to the server-fail row.
        return buildServerFailView(convertView);
    }

    private int retryCount;

    /**
     * Called when a recycled view carries a holder of another type. It returns that view unchanged
     * and asks for a new layout 200 ms later, until the retry cap is reached.
     */
    private void scheduleRefresh() {
        if (retryCount++ > MAX_RETRY_COUNT) {
            return;
        }
        this.refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 200);
    }

    /**
     * Only questions without a post can be pending. Statuses -3, -2, -1, 0 and 2 all keep the
     * status row: downloading, uploading, upload failed, waiting and search failed, by the
     * branches of buildStatusView. Status 1 counts as completed, and any other value falls through
     * to the fail row.
     */
    private boolean isSearchPending() {
        if (post == null && question != null) {
            int status = question.getStatus().questionStatus;
            return status == -3 ||
                    status == -2 ||
                    status == -1 ||
                    status == 0 ||
                    status == 2;
        } else {
            return false;
        }
    }

    /**
     * Reconciles the in-memory status with the stored record looked up by the question title. A
     * stored -1 shows the stored status text. A differing stored status is adopted; a -2
     * (uploading) with no live uploader in QuestionCache is lowered to -1 so the retry button
     * appears. The list is redrawn only when the status changed.
     */
    private void updateStatusView(StatusHolder holder) {
        if (question != null) {
            int status = question.getStatusInfo().questionStatus;
            AppDatabaseHelper helper = AppDatabaseHelper.getInstance(activity, activity.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
            Question findQ = helper.findQuestionByImageName(question.getTitle());
            if (findQ != null && findQ.getStatusInfo().questionStatus == -1) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(findQ.getStatusInfo().statusText);
            }
            if (findQ != null && findQ.getStatusInfo().questionStatus != status) {
                question.updateStatus(findQ.getStatusInfo().questionStatus);
                if (question.getStatusInfo().questionStatus == -2) {
                    PictureQuestionUploader pictureQuestionUploader = QuestionCache.getUploadingTask(question.getTitle());
                    if (pictureQuestionUploader == null) {
                        question.updateStatus(-1);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The header row for both questions and posts. The info setters bind text and clicks, and the
     * extra header part is shown only when a post exists.
     */
    private View buildQuestionView(View convertView) {
        QuestionHeaderHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_question_detail_question, null);
            convertView.setDrawingCacheEnabled(true);
            holder = new QuestionHeaderHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (QuestionHeaderHolder) convertView.getTag();
        }

        QuestionInfoViewHolderSetter.bindQuestionInfo(holder, question, post, activity, this);
        QuestionInfoViewHolderSetter.bindClickHandlers(holder, question, post, activity);

        setupQuestionImage(holder.thumbButton);
        setupAddInfoButton(holder.addInformation);

        holder.header.setVisibility(post == null ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * Limits the question image to 40 percent of the screen height and to the screen width minus
     * the two side paddings. Example: a 1920-pixel-high screen allows 768 pixels of height.
     */
    @SuppressLint("NewApi")
    private void setupQuestionImage(ImageButton questionDetailImage) {
        int maxHeight = (int) (ObtezoUtils.getScreenHeight() * 0.4);
        questionDetailImage.setMaxHeight(maxHeight);
        int maxWidth = ScreenUtils.getScreenWidth(activity) -
                activity.getResources().getDimensionPixelSize(R.dimen.question_detail_left_padding) -
                activity.getResources().getDimensionPixelSize(R.dimen.question_detail_right_padding);
        questionDetailImage.setMaxWidth(maxWidth);
        BitmapUtil.displayQuestionImageSized(questionDetailImage, maxWidth, maxHeight, R.drawable.question_thumb_background,
                question, post, true);

    }

    /**
     * Offers "add information" only for an unsolved plain post with no reward and information free
     * of either two-byte marker sequence. The device must be online (network type not 0) and the
     * post target must not be 3. The click opens the editor for a result under
     * REQUEST_CODE_EDIT_POST, and onActivityResultHandled takes the edited post from it.
     */
    private void setupAddInfoButton(final View addInfoButton) {
        if (post == null || post.getQuestionInformation() == null) {
            addInfoButton.setVisibility(View.GONE);
            return;
        }
        // Any one of these conditions hides the button.
        if (!PostChecks.isPlainPost(post) ||
                post.getQuestionInformation().contains(new String(new byte[]{30, 30})) ||
                post.getQuestionInformation().contains(new String(new byte[]{31, 31})) ||
                post.getRewards() > 0 ||
                (post.getStatus() != null && post.getStatus().getSolveStatus() == 1)) {
            addInfoButton.setVisibility(View.GONE);
            return;
        }
        int networkType = CurrentNetworkState.getNetworkType(LeshangxueApplication.getGlobalContext());
        if (networkType != 0) {
            addInfoButton.setVisibility(View.VISIBLE);
            if (post.getPostTarget() == 3) {
                addInfoButton.setVisibility(View.GONE);
            }
        } else {
            addInfoButton.setVisibility(View.GONE);
        }

        addInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivityForResult(
                        new Intent(activity, AddPostInformationActivity.class)
                                .putExtra("POST", post),
                        REQUEST_CODE_EDIT_POST);
            }
        });
    }

    /**
     * The tab row switching between the server answer and user answers. The user tab gets a
     * different label for spam posts, or for recognised questions when there is no post, matching
     * the test in isSpamPost.
     */
    private View buildTabView(View convertView) {
        TabHolder tabViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_question_detail_tab, null);
            tabViewHolder = new TabHolder();
            tabViewHolder.serverTab = (TextView) convertView.findViewById(R.id.tvItemQuestionDetailTabAnswerFromServer);
            tabViewHolder.userTab = (TextView) convertView.findViewById(R.id.tvItemQuestionDetailTabAnswerFromUser);
            convertView.setTag(tabViewHolder);
        } else {
            tabViewHolder = (TabHolder) convertView.getTag();
        }

        if (post != null) {
            if (post.isSpam()) {
                tabViewHolder.userTab.setText("开小差");
            }
        } else {
            if (question != null && question.isRecognized()) {
                tabViewHolder.userTab.setText("开小差");
            }
        }

        updateTabSelection(tabViewHolder);
        tabViewHolder.serverTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the server tab hides the reply box, recomputes the footer and
                // disables pulling, because the server answer has no further pages to load.
                mode = TAB_SERVER_ANSWER;
                if (post != null) {
                    replyView.setVisibility(View.GONE);
                }
                updateFooterVisibility();
                if (listView != null) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                notifyDataSetChanged();
            }
        });
        tabViewHolder.userTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserAnswers();
            }
        });


        return convertView;
    }

    /**
     * Shared by the user tab and a successful submit. The reply box is shown only for non-plain
     * posts, and pull-from-end lets the activity load more discussions.
     */
    private void showUserAnswers() {
        mode = TAB_USER_ANSWER;
        if (post != null) {
            if (!PostChecks.isPlainPost(post)) {
                replyView.setVisibility(View.VISIBLE);
            }
            if (listView != null) {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            }
        }
        questionFooter.setVisibility(View.GONE);
        notifyDataSetChanged();
    }

    /**
     * Marks exactly one tab as selected, following mode.
     */
    private void updateTabSelection(TabHolder tabViewHolder) {
        if (mode == TAB_SERVER_ANSWER) {
            tabViewHolder.userTab.setSelected(false);
            tabViewHolder.serverTab.setSelected(true);
        } else {
            tabViewHolder.userTab.setSelected(true);
            tabViewHolder.serverTab.setSelected(false);
        }
    }

    /**
     * Takes the values 0, 1 and -1 that buildStatusView understands. A retry click puts it back to
     * 0.
     */
    public void setNetworkState(int state) {
        this.networkState = state;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    /**
     * Shows upload and search progress for a question. While the network state is not 0 and the
     * status is negative, a network banner replaces the normal status display. Otherwise the
     * branch follows the status: -3 download progress, -2 upload progress, -1 upload failed with
     * retry, 0 waiting, 2 search failed with a tips link.
     */
    private View buildStatusView(View convertView) {
        StatusHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_question_detail_status, null);
            holder = new StatusHolder();
            holder.uploadProgress = (ProgressBar) convertView.findViewById(R.id.pbItemQuestionDetailStatusUploading);
            holder.statusText = (TextView) convertView.findViewById(R.id.tvItemQuestionDetailStatusStatus);
            holder.searchIcon = (SkinImageView) convertView.findViewById(R.id.ivItemQuestionDetailStatusSearching);
            holder.answerProgress = (ProgressBar) convertView.findViewById(R.id.pbAnswerDownloading);
            holder.retryButton = (Button) convertView.findViewById(R.id.btnSmallRetry);
            convertView.setTag(holder);
        } else {
            // The catch also covers a recycled view whose tag holds another holder type; the view
            // is returned as it is and a redraw is scheduled.
            try {
                holder = (StatusHolder) convertView.getTag();
            } catch (Throwable e) {
                AppLog.logVerbose(LOG_TAG, "View type mismatch, expecting StatusViewHolder, got a " + convertView);
                scheduleRefresh();
                return convertView;
            }
        }

        // Status rows arise only from isSearchPending, which requires a question, or from
        // isQuestionPending, which only this method sets, so question is non-null here.
        int status = question.getStatusInfo().questionStatus;
        // Both are hidden first because a recycled holder may still show them from an earlier
        // status.
        holder.answerProgress.setVisibility(View.GONE);
        holder.retryButton.setVisibility(View.GONE);
        if (networkState != 0 && status < 0) {
            if (networkState == 1) {
                holder.searchIcon.setBackgroundResource(R.drawable.skin_normal_network_ok);
                holder.searchIcon.setVisibility(View.VISIBLE);
                holder.uploadProgress.setVisibility(View.GONE);
                holder.statusText.setText("网络恢复");
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.retryButton.setText("重新上传");
                holder.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-upload: mark the question as uploading (-2), store it with update
                        // type 2, and start a new uploader. Registering it in QuestionCache lets
                        // the -2 branch find it and bind progress. Clearing networkState lets the
                        // next draw leave the banner.
                        question.updateStatus(-2);
                        AppDatabaseHelper helper = AppDatabaseHelper.getInstance(activity,
                                activity.getResources().getString(R.string.db_name),
                                UserInfo.getInstance().userID);
                        helper.updateQuestionByType(question, 2);
                        helper.closeDatabase();
                        RequestTracer.logClick(RequestTracer.EXPLAIN.SUBMIT, null, "network_ok_retry");
                        PictureQuestionUploader uploader = new PictureQuestionUploader(question);
                        uploader.startUpload();
                        QuestionCache.addUploadingQuestion(question, uploader);
                        QuestionDetailListAdapter.this.setNetworkState(0);
                        notifyDataSetChanged();
                    }
                });
            } else if (networkState == -1) {
                holder.searchIcon.setBackgroundResource(R.drawable.skin_normal_network_disconnected);
                holder.searchIcon.setVisibility(View.VISIBLE);
                holder.uploadProgress.setVisibility(View.GONE);
                holder.statusText.setText("网络异常");
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.retryButton.setText("去设置");
                holder.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        // Above API 10 the generic settings screen is opened; older systems are
                        // sent to the wireless settings activity by component name.
                        if (android.os.Build.VERSION.SDK_INT > 10) {
                            intent = new Intent("android.settings.SETTINGS");
                        } else {
                            intent = new Intent();
                            ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                            intent.setComponent(component);
                            intent.setAction("android.intent.action.VIEW");
                        }
                        activity.startActivity(intent);
                    }
                });
            }
        } else {
            if (status == -3) {
                holder.searchIcon.setVisibility(View.INVISIBLE);
                holder.uploadProgress.setVisibility(View.GONE);
                holder.answerProgress.setVisibility(View.VISIBLE);
                holder.statusText.setText(question.getStatusText());
                holder.answerProgress.setProgress((int) (downloadProgress * 100));
            } else if (status == -2) {
                holder.searchIcon.setBackgroundResource(R.drawable.skin_normal_anim_search_answer);
                holder.searchIcon.setVisibility(View.VISIBLE);
                holder.statusText.setText(question.getStatusText());
                searchAnimation = (AnimationDrawable) holder.searchIcon.getBackground();
                holder.uploadProgress.setVisibility(View.VISIBLE);
                PictureQuestionUploader uploader = QuestionCache.getUploadingTask(question.getTitle());
                if (uploader != null) {
                    if (searchAnimation != null) {
                        searchAnimation.start();
                    }
                    holder.uploadProgress.setProgress(uploader.getUploadStatus());
                    uploader.bindProgressBar(holder.uploadProgress);
                } else {
                    AppLog.logInfo(LOG_TAG, "Status is -2 but task is null");
                    updateStatusView(holder);
                }
            } else if (status == -1) {
                holder.statusText.setText(" ");
                holder.searchIcon.setBackgroundResource(R.drawable.upload_failure);
                holder.searchIcon.setVisibility(View.VISIBLE);
                holder.uploadProgress.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rechecking for -1 means only the first tap restarts the upload. After it
                        // the status is -2, so further taps on a stale view do nothing.
                        if (question != null && question.getStatusInfo().questionStatus == -1) {
                            question.updateStatus(-2);
                            AppDatabaseHelper helper = AppDatabaseHelper.getInstance(activity, activity.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
                            helper.updateQuestionByType(question, 2);
                            helper.closeDatabase();
                            RequestTracer.logClick(RequestTracer.EXPLAIN.SUBMIT, null, "upload_failure");
                            PictureQuestionUploader uploader = new PictureQuestionUploader(question);
                            uploader.startUpload();
                            QuestionCache.addUploadingQuestion(question, uploader);
                            notifyDataSetChanged();
                        }
                    }
                });
            } else if (status == 0) {
                // Flags the question as pending so getCount and getItemViewType keep this status
                // row until the next notifyDataSetChanged.
                isQuestionPending = true;
                holder.searchIcon.setVisibility(View.INVISIBLE);
                holder.uploadProgress.setVisibility(View.GONE);
                holder.statusText.setText(question.getStatusText());
            } else if (status == 2) {
                holder.searchIcon.setBackgroundResource(R.drawable.skin_normal_answer_failure);
                holder.searchIcon.setVisibility(View.VISIBLE);
                holder.uploadProgress.setVisibility(View.GONE);
                // Appends a coloured, underlined link after the status text. Tapping anywhere on
                // the text opens PhotoGuideActivity.
                holder.statusText.setText(Html.fromHtml(question.getStatusText() + "<font color='#0099dd'><u>" + " 查看拍搜技巧提示 > " + "</u></font>"));
                holder.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(activity, PhotoGuideActivity.class));
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Asks for recommended teachers for the current search id. On status 0 it parses the "data"
     * string as a second JSON object, writes its "html_content" to a timestamped file in the
     * private cache directory and loads that file in the given WebView. Parse errors are only
     * logged and network errors are ignored, so the WebView stays as it was.
     */
    private void loadRecommendHtml(final WebView webView) {
        NetworkManager2.getInstance().getRecommendedTeachers(String.valueOf(question.getSearchResultQuestionId()),
                new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            if (0 == responseObj.getInt("status")) {
                                String data = responseObj.getString("data");
                                JSONObject dataObj = new JSONObject(data);
                                String htmlContent = dataObj.getString("html_content");
                                String path = StorageUtils.getPrivateCacheDir(activity.getApplicationContext());
                                if (path != null) {
                                    path += File.separator + System.currentTimeMillis() + "_recommend.html";
                                    FileUtil.writeFile(htmlContent, path);
                                    webView.loadUrl("file:///" + path);
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logVerbose(LOG_TAG, "get recommend error: " + e);
                        }
                    }
                }, new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * All WebView setup and the first answer load happen only when the row is inflated; a recycled
     * row keeps its loaded page and only has visibility and touch handling refreshed. Each
     * inflation replaces the jsInterface field with a bridge bound to the new WebView.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private View buildServerAnswerView(View convertView, final ViewGroup parent) {
        ServerAnswerHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_answer_from_server_success, null);
            holder = new ServerAnswerHolder();
            holder.answerWebView = (HorizontalScrollWebView) convertView.findViewById(R.id.wvAnswerQuestionDetail);
            holder.secondaryWebView = (WebView) convertView.findViewById(R.id.wvRecommendQuestionDetail);
            // the recommendations are loaded from a file in the cache folder
            holder.secondaryWebView.getSettings().setAllowFileAccess(true);
            try {
                holder.answerWebView.getSettings().setJavaScriptEnabled(true);
            } catch (Throwable e) {
                AppLog.logVerbose(LOG_TAG, "enabling interface", e);
            }
            holder.answerWebView.getSettings().setDefaultTextEncodingName("utf-8");
            jsInterface = new JsInterface(holder.answerWebView);
            holder.answerWebView.addJavascriptInterface(jsInterface, JS_INTERFACE_SEARCH_STAT);
            holder.answerWebView.addJavascriptInterface(new WebJsBridge(activity, holder.answerWebView), JS_INTERFACE_OBTEZO);
            holder.answerWebView.getSettings().setUserAgentString(UserAgentManager.getUserAgent() + "," + this.getClass().getSimpleName());
            holder.answerWebView.getSettings().setDomStorageEnabled(true);
            holder.answerWebView.getSettings().setAppCacheEnabled(true);
            holder.answerWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            holder.answerWebView.getSettings().setAllowFileAccess(true);
            // Remote WebView debugging is turned on only for debuggable builds on API 19 and
            // later.
            if (Build.VERSION.SDK_INT >= 19
                    && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            File cacheDirectory = LeshangxueApplication.getGlobalContext().getCacheDir();
            if (cacheDirectory != null) {
                String cacheDirPath = cacheDirectory.getAbsolutePath();
                holder.answerWebView.getSettings().setAppCachePath(cacheDirPath);
                // 8 × 1024 × 1024 = 8,388,608 bytes of application cache.
                holder.answerWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
            }
            holder.answerWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            // Returning true consumes the long press, so the WebView shows no selection or context
            // menu.
            holder.answerWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            holder.answerWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (contentListener != null) {
                        contentListener.onLayoutChanged();
                    }
                }
            });
            // Once a page finishes, any feedback already stored for this search (the stored
            // question's source tag) is pushed into the page. In multipart mode, with the
            // "show_whiteboard" preference set, the recommendation page is loaded into the second
            // WebView.
            holder.answerWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (jsInterface != null && question != null) {
                        AppDatabaseHelper dbHelper = AppDatabaseHelper.getDefaultInstance();
                        Question findQuestion = dbHelper.findQuestionBySearchResultId(question.getSearchResultQuestionId());
                        if (findQuestion != null) {
                            String feedbackInfo = findQuestion.getSourceTag();
                            jsInterface.giveFeedbackColor(feedbackInfo);
                            updateFeedbackState(view, feedbackInfo);
                        }
                    }
                    if (pageType == SEARCH_MODE_MULTIPART && AppPreferences.getInstance().getBoolean("show_whiteboard", false)) {
                        loadRecommendHtml(holder.secondaryWebView);
                    }
                }
            });
            holder.answerWebView.setParent(parent);
            holder.answerWebView.setScroller(new Scroller(activity));
            // No local file means the answer comes from the network. Display mode 0 loads the file
            // directly by URL. Any other mode reads the file, passes it through Code.DD and loads
            // the result as HTML.
            String filePath = findAnswerFilePath();
            if (TextUtils.isEmpty(filePath)) {
                hideAndLoadAnswer(holder.answerWebView);
            } else {
                if (question.getDisplayMode() == 0) {
                    holder.answerWebView.loadUrl("file:///" + filePath);
                } else {
                    try {
                        String fileContent = TextFileIo.readFile(new File(filePath));
                        if (!TextUtils.isEmpty(fileContent)) {
                            // 0: valid, 1: hash mismatch, 2: empty after decoding
                            int isValidAnswer = 0;
                            long startTime = System.currentTimeMillis();
                            Code xOrUtil = new Code();
                            String htmlContent = xOrUtil.DD(fileContent);
                            if (htmlContent != null) {
                                holder.answerWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                            }
                            // A non-empty remark is compared with the FileHasher hash of the HTML.
                            // Code 2 means the result was empty and 1 means the hash did not
                            // match; without a remark, the answer counts as valid.
                            if (!TextUtils.isEmpty(question.getRemark())) {
                                if (TextUtils.isEmpty(htmlContent)) {
                                    isValidAnswer = 2;
                                } else {
                                    String md5 = FileHasher.hash(htmlContent);
                                    if (!TextUtils.equals(md5, question.getRemark())) {
                                        isValidAnswer = 1;
                                    }
                                }
                            }
                            // The analytics page name carries either the elapsed time or the
                            // failure code. Example: valid after 12 ms gives "decrypt_answer_12";
                            // a mismatched hash gives "invalid_answer_1".
                            if (isValidAnswer == 0) {
                                Analytics.startPageByName("decrypt_answer_" + (System.currentTimeMillis() - startTime), null);
                            } else {
                                Analytics.startPageByName("invalid_answer_" + isValidAnswer, null);
                            }
                        }
                    } catch (Throwable throwable) {
                        CrashReporter2.reportError(throwable);
                        AppLog.logVerbose(LOG_TAG, "load answer file not found.");
                    }
                }
            }

            holder.tutorEntryLayout = (LinearLayout) convertView.findViewById(R.id.ll11TutorEnterSuccess);
            setupTutorEntryClick(holder.tutorEntryLayout);
            if (!AppStartupManager.getInstance().isWhiteboardShown()) {
                holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
            }
            convertView.setTag(holder);
        } else {
            try {
                holder = (ServerAnswerHolder) convertView.getTag();
            } catch (ClassCastException e) {
                AppLog.logVerbose(LOG_TAG, "View type mismatch, expecting ServerAnswerSuccessViewHolder, got a " + convertView);
                scheduleRefresh();
                return convertView;
            }
        }

        if (post == null) {
            holder.tutorEntryLayout.setVisibility(View.GONE);
        } else {
            holder.tutorEntryLayout.setVisibility(View.GONE);
        }
        if (isSpamPost()) {
            holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
        }
        // Between finger down and finger up the parent list may not intercept touches, so the
        // WebView's own horizontal scrolling is not taken over by the list. Returning false still
        // lets the WebView handle the event.
        holder.answerWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    parent.requestDisallowInterceptTouchEvent(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        return convertView;
    }


    /**
     * Builds {"image_search_id":"<id>","question_ids":[...]} and calls
     * AfantiStateFunc.updateFeedback in the page. The id list always ends with a comma, and the
     * final replace turns that comma into "]}". Example: answer ids 7 and 9 give
     * "question_ids":["7","9"]}.
     */
    private void updateFeedbackState(WebView view, String feedbackInfo) {
        if (view == null || TextUtils.isEmpty(feedbackInfo)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{\"image_search_id\":\"");
        builder.append(question.getSearchResultQuestionId() + "\",");
        builder.append("\"question_ids\":[");
        String idList = buildAnswerIdList(feedbackInfo);
        builder.append(idList);
        builder.replace(builder.length() - 1, builder.length(), "]}");
        AppLog.logDebug(LOG_TAG, "params " + builder.toString());
        String funcName = "javascript:AfantiStateFunc.updateFeedback(";
        String cmdToRun = funcName + builder.toString() + ")";
        view.loadUrl(cmdToRun);
    }

    /**
     * Splits stored feedback on '#', parses each piece as JSON and appends its "answer_id" in
     * quotes followed by a comma. Pieces that fail to parse or lack the key are skipped silently.
     */
    private String buildAnswerIdList(String feedbackInfo) {
        StringBuilder idListBuilder = new StringBuilder();
        String[] infoArray = feedbackInfo.split("#");
        for (String info : infoArray) {
            AppLog.logDebug(LOG_TAG, "info " + info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                idListBuilder.append("\"");
                idListBuilder.append(jsonObject.getString("answer_id"));
                idListBuilder.append("\",");
            } catch (Exception exception) {

            }
        }
        return idListBuilder.toString();
    }

    /**
     * Hides the WebView and fetches the answer from the server into it.
     *
     * @param answerWebView WebView object to load the answer.
     */
    public void hideAndLoadAnswer(WebView answerWebView) {
        // The WebView stays invisible until loadAnswerFromServer succeeds. On any failure it is
        // never shown.
        answerWebView.setVisibility(View.INVISIBLE);
        fetchServerAnswer(answerWebView);

    }

    /**
     * The response is a JSON array: its first status must be 0, and element 1 is a string holding
     * another array of answers. The first answer's "answer_html_content" is written, unconverted,
     * to the private cache directory as "<searchId>.html". Only then is the WebView shown with the
     * Code.DD output. Nothing is shown when the answer list is empty or no cache directory is
     * available.
     */
    private void loadAnswerFromServer(String response, WebView answerWebView) {
        if (ResponseDecoder.getFirstStatus(response) == 0) {
            try {
                JSONArray responseArray = new JSONArray(response);
                response = responseArray.getString(1);

                JSONArray answerArray = new JSONArray(response);
                if (answerArray.length() > 0) {
                    String answerStr = answerArray.getString(0);
                    JSONObject answerObj = new JSONObject(answerStr);
                    String htmlContent = answerObj.getString("answer_html_content");
                    String path = StorageUtils.getPrivateCacheDir(activity.getApplicationContext());
                    if (path != null) {
                        FileUtil.writeFile(htmlContent, path + File.separator + getSearchId() + ".html");
                        answerWebView.setVisibility(View.VISIBLE);
                        try {
                            Code xOrUtil = new Code();
                            htmlContent = xOrUtil.DD(htmlContent);
                            answerWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                        } catch (Throwable throwable) {
                            AppLog.logVerbose(LOG_TAG, "load answer file not found.");
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logVerbose(LOG_TAG, "GetAnswerFromServerThread, ERROR: " + e.toString());
            }
        }
    }

    private JsInterface jsInterface;

    /**
     * The search id comes from the question first, then from the post. Error responses are
     * ignored, so a failed fetch leaves the answer view hidden.
     */
    private void fetchServerAnswer(final WebView answerWebView) {
        String searchResultQuestionId = null;
        if (question != null) {
            searchResultQuestionId = String.valueOf(question.getSearchResultQuestionId());
        } else if (post != null) {
            searchResultQuestionId = String.valueOf(post.getSearchResultQuestionId());
        }
        try {
            NetworkManager2.getInstance().getImageSearchResult(searchResultQuestionId, new GenericVolleyListener<String>() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public void onResponse(String response) {
                    loadAnswerFromServer(response, answerWebView);
                }
            });
        } catch (ServerException e) {
            AppLog.logVerbose(LOG_TAG, "getAnswer, error " + e);
        }
    }

    /**
     * The fail row is built once per view. Each draw refreshes the tutor entry visibility and the
     * fail state.
     */
    private View buildServerFailView(View convertView) {
        ServerFailHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_answer_from_server_fail, null);
            holder = new ServerFailHolder();
            holder.retryButton = (Button) convertView.findViewById(R.id.btnItemAnswerFromServerFail);
            holder.failText = (TextView) convertView.findViewById(R.id.tvItemAnswerFromServerFail);
            holder.failImage = (ImageView) convertView.findViewById(R.id.ivItemAnswerFromServerFail);
            holder.tutorEntryLayout = (LinearLayout) convertView.findViewById(R.id.ll11TutorEnter);
            setupTutorEntryClick(holder.tutorEntryLayout);
            convertView.setTag(holder);
        } else {
            try {
                holder = (ServerFailHolder) convertView.getTag();
            } catch (ClassCastException e) {
                AppLog.logVerbose(LOG_TAG, "View type mismatch, expecting ServerAnswerFailViewHolder, got a " + convertView);
                scheduleRefresh();
                return convertView;
            }
        }
        if (!AppStartupManager.getInstance().isWhiteboardShown()) {
            holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
        }
        setFailState(holder.retryButton, holder.failText, holder.failImage);

        if (isSpamPost()) {
            holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    class ServerFailHolder {
        public ImageView failImage;
        public Button retryButton;
        public TextView failText;
        public LinearLayout tutorEntryLayout;

        private ServerFailHolder() {
        }
    }

    /**
     * Opens the tutoring screen with WhiteBoardExtraData. The search id goes into the start-time
     * field and the post id into the end-time field, with -1 for either when missing. Mode is 2
     * with a post and 3 without. The post's grade and subject are copied into the data and also
     * saved to user settings. The "source" extra depends on whether discussions exist, and is
     * omitted when the list is null.
     */
    public void setupTutorEntryClick(LinearLayout layout) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WhiteBoardExtraData whiteBoardExtraData = new WhiteBoardExtraData();
                if (question != null && question.getSearchResultQuestionId() > 0) {
                    whiteBoardExtraData.setStartTime(question.getSearchResultQuestionId());
                } else {
                    whiteBoardExtraData.setStartTime(-1L);
                }
                if (post != null && post.getPostId() > 0) {
                    whiteBoardExtraData.setEndTime(post.getPostId());
                    whiteBoardExtraData.setMode(2);
                } else {
                    whiteBoardExtraData.setEndTime(-1L);
                    whiteBoardExtraData.setMode(3);
                }

                // Obtains the "video_storage" helper for the current user and closes its database
                // before the tutoring screen starts.
                AppDatabaseHelper.getInstance(LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID).closeDatabase();

                whiteBoardExtraData.setData("");
                if (post != null && post.grade != null && post.grade.length() > 0) {
                    whiteBoardExtraData.setImageUrl(post.grade);
                    UserInfo.getInstance().setGrade(post.grade, true);
                }
                if (post != null && post.subject != null && post.subject.length() > 0) {
                    whiteBoardExtraData.setExtraInfo(post.subject);
                    // The subject is also saved for tutor assignment, but only when the
                    // assign-mode preference is 1.
                    if (AppPreferences.getInstance().getInt("whiteborad_assign_mode", 0) == 1) {
                        AppPreferences.getInstance().putString("assign_tutor_subject", post.subject).applyChanges();
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("wbExtraData", whiteBoardExtraData);

                if (discussionList != null && discussionList.size() > 0) {
                    bundle.putString("source", "post_answer");
                } else if (discussionList != null && discussionList.size() == 0) {
                    bundle.putString("source", "post_unanswered");
                }


                Intent intent = new Intent(activity, TutorShipActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The retry button and text are always hidden here. The image shows the question's recognition
     * icon and follows imageVisibility.
     */
    private void setFailState(Button retryButton, TextView failText, ImageView failImage) {

        retryButton.setVisibility(View.INVISIBLE);
        failText.setVisibility(View.INVISIBLE);
        if (question != null) {
            int img = question.getRecognizedIconRes();
            failImage.setImageResource(img);
        }
        failImage.setVisibility(imageVisibility);

    }

    /**
     * Created with the submit row. onActivityResultHandled forwards every activity result to it.
     */
    private SubmitPostHelper submitPresenter;

    /**
     * The submit row for posting the question. On success the new post becomes the adapter's post,
     * the activity is told, and the list switches to the user tab, where the post's discussions
     * are listed.
     */
    private View buildSubmitView(View convertView) {
        SubmitHolder holder;
        if (convertView == null) {
            holder = new SubmitHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.activity_submit, null);
            holder.submitLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutSubmit);
            holder.submitImage = (ImageView) convertView.findViewById(R.id.ivSearchFailureSubmit);
            submitPresenter = new SubmitPostHelper(question, holder.submitLayout, activity);
            submitPresenter.setPostTarget(1);
            submitPresenter.setIconVisibility(View.GONE);
            holder.submitImage.setVisibility(View.VISIBLE);
            submitPresenter.setCallback(new SubmitPostHelper.SubmitCallback() {
                @Override
                public void onSubmitSuccess(Post submittedPost) {
                    post = submittedPost;
                    if (activity != null) {
                        activity.onPostSubmitted(submittedPost);
                    }

                    showUserAnswers();
                }

                @Override
                public void onSubmitFailure(Post post) {
                }

                @Override
                public void onSubmitStart() {

                }
            });
            convertView.setTag(holder);
        } else {
            holder = (SubmitHolder) convertView.getTag();
        }
        return convertView;
    }

    /**
     * When set to false, refreshHandler ignores refresh messages.
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Placeholder shown when a post has no discussions. The holder is created only on inflation,
     * and the texts and visibilities are reapplied on every draw.
     */
    private View buildEmptyAnswerView(View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_answer_from_user_empty, null);
            EmptyAnswerHolder holder = new EmptyAnswerHolder();
            holder.acceptToast = (TextView) convertView.findViewById(R.id.tvItemAnswerFromUserEmptyAcceptToast);
            holder.emptyText = (TextView) convertView.findViewById(R.id.tvItemAnswerFromUserEmpty);
            holder.emptyImage = (ImageView) convertView.findViewById(R.id.ivItemAnswerFromUserEmpty);
            holder.tutorEntryLayout = (LinearLayout) convertView.findViewById(R.id.ll11TutorEnterEmpty);
            if (!AppStartupManager.getInstance().isWhiteboardShown()) {
                holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
            }
            setupTutorEntryClick(holder.tutorEntryLayout);
            convertView.setTag(holder);
        }
        EmptyAnswerHolder holder = (EmptyAnswerHolder) convertView.getTag();
        if (post != null && !post.isSpam()) {
            SpannableString acceptText = new SpannableString("采纳满意答案，奖励1学币");
            // -256 is opaque yellow (0xFFFFFF00); it covers characters 7 to 11, the last five.
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge is not coloured.
            acceptText.setSpan(new ForegroundColorSpan(-256), 7, 12, 33);
            holder.acceptToast.setText(acceptText);
            holder.acceptToast.setVisibility(View.INVISIBLE);
            // Post target 3 gets a waiting message instead of the default empty text.
            if (post.getPostTarget() == 3) {
                holder.emptyText.setText("正在等待老师批改");
            }
        } else {
            holder.acceptToast.setVisibility(View.INVISIBLE);
        }
        // Spam posts, and recognised questions without a post, hide the tutor entry and ask
        // classmates for help. Otherwise the entry follows the whiteboard switch.
        if (isSpamPost()) {
            holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
            holder.emptyText.setText("同学帮题主顶一下吧");
        } else {
            if (!AppStartupManager.getInstance().isWhiteboardShown()) {
                holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.tutorEntryLayout.setVisibility(View.VISIBLE);
            }
            holder.emptyText.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * The trailing row of a non-empty discussion list. It is hidden for spam posts, and also when
     * the whiteboard is off at inflation.
     */
    private View buildTutorEntryView(View convertView) {
        WhiteboardEntryHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_whiteboard_tutor_entry, null);
            holder = new WhiteboardEntryHolder();
            holder.tutorEntryLayout = (LinearLayout) convertView.findViewById(R.id.ll11TutorEnterReply);
            if (!AppStartupManager.getInstance().isWhiteboardShown()) {
                holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
            }
            setupTutorEntryClick(holder.tutorEntryLayout);
            convertView.setTag(holder);
        } else {
            holder = (WhiteboardEntryHolder) convertView.getTag();
        }
        if (isSpamPost()) {
            holder.tutorEntryLayout.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private View buildDiscussionItemView(int position, View convertView) {
        // Skip the header row, and the tab row when it is shown.
        final int index = position - (isStatusCompleted() ? 2 : 1);
        QuestionDiscussHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_discussion_by_user, null);
            holder = new QuestionDiscussHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (QuestionDiscussHolder) convertView.getTag();
        }
        DiscussionItemViewHolderSetter.bindDiscussionItem(post, discussionList.get(index), holder, index, activity);
        // Replying to a plain-post discussion opens a chat with that user, with the keyboard
        // already showing.
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("POST", post);
                bundle.putParcelable("USER", discussionList.get(index).getUser());
                bundle.putBoolean("SHOW_KEYBOARD", true);
                activity.startActivity(new Intent(activity, ChatActivity.class).putExtras(bundle));
            }
        });
        return convertView;
    }

    private View buildUserAnswerView(int position, View convertView) {
        // Skip the header row, and the tab row when it is shown.
        final int index = position - (isStatusCompleted() ? 2 : 1);
        QuestionDiscussHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_question_discus_board_with_picture, null);
            holder = new QuestionDiscussHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (QuestionDiscussHolder) convertView.getTag();
        }
        User user = discussionList.get(index).getUser();
        holder.userName.setText(user.getUserName());
        User replyToUser = discussionList.get(index).getReplyUser();
        if (replyToUser != null && replyToUser.getUserName() != null && !replyToUser.getUserName().equals("")) {
            holder.replyTo.setVisibility(View.VISIBLE);
            holder.replyUserName.setVisibility(View.VISIBLE);
            holder.replyUserName.setText(replyToUser.getUserName());
        } else {
            holder.replyTo.setVisibility(View.GONE);
            holder.replyUserName.setVisibility(View.GONE);
        }
        holder.contentHolder.content.setText(discussionList.get(index).getQuestionInformation());
        DiscussionContentViewHolderSetter.bindContent(discussionList.get(index), holder.contentHolder, index, activity);
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting is allowed only while the post is not solved; acceptAnswer then marks
                // it solved. The first accept per user id turns the stored marker from "init" to
                // "is_first".
                if (post != null && post.getPostStatus().getSolveStatus() != QuestionListItem.SOLVED) {
                    acceptAnswer(index);
                    String userId = AppPreferences.getInstance().getString("USER_ID", "");
                    if (AppPreferences.getInstance().getString(userId + "FIRST_ACCEPT", "init").equals("init")) {
                        AppPreferences.getInstance().putString(userId + "FIRST_ACCEPT", "is_first").applyChanges();
                    }
                }
            }
        });
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers which answer is being replied to before openReplyInput reads it.
                selectedIndex = index;
                openReplyInput();
            }
        });
        User author = discussionList.get(index).getUser();
        // The three tag views are shown or hidden together, depending on whether the author has
        // tags.
        if (author.getUserTag() == null) {
            holder.tagLeft.setVisibility(View.GONE);
            holder.tagMid.setVisibility(View.GONE);
            holder.tagRight.setVisibility(View.GONE);
        } else {
            holder.tagLeft.setVisibility(View.VISIBLE);
            holder.tagMid.setVisibility(View.VISIBLE);
            holder.tagRight.setVisibility(View.VISIBLE);
            TagIconBinder.bindTags(author.getUserTag(), holder.tagLeft, holder.tagMid, holder.tagRight, index);
        }
        setAcceptedVisibility(holder.acceptStatusIcon, index);
        ProfileClickListener userClickListener = new ProfileClickListener(user, activity);
        ProfileClickListener replyToClickListener = new ProfileClickListener(replyToUser, activity);
        holder.userName.setOnClickListener(userClickListener);
        holder.userIcon.setOnClickListener(userClickListener);
        holder.replyUserName.setOnClickListener(replyToClickListener);
        setReportClickListener(holder.reportButton, discussionList.get(index).getCommentId());
        // Users cannot report their own comments.
        if (discussionList.get(index).getUser().getUserId() == UserInfo.getInstance().getUserId()) {
            holder.reportButton.setVisibility(View.GONE);
        } else {
            holder.reportButton.setVisibility(View.VISIBLE);
        }
        AvatarLoader.loadAvatar(holder.userIcon, user.getIconUrl(), user.getCertify());
        return convertView;
    }

    /**
     * Report type 4 for post target 2, and 2 for every other target. It requires a post, which
     * user-answer rows always have.
     */
    private void setReportClickListener(View view, long commentId) {
        view.setOnClickListener(post.getPostTarget() == 2 ? new ReportPlayerDialog(activity, post.getPostId(), commentId, 4)
                : new ReportPlayerDialog(activity, post.getPostId(), commentId, 2));
    }

    public int getMode() {
        return mode;
    }

    class JsInterface implements AnswerFeedbackSubmitter.FeedbackCallback {
        String[] questionIds;
        String questionId;
        public String callTeacherCallBackFunc;
        /**
         * Used to record if we have already sent a afantix statistics to server.
         */
        boolean afantiXStatisticsHasBeenSent = false;
        /**
         * Identify 3 types of network connect. See {#getNetworkType()}
         */
        public static final int NETTYPE_WIFI = 0X01;
        public static final int NETTYPE_CMWAP = 0X02;
        public static final int NETTYPE_CMNET = 0X03;

        JsInterface(WebView webView) {
            this.webView = webView;
        }

        /**
         * info is the 1-based slide number: "2" reads questionIds[1]. saveQuestionIds must have
         * been called first. The multipart flag makes recordSpendTime move pageSource and
         * currentAnswerId on to that slide.
         */
        @JavascriptInterface
        public void slideTrigger(String info) {
            if (pageType == SEARCH_MODE_MULTIPART) {
                int slidePageIndex = Integer.parseInt(info) - 1;
                recordSpendTime(info, String.valueOf(questionIds[slidePageIndex]), SEARCH_MODE_MULTIPART);
            }
        }

        @JavascriptInterface
        public void aboutAfantiX() {
            // Reports the statistic once per JsInterface; later calls are ignored.
            if (!afantiXStatisticsHasBeenSent) {
                afantiXStatisticsHasBeenSent = true;
                AppLog.logDebug(LOG_TAG, "call about afantix.");
                NetworkManager2.getInstance().reportImageSearchStatistic(String.valueOf(question.getSearchResultQuestionId()));
            }
        }

        /**
         * Comma-separated ids, one per slide; the first becomes the answer being viewed.
         */
        @JavascriptInterface
        public void saveQuestionIds(String info) {
            if (pageType == SEARCH_MODE_MULTIPART) {
                questionIds = info.split(",");
                currentAnswerId = questionIds[0];
                AppLog.logDebug(LOG_TAG, "timestamp " + lastEventTime + " multipart init. ");
            }
        }

        @JavascriptInterface
        public void saveSingleQuestionId(String id) {
            if (pageType == SEARCH_MODE_MULTIPART) {
                questionId = id;
                currentAnswerId = id;
                AppLog.logDebug(LOG_TAG, "timestamp " + lastEventTime + " signal. ");
            }
        }

        /**
         * Status "0" and "1" map to close and open events keyed by question id; any other status
         * is ignored.
         */
        @JavascriptInterface
        public void extendTrigger(String status, String questionId) {
            if ("0".equals(status)) {
                Analytics.startPageByName("answerhtml_jyfs_close_" + questionId, activity);
            } else if ("1".equals(status)) {
                Analytics.startPageByName("answerhtml_jyfs_open_" + questionId, activity);
            }
        }

        @JavascriptInterface
        public void extendTriggerNew(String AnswerID, String status, String questionId) {
            if ("0".equals(status)) {
                Analytics.startPageByName("answerhtml_newjyfs_close_" + question.getSearchResultQuestionId() + "_" + AnswerID + "_" + questionId, activity);
            } else if ("1".equals(status)) {
                Analytics.startPageByName("answerhtml_newjyfs_open_" + question.getSearchResultQuestionId() + "_" + AnswerID  + "_" + questionId, activity);
            }
        }

        /**
         * Wi-Fi gives 1. A mobile network gives 3 when its extra info reads "cmnet" (in any case),
         * 2 for any other non-empty extra info, and 0 when that info is empty. Other network types
         * give 0.
         */
        public int getNetworkType() {
            int netType = 0;
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService("connectivity");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return netType;
            }
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = networkInfo.getExtraInfo();
                if (!TextUtils.isEmpty(extraInfo)) {
                    if (extraInfo.toLowerCase().equals("cmnet")) {
                        netType = NETTYPE_CMNET;
                    } else {
                        netType = NETTYPE_CMWAP;
                    }
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = NETTYPE_WIFI;
            }
            return netType;
        }

        @JavascriptInterface
        public void errorReport(final String questionId, final String type, final String searchId, final String cb) {
            // Read on the calling thread; the toasts, the script call and the request run on the
            // UI thread.
            final int netType = getNetworkType();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String feedbackURL = ObtezoUtils.BASE_URL + "/question_feedback/";
                    if (netType != 0) {
                        ToastUtils2.showLong("感谢反馈，小神龙会继续努力！");
                        // The page's callback gets 'success' before the report is sent, whatever
                        // the server later answers.
                        webView.loadUrl("javascript:" + cb + "('success')");
                        FormRequest reportQuestionRequest = new FormRequest.Builder()
                                .setUrl(feedbackURL)
                                .putParam("question_id", questionId)
                                .putParam("error_type", type)
                                .putParam("image_search_id", searchId)
                                .setListeners(new VolleyCallbacks.ResponseListener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                    }
                                })
                                .build();
                        NetworkManager.getInstance().addRequest(reportQuestionRequest);
                    } else {
                        ToastUtils2.showLong(activity.getString(R.string.network_unavailable));
                        webView.loadUrl("javascript:" + cb + "('offline')");
                    }
                }
            });
        }

        /**
         * The submitter is created lazily, with this interface as its callback, so onSubmitSuccess
         * can recolour the page.
         */
        @JavascriptInterface
        public void like() {
            if (mAnswerFeedbackPresenter == null) {
                mAnswerFeedbackPresenter = new AnswerFeedbackSubmitter(activity, this, null);
            }
            mAnswerFeedbackPresenter.sendFeedback(new ImageSearchFeedbackRequest(question.getSearchResultQuestionId(), 1, "", ""));
        }

        /**
         * Opens the feedback screen for request code 1. onActivityResultHandled handles its
         * successful result and marks the question's pending state as 2.
         */
        @JavascriptInterface
        public void dislike() {
            String searchResultQuestionId = String.valueOf(question.getSearchResultQuestionId());
            Intent intent = new Intent(activity, AnswerFeedbackActivity.class);
            intent.putExtra("image_search_id", searchResultQuestionId);
            activity.startActivityForResult(intent, 1);
        }

        /**
         * The two-argument report goes through submit as a JSON request, not through the form
         * request of the four-argument version.
         */
        @JavascriptInterface
        public void errorReport(String type, String searchResultQuestionId) {
            ImageSearchFeedbackRequest feedbackRequest = new ImageSearchFeedbackRequest(question.getSearchResultQuestionId(), type, searchResultQuestionId);
            submit(feedbackRequest);
        }

        @JavascriptInterface
        public void like(String json, String answerId) {
            if (mAnswerFeedbackPresenter == null) {
                mAnswerFeedbackPresenter = new AnswerFeedbackSubmitter(activity, this, null);
            }
            mAnswerFeedbackPresenter.sendFeedback(new ImageSearchFeedbackRequest(question.getSearchResultQuestionId(), answerId, 1, "", ""));
        }

        @JavascriptInterface
        public void dislike(String json, String answerId) {
            String searchResultQuestionId = String.valueOf(question.getSearchResultQuestionId());
            Intent intent = new Intent(activity, AnswerFeedbackActivity.class);
            intent.putExtra("image_search_id", searchResultQuestionId);
            intent.putExtra("answer_id", answerId);
            activity.startActivityForResult(intent, 1);
        }

        /**
         * Opens the teacher profile for the "user_id" in the JSON, in mode 3 with the search id. A
         * JSON error is only logged.
         */
        @JavascriptInterface
        public void accept(String json) {
            Analytics.startPageByName("ps_recommend_click", activity);
            try {
                JSONObject bundle = new JSONObject(json);
                WhiteBoardExtraData data = new WhiteBoardExtraData();
                data.setStartTime(question.getSearchResultQuestionId());
                data.setMode(3);
                Intent intent = new Intent();
                intent.setClass(activity, TeacherInfoActivity.class);
                intent.putExtra("wbExtraData", data);
                intent.putExtra("user_id", bundle.getInt("user_id"));
                intent.putExtra("from_where", 9);
                intent.putExtra("EVENT_TRIGGER", 1);
                activity.startActivity(intent);
            } catch (Exception e) {
                AppLog.logVerbose(LOG_TAG, "js call java error: " + e);
            }
        }

        /**
         * optInt and optString give 0 and "" for missing fields, so an id or name missing from the
         * JSON fails the check below with a toast. The callback name is kept so
         * CallTeacherListener can answer the page.
         */
        @JavascriptInterface
        public void callTeacher(String teacherInfo, String callBackFuncName) {
            callTeacherCallBackFunc = callBackFuncName;
            final Teacher teacher = new Teacher();
            try {
                JSONObject bundle = new JSONObject(teacherInfo);
                teacher.setUserId(bundle.optInt("user_id"));
                teacher.setUserName(bundle.optString("user_name"));
                teacher.setGrade(bundle.optString("grade"));
                teacher.setSubject(bundle.optString("subject"));
            } catch (Exception e) {
                AppLog.logVerbose(LOG_TAG, "js call java error: " + e);
            }
            if (teacher.getUserId() == 0 || TextUtils.isEmpty(teacher.getUserName())) {
                ToastUtils2.showLong("参数传递错误");
                return;
            }
            final WhiteBoardExtraData wbExtraData = new WhiteBoardExtraData();
            wbExtraData.setStartTime(question.getSearchResultQuestionId());
            wbExtraData.setMode(3);
            if (!ScreenUtils.isWhiteboardSupported()) {
                ToastUtils2.showShort("非常抱歉，您的机型暂不支持此功能");
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainingApplier trainingApplier = new TrainingApplier(activity,
                                -1,
                                null,
                                teacher,
                                wbExtraData,
                                teacher.getGrade(),
                                teacher.getSubject(),
                                true,
                                null);
                        trainingApplier.setListener(new CallTeacherListener());
                        trainingApplier.startApply(activity, 9, 0);
                    }
                });

            }
        }

        void changeReportStatus(String report) {
            try {
                JSONObject bundle = new JSONObject(report);
                final long searchResultId = bundle.getLong("image_search_id");
                final String answerId = bundle.getString("answer_id");
            } catch (Exception e) {
            }
        }

        void updateFeedback(String data) {
            AppLog.logDebug(LOG_TAG, "feedback answer info " + data);
            buildAnswerIdList(data);
        }

        /**
         * Without stored feedback, the question's pending state is sent as a number, but only when
         * it is not 0. With stored feedback, it is sent wrapped in brackets. In multipart mode,
         * the result is not posted to EventPoster.
         */
        void giveFeedbackColor(String feedbackInfo) {
            AppLog.logDebug(LOG_TAG, "feedback answer info " + feedbackInfo);
            if (webView != null) {
                Intent intent = new Intent();
                intent.putExtra("SEARCH_ID", question.getSearchResultQuestionId());
                if (TextUtils.isEmpty(feedbackInfo)) {
                    int status = question.getPendingState();
                    if (status != 0) {
                        intent.putExtra("FEEDBACK_TYPE", status);
                        webView.loadUrl("javascript:setHelpState(" + status + ")");
                    }
                } else {
                    intent.putExtra("FEEDBACK_ANSWER_INFO", feedbackInfo);
                    webView.loadUrl("javascript:" + "setHelpState([" + feedbackInfo + "])");
                }
                if (pageType != SEARCH_MODE_MULTIPART) {
                    EventPoster.postActivityResult(1, intent);
                }
            }
        }

        /**
         * Built in getStatusCode and later pushed to the page by handleFeedbackResponse.
         */
        private String feedbackInfo;
        AnswerFeedbackSubmitter mAnswerFeedbackPresenter;
        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
            }
        };
        WebView webView;


        /**
         * An empty answer info marks the question's pending state as 1 before the page is
         * recoloured.
         */
        @Override
        public void onSubmitSuccess(String feedbackAnswerInfo) {
            if (TextUtils.isEmpty(feedbackAnswerInfo)) {
                question.setPendingState(1);
            }
            giveFeedbackColor(feedbackAnswerInfo);
        }

        @Override
        public void onSubmitFailed(String feedbackAnswerInfo) {

        }

        /**
         * Sends the feedback as a JSON request. getStatusCode records it in the database: the new
         * record is appended with '#' to any existing source tag, and the question is saved with
         * update type 9. A blank question carrying the search id is used when none is stored. The
         * response then shows a toast and pushes the stored ids back into the page.
         */
        public void submit(final ImageSearchFeedbackRequest feedback) {
            AppLog.logDebug("AnswerFeedback", feedback.toString());
            GsonRequest<BaseModel, ImageSearchFeedbackRequest> gsonRequest = new GsonRequest<BaseModel, ImageSearchFeedbackRequest>(feedback, feedback.getUrl(), new GsonRequest.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleFeedbackResponse((BaseModel) response);
                }

                private Question loadQuestion() {
                    AppDatabaseHelper dbHelper = AppDatabaseHelper.getDefaultInstance();
                    return dbHelper.findQuestionBySearchResultId(feedback.getImageSearchId());
                }

                private String buildFeedbackInfo() {
                    return "{\"image_search_id\":\"" + String.valueOf(feedback.getImageSearchId()) + "\","
                            + "\"answer_id\":\"" + feedback.getQuestionId() + "\","
                            + "\"feedback_state\":\"" + String.valueOf(feedback.getFeedbackType()) + "\"}";
                }

                @Override
                public int getStatusCode(BaseModel response) {
                    feedbackInfo = buildFeedbackInfo();
                    Question question = loadQuestion();
                    if (question == null) {
                        question = new Question();
                        question.setSearchId(feedback.getImageSearchId());
                    } else {
                        String sourceTag = question.getSourceTag();
                        if (!TextUtils.isEmpty(sourceTag)) {
                            feedbackInfo = sourceTag + "#" + buildFeedbackInfo();
                        }
                        AppLog.logDebug("AnswerFeedbackPresenter", "submit string " + feedbackInfo);
                    }
                    question.setSourceTag(feedbackInfo);
                    question.setPendingState(feedback.getFeedbackType());
                    AppDatabaseHelper dbHelper = AppDatabaseHelper.getDefaultInstance();
                    dbHelper.updateQuestionByType(question, 9);
                    return 1;
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }

                public void handleFeedbackResponse(BaseModel response) {
                    AppLog.logDebug("AnswerFeedback", " reponse : req = " + feedback.toString() +
                            " onResponseStatus = " + response.getStatus() + " msg = " + response.getMsg());
                    ToastUtils2.showLong("好哒，我会改正");
                    updateFeedbackState(webView, feedbackInfo);
                }
            }, BaseModel.class);
            NetworkManager.getInstance().addRequest(gsonRequest);
        }

        /**
         * Reports the outcome of the teacher application to the page's stored callback: 0 for
         * success, 1 for failure.
         */
        class CallTeacherListener implements TrainingStatusListener {
            @Override
            public void onApplySucceeded() {
                if (!TextUtils.isEmpty(callTeacherCallBackFunc) && callbackWebView != null) {
                    callbackWebView.loadUrl("javascript:" + callTeacherCallBackFunc + "(0)");
                }
            }

            @Override
            public void onApplyFailed() {
                if (!TextUtils.isEmpty(callTeacherCallBackFunc) && callbackWebView != null) {
                    callbackWebView.loadUrl("javascript:" + callTeacherCallBackFunc + "(1)");
                }
            }
        }
    }

    /**
     * Emits an event for the answer in view under the current pageSource. The flag decides whether
     * anything is sent (see recordSpendTime).
     */
    public void recordAnswerEvent(int start) {
        recordSpendTime(pageSource, currentAnswerId, start);
    }

    /**
     * Nothing is recorded for post-backed pages or before an answer id is known. Example: search
     * id 555, page "1", answer "a7" and 4200 ms since the last event give
     * "answerhtml_page_555_1_a7_4200". The timestamp is reset even when no event is sent.
     */
    private void recordSpendTime(String enter, String answerId, int start) {
        if (TextUtils.isEmpty(currentAnswerId) || post != null) {
            return;
        }
        // abs keeps the duration non-negative if the clock went backwards.
        long spendTime = Math.abs(System.currentTimeMillis() - lastEventTime);
        lastEventTime = System.currentTimeMillis();
        if (start == SEARCH_MODE_MULTIPART || start == FLAG_ANSWER_REFRESH) {
            eventBuilder = new StringBuilder().append("answerhtml_page_").
                    append(String.valueOf(question.getSearchResultQuestionId())).
                    append("_").
                    append(pageSource).
                    append("_").
                    append(currentAnswerId).
                    append("_").
                    append(String.valueOf(spendTime));
            AppLog.logDebug(LOG_TAG, "spend time event " + eventBuilder.toString() + " flag " + start);
            Analytics.startPageByName(eventBuilder.toString(), activity);
            // Only slide changes move the page and answer on. A refresh reports the current answer
            // and keeps it.
            if (start == SEARCH_MODE_MULTIPART) {
                pageSource = enter;
                currentAnswerId = answerId;
            }

        }

        AppLog.logDebug(LOG_TAG, "timestamp " + lastEventTime + " flag " + start);
    }

    /**
     * Fills question from the post as a side effect, so later status checks have it. The search id
     * is taken first, from getSearchId. The path from getExternalFilePath is tried before the one
     * from getPrivateFilePath. A null result makes buildServerAnswerView fetch from the network.
     */
    private String findAnswerFilePath() {
        String path = null;
        long searchId = getSearchId();
        if (question == null) {
            question = QuestionManager.getInstance().getQuestionByPost(post, activity);
        }
        String internalPath = StorageUtils.getExternalFilePath(searchId + ".html");
        String externalPath = StorageUtils.getPrivateFilePath(searchId + ".html");
        if (internalPath != null && (new File(internalPath).exists())) {
            path = internalPath;
        } else if (externalPath != null && (new File(externalPath).exists())) {
            path = externalPath;
        }
        AppLog.logDebug(LOG_TAG, "answer file path " + path);
        return path;
    }

    /**
     * The post's id takes priority over the question's; 0 when neither is held.
     */
    private long getSearchId() {
        if (post != null) {
            return post.getSearchResultQuestionId();
        } else if (question != null) {
            return question.getSearchResultQuestionId();
        }
        return 0;
    }

    public void resetCachedStatus() {
        cachedQuestionStatus = -1;
    }

    /**
     * A cached value of 0 or more is reused. Negative statuses are cached as negative, so they are
     * recomputed on every call: a status of -2 is looked up again each time. Without any question,
     * 2 is cached, meaning "not completed".
     */
    private boolean isStatusCompleted() {
        if (cachedQuestionStatus > -1) {
            return cachedQuestionStatus == 1;
        }
        if (question == null && post != null) {
            question = QuestionManager.getInstance().getQuestionByPost(post, activity);
        }
        if (question != null) {
            int status = question.getStatus().questionStatus;
            cachedQuestionStatus = status;
            return status == 1;
        } else {
            cachedQuestionStatus = 2;
            return false;
        }
    }

    /**
     * Removing interfaces needs API 11 or later; on older systems the call does nothing.
     */
    public void removeJsInterfaces(WebView webView) {
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= 11) {
                webView.removeJavascriptInterface(JS_INTERFACE_SEARCH_STAT);
                webView.removeJavascriptInterface(JS_INTERFACE_OBTEZO);
            }
        }
    }

    /**
     * The holder used for tutor entry view.
     */
    static class WhiteboardEntryHolder {
        LinearLayout tutorEntryLayout;
    }

    /**
     * ViewHolder for the tabs of QuestionDetail activity.
     */
    static class TabHolder {
        public TextView serverTab;
        public TextView userTab;

        private TabHolder() {
        }
    }

    static class StatusHolder {
        public ProgressBar answerProgress;
        public ProgressBar uploadProgress;
        public TextView statusText;
        public SkinImageView searchIcon;
        public Button retryButton;
    }

    static class SubmitHolder {
        LinearLayout submitLayout;
        ImageView submitImage;
    }

    static class ServerAnswerHolder {
        HorizontalScrollWebView answerWebView;
        WebView secondaryWebView;
        public LinearLayout tutorEntryLayout;
    }


    static class EmptyAnswerHolder {
        ImageView emptyImage;
        TextView acceptToast;
        TextView emptyText;
        public LinearLayout tutorEntryLayout;
    }

    /**
     * Called through AcceptIndexListener so code outside the adapter can choose the discussion
     * being replied to.
     */
    @Override
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Marks the discussion as accepted and the post as solved locally before the server task runs,
     * then redraws so the accepted icon shows. An index of -1 is only logged.
     */
    private void acceptAnswer(int discussionIndex) {
        if (discussionIndex == -1) {
            AppLog.logVerbose(LOG_TAG, "accepting index is -1. How can this happen?");
        } else {
            discussionList.get(discussionIndex).setStatus(1);
            if (post != null) {
                post.getPostStatus().markThisQuestionAsSolved();
            }
            submitAccept(discussionIndex);
            notifyDataSetChanged();
        }
    }


    /**
     * When the page type equals FLAG_ANSWER_REFRESH, the footer is always hidden. Otherwise it
     * shows only for a question without a post, on the server tab, with a status above 0.
     * INVISIBLE keeps its space in the layout.
     */
    private void updateFooterVisibility() {
        if (pageType == FLAG_ANSWER_REFRESH) {
            questionFooter.setVisibility(View.INVISIBLE);
            return;
        }
        if (post == null && mode == TAB_SERVER_ANSWER && question != null && question.getStatus().questionStatus > 0) {
            questionFooter.setVisibility(View.VISIBLE);
        } else {
            questionFooter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A plain post replies to the discussion's user id; other posts reply to the comment id. The
     * hint names the user being replied to, and the soft keyboard is toggled open.
     */
    private void openReplyInput() {
        replyView.requestFocus();
        Discussion discussion = discussionList.get(selectedIndex);
        replyView.setEditTextHint(selectedIndex == -1 ? "回复" : "回复" + discussion.getUser().getUserName());
        if (PostChecks.isPlainPost(post)) {
            replyView.setReplyTarget(post.getPostId(), discussion.getUser().getUserId(), discussion.getUser().isAudioSupported());
        } else {
            replyView.setReplyTarget(post.getPostId(), discussion.getCommentId(), discussion.getUser().isAudioSupported());
        }
        ((InputMethodManager) activity.getSystemService("input_method")).toggleSoftInput(0, 0);

    }

    /**
     * INVISIBLE rather than GONE, so rows keep the same height whether accepted or not.
     */
    private void setAcceptedVisibility(ImageView imageView, int discussionIndex) {
        if (discussionList.get(discussionIndex).getStatus() == 1) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Submit the accept to server.
     *
     * @param discussionIndex
     */
    private void submitAccept(int discussionIndex) {
        // Posts the acceptance of this discussion on the post through AcceptUserAnswerTask.
        Discussion discussion = discussionList.get(discussionIndex);
        AcceptUserAnswerTask task = new AcceptUserAnswerTask(post, discussion);
        task.execute();
    }

    /**
     * Ids must stay in the range 0 to getCount() - 1, because ListView requires each view type to
     * be below getViewTypeCount.
     */
    static class ViewTypes {
        private static final int TYPE_QUESTION = 0;
        private static final int TYPE_TAB = 1;
        private static final int TYPE_STATUS = 2;
        private static final int TYPE_SERVER_FAIL = 3;
        private static final int TYPE_SUBMIT = 4;
        private static final int TYPE_EMPTY = 5;
        private static final int TYPE_USER_ANSWER = 6;
        private static final int TYPE_SERVER_SUCCESS = 7;
        private static final int TYPE_DISCUSSION = 8;
        private static final int TYPE_TUTOR_ENTRY = 9;

        public static int getCount() {
            return 10;
        }
    }

    /**
     * resultCode -1 is RESULT_OK. Request 1, from dislike, sets pending state 2 and colours the
     * page with the returned info. Every result is also passed to the submit helper. Request 64
     * redraws the list, and REQUEST_CODE_EDIT_POST swaps in the edited post.
     */
    public void onActivityResultHandled(int requestCode, int resultCode, Intent data) {
        if (resultCode == -1 && requestCode == 1 && jsInterface != null) {
            question.setPendingState(2);
            if (null != data) {
                String feedbackInfo = data.getStringExtra("FEEDBACK_INFO");
                jsInterface.giveFeedbackColor(feedbackInfo);
            }
        }
        if (submitPresenter != null) {
            submitPresenter.handleResult(requestCode, resultCode, data);
        }
        if (resultCode == -1) {
            if (requestCode == 64) {
                notifyDataSetChanged();
            } else if (requestCode == REQUEST_CODE_EDIT_POST) {
                Post newPost = data.getParcelableExtra("POST");
                if (newPost != null) {
                    post = newPost;
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The status memo and the pending flag are cleared before the base class redraws, so
        // getCount and getItemViewType work from fresh state. A status-0 row sets pending again
        // while it is rebuilt.
        resetCachedStatus();
        isQuestionPending = false;
        super.notifyDataSetChanged();
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * With a post, its spam flag decides; without one, a recognised question counts the same way.
     */
    private boolean isSpamPost() {
        if (post != null) {
            return post.isSpam();
        } else {
            return question != null && question.isRecognized();
        }
    }

    /**
     * Implemented by the activity to learn when the answer WebView's layout changes.
     */
    public interface ContentLayoutListener {
        void onLayoutChanged();
    }
}
