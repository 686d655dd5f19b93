/*
 * Runs the flow that posts a photographed question, a homework check or a square share to the
 * server. In inline mode the helper binds a whole form from rootView (description, grade and
 * subject or tag, reward seek bar, friend picker). In button mode it only wires one submit button.
 * submit() checks the input and login, builds a Post and hands it to sendPost(). The network
 * callback stores the reply in the shared response field and posts MSG_SUBMIT_RESPONSE to
 * responseHandler. On that handler's thread the reply is parsed, the post is saved locally, toasts
 * are shown and the SubmitCallback is told the outcome. A status-24 reply opens a pay dialog, and
 * that dialog calls sendPost() again with the same Post.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.SeekHelpActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.UserTaskActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.pojo.UseHelpResultInfo;
import com.obtezo.zuoyeshenqi.afanti.service.PullMessageService;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the reward seek bar's listener, so the reward field always mirrors the bar's progress
 * in inline mode.
 */
public class SubmitPostHelper implements SeekBar.OnSeekBarChangeListener {
    /**
     * Being static, this value is shared by every instance, and the last init() to run decides it:
     * inline helpers set 1 or 0 by channel, button-only helpers set 0.
     */
    private static int minReward; //此处动态设置, 而不是final
    private static final int MODE_DEFAULT = 0;
    /**
     * Passed with startActivityForResult when the friend picker opens. The hosting activity has to
     * forward its onActivityResult to handleResult(), or the chosen friends never reach this
     * helper.
     */
    private static final int REQUEST_SEEK_HELP = 87;
    /**
     * The only message code responseHandler acts on; both the success and the error callback of
     * SubmitResponseListener send it.
     */
    private static final int MSG_SUBMIT_RESPONSE = 29025;
    /**
     * Posted for TARGET_HOMEWORK when the description box is empty and no other message has been
     * resolved.
     */
    private static final String DEFAULT_MESSAGE = "我的作业做完啦，老师帮忙看一看，批改一下";
    private static final String TAG = "SubmitPostHelper";
    /**
     * Upper bound for the seek bar. submit() and sendPost() clamp with the literal 50, so both
     * must change together.
     */
    public static final int MAX_REWARD = 50;
    /**
     * Target kinds kept in postTarget. TARGET_SQUARE needs a tag, the others need grade and
     * subject, and TARGET_HOMEWORK also needs homeworkRemain > 0.
     */
    public static final int TARGET_ASK = 1;
    public static final int TARGET_SQUARE = 2;
    public static final int TARGET_HOMEWORK = 3;
    /**
     * One entry is picked at random as the description when a non-homework post is submitted with
     * an empty input.
     */
    private static final String[] RANDOM_MESSAGES = new String[]{"小伙伴们,谁来帮我解一下这道题,我保证认真学!",
            "蓦然回首，答案就在灯火阑珊处。学霸帮帮忙~", "我愿用真心的感谢，换诸位学霸一个答案。", "我要让全世界都知道，这个答案，被你承包了！",
            "学霸、学神和答案，统统到我碗里来。"};
    /**
     * Written only by onProgressChanged, so it stays 0 in button mode and in helpers built without
     * init().
     */
    private int reward = 0;
    private int postTarget = TARGET_ASK;
    private ImageButton questionIconButton;
    private EditText infoInput;
    private SeekBar offerSeekBar;
    private TextView offerRateText;
    private ImageButton bonusButton;
    private TextView correctCountText;
    private Button submitButton;
    private ImageButton filterButton;
    private ImageButton seekHelpButton;
    private TextView notifyText;
    private TextView seekHelpText;
    private ImageView freeIcon;
    private LinearLayout seekHelpLayout;
    private LinearLayout submit3Layout;
    /**
     * Filled only by a successful refreshRemainingCount(). While it is 0, canSubmit() refuses
     * homework posts.
     */
    private int homeworkRemain = 0;
    private TextView awardTipsText;
    /**
     * Replaced by the list returned from the friend picker. It is passed back to the picker as the
     * preselection and attached to the Post.
     */
    private ArrayList<User> referredUsers = new ArrayList<>();
    /**
     * Mention suffix appended to the post text: each friend becomes two U+001F characters, "@",
     * the name, then two U+001F characters again.
     */
    private StringBuilder seekHelpNames = new StringBuilder();
    /**
     * Sent as the seek_help parameter: ids joined as "#id" with no separator, e.g. friends 12 and
     * 34 give "#12#34".
     */
    private StringBuilder seekHelpIds = new StringBuilder();
    private QuestionFilterView filterView;
    private String grade;
    private String subject;
    /**
     * Square tag chosen in the tag popup. A square submit is rejected while it is null.
     */
    private String filteredTag;
    private Question question;
    /**
     * Resolved description for the current submit, set in submit() and then copied into the Post.
     */
    private String message;
    private ProgressDialog progressDialog;
    private SubmitCallback listener;
    /**
     * Hands the network result to responseHandler. Null means the request failed, so the handler
     * treats it as a connection error.
     */
    private String response; //后台响应
    private BackActionBarActivity activity;
    private View rootView;
    /**
     * True only for the rootView constructor. It decides whether views are bound and whether the
     * keyboard is hidden on submit.
     */
    private boolean isInline;
    private int submitState; // 1 使用积分, 2 使用余额
    /**
     * Built lazily by updateHints() for square posts. It maps each tag to its input hint, and
     * descriptionMap maps each tag to its fallback description.
     */
    private Map<String, String> hintMap;
    private Map<String, String> descriptionMap;
    private String imagePath;
    private UseHelpResultInfo useHelpInfo;
    /**
     * Built in submit() and reused unchanged when the pay dialog resends, so the second request
     * carries the same fields.
     */
    private Post post;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the helper. The helper
     * therefore has to be created on the UI thread for these view updates to be legal.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUBMIT_RESPONSE:
                    // A null response means the network call failed. The branch re-enables the
                    // button, closes the progress dialog, reports failure and returns before any
                    // database work.
                    if (response == null) {
                        EventTracker.startPageByName("submit_response_null", activity);
                        ToastUtil.showShort("网络链接失败，请检查网络");
                        if (null != submitButton) submitButton.setEnabled(canSubmit());
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (listener != null) listener.onSubmitFailure(post);
                        return;
                    }

