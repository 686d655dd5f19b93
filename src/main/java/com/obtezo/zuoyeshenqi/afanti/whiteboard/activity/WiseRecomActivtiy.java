/*
 * Shows a waiting screen while the server recommends a tutor for the grade and subject given in
 * the intent, then either opens the tutoring screen or shows a no-teacher message. onCreate reads
 * the extras, builds the views and starts a looping three-icon slide animation, wires the cancel
 * button and sends one recommendation request. The request callback goes through
 * handleRecomResult, which consults the cancelled flag set by the cancel button and the back key.
 * The icon loop alternates startIconAnimation and animateIconIn through two shared
 * TranslateAnimation objects and iconHandler, advancing currentIconIndex once per full cycle.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.tutor.WBTutorActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.CourseApi;
import unnamed.LogUtil;
import unnamed.ResponseCallback;
import unnamed.ResponseCodeParser;
import unnamed.ToastUtil;

/**
 * 等待推荐老师页（老师推荐）
 */
public class WiseRecomActivtiy extends BackActionBarActivity{

    private final String TAG = "WiseRecomActivtiy";
    private int status;
    private String tip;
    private TextView tipView;
    private String subject;
    private String grade;
    private Button cancelButton;
    private ImageView connectAnimView;
    private AnimationDrawable connectAnimDrawable;

    private RelativeLayout teacherIconLayout;
    private ImageView noTeacherView;
    private ImageView teacherIcon1;
    private ImageView teacherIcon2;
    private ImageView teacherIcon3;
    private List<ImageView> teacherIcons;
    private TranslateAnimation slideOutAnim;
    private TranslateAnimation slideInAnim;
    /** Starts each slide phase 300 ms after the one before ends. */
    private final Handler iconHandler = new Handler();
    /**
     * Read and written only from animation callbacks and the phases they post; it always stays
     * within 0..2 because it wraps at teacherIcons.size().
     */
    private volatile int currentIconIndex;

    /**
     * Set by the cancel button and the back key; handleRecomResult ignores a late response once it
     * is true.
     */
    private boolean cancelled;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_wise_recom;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //取得intent传递过来的状态和值
        status = getIntent().getIntExtra("status",0);
        tip = getIntent().getStringExtra("tip");
        subject = getIntent().getStringExtra("subject");
        grade = getIntent().getStringExtra("grade");

