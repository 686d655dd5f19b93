/*
 * Collects an evaluation of a live class and posts it to the comments URL for the class_id extra.
 * The evaluation consists of a teacher star rating, fluency and content star ratings, tags chosen
 * from a grid that depends on the teacher rating, and an optional text comment. onCreate reads the
 * class id, binds the views and then attaches listeners. The rating-bar listeners fill the score
 * fields that validateInput() checks before submitComment() sends them. A global-layout listener
 * scrolls the form to the bottom when the soft keyboard takes screen space, and touching the
 * scroll view hides the keyboard.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.ApiResult;
import unnamed.EvaluateTagAdapter;
import unnamed.FormRequest;
import unnamed.MaxLengthWatcher;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

/**
 * 对导师评论的界面
 *
 */
public class LiveEvaluationActivity extends BackActionBarActivity {
    private final String TAG = "LiveEvaluationActivity";

    private Context context;
    private String classId;
    private RatingBar teacherStarBar, fluencyStarBar, contentStarBar;
    private LinearLayout judgeLayout;
    private RelativeLayout evaluationLayout;
    private GridView tagGrid;
    private EditText contentInput;
    private Button sendButton;
    private ScrollView scrollView;
    private EvaluateTagAdapter tagAdapter;

    /**
     * -1 marks a rating the user has not touched yet. validateInput() rejects the fluency and
     * content scores while they are below zero.
     */
    private int starLevel = -1;
    private int fluencyScore = -1;
    private int contentScore = -1;

    private int[] starKeys;
    private String[] starValues;

    /**
     * Height in pixels that the hidden part of the window must exceed before it is treated as the
     * keyboard being open.
     */
    private final int scrollThreshold = 100;