                    // Opened for every non-null reply and closed further down in all branches,
                    // including the one where JSON parsing fails.
                    LoadingPageDao dao = LoadingPageDao.getInstance(activity, "video_storage", UserInfo.getInstance().userID);
                    ApiResponse apiResponse = PayResponseUtils.parseResult(response);
                    int status = apiResponse.getStatus();
                    // The event name carries the status number, e.g. "submit_response_0" for a
                    // success.
                    EventTracker.startPageByName("submit_response_" + status, activity);
                    if (status == 0) {
                        // The reply is an array whose element 1 holds the data object, the same
                        // layout the status-24 branch parses by hand.
                        long postId = PayResponseUtils.getLongAt(response, 1, "post_id");
                        LogUtil.logDebug("submitQuestionActivity", "post_id is " + postId);
                        //更新数据库
                        post.setPostStatus(6);
                        post.setPostId(postId);
                        dao.insertPost(post);

                        // Spam posts get a share toast; other posts get a homework toast or a
                        // question toast depending on target.
                        if (post.isSpam()) {
                            ToastUtil.showShort("分享成功");
                        } else {
                            if (post.getPostTarget() != SubmitPostHelper.TARGET_HOMEWORK) {
                                ToastUtil.showShort("问题提交成功啦");
                            } else {
                                ToastUtil.showShort("您的作业已经发给老师批改啦");
                            }
                        }

                        //回调
                        if (listener != null) {
                            listener.onSubmitSuccess(post);
                        }
                        // The broadcast needs a Question, so posts made without one only reach the
                        // callback.
                        if (question != null) {
                            BroadcastSender.sendQuestionAndPost(question, post, activity);
                        }

                        //开启服务
                        Intent intent = new Intent(LeshangxueApplication.getGlobalContext(), PullMessageService.class);
                        // The service receives a deadline one hour ahead: 60*60*1000 = 3,600,000
                        // ms after now.
                        long future = System.currentTimeMillis() + 60 * 60 * 1000;
                        intent.putExtra("DEADLINE", future);
                        LeshangxueApplication.getGlobalContext().startService(intent);

                    } else if (status == 24) {
                        try {
                            JSONArray jsonObject = new JSONArray(response);
                            UseHelpResultInfo useHelpResultInfo = new UseHelpResultInfo();
                            JSONObject innerObject = jsonObject.getJSONObject(1);
                            useHelpResultInfo.credit_balance = innerObject.getInt("credit_balance");
                            useHelpResultInfo.money_balance = innerObject.getInt("money_balance");
                            useHelpResultInfo.credit_cost = innerObject.getInt("credit_cost");
                            useHelpResultInfo.money_cost = innerObject.getInt("money_cost");
                            useHelpResultInfo.type = innerObject.getInt("type");
                            showPayDialog(useHelpResultInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (status == 6) {
                        ToastUtil.showShort("余额不足");
                    } else if (status == 15) {
                        ToastUtil.showShort("积分不足");
                    } else {
                        // Every other non-zero status marks the stored question with type 2 and
                        // reports failure. The toast is the banned text for 12, the server message
                        // for statuses above 3 that carry one (e.g. 5), and a generic text
                        // otherwise (e.g. 2).
                        if (question != null) {
                            dao.updateQuestionByType(question, 2);
                        }
                        if (status == 12) {
                            ToastUtil.showShort(activity.getResources().getString(R.string.toast_banned));
                        } else if (status > 3 && (apiResponse.getMessage() != null)) {
                            ToastUtil.showShort(apiResponse.getMessage());
                        } else {
                            ToastUtil.showShort("问题上传失败");
                        }
                        if (null != submitButton) submitButton.setEnabled(canSubmit());
                        if (listener != null) listener.onSubmitFailure(post);
                    }
                    // Runs for every non-null reply, so the button state is restored even after
                    // status 6, 15 or 24.
                    dao.closeDatabase();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (submitButton != null) {
                        submitButton.setEnabled(canSubmit());
                    }
                    break;
            }
        }
    };

    /**
     * Inline mode: views are found under rootView, and minReward comes from the channel check.
     */
    public SubmitPostHelper(Question question, View rootView, BackActionBarActivity activity) {
        this.question = question;
        this.rootView = rootView;
        this.activity = activity;
        this.isInline = true;
        init();
    }

    /**
     * Button mode: only the given button is wired and minReward is reset to 0. With no input box,
     * submit() always falls back to a default or random description.
     */
    public SubmitPostHelper(Question question, Button submitButton, BackActionBarActivity activity) {
        this.question = question;
        this.submitButton = submitButton;
        this.activity = activity;
        init();
    }

    /**
     * Does not call init(), so no views, progress dialog or click listener are set up, and
     * minReward keeps whatever an earlier instance left.
     */
    public SubmitPostHelper(Question question, BackActionBarActivity activity) {
        this.question = question;
        this.activity = activity;
    }

