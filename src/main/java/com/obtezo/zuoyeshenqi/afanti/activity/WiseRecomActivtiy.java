/*
 * Shows a waiting screen while asking the server for a recommended teacher for the grade and
 * subject in the launch intent, looping three avatar images through a slide animation meanwhile. A
 * status-0 reply with complete connect info opens the whiteboard activity and closes this one.
 * Status 206 or any other non-zero status switches the screen to a no-teacher state. Cancel and
 * back both set the cancelled flag and finish, so a reply that arrives later is dropped.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.PayResponseUtils;
import unnamed.ResponseListener;
import unnamed.PayRequester;
import unnamed.Logger;
import unnamed.ToastUtil;

/**
 * 智能推荐老师界面
 */
public class WiseRecomActivtiy extends BackActionBarActivity {

    // 当前状态
    private int status;

    // 提示语
    private String tip;
    private String subject;
    private String grade;

    // 字体描述栏
    private TextView tipText;
    // 取消按钮
    private Button cancelButton;
    // 是否取消
    private boolean cancelled;
    // 老师头像进入退出动画
    private TranslateAnimation enterAnim;
    private TranslateAnimation exitAnim;


    // 老师头像
    private RelativeLayout teacherIconLayout;
    private ImageView noTeacherIcon;
    private ImageView teacherIcon1;
    private ImageView teacherIcon2;
    private ImageView teacherIcon3;
    private List<ImageView> teacherIcons;
    /**
     * Index of the avatar being animated; it always wraps within the size of teacherIcons, 0 to 2
     * here.
     */
    private volatile int currentIconIndex;

    // 联线动画
    private ImageView connectAnimView;
    private AnimationDrawable connectAnimation;
    
    private final String TAG = "WiseRecomActivtiy";

    public WiseRecomActivtiy() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_wise_recom;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        status = intent.getIntExtra("status", 0);

        tip = intent.getStringExtra("tip");
        subject = intent.getStringExtra("subject");
        grade = intent.getStringExtra("grade");
        // Views must exist before bindCancel wires the button and before a reply updates the tip
        // text and layout.
        initViews();
        bindCancel();
        requestTeacher();
    }

    private void initViews() {

        tipText = (TextView) findViewById(R.id.wise_recom_tip);
        tipText.setText(tip + ",\n正在连线其他优质老师");
        cancelButton = (Button) findViewById(R.id.wise_recom_cancel);
        connectAnimView = (ImageView) findViewById(R.id.teacher_conenct_anim);
        // The view's background must be an AnimationDrawable, or this cast fails at startup.
        connectAnimation = (AnimationDrawable) connectAnimView.getBackground();
        connectAnimation.start();

        teacherIconLayout = (RelativeLayout) findViewById(R.id.teacher_icon_layout);
        noTeacherIcon = (ImageView) findViewById(R.id.recom_no_teacher);
        teacherIcon1 = (ImageView) findViewById(R.id.teacher_icon1);
        teacherIcon2 = (ImageView) findViewById(R.id.teacher_icon2);
        teacherIcon3 = (ImageView) findViewById(R.id.teacher_icon3);
        teacherIcons = new ArrayList<>();
        teacherIcons.add(teacherIcon1);
        teacherIcons.add(teacherIcon2);
        teacherIcons.add(teacherIcon3);

        // enterAnim slides an icon from its place to 80% of the parent's width to the left.
        // exitAnim brings an icon in from 80% to the right back to its place. Each runs for 350
        // ms.
        enterAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -0.8f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        enterAnim.setDuration(350);
        exitAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.8f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        exitAnim.setDuration(350);

        currentIconIndex = 0;

        startEnterAnimation();
    }

    private void bindCancel() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelled = true;
            setResult(RESULT_OK);
            finish();
        }
        return false;
    }

    private void startEnterAnimation() {
        // A new listener is set on the shared animation each time. When the slide ends, all icons
        // are hidden, the callback thread pauses for 300 ms, and the index moves on. From index 2
        // it becomes 3, equal to the size, and wraps to 0. That icon then slides in through
        // startExitAnimation.
        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                teacherIcons.get(currentIconIndex).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                hideTeacherIcons();

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                currentIconIndex++;
                if (currentIconIndex == teacherIcons.size()) {
                    currentIconIndex = 0;
                }

                startExitAnimation(teacherIcons.get(currentIconIndex));

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Starts the animation on the current icon; onAnimationStart makes it visible.
        teacherIcons.get(currentIconIndex).startAnimation(enterAnim);
    }

    private void hideTeacherIcons() {
        for (ImageView icon : teacherIcons) {
            icon.setVisibility(View.GONE);
        }
    }
    
    private void startExitAnimation(final ImageView icon) {

        // When this slide ends, startEnterAnimation runs again, so the two methods keep calling
        // each other in an endless loop.
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                icon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                hideTeacherIcons();

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                startEnterAnimation();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        icon.startAnimation(exitAnim);
    }
    
    private void requestTeacher() {
        // The -1 argument is passed as is. Both outcomes arrive through the listener.
        PayRequester.getInstance().smartCommendTeacherDefault(grade, subject, -1, new ResponseListener<String>() {
            @Override
            public void onSuccess(String result) {
                handleTeacherResult(result);
            }

            @Override
            public void onError(final VolleyError error) {
                ToastUtil.showLong("网络错误，请稍后再试！");
                finish();
            }


        });
    }
    
    private void handleTeacherResult(String result) {
        // Skips the reply once the user has cancelled, so a closed screen never launches the
        // whiteboard.
        if (cancelled) {
            return;
        }

        if (result == null) {
            ToastUtil.showLong("网络错误，请稍后再试！");
            finish();
            return;
        }

        WhiteBoardConnectInfo connectInfo;
        try {
            // The reply is a JSON array whose first element carries the status. For status 0 the
            // whole reply is parsed into connect info.
            JSONArray jsonArray = new JSONArray(result);
            String singleResult = jsonArray.getString(0);
            PayResponseUtils.getMsg(singleResult);
            int errorStatus = PayResponseUtils.getStatus(singleResult);
            if (errorStatus == 0) {
                // 启动白板，将数据传递过去
                connectInfo = new WhiteBoardConnectInfo();
                connectInfo.parseInfoList(result);
                // Incomplete info is only logged and the waiting screen stays. A JSON error is
                // caught below and only logged as well.
                if (connectInfo.isComplete()) {
                    Bundle extras = new Bundle();
                    extras.putParcelable("connectInfo", connectInfo);
                    Intent intent = new Intent(WiseRecomActivtiy.this, AFTWhiteBoardActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();
                } else {
                    Logger.logVerbose(TAG, "返回数据格式出错");
                }
            } else if (errorStatus == 206) {
                // Hides the avatars, shows the empty-state image, and relabels cancel so that
                // pressing it just closes the screen.
                teacherIconLayout.setVisibility(View.GONE);
                noTeacherIcon.setVisibility(View.VISIBLE);
                tipText.setText("当前没有适合你的老师" + ",\n等会儿再试吧");
                cancelButton.setText("知道了");
            } else {
                teacherIconLayout.setVisibility(View.GONE);
                noTeacherIcon.setVisibility(View.VISIBLE);
                tipText.setText("当前没有适合你的老师" + ",\n等会儿再试吧");
                cancelButton.setText("知道了");
            }
        } catch (Exception e) {
            Logger.logVerbose(TAG, "error, " + e);
        }
    }
}