    @Override
    public void onActionBarBackClick() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldInputMethodUp();
        context = this;
        setActionBarAsBack(getString(R.string.evaluation_teacher_title));
        readClassId();
        initViews();
        bindListeners();
    }

    @Override
    public void onActionBarTitleClick() {
        finish();
    }

    public void readClassId() {
        classId = getIntent().getStringExtra(EXTRA_CLASS_ID);
    }

    private void initViews() {
        evaluationLayout = (RelativeLayout) findViewById(R.id.evaluation_teacher_layout);

        scrollView = (ScrollView) findViewById(R.id.evaluation_teacher_layout_scrollview);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                // Returning false lets the ScrollView still handle the touch, so scrolling works
                // while the keyboard is hidden.
                return false;
            }
        });

        // 软键盘弹出时把ScrollView滚动到底部
        evaluationLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        teacherStarBar = (RatingBar) findViewById(R.id.evaluation_teacher_rb_star);
        fluencyStarBar = (RatingBar) findViewById(R.id.rb_flueny_star);
        contentStarBar = (RatingBar) findViewById(R.id.rb_content_star);

        judgeLayout = (LinearLayout) findViewById(R.id.evaluation_judge_of_teacher);
        tagGrid = (GridView) findViewById(R.id.evaluation_tags);

        contentInput = (EditText) findViewById(R.id.evaluation_teacher_et_content);
        contentInput.addTextChangedListener(new MaxLengthWatcher(200, contentInput));

        sendButton = (Button) findViewById(R.id.evaluation_teacher_btn_send);
    }

    private void bindListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    submitComment();
                }
            }
        });

        teacherStarBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Sending is enabled only for a non-zero teacher rating. The rating is truncated
                // for tag lookup, so 3.5 stars selects the three-star tags.
                sendButton.setEnabled(rating > 0);
                showStarTags((int)rating);
            }
        });

        contentStarBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                contentScore = (int)rating;
            }
        });

        fluencyStarBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                fluencyScore = (int)rating;
            }
        });

        // The tag adapter starts without data. Tags appear once showStarTags() supplies arrays for
        // the first teacher rating.
        tagAdapter = new EvaluateTagAdapter(LiveEvaluationActivity.this, null, null);
        tagGrid.setAdapter(tagAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_live_evaluation;
    }

    /**
     * 检查输入的评论和标签内容<br>
     * 如果星级为1-2星，必须选择标签或填写评论<br>
     * 如果填写了评论，评论至少为5个字<br>
     * 流畅度和内容必须评星
     * @return 是否通过检查
     */
    public boolean validateInput() {
        // The checks run in order, and the first failure toasts and returns false. For example,
        // with fluency and content rated, starLevel 2, no tag selected and an empty comment, the
        // tag-or-comment message is shown.
        boolean success = false;
        String comment = contentInput.getText().toString().trim();
        if((!TextUtils.isEmpty(comment)) && comment.length()<5) {
            ToastUtils2.showLong("请提交5个字以上的评价");
        } else {
            if (fluencyScore < 0) {
                ToastUtils2.showLong("请为直播流畅度评星");
            } else if (contentScore < 0) {
                ToastUtils2.showLong("请为直播内容评星");
            } else if (starLevel <= 2 &&
                    !tagAdapter.hasSelection() && comment.length() < 5) {
                ToastUtils2.showLong("请选择标签或填写评价");
            } else {
                success = true;
            }
        }
        return success;
    }

    private void submitComment() {
        showProgressDialog(getString(R.string.evaluation_sending));

        // The selected tag names are taken as one string from the adapter and sent as the "tags"
        // parameter.
        String tags = tagAdapter.getSelectedNamesString();
        String comment = contentInput.getEditableText().toString().trim();

        StringBuilder evaluateUrl = new StringBuilder(ObtezoUtils.BASE_URL
                + "/api/live/v1/classes/{class_id}/comments".replace("{class_id}", classId));
        // The three scores are sent as the raw values from the rating listeners, so a score never
        // set would still be -1.
        FormRequest request = new FormRequest.Builder().setUrl(evaluateUrl.toString()).setMethod(Request.Method.POST)
                .addCommonParams()
                .putIntParam("star", starLevel)
                .putIntParam("flueny_star", fluencyScore)
                .putIntParam("content_star", contentScore)
                .putParam("tags", tags)
                .putParam("comment", comment)
                .setListeners(new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgress();
                        ApiResult result = ResponseDecoder.parseMeta(response);
                        if (result == null) {
                            ToastUtils2.showLong("请检查网络!");
                        } else {
                            // Only status 0 closes the screen. Status 3001 asks the user to remove
                            // special characters or emoji, and any other status shows a generic
                            // failure.
                            if (result.getStatus() == 0) {
                                ToastUtils2.showLong("评论成功");
                                finish();
                            } else if (result.getStatus() == 3001) {
                                ToastUtils2.showLong("请删除特殊字符或表情后再提交");
                            } else {
                                ToastUtils2.showLong("评论失败");
                            }
                        }
                    }
                })
                .setErrorListener(new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();
                        ToastUtils2.showLong("没有网络啦");
                    }
                })
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    private void showStarTags(int star) {
        // Arrays are reloaded only when the level actually changes. A rating of 0 matches no case,
        // so the previous arrays are passed to the adapter again.
        if (starLevel != star) {
            starLevel = star;
            switch (star) {
                case 1:
                    starKeys = this.getResources().getIntArray(R.array.one_star_key);
                    starValues = this.getResources().getStringArray(R.array.live_one_star_value);
                    break;
                case 2:
                    starKeys = this.getResources().getIntArray(R.array.two_star_key);
                    starValues = this.getResources().getStringArray(R.array.live_two_star_value);
                    break;
                case 3:
                    starKeys = this.getResources().getIntArray(R.array.three_star_key);
                    starValues = this.getResources().getStringArray(R.array.live_three_star_value);
                    break;
                case 4:
                    starKeys = this.getResources().getIntArray(R.array.four_star_key);
                    starValues = this.getResources().getStringArray(R.array.live_four_star_value);
                    break;
                case 5:
                    starKeys = this.getResources().getIntArray(R.array.five_star_key);
                    starValues = this.getResources().getStringArray(R.array.live_five_star_value);
                    break;
            }
            judgeLayout.setVisibility(View.VISIBLE);
            tagAdapter.updateData(starKeys, starValues);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            // 屏幕可见区域
            evaluationLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = evaluationLayout.getRootView().getHeight();
            // Root height minus visible height is the hidden part of the window. For example, 1920
            // − 1000 = 920, and after a 60 px status bar is subtracted, 860 exceeds the threshold
            // and the form scrolls down.
            int heightDifference = screenHeight - (r.bottom - r.top);

            // 状态栏高度
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                heightDifference -= getResources().getDimensionPixelSize(resourceId);
            }

            if (heightDifference > scrollThreshold) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }
    };

    /**
     * Opens this screen with the class id that submitComment() substitutes into the comments URL.
     */
    public static void start(Context context, String classId) {
        Intent intent = new Intent(context, LiveEvaluationActivity.class);
        intent.putExtra(LiveEvaluationActivity.EXTRA_CLASS_ID, classId);
        context.startActivity(intent);
    }

    public final static String EXTRA_CLASS_ID = "class_id";
    public final static String EXTRA_USER_ID = "user_id";
}