    /**
     * Inline setup reads the channel, binds the views, then sets their initial state. Button setup
     * needs only the progress dialog and the submit click.
     */
    private void init() {
        if (!this.isInline) {
            minReward = 0;
        } else {
            initChannel();
        }

        if (!this.isInline) {
            initProgressDialog();
            bindSubmitClick();
        } else {
            bindViews();
            initViewState();
        }
    }

    /**
     * Applies any grade and subject already matched to the filter view before listening to it.
     * Calling matchGrade/matchSubject first lets the filter open preselected.
     */
    public void setFilterView(QuestionFilterView view) {
        this.filterView = view;
        bindFilterCallback();
    }

    private void initChannel() {
        try {
            String channel = ObtezoUtils.getChannelName();
            // Only this channel requires a reward of at least 1. If reading the channel throws,
            // the error is logged and minReward keeps its previous shared value.
            if (channel != null && channel.equals("cn_afanti_huawei")) {
                minReward = 1;
            } else {
                minReward = 0;
            }
        } catch (Exception e) {
            LogUtil.logVerbose(TAG, "initConsts, error: " + e);
        }
    }

    /**
     * Every id must exist under rootView, because later code dereferences these fields without
     * null checks.
     */
    private void bindViews() {
        this.questionIconButton = (ImageButton) this.rootView.findViewById(R.id.ivQuestionSubmitIcon);
        this.infoInput = (EditText) this.rootView.findViewById(R.id.etQuestionSubmitInfomation);
        this.offerSeekBar = (SeekBar) this.rootView.findViewById(R.id.sbQuestionSubmitOffer);
        this.offerRateText = (TextView) this.rootView.findViewById(R.id.tvItemQuestionSubmitOfferRate);
        this.submitButton = (Button) this.rootView.findViewById(R.id.btQuestionSubmit);
        this.filterButton = (ImageButton) this.rootView.findViewById(R.id.imbSubmitQuestionFilter);
        this.bonusButton = (ImageButton) this.rootView.findViewById(R.id.imbSubmitQuestionBonus);
        this.notifyText = (TextView) this.rootView.findViewById(R.id.tvQuestionSubmitNotifyTxt);
        this.seekHelpButton = (ImageButton) this.rootView.findViewById(R.id.imbSubmitQuestionSeekHelpIcon);
        this.seekHelpText = (TextView) this.rootView.findViewById(R.id.tvQuestionSubmitSeekHelpTxt);
        this.freeIcon = (ImageView) this.rootView.findViewById(R.id.ivQuestionSubmitFree);
        this.awardTipsText = (TextView) this.rootView.findViewById(R.id.tv_awardTips);
        this.submit3Layout = (LinearLayout) this.rootView.findViewById(R.id.linearLayoutQuestionSubmit3);
        this.seekHelpLayout = (LinearLayout) this.rootView.findViewById(R.id.linearLayoutSeekHelp);
        correctCountText = (TextView) rootView.findViewById(R.id.tv_num_correct);
        correctCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                refreshRemainingCount();
            }
        });
        // Stays disabled until a failed refresh turns the label into a tap-to-retry control.
        correctCountText.setEnabled(false);
        this.initProgressDialog();
    }

    private void initViewState() {
        this.updateOfferText();
        this.bindOfferBar();
        updateHints();
        bindListeners();
        loadImage();
    }

    private void updateOfferText() {
        // A negative balance is shown as 0, and the bar's max is the balance capped at 50. E.g.
        // balance 120 gives "0/120" with max 50; balance -3 gives "0/0" with max 0.
        offerRateText.setText("0/" + (UserInfo.getInstance().getAccount_balance() > 0 ? UserInfo.getInstance().getAccount_balance() : 0));
        offerSeekBar.setMax(Math.min(UserInfo.getInstance().getAccount_balance() > 0 ? UserInfo.getInstance().getAccount_balance() : 0, MAX_REWARD));
    }

    private void bindOfferBar() {
        // Hands the bar and its label to GetUserInfoTask. handleResult() runs this again for
        // request code 64.
        GetUserInfoTask getUserInfoTask = new GetUserInfoTask(null);
        getUserInfoTask.setProgressBar(offerSeekBar);
        getUserInfoTask.setProgressText(offerRateText);
        getUserInfoTask.load();
    }

    private void bindFilterCallback() {
        // Values are copied into the view only when non-null. Its selections are saved only when
        // both grade and subject are set.
        filterView.setNoFilterSupported(false);
        if (grade != null) {
            filterView.setCurrentGrade(grade);
        }
        if (subject != null) {
            filterView.setCurrentSubject(subject);
        }

        filterView.setOnFilterListener(new QuestionFilterView.OnFilterListener() {
            @Override
            public void onFilter(String selectedGrade, String selectedSubject) {
                grade = selectedGrade;
                subject = selectedSubject;
                if (grade != null && subject != null) {
                    saveFilter(grade, subject);
                }
            }
        });
    }

    /**
     * Stores grade and subject under GRADE and FILTERED_SUBJECT in one applied change.
     */
    public static void saveFilter(String grade, String subject) {
        AppPreferences.getInstance()
                .putString("GRADE", grade)
                .putString("FILTERED_SUBJECT", subject)
                .applyChanges();
    }

    /**
     * Sets the hint, tips, friend label and button text for the current target. setPostTarget()
     * calls it again on each change.
     */
    private void updateHints() {
        if (isSquareTarget()) {
            this.infoInput.setHint("说几句描述一下这张神奇的图片！会有更多回复~");
            if (question != null) {
                switch (question.getRecognizedTag()) {
                    case 10002:
                        awardTipsText.setText("题目模糊，建议重拍~");
                        awardTipsText.setVisibility(View.VISIBLE);
                        break;
                    case 10003:
                        SpannableString spannableString = new SpannableString("题目请求助学霸，在开小差学霸无法解答");
                        // Characters 14 up to 18 are coloured red, i.e. the last four of this
                        // eighteen-character text.
                        spannableString.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), 14, 18, Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                        awardTipsText.setText(spannableString);
                        awardTipsText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        awardTipsText.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            // With no tag chosen, this red notice replaces whatever tip the recognized tag
            // produced above.
            if (TextUtils.isEmpty(filteredTag)) {
                notifyText.setText(activity.getResources().getString(R.string.question_spam_submit_notify_txt));
                SpannableString spannableString = new SpannableString("题目请求助学霸，在开小差学霸无法解答");
                spannableString.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), 14, 18, Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                awardTipsText.setText(spannableString);
                awardTipsText.setVisibility(View.VISIBLE);
            }
            // Pairs the three resource arrays by index. hints and descriptions need at least as
            // many entries as tags, or the loop throws.
            if (this.hintMap == null || this.descriptionMap == null) {
                this.hintMap = new HashMap<>();
                this.descriptionMap = new HashMap<>();

                String[] tags = activity.getResources().getStringArray(R.array.question_square_tag_array);
                String[] hints = activity.getResources().getStringArray(R.array.default_hints_of_tags);
                String[] descriptions =
                        activity.getResources().getStringArray(R.array.default_descriptions_of_tags);

                for (int i = 0; i < tags.length; i++) {
                    hintMap.put(tags[i], hints[i]);
                    descriptionMap.put(tags[i], descriptions[i]);
                }
            }
            // The label is reset only when no friends are chosen, so a list of chosen names
            // survives a target change.
            if (!hasReferredUsers()) {
                this.seekHelpText.setText("通知好友");
                this.freeIcon.setVisibility(View.VISIBLE);

            }
            this.submitButton.setText("开小差");
        } else {
            if (postTarget == TARGET_HOMEWORK) {
                this.infoInput.setHint("作业做完啦，请老师帮忙看一看，批改一下");
            }
            if (question != null) {
                switch (question.getRecognizedTag()) {
                    case 10002:
                        awardTipsText.setText("题目模糊学霸看不清，建议重拍~");
                        awardTipsText.setVisibility(View.VISIBLE);
                        break;
                    case 10003:
                        SpannableString spannableString = new SpannableString("非题目请发开小差，求助学霸会删帖封号！");
                        // Colours characters 14 up to 19, the last five of this nineteen-character
                        // notice.
                        spannableString.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), 14, 19, Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                        awardTipsText.setText(spannableString);
                        awardTipsText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // Unlike the other cases, this one never sets visibility, so the tip keeps
                        // its previous visibility.
                        SpannableString spannableString1 = new SpannableString("采纳满意答案，奖励1学币");
                        // Characters 7 to 12 (the last five) are drawn in yellow.
                        spannableString1.setSpan(new ForegroundColorSpan(Color.YELLOW), 7, 12, Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                        awardTipsText.setText(spannableString1);
                        break;
                }
            }
            if (!hasReferredUsers()) {
                this.seekHelpText.setText("求助好友");
                this.freeIcon.setVisibility(View.VISIBLE);
            }
            // Homework shows a submit label; the other non-square targets show the ask-for-help
            // label.
            this.submitButton.setText((postTarget == TARGET_HOMEWORK) ? "提交" : "求助");
        }
        this.infoInput.setCursorVisible(true);
    }

    /**
     * The loop does not stop at a match, so the last grade in array order found in the text wins.
     * Null text leaves the grade as it was.
     */
    public void matchGrade(String text) {
        if (text != null) {
            String[] grades = LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array
                    .question_square_grade_array);
            for (String grade : grades) {
                if (text.contains(grade)) {
                    this.grade = grade;
                }
            }
        }
    }

    /**
     * Like matchGrade: the last matching subject in array order is kept, and null text changes
     * nothing.
     */
    public void matchSubject(String text) {
        if (text != null) {
            String[] subjects = LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array
                    .question_square_subject_array);
            for (String subject : subjects) {
                if (text.contains(subject)) {
                    this.subject = subject;
                }
            }
        }
    }

    private void bindListeners() {
        this.questionIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full image using the helper's path or, failing that, the question
                // title.
                String imagePath = getImagePath();
                Intent intent = new Intent();
                intent.putExtra("imageUrl", imagePath);
                intent.setClass(activity, QuestionImageActivity.class);
                activity.startActivity(intent);
            }
        });

        this.infoInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch-down while logged out is consumed, so the box takes no focus. When
                // logged in, the event passes on to the EditText.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!activity.checkLogin()) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // performClick on touch-up keeps click handling and accessibility events
                    // working alongside this touch listener.
                    v.performClick();
                }
                return false;
            }
        });

        this.offerSeekBar.setOnSeekBarChangeListener(this);

        // One listener instance serves the icon, the label and the free badge, so all three open
        // the friend picker.
        SeekHelpClickListener seekHelpListener = new SeekHelpClickListener();
        this.seekHelpButton.setOnClickListener(seekHelpListener);
        this.seekHelpText.setOnClickListener(seekHelpListener);
        this.freeIcon.setOnClickListener(seekHelpListener);

        FilterClickListener filterListener = new FilterClickListener();
        this.filterButton.setOnClickListener(filterListener);
        this.notifyText.setOnClickListener(filterListener);

        this.bindSubmitClick();
    }

    /**
     * Shared by both modes; in button mode it targets the button passed to the constructor.
     */
    private void bindSubmitClick() {
        //点击"求助"/"开小差"
       this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logDebug("SubmitPostHelper", "submit button clicked");
                submit();
            }
        });
    }

    /**
     * Maps period type 1, 2 and 3 to month, week and today; any other value leaves an empty word.
     * The result replaces the literal "%1$s" in the pay_tip string.
     */
    private void showPayDialog(final UseHelpResultInfo useHelpResultInfo) {
        String type = "";
        switch (useHelpResultInfo.type) {
            case 1:
                type = "本月";
                break;
            case 2:
                type = "本周";
                break;
            case 3:
                type = "今天";
                break;
        }
        String payTip = activity.getResources().getString(R.string.pay_tip).replace("%1$s", type);
        final DialogFactory.PayDialog dialog = new DialogFactory.PayDialog(activity);
        dialog.setTip(payTip);
        dialog.setIntegral(useHelpResultInfo.credit_balance);
        dialog.setMoney(useHelpResultInfo.money_balance);
        // Each option records the payment choice before sendPost(), so the resent request carries
        // cost_flag 1 for points or 2 for balance.
        dialog.setIntegralButton(useHelpResultInfo.credit_cost, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSubmitState(1);
                sendPost();
                dialog.dismiss();
            }
        });
        dialog.setMoneyButton(useHelpResultInfo.money_cost, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSubmitState(2);
                sendPost();
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 提交问题
     */
    public void submit() {
        // Disabling first stops double taps. Every early return below re-enables the button
        // through canSubmit(), and the response handler does the same after a reply.
        if (null != submitButton) submitButton.setEnabled(false);//避免多次提交

        if (this.isInline) {
            hideKeyboard();
        }

        // An empty or missing input falls back, in order, to the chosen tag's description (square
        // only), then a random message, or the default message for homework.
        if (this.infoInput == null || this.infoInput.getText().toString() == null ||
                this.infoInput.getText().toString().length() <= 0) {
            if (this.isSquareTarget() && this.filteredTag != null && this.descriptionMap != null) {
                this.message = this.descriptionMap.get(this.filteredTag);
            }
            if (this.message == null) {
                //如果内容无法读取, 按默认消息处理
                if (postTarget != TARGET_HOMEWORK) {
                    this.message = randomMessage();
                } else {
                    this.message = this.defaultMessage();
                }
            }
        } else {
            this.message = this.infoInput.getText().toString();
        }

        // Square posts need only a tag. Other targets need grade, subject and a reward of at least
        // minReward.
        if (this.isSquareTarget()) {
            if (this.filteredTag == null) {
                ToastUtil.showShort("请选择标签");
                if (null != submitButton) submitButton.setEnabled(canSubmit());
                return;
            }
        } else {
            if (TextUtils.isEmpty(this.grade) || TextUtils.isEmpty(this.subject)) {
                // The reward check is tested first. E.g. minReward 1 and reward 0 with grade
                // missing shows the combined grade-subject-reward toast, not the grade-only one.
                if (this.reward < minReward) {
                    ToastUtil.showShort("请设置年级, 学科及悬赏");
                } else if (!TextUtils.isEmpty(subject)) {
                    ToastUtil.showShort("请设置年级");
                } else if (!TextUtils.isEmpty(grade)) {
                    ToastUtil.showShort("请设置学科");
                } else {
                    ToastUtil.showShort("请设置年级和学科");
                }
                if (null != submitButton) submitButton.setEnabled(canSubmit());
                return;
            }
            // With grade and subject set but the reward too low, a dialog offers ways to earn
            // coins instead of a toast.
            if (this.reward < minReward) {
                showRewardDialog();
                if (null != submitButton) submitButton.setEnabled(canSubmit());
                return;
            }
        }

        if (this.hasReferredUsers() && this.reward < 0) {
            ToastUtil.showLong("求助好友至少悬赏0学币哦~");
            if (null != submitButton) submitButton.setEnabled(canSubmit());
            return;
        }

        // If login has to happen first, the callback reruns the whole of submit(), so every check
        // and the message choice are done again.
        BackActionBarActivity.LoginCallback loginCallback = new BackActionBarActivity.LoginCallback() {
            @Override
            public void onLoggedIn() {
                submit();
            }
        };
        if (!this.activity.checkLogin(loginCallback)) {
            EventTracker.startPageByResId(R.string.umeng1_show_login_dialog, this.activity);
            if (null != submitButton) submitButton.setEnabled(canSubmit());
            return;
        } else {
            // onSubmitStart fires only after all checks and login pass, right before the Post is
            // built.
            if (this.listener != null) {
                listener.onSubmitStart();
            }
            //统计
            EventTracker.startPageByResId(R.string.umeng1_submit_post, activity);

            post = new Post();
            long currentTime = System.currentTimeMillis();
            post.setUser(UserInfo.getInstance());
            post.setSubmitTime(currentTime);
            // The mentions follow the text directly, e.g. "help" with one friend named a becomes
            // "help" + U+001F U+001F "@a" U+001F U+001F.
            post.setQuestionInformation(this.message + seekHelpNames.toString());
            post.setGrade(this.grade);
            post.setSubject(this.subject);

            // Coins 50, replies 0 and status 4 are fixed starting values; the response handler
            // later changes the status.
            post.setCoinsCount(50);
            post.setReplysCount(0);
            post.setPostStatus(4);
            if (this.question != null) {
                post.setSearchResultQuestionId(this.question.getSearchResultQuestionId());
            }
            // Out-of-range rewards become 0, not the nearest bound: 60 is stored as 0.
            if (this.reward < 0 || this.reward > 50) {
                post.setRewards(0);
            } else {
                post.setRewards(this.reward);
            }

            if (this.isSquareTarget()) {
                post.setFilteredTag(this.filteredTag);
            }

            post.setPostTarget(this.postTarget);
            if (this.question != null) {
                post.setShared_url(this.question.getSharedUrl());
            }

            // The stored client image name uses the same fallback as the preview: helper path
            // first, then the question title.
            if (getImagePath() != null) {
                post.setClientImageName(getImagePath());
            }
            if (this.question != null && this.question.getPhotoUrl() != null) {
                post.setPhotoUrl(this.question.getPhotoUrl());
            }

            // The Post holds a reference to this list; it is not a copy.
            post.setReferedFriends(this.referredUsers);

            //发布
            sendPost();
        }
    }

    /**
     * Offers three exits: open the task screen, open MainActivity on the tab named by
     * ActivityRouter for 20, or just close.
     */
    private void showRewardDialog() {
        DialogFactory.LoginOptionDialog loginOptionDialog= new DialogFactory.LoginOptionDialog(activity);
        loginOptionDialog.setImageRes(R.drawable.simple_dialog_reward_necessary);
        loginOptionDialog.setLoginButtons("", "做任务>", new DialogFactory.LoginOptionDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                activity.startActivity(new Intent(activity,UserTaskActivity.class));
            }
        });
        loginOptionDialog.setOptionLeft("去答题>", new DialogFactory.LoginOptionDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, MainActivity.class).putExtra
                        ("TARGET_TAB", ActivityRouter.getTabName(20)));
            }
        });
        loginOptionDialog.setRegisterButton("知道了", new DialogFactory.LoginOptionDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        loginOptionDialog.show();
    }

    private void loadImage() {
        String imagePath = getImagePath();
        if (imagePath == null) {
            LogUtil.logInfo(TAG, "image path is null");
        } else {
            String url = "file://" + imagePath;
            ImageLoadHelper.displayImageWithConfig(this.questionIconButton, url, null);
        }
    }

    /**
     * Overrides the question-title fallback for the preview and for direct posts. It needs inline
     * mode, because loadImage uses the bound icon button.
     */
    public void setImagePath(String path) {
        imagePath = path;
        loadImage();
    }

    public void setIconVisibility(int visibility) {
        this.questionIconButton.setVisibility(visibility);
    }

    public void setCallback(SubmitCallback callback) {
        this.listener = callback;
    }

    /**
     * Square and homework targets hide layouts that no branch shows again. Homework also starts a
     * remaining-count refresh. Both need the inline views to be bound.
     */
    public void setPostTarget(int postTarget) {
        this.postTarget = postTarget;

        if (postTarget == TARGET_SQUARE) {
            submit3Layout.setVisibility(View.GONE);
        }

        if (this.postTarget == TARGET_HOMEWORK) {
            submit3Layout.setVisibility(View.GONE);
            awardTipsText.setVisibility(View.GONE);
            seekHelpLayout.setVisibility(View.GONE);
            correctCountText.setVisibility(View.VISIBLE);
            this.refreshRemainingCount();
        }
        if (isInline) this.updateHints();
    }

    boolean canSubmit() {
        // && binds before ||, so any non-homework target passes, and homework passes only with
        // remaining checks left. E.g. homework with homeworkRemain 0 gives false.
        return this.postTarget != TARGET_HOMEWORK || this.postTarget == TARGET_HOMEWORK && homeworkRemain > 0;
    }

    public void refreshRemainingCount() {
        // Only this channel fetches a count. Elsewhere homeworkRemain stays 0, so homework submits
        // remain blocked by canSubmit().
        if (ObtezoUtils.getChannelName().equals("cn_afanti_zuoyeba")) {

            correctCountText.setText("正在获取作业批改次数...");
            submitButton.setEnabled(false);

            FormRequest apiRequest = new FormRequest.Builder()
                    .setUrl(ObtezoUtils.apiBaseUrl + "/answer/get_student_homework_remain/")
                    .putIntParam("user_id", UserInfo.getInstance().userID)
                    .setListeners(new NetworkCallbacks.SuccessListener<String>() {
                        @Override
                        public void onSuccess(final String response) {
                            try {
                                // 先构造JSON对象
                                JSONObject json = new JSONObject(response);
                                int status = json.getInt("status");
                                String message = json.getString("msg");
                                // data is read before status is checked, so a reply without it
                                // throws even for a non-zero status. The catch then leaves the
                                // loading text in place and the button disabled.
                                JSONObject data = json.getJSONObject("data");

                                if (status == 0) {
                                    homeworkRemain = data.getInt("homework_remain");
                                    correctCountText.setVisibility(View.VISIBLE);
                                    correctCountText.setText("作业批改还剩" + homeworkRemain + "次");
                                    // A count of zero shows the text but leaves the button
                                    // disabled from the refresh start.
                                    if (homeworkRemain > 0) {
                                        submitButton.setEnabled(canSubmit());
                                    }
                                } else {
                                    correctCountText.setText(message);
                                    submitButton.setEnabled(false);
                                }
                            } catch (Exception ignore) {}
                        }
                    })
                    .setErrorListener(new NetworkCallbacks.ErrorListener() {
                        @Override
                        public void onError(final VolleyError error) {
                            // A failed request turns the label into a tap target; its click
                            // listener calls this method again.
                            correctCountText.setEnabled(true);
                            correctCountText.setText("点击刷新");
                            submitButton.setEnabled(false);
                        }
                    })
                    .build();
            NetworkManager.getInstance().addRequest(apiRequest);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Uses the bar's current progress as the reward and shows it against the non-negative
        // balance, e.g. progress 5 with balance 120 gives "5/120".
        reward = seekBar.getProgress();
        String text = reward + "/" +
                (UserInfo.getInstance().getAccount_balance() > 0 ?
                        UserInfo.getInstance().getAccount_balance() : 0);

        // The bonus icon switches to its selected image for any reward above zero.
        if (reward > 0) {
            this.bonusButton.setImageResource(R.drawable.submit_question_bonus_selected);
        } else {
            bonusButton.setImageResource(R.drawable.skin_normal_submit_question_bonus);
        }
        offerRateText.setText(text);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The login result is ignored, so dragging goes on even while logged out.
        activity.checkLogin();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A negative reward with friends chosen is pushed back to 0 before the submit button state
        // is recomputed.
        if (this.reward < 0 && hasReferredUsers()) {
            seekBar.setProgress(0);
            ToastUtil.showLong("求助好友至少悬赏0学币哦~");
        }
        updateSubmitEnabled();
    }

    /**
     * Mirrors submit()'s checks, but tests grade and subject only for null, not for emptiness. Any
     * failed condition falls through to disabling the button.
     */
    private void updateSubmitEnabled() {
        if (this.isSquareTarget()) {
            if (this.filteredTag != null) {
                this.submitButton.setEnabled(canSubmit());
                return;
            }
        } else if (this.reward >= minReward && this.grade != null && this.subject != null) {
            this.submitButton.setEnabled(canSubmit());
            return;
        }

        this.submitButton.setEnabled(false);
    }

    public void showSeekHelpTips() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View contentView = this.activity.getLayoutInflater().inflate(R.layout.dialog_seek_help_tips, null);
        builder.setView(contentView);
        final AlertDialog dialog = builder.create();
        // The OK button is found and wired after show(), in the inflated content view.
        dialog.show();

        Button btnOk = (Button) contentView.findViewById(R.id.btSeekHelpTips);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Both callbacks only record the outcome and post a message; all UI and database work happens
     * in responseHandler.
     */
    class SubmitResponseListener extends ResponseListener<String> {
        @Override
        public void onError(VolleyError e) {
            response = null;
            responseHandler.sendEmptyMessage(MSG_SUBMIT_RESPONSE);
        }

        @Override
        public void onSuccess(String result) {
            response = result;
            responseHandler.sendEmptyMessage(MSG_SUBMIT_RESPONSE);
        }
    }

    /**
     * A new Random each call picks a uniform index from 0 to length - 1.
     */
    private String randomMessage() {
        Random random = new Random();
        int i = random.nextInt(RANDOM_MESSAGES.length);
        return RANDOM_MESSAGES[i];
    }

    private String defaultMessage() {
        return DEFAULT_MESSAGE;
    }

    private void hideKeyboard() {
        // Uses rootView's window token, so it needs inline mode, where rootView is set.
        InputMethodManager inputManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.rootView.getWindowToken(), 0);
    }

    private boolean isSquareTarget() {
        return this.postTarget == TARGET_SQUARE;
    }

    /**
     * Restores the default friend label for the current target once the selection is cleared.
     */
    private void updateSeekHelpLabel() {
        if (isSquareTarget()) {
            this.seekHelpText.setText("通知好友");
            this.freeIcon.setVisibility(View.VISIBLE);
        } else {
            this.seekHelpText.setText("求助好友");
            this.freeIcon.setVisibility(View.VISIBLE);
        }
    }

    private String getImagePath() {
        // Prefers a path set through setImagePath(), then the question's title, otherwise null.
        return (this.imagePath != null ? this.imagePath : (this.question != null ? this.question.getTitle() : null));
    }

    private boolean hasReferredUsers() {
        return this.referredUsers != null && !this.referredUsers.isEmpty();
    }

    /**
     * Start fires once per submit that passes all checks. Success fires on status 0. Failure fires
     * on a failed request, no network, or an unhandled status, but not for statuses 6, 15 or 24.
     */
    public interface SubmitCallback {
        void onSubmitStart();

        void onSubmitSuccess(Post post);

        void onSubmitFailure(Post post);
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("加载中..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the spinner do not close it; only the response handler dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void setSubmitState(int state) {
        submitState = state;
    }

    public int getSubmitState() {
        return submitState;
    }

    /**
     * Needs this.post from submit(). Both the first send and the pay-dialog resend build their
     * parameters from it.
     */
    private void sendPost() {
        if (NetworkUtil.checkNetworkOrToast()) {
            if (progressDialog != null) {
                progressDialog.show();
                LogUtil.logDebug(TAG, "submitButton disabled");
            }
            int target = this.postTarget;
            int reward = this.post.getRewards();
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("target", String.valueOf(target));
            paramMap.put("seek_help", seekHelpIds.toString());
            paramMap.put("subject", this.post.getSubject());
            paramMap.put("grade", this.post.getGrade());
            paramMap.put("title", this.post.getQuestionInformation());
            // For non-square posts filteredTag may be null, and it is put into the map as is.
            paramMap.put("filtered_tag", this.filteredTag);
            // the pay dialog's choice (1 coins, 2 balance; 0 before any), named as SeekTeacherActivity sends it
            paramMap.put("cost_flag", String.valueOf(submitState));
            // Clamps again in the same way as submit(): rewards outside 0..50 are sent as "0".
            paramMap.put("reward", String.valueOf((reward < 0 || reward > 50) ? 0 : reward));

            // Without a Question the image file itself is uploaded, using imagePath directly
            // rather than the title fallback. With one, the search id is sent with is_free "0".
            if (this.question == null) {
                NetworkManager2.getInstance().submitDirectPost(imagePath, paramMap, new SubmitResponseListener());
            } else {
                paramMap.put("is_free", String.valueOf(0));
                paramMap.put("image_search_id", String.valueOf(question.getSearchResultQuestionId()));
                NetworkManager2.getInstance().submitImagePost(paramMap, new SubmitResponseListener());
            }
        } else {
            // With no network the progress dialog never appears; the button is restored and
            // failure reported right away.
            if (null != submitButton) submitButton.setEnabled(canSubmit());
            if (listener != null) listener.onSubmitFailure(post);
        }

    }

    /**
     * Request code 64 only reloads the reward bar. Seek-help results other than RESULT_OK keep the
     * current friends.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 64) {
            bindOfferBar();
        } else if (requestCode == REQUEST_SEEK_HELP) {
            if (resultCode == Activity.RESULT_OK) {
                // The old selection, ids and mentions are cleared before the new result is read,
                // so a null data intent leaves no friends chosen.
                referredUsers.clear();
                StringBuilder usernames = new StringBuilder();
                seekHelpNames.delete(0, seekHelpNames.length());
                seekHelpIds.delete(0, seekHelpIds.length());
                if (data == null) {
                    updateSeekHelpLabel();
                    seekHelpButton.setImageResource(R.drawable.skin_normal_submit_question_seek_help_icon);
                } else {
                    ArrayList<User> users = data.getExtras().getParcelableArrayList("USERS");
                    // When the extra is null the list stays the cleared one, the loop adds nothing
                    // and the label is left as it was.
                    if (users != null) referredUsers = users;
                    for (User user : referredUsers) {
                        int id = user.getUserId();
                        String name = user.getUserName();
                        seekHelpIds.append("#").append(id);
                        seekHelpNames.append('\u001f').append('\u001f')
                                .append("@").append(name).append('\u001f').append('\u001f');
                        usernames.append(name).append(", ");
                    }
                    // Removes the trailing ", ", e.g. names a and b build "a, b, " and show "a,
                    // b".
                    if (usernames.length() > 2) {
                        seekHelpText.setText(usernames.substring(0, usernames.length() - 2));
                        freeIcon.setVisibility(View.GONE);
                        seekHelpButton.setImageResource(R.drawable.submit_question_seek_help_after);
                    }
                }
            }
        }
    }

    /**
     * Requires login. It opens the picker with the current selection, or shows the tips dialog
     * when the reward is negative.
     */
    class SeekHelpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (activity.checkLogin()) {
                if (reward >= 0) {
                    Intent intent = new Intent(activity, SeekHelpActivity.class);
                    intent.putParcelableArrayListExtra("SELECTED_USERS", referredUsers);
                    activity.startActivityForResult(intent, REQUEST_SEEK_HELP);
                } else {
                    showSeekHelpTips();
                }
            }
        }
    }

    /**
     * Hides the keyboard and requires login. It then opens a grade-subject picker, or a tag popup
     * for square posts.
     */
    class FilterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            if (activity.checkLogin()) {
                if (!isSquareTarget()) {
                    GradePickerDialog gradePickerDialog = new GradePickerDialog(activity);
                    // Homework limits the picker to the primary grade list and its subject list.
                    if (postTarget == TARGET_HOMEWORK) {
                        gradePickerDialog.setGradeOptions(activity.getResources().getStringArray(R.array.primary_grade_array), activity.getResources().getStringArray(R.array.question_square_subject_array_0));
                    }
                    if (grade != null) {
                        gradePickerDialog.setGrade(grade);
                    }
                    if (subject != null) {
                        gradePickerDialog.setSubject(subject);
                    }
                    gradePickerDialog.setGradeEnabled(false);
                    gradePickerDialog.setOnGradeSelectedListener(new GradePickerDialog.OnGradeSelectedListener() {
                        @Override
                        public void onGradeSelected(String grade, String subject) {
                            // These choices update the fields and the notify text but are not
                            // written to preferences; only the filter view path calls
                            // saveFilter().
                            SubmitPostHelper.this.grade = grade;
                            SubmitPostHelper.this.subject = subject;
                            if (SubmitPostHelper.this.grade != null && SubmitPostHelper.this.subject != null) {
                                filterButton.setImageResource(R.drawable.submit_question_filter_completed);
                                notifyText.setText(grade + "、" + subject);
                            } else {
                                notifyText.setText(activity.getResources().getString(R.string.question_submit_notify_txt));
                                filterButton.setImageResource(R.drawable.submit_question_filter);
                            }
                            updateSubmitEnabled();
                        }
                    });
                    gradePickerDialog.show(rootView);
                } else {
                    GradeTagFilterPopup tagPopup = new GradeTagFilterPopup(activity);
                    if (filteredTag != null) {
                        tagPopup.updateSelectedTag(filteredTag);
                    }
                    tagPopup.setFilterListener(new GradeTagFilterPopup.OnFilterListener() {
                        @Override
                        public void onFilterChanged(String filter) {
                            // A chosen tag also swaps in its hint from hintMap. A null tag
                            // restores the default notify text, and the submit state is then
                            // recomputed.
                            filteredTag = filter;
                            if (SubmitPostHelper.this.filteredTag != null) {
                                filterButton.setImageResource(R.drawable.submit_question_filter_completed);
                                notifyText.setText(filteredTag);

                                if (hintMap != null) {
                                    String hint = hintMap.get(filteredTag);
                                    if (hint != null) infoInput.setHint(hint);
                                }
                            } else {
                                notifyText.setText(activity.getResources().getString(R.string.question_spam_submit_notify_txt));
                                filterButton.setImageResource(R.drawable.submit_question_filter);
                            }
                            updateSubmitEnabled();
                        }
                    });
                    tagPopup.showAtLocation(rootView);
                }
            }
        }
    }
}