        //初始化view
        initViews();
        //设置取消点击事件
        setupCancelListener();
        //请求智能推荐老师，以此来取得服务器智能推荐的老师信息
        requestRecomTeacher();
    }

    @Override
    protected boolean useAdaptation() {
        return false;
    }

    /**
     * Must run before setupCancelListener and requestRecomTeacher, because both use views looked
     * up here: the listener needs cancelButton, and the result handler changes tipView,
     * teacherIconLayout, noTeacherView and cancelButton.
     */
    private void initViews(){
        tipView = (TextView) findViewById(R.id.wise_recom_tip);
        // String concatenation turns a missing "tip" extra into the literal text null.
        tipView.setText(tip+",\n正在连线其他优质老师");

        cancelButton = (Button) findViewById(R.id.wise_recom_cancel);
        connectAnimView = (ImageView) findViewById(R.id.teacher_conenct_anim);
        // The cast requires the layout to give this view an animation-list background; any other
        // drawable type throws ClassCastException here.
        connectAnimDrawable = (AnimationDrawable) connectAnimView.getBackground();
        connectAnimDrawable.start();

        teacherIconLayout = (RelativeLayout) findViewById(R.id.teacher_icon_layout);
        noTeacherView = (ImageView) findViewById(R.id.recom_no_teacher);
        teacherIcon1 = (ImageView) findViewById(R.id.teacher_icon1);
        teacherIcon2 = (ImageView) findViewById(R.id.teacher_icon2);
        teacherIcon3 = (ImageView) findViewById(R.id.teacher_icon3);

        teacherIcons = new ArrayList<>();
        teacherIcons.add(teacherIcon1);
        teacherIcons.add(teacherIcon2);
        teacherIcons.add(teacherIcon3);

        // Slide-out moves an icon from its resting place left by 80% of the parent width; slide-in
        // starts 80% to the right and ends at rest. With 350 ms per slide and two 300 ms gaps, one
        // out-and-in cycle takes about 1300 ms.
        slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -0.8f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOutAnim.setDuration(350);

        slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.8f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideInAnim.setDuration(350);

        // The loop starts by sliding out the first icon. Until that animation's start callback
        // runs, visibility comes from the layout.
        currentIconIndex = 0;
        startIconAnimation();
    }

    private void setupCancelListener(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                //设置RESULT_OK
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            cancelled = true;
            setResult(RESULT_OK);
            finish();
        }
        return false;
    }

    private void startIconAnimation(){
        // The listener is replaced on every cycle, so the one on the shared slideOutAnim always
        // refers to the current index.
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Re-shows the icon, because the previous slide-in hid every icon before this
                // phase was posted.
                teacherIcons.get(currentIconIndex).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding every icon after each slide keeps at most one icon visible, and only
                // while it is moving.
                hideAllIcons();

                currentIconIndex++;
                // Example: at index 2, the increment gives 3, which equals the list size 3, so the
                // index wraps to 0 and the icons cycle 1, 2, 3, 1 and so on.
                if (currentIconIndex == teacherIcons.size()) {
                    currentIconIndex = 0;
                }
                // The two animations call each other with no end condition, so the loop runs until
                // the views stop animating. The next phase starts 300 ms later, without holding
                // the UI thread in between.
                iconHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The index is read when the runnable runs, so the icon that slides in is
                        // the one after the icon that just slid out; the next startIconAnimation
                        // then slides that same icon out.
                        animateIconIn(teacherIcons.get(currentIconIndex));
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        teacherIcons.get(currentIconIndex).startAnimation(slideOutAnim);
    }

    private void hideAllIcons() {
        for (ImageView icon : teacherIcons) {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * The icon is captured as a final parameter, so the listener shows the icon being animated;
     * the index does not change in this phase.
     */
    private void animateIconIn(final ImageView imageView) {
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The icon stays hidden during the 300 ms gap and is shown again by the slide-out
                // start callback.
                hideAllIcons();

                iconHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startIconAnimation();
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(slideInAnim);
    }


    private void requestRecomTeacher() {
        // The request uses the grade and subject taken from the intent extras; onSuccess passes
        // the raw response string on unparsed.
        CourseApi.getInstance().recommendTeacher(grade, subject,-1, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                handleRecomResult(response);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtil.show("网络错误，请稍后再试！");
                finish();
            }
        });
    }

    /**
     * Expects a JSON array whose first element is a status message; ResponseCodeParser reads the
     * error code from it. Code 0 with complete connection info opens WBTutorActivity with that
     * info as the "connectInfo" parcelable and closes this screen. Any nonzero code replaces the
     * icons with the no-teacher image and relabels the cancel button.
     */
    private void handleRecomResult(String response){
        if(!cancelled){
            if(response == null){
                ToastUtil.show("网络错误，请稍后再试！");
                finish();
            }else{
                try{
                    // Throws if the response is not a JSON array or the array is empty; the catch
                    // below only logs, so the waiting animation keeps running.
                    String msg = new JSONArray(response).getString(0);
                    ResponseCodeParser.handleMessage(msg);
                    int ecode = ResponseCodeParser.getErrorCode(msg);
                    if(ecode == 0){
                        WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
                        // Connection info is parsed from the whole response, not only from the
                        // first element.
                        connectInfo.parseInfoList(response);
                        // Incomplete info is only logged, so the screen stays in its waiting state
                        // until the user cancels.
                        if(connectInfo.isComplete()){
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("connectInfo",connectInfo);
                            Intent intent = new Intent(WiseRecomActivtiy.this,WBTutorActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }else {
                            LogUtil.log(TAG, "返回数据格式出错");
                        }
                    }else if(ecode == 206){
                        teacherIconLayout.setVisibility(View.GONE);
                        noTeacherView.setVisibility(View.VISIBLE);
                        tipView.setText("当前没有适合你的老师,\n等会儿再试吧");
                        cancelButton.setText("知道了");
                    }else{
                        teacherIconLayout.setVisibility(View.GONE);
                        noTeacherView.setVisibility(View.VISIBLE);
                        tipView.setText("当前没有适合你的老师,\n等会儿再试吧");
                        cancelButton.setText("知道了");
                    }
                }catch (Exception e){
                    // The catch also covers exceptions from the parsers and from startActivity,
                    // and in each case leaves the screen unchanged.
                    LogUtil.log(TAG,"error, "+e);
                }
            }
        }
    }
}
