/*
 * Lets the user rate a tutor with stars, tags, free text and an optional recommendation, then send
 * that rating to the server. onCreate reads the launch extras, binds the views and attaches the
 * listeners, in that order. Each onStart shows a progress dialog and fetches the teacher's profile
 * for the header. Picking stars drives the rest of the form: the truncated star count is stored in
 * rating, and it selects the tag set, the prompt, the hint and whether the recommend box is shown.
 * Sending checks the text and tags against that rating, posts the comment, and on status 0 closes
 * the screen in the way intentWhat chooses; intentWhat also decides what the back key and the
 * action-bar back and title clicks do.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AvatarLoader;
import unnamed.EvaluateTagAdapter;
import unnamed.EventBus;
import unnamed.FollowController;
import unnamed.Logger;
import unnamed.MaxLengthWatcher;
import unnamed.PayRequester;
import unnamed.RefreshEvent;
import unnamed.ReportUploader;
import unnamed.ResponseListener;
import unnamed.TutorHomeInfo;
import unnamed.ToastUtil;

public class EvaluationTeacherActivity extends BackActionBarActivity {

    /**
     * Extra keys read by readIntentExtras; callers must put int values under these names.
     */
    public static final String INTENT_WHAT = "intent_what";
    public static final String TUTOR_RECORD_ID = "tutor_record_id";
    public static final String TEACHER_ID = "teacher_id";
    public static final String CUR_INDEX = "cur_index";

    /**
     * Values for the INTENT_WHAT extra, each choosing what happens after a successful submit and
     * on back: WHAT_RETURN_DETAIL opens the consumption details screen first, WHAT_SET_RESULT
     * returns RESULT_OK, and WHAT_TYPE_6 also keeps the recommend box out of the star logic and
     * skips the details screen.
     */
    public static final int WHAT_ORDER_EVALUATE = 1;
    public static final int WHAT_RETURN_DETAIL = 2;
    public static final int WHAT_SET_RESULT = 3;
    public static final int WHAT_TYPE_5 = 5;
    public static final int WHAT_TYPE_6 = 6;

    private RelativeLayout layoutRoot;
    private ScrollView scrollView;
    private Context mContext;
    /**
     * Tag labels for the current star count and their matching integer keys, loaded together from
     * resources by updateRatingOptions and passed together to the tag adapter.
     */
    private String[] scoreLabels;
    private int[] scoreKeys;
    /**
     * Filled by loadTeacher and null until a profile parses; the follow button refuses to act
     * while it is null.
     */
    private Teacher teacher;
    private LinearLayout headerLayout;

    private CircleImageView headImage;
    private TextView nameText;
    private TextView gradeText;
    private TextView subjectText;
    private TextView starText;
    private TextView teachYearText;
    private TextView descText;
    private FollowImageButton followButton;
    private TextView questionText;

    private RatingBar ratingBar;
    private GridView tagGrid;
    private EditText contentEdit;
    private Button sendButton;
    private CheckBox recommendCheck;
    private EvaluateTagAdapter tagAdapter;


    //Intent behind info
    private int tutorRecordId;
    private int teacherId;
    private int intentWhat; //how activity is opened
    /**
     * List position sent back through RefreshEvent after a successful submit; it is -1 when the
     * extra is missing.
     */
    private int curIndex;

    private LinearLayout judgeLayout;
    private String status;
    private String message;
    private final String TAG = "EvaluationTeacherActivity";
    /**
     * Reset to -1 before each response is parsed, so a response without a status counts as a
     * failure.
     */
    private int statusCode = -1;
    /**
     * Soft keyboard height threshold in pixels. Text length is capped separately by the
     * MaxLengthWatcher in initViews.
     */
    private final  int  keyboardHeightThreshold = 100;  // 软键盘弹出的高度阈值

    private ProgressDialog progressDialog3;

    /**
     * With WHAT_RETURN_DETAIL the details screen is opened before finishing; in every other mode
     * the activity just finishes. The title click and the hardware back key follow the same rule.
     */
    @Override
    public void onActionBarBackClick() {
        if(intentWhat == WHAT_RETURN_DETAIL){
            openDetailsAndFinish();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before the views are bound, and views before listeners, because
        // initListeners attaches to the buttons and rating bar that initViews finds.
        super.onCreate(savedInstanceState);
        shouldInputMethodUp();
        mContext = this;
        setActionBarAsBack(getString(R.string.evaluation_teacher_title));
        readIntentExtras();
        initViews();
        initListeners();
    }

    @Override
    public void onActionBarTitleClick() {
        if(intentWhat == WHAT_RETURN_DETAIL){
            openDetailsAndFinish();
        } else {
            finish();
        }
    }

    public void readIntentExtras(){
        // Missing extras default to 0, except curIndex, which defaults to -1; an intentWhat of 0
        // matches no case in handleEvaluateResult.
        intentWhat = getIntent().getIntExtra(INTENT_WHAT, 0);
        tutorRecordId = getIntent().getIntExtra(TUTOR_RECORD_ID, 0);
        teacherId = getIntent().getIntExtra(TEACHER_ID, 0);
        curIndex = getIntent().getIntExtra(CUR_INDEX, -1);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_evaluation_teacher;
    }

    private void initViews(){
        layoutRoot = (RelativeLayout) findViewById(R.id.evaluation_teacher_layout);
        scrollView = (ScrollView) findViewById(R.id.evaluation_teacher_layout_scrollview);

        // Any touch on the form hides the soft keyboard; returning false leaves the event to the
        // ScrollView, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        // Registers layoutListener, which scrolls the form to the bottom while the keyboard is up.
        layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        headerLayout = (LinearLayout) findViewById(R.id.header_teacher_layout);
        headImage = (CircleImageView) findViewById(R.id.item_teachers_iv_headImg);
        nameText = (TextView) findViewById(R.id.item_teachers_tv_name);
        gradeText = (TextView) findViewById(R.id.item_teachers_tv_grade);
        subjectText = (TextView) findViewById(R.id.item_teachers_tv_subject);
        starText = (TextView) findViewById(R.id.item_teachers_tv_star);
        teachYearText = (TextView) findViewById(R.id.item_teachers_tv_teach_year);
        descText = (TextView) findViewById(R.id.item_teachers_tv_des);
        followButton = (FollowImageButton) findViewById(R.id.btnTeacherInfoAttention);
        questionText = (TextView) findViewById(R.id.evaluation_teacher_tv_qu);

        ratingBar = (RatingBar) findViewById(R.id.evaluation_teacher_rb_star);
        judgeLayout = (LinearLayout) findViewById(R.id.evaluation_judge_of_teacher);
        tagGrid = (GridView) findViewById(R.id.evaluation_tags);
        contentEdit = (EditText) findViewById(R.id.evaluation_teacher_et_content);
        // Caps the comment at 200 characters; validateInput separately enforces the 5-character
        // minimum.
        contentEdit.addTextChangedListener(new MaxLengthWatcher(200,contentEdit));
        sendButton = (Button) findViewById(R.id.evaluation_teacher_btn_send);
        recommendCheck = (CheckBox) findViewById(R.id.evaluation_recommend);
    }

    private void initListeners(){
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportUploader.log("course_estimate_click");
                if(validateInput()){
                    submitEvaluation();
                }
            }
        });
        // The float rating is truncated to an int before use, so 3.5 stars counts as 3. A rating
        // of 0 disables sending and any positive value enables it.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float newRating, boolean fromUser) {
                sendButton.setEnabled(newRating>0.0f);
                updateRatingOptions((int)newRating);
                updateRecommend((int)newRating);
            }
        });
        // A FollowController is built only once loadTeacher has produced a teacher; until then a
        // failure toast is shown instead.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (teacher != null) {
                    FollowController followAction = new FollowController(followButton, teacher, EvaluationTeacherActivity.this);
                    followAction.toggle();
                } else {
                    ToastUtil.showLong("关注失败");
                }
            }
        });
        // The adapter starts with no tags; updateRatingOptions fills it once a star count is
        // chosen. validateInput and submitEvaluation both read from this adapter, so it must exist
        // before the first send.
        tagAdapter = new EvaluateTagAdapter(this,null,null);
        tagGrid.setAdapter(tagAdapter);
    }

    /**
     * Outside WHAT_TYPE_6, 4 or 5 stars show the recommend box already checked, and lower counts
     * hide it unchecked, so submitEvaluation then sends 0. Under WHAT_TYPE_6 the box is not
     * changed here.
     */
    private void updateRecommend(int stars){
        if(intentWhat != WHAT_TYPE_6){
            if(stars >= 4){
                recommendCheck.setChecked(true);
                recommendCheck.setVisibility(View.VISIBLE);
            }else{
                recommendCheck.setChecked(false);
                recommendCheck.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 重写键盘点击事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Under WHAT_RETURN_DETAIL a back press opens the details screen and is consumed by
        // returning true; any other key, or any other mode, goes to the default handling.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(intentWhat == WHAT_RETURN_DETAIL){
                    openDetailsAndFinish();
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }

                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }
    @Override
    protected void onStart() {
        // Runs on every start, so returning to this screen shows the dialog again and fetches the
        // profile again.
        super.onStart();
        showProgressDialog(getString(R.string.mytraing_loading));
        loadTeacher();
    }

    public void loadTeacher(){
        // Both callbacks dismiss the progress dialog. A response that parses to no teacher leaves
        // the header unchanged and shows no toast.
        PayRequester.getInstance().getTeacherInfo(teacherId, new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                if(response != null){
                    TutorHomeInfo tutorHomeInfo = new TutorHomeInfo();
                    teacher = tutorHomeInfo.parseTeacherResponse(response);
                    if (teacher != null) {
                        headerLayout = (LinearLayout) findViewById(R.id.header_teacher_layout);
                        AvatarLoader.showAvatarImage(headImage, teacher.getImageUrl(),0);

                        nameText.setText(teacher.getTeacherName());
                        gradeText.setText(teacher.getGrade());
                        subjectText.setText(teacher.getSubject());
                        // The rating arrives in tenths, so 47 is shown as 4.7.
                        starText.setText(String.valueOf(teacher.getRating() / 10.0));
                        teachYearText.setText(teacher.getCommentTagText());
                        // The description row is hidden when the text is null or empty.
                        if(!TextUtils.isEmpty(teacher.getDescription())){
                            descText.setVisibility(View.VISIBLE);
                            descText.setText(teacher.getDescription());
                        } else {
                            descText.setVisibility(View.GONE);
                        }
                        followButton.setState(teacher.getRelationType());
                    }
                } else {
                    ToastUtil.showLong("网络状态异常");
                }
                dismissProgress();
            }

            @Override
            public void onFailure(final VolleyError error) {
                ToastUtil.showLong("网络状态异常");
                dismissProgress();
            }
        });
    }
    /**
     * Last star count applied by updateRatingOptions and sent as the score by submitEvaluation; it
     * stays -1 until the user picks stars.
     */
    private  int rating = -1;
    /**
     * validates user input: non-empty text needs at least 5 characters; when rating <= 2, a tag must be selected or text of at least 5 characters entered
     */
    public boolean validateInput(){
        // The text is trimmed first. For example, a single character is rejected outright; empty
        // text at 4 stars passes; empty text at 2 stars passes only if a tag is selected. Because
        // the check is rating <= 2, the initial -1 and a rating of 0 also require a tag or at
        // least 5 characters.
        boolean ret = false;
        String content = contentEdit.getText().toString().trim();
        if(!TextUtils.isEmpty(content) && content.length() < 5) {
            ToastUtil.showLong("请提交5个字以上的评价");
            return ret;
        }
        if(rating <= 2 ){
            //have multiple choice OR text input
            if(!tagAdapter.hasSelection() && content.length() < 5){
                ToastUtil.showLong("请选择标签或填写评价");
                return ret;
            }
        }
        return true;
    }

    /**
     * 提交评论
     */
    public void submitEvaluation(){
        // The dialog is dismissed in both callbacks. The comment is trimmed again, the recommend
        // box is sent as 1 or 0, and the selected tags are sent as the adapter's id string.
        showProgressDialog(getString(R.string.evaluation_sending));
        String tags = tagAdapter.getSelectedIdsString();
        PayRequester.getInstance().submitTutorComment(tutorRecordId,
                1,
                contentEdit.getEditableText().toString().trim(),
                rating,
                recommendCheck.isChecked() ? 1 : 0,
                tags,
                new ResponseListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        dismissProgress();
                        handleEvaluateResult(response);
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        dismissProgress();
                        ToastUtil.showLong("评论失败");
                    }
                });

    }

    /**
     * Reads status and msg from the first object of a JSON array response. A null or empty
     * response, a parse error or a missing status all leave statusCode at -1 and end in the
     * failure toast; only status 0 counts as success. message keeps its previous value when msg is
     * absent.
     */
    private void handleEvaluateResult(String response){
        statusCode = -1;
        if(response != null){
            try {
                JSONArray jsonArray = new JSONArray(response);
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject jsonObject = jsonArray.optJSONObject(0);
                    if(jsonObject != null){
                        if (jsonObject.has("status")) {
                            statusCode = jsonObject.optInt("status");
                        }
                        if (jsonObject.has("msg")) {
                            message = jsonObject.optString("msg");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.logVerbose(TAG, "status = " + statusCode + "msg=" + message);
        if (statusCode == 0) {
            ToastUtil.showLong("评论成功");
            // Asks the list at curIndex to refresh; an index of 0 and the default -1 post nothing.
            if (curIndex > 0) {
                EventBus.getDefault().post(new RefreshEvent(curIndex));
            }

            // An intentWhat that matches no case, such as the default 0, shows the success toast
            // but leaves the screen open.
            switch(intentWhat){
                case WHAT_SET_RESULT:
                    setResult(RESULT_OK);
                    finish();
                    break;
                case WHAT_TYPE_5:
                case WHAT_TYPE_6:
                case WHAT_ORDER_EVALUATE:
                    finish();
                    break;
                case WHAT_RETURN_DETAIL:
                    openDetailsAndFinish();
                    break;
            }
        } else {
            ToastUtil.showLong("评论失败");
        }
    }

    private void openDetailsAndFinish(){
        // Under WHAT_TYPE_6 no details screen is started, and this method only finishes.
        if(intentWhat != WHAT_TYPE_6){
            Intent intent = new Intent(this,ConsumptionDetailsActivity.class);
            intent.putExtra("TEACHER_ID", teacherId);
            intent.putExtra("TUTOR_ID",tutorRecordId);
            startActivity(intent);
        }
        finish();
    }

    private  void updateRatingOptions(int rate){
        // Does nothing when the star count is unchanged, so the tag adapter is not reloaded.
        // Otherwise it loads the key and label arrays for 1 to 5 stars, sets the prompt, shows the
        // tag area, gives the arrays to the adapter and picks one of three hints: one for 1–2
        // stars, one for 3 and one for 4–5.
        if (rating != rate) {
            rating = rate;
            // A count of 0 matches no case. The arrays keep their previous contents (null if no
            // stars were chosen before), the prompt and hint stay as they were, and the tag area
            // is still shown.
            switch(rate){
                case 1:
                    scoreKeys = getResources().getIntArray(R.array.one_star_key);
                    scoreLabels = getResources().getStringArray(R.array.one_star_value);
                    questionText.setText("非常不满意");
                    break;
                case 2:
                    scoreKeys = getResources().getIntArray(R.array.two_star_key);
                    scoreLabels = getResources().getStringArray(R.array.two_star_value);
                    questionText.setText("不满意");
                    break;
                case 3:
                    scoreKeys = getResources().getIntArray(R.array.three_star_key);
                    scoreLabels = getResources().getStringArray(R.array.three_star_value);
                    questionText.setText("一般");
                    break;
                case 4:
                    scoreKeys = getResources().getIntArray(R.array.four_star_key);
                    scoreLabels = getResources().getStringArray(R.array.four_star_value);
                    questionText.setText("比较满意");
                    break;
                case 5:
                    scoreKeys = getResources().getIntArray(R.array.five_star_key);
                    scoreLabels = getResources().getStringArray(R.array.five_star_value);
                    questionText.setText("非常满意");
                    break;
            }
            judgeLayout.setVisibility(View.VISIBLE);
            tagAdapter.updateData(scoreKeys, scoreLabels);
            if (rate == 1 || rate == 2) {
                contentEdit.setHint(R.string.evaluation_teacher_content_hint1);
            } else if (rate == 3) {
                contentEdit.setHint(R.string.evaluation_teacher_content_hint2);
            } else if (rate == 4 || rate == 5) {
                contentEdit.setHint(R.string.evaluation_teacher_content_hint3);
            }
        }
    }

    public  void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Uses the comment box's window token to close the keyboard for the whole window.
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Estimates the keyboard height from the root view's height minus the visible frame
            // height. For example, a 1920 px root with a 1100 px visible frame gives 820;
            // subtracting a 60 px status bar leaves 760, which is above the 100 px threshold, so
            // the form scrolls to the bottom.
            Rect rect = new Rect();
            layoutRoot.getWindowVisibleDisplayFrame(rect);
            // 屏幕高度
            int screenHeight = layoutRoot.getRootView().getHeight();
            // 键盘高度
            int keyHeight =  screenHeight - (rect.bottom - rect.top);
            // The status bar height is looked up by name in the platform resources; if the lookup
            // returns 0, the raw difference is used.
            int resourceId = getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                // 获取status_bar_height的值
                int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                // 减掉状态栏高度
                keyHeight = keyHeight - statusBarHeight;
            }

            if (keyHeight > keyboardHeightThreshold ) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }
    };

}
