/*
 * Screen for a study timer whose running state is owned by StudyClockManager; the activity only
 * mirrors that state in its buttons, labels and animations. In onCreate it registers its
 * chronometer text, a state listener and a submit callback with the manager. From then on the
 * manager's onStart2, onPause2, onResume2 and onStop2 callbacks, and onSuccess and onFailure,
 * drive switchState. Each resume rebuilds the screen from the manager's running and paused flags
 * through refreshState. Slide animations are built ahead of time by prepareAnims and played on a
 * later state change; afterwards the fields are nulled, so each plays once.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import unnamed.EventTracker;
import unnamed.ScreenUtils;
import unnamed.StudyClockManager;
import unnamed.ToastUtil;

public class StudyClockActivity extends BackActionBarActivity implements StudyClockManager.StudyStateListener, StudyClockManager.StudySubmitCallback {
    private static final int STATE_INITIAL = 0;
    private static final int STATE_STUDYING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_SWITCHING = 3;
    private static final int STATE_RESULT = 4;
    /**
     * Holds one of the STATE_ constants; the back button and back handling depend on whether it is
     * STATE_RESULT.
     */
    private int state;//当前状态(默认是初始状态)
    /**
     * -1 means no ranking has arrived, which hides the beat text in the result view; onSuccess
     * sets it.
     */
    private int beatPercent = -1;
    private Handler handler = new Handler();
    private float slideOffset;//暂停按钮和结束学习按钮的滑动距离
    /**
     * Distance the card slides left to leave the screen; computed in initViews.
     */
    private float resultSlideOffset;
    private TextView chronometerText;//计时器
    private LinearLayout startButton;
    private TextView startText;
    private LinearLayout continueButton;
    private LinearLayout pauseButton;
    private LinearLayout finishButton;
    private ImageView backButton;
    private TextView titleText;
    private ImageView settingButton;
    private TextView historyText;
    private LinearLayout cardLayout;
    private LinearLayout resultLayout;
    private TextView resultTimeText;
    private TextView resultBeatText;
    private ObjectAnimator pauseAnim;
    private ObjectAnimator finishAnim;
    private ObjectAnimator continueAnim;
    private ObjectAnimator cardAnim;
    private ObjectAnimator resultAlphaAnim;
    private ObjectAnimator resultEnterAnim;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_study_clock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.study_clock_state_bar));
        initViews();
        checkNotificationEntry();
        // The manager keeps the text view and the listener until onDestroy removes them.
        StudyClockManager.getInstance(this).addTextView(chronometerText);
        StudyClockManager.getInstance(this).addStateListener(this);
        StudyClockManager.getInstance(this).setSubmitListener(this);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyClockManager.getInstance(StudyClockActivity.this).start();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyClockManager.getInstance(StudyClockActivity.this).pause();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyClockManager.getInstance(StudyClockActivity.this).resume();
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyClockManager.getInstance(StudyClockActivity.this).stop();
            }
        });
        historyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StudyClockActivity.this, StudyClockHistoryActivity.class));
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBack();
            }
        });
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBack();
            }
        });
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StudyClockActivity.this, StudyClockSettingActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting runs refreshState on a later pass of the main loop, after onResume has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the manager so it stops writing into this screen's views.
        StudyClockManager.getInstance(this).removeTextView(chronometerText);
        StudyClockManager.getInstance(this).removeStateListener(this);
        chronometerText = null;
    }

    @Override
    public void onBackPressed() {
        // As the task root outside the result view, back opens MainActivity instead of leaving the
        // app. In the result view, back returns to the initial state instead of closing.
        if (isTaskRoot() && (state != STATE_RESULT)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (state == STATE_RESULT) {
            switchState(STATE_INITIAL);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same rules as onBackPressed, except the last case calls finish directly instead of the
     * default back handling.
     */
    private void onClickBack() {
        if (isTaskRoot() && (state != STATE_RESULT)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (state == STATE_RESULT) {
            switchState(STATE_INITIAL);
        } else {
            finish();
        }
    }

    private void checkNotificationEntry() {
        if (getIntent().getBooleanExtra("IS_FORM_NOTIFICATION", false)) {
            EventTracker.startPageByName("enter_StudyClockActivity_from_notification", this);
        }
    }

    //刷新当前状态
    private void refreshState() {
        boolean isPausedForLastTime = StudyClockManager.getInstance(this).isPaused();//记录是否是暂停状态
        chronometerText.setText(StudyClockManager.getInstance(this).formatDuration(StudyClockManager.getInstance(this).getStudyDuration()));
        // A stopped clock shows the start button. A running one first gets fresh button
        // animations, which the following switch to PAUSED or STUDYING plays through cancelAnims.
        if (!StudyClockManager.getInstance(this).isRunning()) {
            switchState(STATE_INITIAL);
        } else if (isPausedForLastTime) {
            prepareAnims();
            switchState(STATE_PAUSED);
        } else {
            prepareAnims();
            switchState(STATE_STUDYING);
        }
    }

    /**
     * Records the new state and sets button visibility for it. The animations tie the states
     * together: STUDYING and PAUSED play any prepared button split, and SWITCHING slides the
     * buttons back. RESULT slides the card out and fades the results in, while building the card's
     * return. INITIAL plays that return and rebuilds the split.
     */
    private void switchState(int toState) {
        state = toState;
        switch (state) {
            case STATE_INITIAL:
                titleText.setText("学习时钟");
                startButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                // The start label depends on whether the manager still reports a duration above
                // zero.
                if (StudyClockManager.getInstance(this).getStudyDuration() > 0) {
                    startText.setText("继续");
                } else {
                    startText.setText("开始");
                }
                // Plays the card's slide back from the left once when leaving the result view,
                // then drops it.
                if (resultEnterAnim != null) {
                    resultEnterAnim.start();
                    resultEnterAnim = null;
                }
                prepareAnims();
                break;
            case STATE_STUDYING:
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                cancelAnims();
                break;
            case STATE_PAUSED:
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                cancelAnims();
                break;
            case STATE_SWITCHING:
                // These locals shadow the fields of the same name and run the reverse of the
                // split: pause and continue move from -slideOffset, and finish from +slideOffset,
                // back to 0.
                ObjectAnimator pauseAnim = ObjectAnimator.ofFloat(pauseButton, "translationX", -slideOffset, 0F);
                pauseAnim.setDuration(500);
                pauseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                ObjectAnimator continueAnim = ObjectAnimator.ofFloat(continueButton, "translationX", -slideOffset, 0F);
                continueAnim.setDuration(500);
                continueAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                ObjectAnimator finishAnim = ObjectAnimator.ofFloat(finishButton, "translationX", slideOffset, 0F);
                finishAnim.setDuration(500);
                finishAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                pauseAnim.start();
                continueAnim.start();
                finishAnim.start();
                break;
            case STATE_RESULT:
                titleText.setText("");
                resultTimeText.setVisibility(View.VISIBLE);
                resultTimeText.setText(StudyClockManager.getInstance(this).formatDuration(StudyClockManager.getInstance(this).getStudyDuration()));
                if (beatPercent != -1) {
                    resultBeatText.setVisibility(View.VISIBLE);
                    resultBeatText.setText("击败全国" + beatPercent + "%的同学");
                } else {
                    resultBeatText.setVisibility(View.GONE);
                }
                // Built here but started only by the next switch to STATE_INITIAL.
                resultEnterAnim = ObjectAnimator.ofFloat(cardLayout, "translationX", -resultSlideOffset, 0F);
                resultEnterAnim.setDuration(500);
                resultEnterAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                // These two exist only after prepareAnims has run. Unlike the button animators
                // they are not nulled, so a later result can replay them.
                if (cardAnim != null) {
                    cardAnim.start();
                }
                if (resultAlphaAnim != null) {
                    resultAlphaAnim.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds without starting: the button split (500 ms), the card exit to -resultSlideOffset (300
     * ms) and the result fade-in (500 ms). initViews must already have set both offsets.
     */
    private void prepareAnims() {
        pauseAnim = ObjectAnimator.ofFloat(pauseButton, "translationX", 0F, -slideOffset);
        pauseAnim.setDuration(500);
        pauseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        continueAnim = ObjectAnimator.ofFloat(continueButton, "translationX", 0F, -slideOffset);
        continueAnim.setDuration(500);
        continueAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        finishAnim = ObjectAnimator.ofFloat(finishButton, "translationX", 0F, slideOffset);
        finishAnim.setDuration(500);
        finishAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        cardAnim = ObjectAnimator.ofFloat(cardLayout, "translationX", 0F, -resultSlideOffset);
        cardAnim.setDuration(300);
        cardAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        resultAlphaAnim = ObjectAnimator.ofFloat(resultLayout, "alpha", 0F, 1F);
        resultAlphaAnim.setDuration(500);
        resultAlphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Plays each prepared button animator once and then drops it, so pause and continue slide left
     * and finish slides right by slideOffset. Later calls do nothing until prepareAnims runs
     * again.
     */
    private void cancelAnims() {
        if (pauseAnim != null) {
            pauseAnim.start();
            pauseAnim = null;
        }
        if (continueAnim != null) {
            continueAnim.start();
            continueAnim = null;
        }
        if (finishAnim != null) {
            finishAnim.start();
            finishAnim = null;
        }
    }

    private void initViews() {
        chronometerText = (TextView) findViewById(R.id.study_chronometer);
        startButton = (LinearLayout) findViewById(R.id.btn_start);
        startText = (TextView) findViewById(R.id.tv_start);
        continueButton = (LinearLayout) findViewById(R.id.btn_continue);
        pauseButton = (LinearLayout) findViewById(R.id.btn_pause);
        finishButton = (LinearLayout) findViewById(R.id.btn_finish);
        backButton = (ImageView) findViewById(R.id.ivStudyBack);
        titleText = (TextView) findViewById(R.id.tvStudyTitle);
        settingButton = (ImageView) findViewById(R.id.iv_study_setting);
        historyText = (TextView) findViewById(R.id.tv_history);
        cardLayout = (LinearLayout) findViewById(R.id.layout_card);
        resultTimeText = (TextView) findViewById(R.id.tv_result_time);
        resultBeatText = (TextView) findViewById(R.id.tv_result_beat);
        resultLayout = (LinearLayout) findViewById(R.id.layout_result);
        // Card width is the screen width minus 20 dp on each side: a 1080 px screen at 3 px per dp
        // gives 1080 - 120 = 960.
        int screenWidth = ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPx(20, this) * 2;
        cardLayout.getLayoutParams().width = screenWidth;
        cardLayout.requestLayout();
        // With a 1080 px screen at 3 px per dp, the offset is 540 - 144 - 139.5 = 256.5 px.
        slideOffset = ScreenUtils.getScreenWidth(this) / 2.0F - ScreenUtils.dpToPx(48, this) - ScreenUtils.dpToPx(93, this) / 2.0F;
        // With a 1080 px screen and a 960 px card, this is 960 + (540 - 480) = 1020. A card
        // centered between 60 and 1020 then ends with its right edge at 0.
        resultSlideOffset = screenWidth + (ScreenUtils.getScreenWidth(this) / 2.0F - screenWidth / 2.0F);
    }

    @Override
    public void onSuccess(int beat) {
        beatPercent = beat;
        switchState(STATE_RESULT);
    }

    @Override
    public void onFailure(int errorCode) {
        ToastUtil.showShort("网络异常,请重试");
        switchState(STATE_INITIAL);
    }

    @Override
    public void onStart2() {
        // Start and resume both land in STUDYING. The buttons slide apart only when prepared
        // animators are waiting.
        switchState(STATE_STUDYING);
    }

    @Override
    public void onPause2() {
        switchState(STATE_PAUSED);
    }

    @Override
    public void onResume2() {
        switchState(STATE_STUDYING);
    }

    @Override
    public void onStop2() {
        // Stopping slides the buttons back together; the result view then follows from onSuccess,
        // or the initial state from onFailure.
        switchState(STATE_SWITCHING);
    }
}
