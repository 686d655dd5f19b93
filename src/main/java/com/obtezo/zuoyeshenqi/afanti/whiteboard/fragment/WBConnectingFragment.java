/*
 * Drives the screen shown while a whiteboard session is being set up. It fills a teacher card from
 * the host activity's connection info and shows status tips as the host reports calling, waiting
 * and connected. It then either hands control straight back to the host or shows a "ready" panel
 * with a ten-second countdown. The host is notified only through finishConnecting, which the
 * cancelled flag and activity.connected gate, and two teacher cards take turns when updated info
 * arrives. Views are looked up in onActivityCreated, so the status and update entry points expect
 * that to have run, and they post their work to the UI thread.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.obtezo.zuoyeshenqi.afanti.activity.WBBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.WhiteBoardController;
import unnamed.SkinChangeListener;
import unnamed.ImageLoader;
import unnamed.SettingsManager;
import unnamed.BaseFragment;
import unnamed.EventReporter;
import unnamed.AnalyticsNameProvider;
import unnamed.SkinManager;

/**
 * Acts as the host's WhiteBoardController, but registers itself in onActivityCreated only when
 * built with the activity constructor; its analytics name is its runtime simple class name.
 */
public class WBConnectingFragment extends BaseFragment implements WhiteBoardController, AnalyticsNameProvider {

    /**
     * Taken from the host in onActivityCreated and read later by exitWithRemind; updateConnectInfo
     * does not replace it.
     */
    private WhiteBoardConnectInfo connectInfo;

    /**
     * 切换到真正白板之前的准备界面
     */
    private LinearLayout readyLayout;
    /**
     * Left and right images are faded in one after the other when the ready panel appears.
     */
    private ImageView readyLeftAnim;
    private ImageView readyRightAnim;
    /**
     * Its label shows the remaining seconds while the countdown runs, and a tap ends the countdown
     * early.
     */
    private Button readySubmit;
    private TextView teacherTip;
    //次数卡包优惠提醒
    private TextView packageRemind;

    /**
     * Hidden together with teacherTip when the ready panel is shown.
     */
    private LinearLayout connectLayout;

    private RelativeLayout bookingCourseLayout;//book课程类型的顶部栏

    /**
     * First teacher card, bound at start-up; hidden when boardType is BookingCourse.
     */
    private LinearLayout connectTeacherLayout1;
    private CircleImageView avatar1;
    private TextView teacherName1;
    private ImageView teacherGender1;
    private TextView teacherSubject1;
    private TextView teacherLevel1;
    private TextView teacherPrice1;
    private Button redPaper1;
    private TextView teacherStar1;
    private TextView teacherDes1;
    private TextView teacherCommentTag1;//点评标签

    private LinearLayout tutorNameLayout;//book课程 导师名布局
    private TextView tutorNameText;
    private LinearLayout levelLayout;//1v1 导师等级布局

    /**
     * Second teacher card, filled only by bindTeacher2 when newer connect info arrives.
     */
    private LinearLayout connectTeacherLayout2;
    private CircleImageView avatar2;
    private TextView teacherName2;
    private ImageView teacherGender2;
    private TextView teacherSubject2;
    private TextView teacherLevel2;
    private TextView teacherPrice2;
    private Button redPaper2;
    private TextView teacherStar2;
    private TextView teacherDes2;
    private TextView teacherCommentTag2;

    /**
     * Moves a view left by one full parent width (x from 0 to -1 of the parent) with y unchanged;
     * one instance is reused for every cycle and its listener is replaced each time.
     */
    private TranslateAnimation slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
    /**
     * Starts one parent width to the right (x from 1 to 0) and ends at the view's resting
     * position; also shared and re-listened per call.
     */
    private TranslateAnimation slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

    /**
     * Fixed order [card1, card2]; layoutIndex points at the card currently on screen and wraps
     * back to 0 after the last one.
     */
    private List<LinearLayout> layouts;
    private int layoutIndex;

    /**
     * Volatile because cancel() may be called off the UI thread; once true, finishConnecting makes
     * no host calls.
     */
    private volatile boolean cancelled;

    private WBBaseActivity activity;
    private final int initialCountdown = 10;
    /**
     * Counts down once per second from initialCountdown while the ready panel is shown.
     */
    private int countdown = initialCountdown;
    /**
     * Trace: the first run happens right after showReadyLayout posts it, taking 10 to 9 and
     * showing "(9s)". Each later run is one second apart, down to "(0s)". The next run reaches -1
     * and finishes connecting, about ten seconds after the panel appeared.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown < 0) {
                handler.removeCallbacks(this);
                // Null when the no-arg constructor was used, and then an expired countdown has no
                // effect.
                if (WBConnectingFragment.this.activity != null) {
                    finishConnecting();
                }
            } else {
                readySubmit.setText("准备好了" + "(" + countdown + "s)");
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Bound to the main looper, so the posted countdown runs on the UI thread and may update
     * readySubmit; it is used only for posting runnables.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Only this form stores the host, which the ready button, the countdown, finishConnecting and
     * self-registration all need.
     */
    public WBConnectingFragment(WBBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * With this form activity stays null, so finishing does nothing, while exitWithRemind still
     * works through getActivity.
     */
    public WBConnectingFragment() {
    }

    /**
     * Returns false before onActivityCreated has bound readyLayout.
     */
    public boolean isReadyLayoutShown() {
        return readyLayout != null && readyLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wb_connecting, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skins are reapplied only when the host accepts skin changes and a skin has been loaded.
        if (super.getActivity() instanceof SkinChangeListener && SkinManager.getInstance().isLoaded()) {
            if(super.getActivity() instanceof SkinChangeListener) {
                SkinManager.getInstance().refreshViews((SkinChangeListener) (super.getActivity()));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared so that a recreated view can finish connecting again.
        cancelled = false;
        // Views are found through the activity's window rather than this fragment's own view, so
        // these ids must resolve to the intended views there.
        connectLayout = (LinearLayout) super.getActivity().findViewById(R.id.wb_connecting_connect_layout);

        tutorNameLayout = (LinearLayout) super.getActivity().findViewById(R.id.ll_tutor_name);
        tutorNameText = (TextView) super.getActivity().findViewById(R.id.tv_tutor_name);
        levelLayout = (LinearLayout) super.getActivity().findViewById(R.id.ll_level);

        bookingCourseLayout = (RelativeLayout) super.getActivity().findViewById(R.id.wb_connecting_booking_course_layout);
        connectTeacherLayout1 = (LinearLayout) super.getActivity().findViewById(R.id.wb_connecting_connect_teacher_layout1);

        // BookingCourse shows the booking top bar instead of card1; every other type shows card1
        // and hides the bar.
        if (boardType == WBConfig.WhiteBoardType.BookingCourse) {//如果是班课
            connectTeacherLayout1.setVisibility(View.GONE);
            bookingCourseLayout.setVisibility(View.VISIBLE);

        } else {
            connectTeacherLayout1.setVisibility(View.VISIBLE);
            bookingCourseLayout.setVisibility(View.GONE);
        }
        avatar1 = (CircleImageView) super.getActivity().findViewById(R.id.wb_connecting_default_avatar1);
        teacherName1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_name1);
        teacherGender1 = (ImageView) super.getActivity().findViewById(R.id.wb_connecting_teacher_gender1);
        teacherSubject1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_subject1);
        teacherLevel1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_level1);
        teacherPrice1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_price1);
        redPaper1 = (Button) super.getActivity().findViewById(R.id.wb_connecting_teacher_red_paper1);
        teacherStar1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_star1);
        teacherDes1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_des1);
        teacherCommentTag1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_comment_tag1);

        connectTeacherLayout2 = (LinearLayout) super.getActivity().findViewById(R.id.wb_connecting_connect_teacher_layout2);
        avatar2 = (CircleImageView) super.getActivity().findViewById(R.id.wb_connecting_default_avatar2);
        teacherName2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_name2);
        teacherGender2 = (ImageView) super.getActivity().findViewById(R.id.wb_connecting_teacher_gender2);
        teacherSubject2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_subject2);
        teacherLevel2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_level2);
        teacherPrice2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_price2);
        redPaper2 = (Button) super.getActivity().findViewById(R.id.wb_connecting_teacher_red_paper2);
        teacherStar2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_star2);
        teacherDes2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_des2);
        teacherCommentTag2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_comment_tag2);

        teacherTip = (TextView)super.getActivity().findViewById(R.id.wb_connecting_teacher_tip);
        packageRemind = (TextView) super.getActivity().findViewById(R.id.wb_connecting_package_remind);
        readyLayout = (LinearLayout) super.getActivity().findViewById(R.id.wb_connecting_teacher_ready_layout);
        readyLeftAnim = (ImageView) super.getActivity().findViewById(R.id.fragment_wb_connecting_ready_left_anim);
        readyRightAnim = (ImageView) super.getActivity().findViewById(R.id.fragment_wb_connecting_ready_right_anim);
        readySubmit = (Button) super.getActivity().findViewById(R.id.wb_connecting_teacher_ready_submit);

        // Stopping the pending countdown tick before finishing keeps the timer from calling
        // finishConnecting a second time.
        readySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WBConnectingFragment.this.activity != null) {
                    EventReporter.report(R.string.umeng_connect_ready_click_btn,WBConnectingFragment.this);
                    handler.removeCallbacks(countdownRunnable);
                    finishConnecting();
                }
            }
        });
        // The back image and the back title both lead to exitWithRemind, the same path as
        // onBackPressed.
        ImageButton backImageBtn = (ImageButton) super.getActivity().findViewById(R.id.wb_back_imagebtn);
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithRemind();
            }
        });
        TextView backTitle = (TextView) super.getActivity().findViewById(R.id.wb_back_title);
        backTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWithRemind();
            }
        });

        // The host must be a WBBaseActivity, otherwise this cast throws.
        connectInfo = ((WBBaseActivity)getActivity()).getConnectInfo();
        bindTeacher1(connectInfo);
        showPackageRemind(connectInfo);


        if (activity != null) {
            activity.setWhiteBoard(this);
        }

        // Order matters: index 0 must be card1, the card bound and visible at start-up.
        layouts = new ArrayList<>();
        layouts.add(connectTeacherLayout1);
        layouts.add(connectTeacherLayout2);

        // Each slide lasts 200 ms; layoutIndex starts at 0 because card1 is the visible card.
        slideOutAnim.setDuration(200);
        slideInAnim.setDuration(200);
        layoutIndex = 0;
    }

    /**
     * Does nothing when connectInfo or its teacher info is null, which leaves the layout's
     * defaults in place.
     */
    private void bindTeacher1(WhiteBoardConnectInfo connectInfo) {
        if(connectInfo != null && connectInfo.getTeacherInfo() != null) {

            ImageLoader.load(avatar1, connectInfo.getTeacherInfo().photoUrl, 0);
            teacherName1.setText(connectInfo.getTeacherInfo().userName);
            // 0 hides the gender icon, 1 shows male and 2 shows female; any other value leaves the
            // icon as it was.
            switch (connectInfo.getTeacherInfo().gender) {
                case 0:
                    teacherGender1.setVisibility(View.GONE);
                    break;
                case 1:
                    teacherGender1.setVisibility(View.VISIBLE);
                    teacherGender1.setImageResource(R.drawable.whiteboard_teacher_male);
                    break;
                case 2:
                    teacherGender1.setVisibility(View.VISIBLE);
                    teacherGender1.setImageResource(R.drawable.whiteboard_teacher_female);
                    break;
            }
            // Grade range and subject are joined with no separator.
            teacherSubject1.setText(connectInfo.getTeacherInfo().gradeRange + connectInfo.getTeacherInfo().subject);
            // star is stored times ten, so 45 / 10.0F shows "4.5".
            teacherStar1.setText(String.valueOf(connectInfo.getTeacherInfo().star / 10.0F));
            // A non-empty comment tag is shown instead of the description, and only one of the two
            // is visible.
            if (!TextUtils.isEmpty(connectInfo.getTeacherInfo().commentTag)) {
                teacherCommentTag1.setVisibility(View.VISIBLE);
                teacherCommentTag1.setText(connectInfo.getTeacherInfo().commentTag);
                teacherDes1.setVisibility(View.GONE);
            } else {
                teacherCommentTag1.setVisibility(View.GONE);
                teacherDes1.setVisibility(View.VISIBLE);
                teacherDes1.setText(connectInfo.getTeacherInfo().word);
            }
            // Skipped entirely when tutorInfo is null. OneToOne shows level, price and the red
            // packet; other types show the lesson name instead.
            if(connectInfo.tutorInfo != null) {
                if(boardType == WBConfig.WhiteBoardType.OneToOne) {
                    teacherLevel1.setText(connectInfo.getTeacherInfo().level);
                    teacherPrice1.setText(connectInfo.getTeacherInfo().price + connectInfo.getTeacherInfo().priceUnit);
                    // Only 1 shows the red packet hint; INVISIBLE rather than GONE keeps its space
                    // in the row.
                    if (connectInfo.tutorInfo.tutorUseRedPacket == 1) {
                        redPaper1.setVisibility(View.VISIBLE);
                        redPaper1.setText(connectInfo.tutorInfo.redPacketRemind);
                    } else {
                        redPaper1.setVisibility(View.INVISIBLE);
                    }
                    tutorNameLayout.setVisibility(View.GONE);
                    levelLayout.setVisibility(View.VISIBLE);
                } else {
                    tutorNameLayout.setVisibility(View.VISIBLE);
                    levelLayout.setVisibility(View.GONE);
                    tutorNameText.setText(connectInfo.getTutorInfo().lessonName);
                }
            }
        }

    }

    //显示优惠提醒
    private void showPackageRemind(WhiteBoardConnectInfo connectInfo) {
        // When there is no message, the existing text in packageRemind is left as it is.
        if(connectInfo == null) {
            return;
        }
        if(connectInfo.packageRemind != null && !TextUtils.isEmpty(connectInfo.packageRemind.remindMessage)) {
            packageRemind.setText(connectInfo.packageRemind.remindMessage);
        }
    }

    /**
     * Unlike bindTeacher1, this always sets level, price and the red packet whatever the board
     * type, and leaves the tutor-name and level rows alone.
     */
    private void bindTeacher2(WhiteBoardConnectInfo connectInfo) {
        if(connectInfo != null && connectInfo.getTeacherInfo() != null) {
            ImageLoader.load(avatar2, connectInfo.getTeacherInfo().photoUrl, 0);
            teacherName2.setText(connectInfo.getTeacherInfo().userName);
            switch (connectInfo.getTeacherInfo().gender) {
                case 0:
                    teacherGender2.setVisibility(View.GONE);
                    break;
                case 1:
                    teacherGender2.setVisibility(View.VISIBLE);
                    teacherGender2.setImageResource(R.drawable.whiteboard_teacher_male);
                    break;
                case 2:
                    teacherGender2.setVisibility(View.VISIBLE);
                    teacherGender2.setImageResource(R.drawable.whiteboard_teacher_female);
                    break;
            }
            teacherSubject2.setText(connectInfo.getTeacherInfo().gradeRange + connectInfo.getTeacherInfo().subject);
            teacherLevel2.setText(connectInfo.getTeacherInfo().level);
            teacherPrice2.setText(connectInfo.getTeacherInfo().price + connectInfo.getTeacherInfo().priceUnit);
            teacherStar2.setText(String.valueOf(connectInfo.getTeacherInfo().star / 10.0F));
            if (!TextUtils.isEmpty(connectInfo.getTeacherInfo().commentTag)) {
                teacherCommentTag2.setVisibility(View.VISIBLE);
                teacherCommentTag2.setText(connectInfo.getTeacherInfo().commentTag);
                teacherDes2.setVisibility(View.GONE);
            } else {
                teacherCommentTag2.setVisibility(View.GONE);
                teacherDes2.setVisibility(View.VISIBLE);
                teacherDes2.setText(connectInfo.getTeacherInfo().word);
            }
            if(connectInfo.tutorInfo != null) {
                if (connectInfo.tutorInfo.tutorUseRedPacket == 1) {
                    redPaper2.setVisibility(View.VISIBLE);
                    redPaper2.setText(connectInfo.tutorInfo.redPacketRemind);
                } else {
                    redPaper2.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void onMessage(final String message) {
    }

    @Override
    public void onBackPressed() {
        exitWithRemind();
    }

    /**
     * Passes 0 and the package reminder (or null when there is none) to the host, whose
     * handlePackageRemind decides what happens next.
     */
    private void exitWithRemind(){
        WhiteBoardConnectInfo.PackageRemind remind = null;
        if(connectInfo != null && connectInfo.packageRemind != null) {
            remind = connectInfo.packageRemind;
        }
        ((WBBaseActivity)getActivity()).handlePackageRemind(0,remind);
    }
    @Override
    public void showCallingStatus() {
        // runOnUiThread runs at once when called on the UI thread and otherwise posts the work to
        // it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(boardType == WBConfig.WhiteBoardType.OneToOne) {
                    setTeacherTip("正在呼叫中...");
                } else {
                    setTeacherTip("正在进入课堂...");
                }

            }
        });
    }

    @Override
    public void showWaitingTeacher() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTeacherTip("等待老师接听...");
            }
        });
    }

    @Override
    public void showConnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTeacherTip("已接听,正在连接...");
            }
        });
    }

    @Override
    public void checkReadyState() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(boardType == WBConfig.WhiteBoardType.OneToOne) {
                    // Flag 1 shows the panel only while "whiteborad_is_show_ready" is still true,
                    // then stores false, so the next session goes straight in. Flag 2 always shows
                    // it, and any other value never does.
                    int flag = SettingsManager.getInstance().getInt("whiteborad_need_confirm", 0);
                    if (flag == 1) {
                        if (SettingsManager.getInstance().getBoolean("whiteborad_is_show_ready", true)) {
                            showReadyLayout();
                            SettingsManager.getInstance().putBoolean("whiteborad_is_show_ready", false).save();
                        } else {
                            finishConnecting();
                        }
                    } else if (flag == 2) {//直接显示
                        showReadyLayout();
                    } else { //直接进入白板
                        finishConnecting();
                    }
                } else {
                    // Non-OneToOne boards never show the ready panel.
                    finishConnecting();
                }
            }
        });
    }

    /**
     * Safe to call before views are bound; it runs on the caller's thread, so callers here wrap it
     * in runOnUiThread.
     */
    public void setTeacherTip(String teachTip) {
        if(teacherTip != null) {
            teacherTip.setText(teachTip);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so the host is not called after this fragment is
        // destroyed.
        handler.removeCallbacks(countdownRunnable);
    }

    /**
     * onWhiteBoardOpen runs only if the host is not yet connected; onWhiteBoardEnter runs whenever
     * not cancelled. Both are skipped without a host.
     */
    private void finishConnecting() {
        if(activity != null) {
            if(!activity.connected && !cancelled) {
                activity.onWhiteBoardOpen();//显示白板
            }
            if(!cancelled) {
                activity.onWhiteBoardEnter();//隐藏自己
            }
        }
    }

    /**
     * Swaps the connect area and tip for the ready panel, then starts the image fade chain and the
     * countdown.
     */
    private void showReadyLayout() {
        EventReporter.report(R.string.umeng_connect_show_ready_layout,this);
        connectLayout.setVisibility(View.GONE);//下方连接布局
        teacherTip.setVisibility(View.GONE);//提示语句
        readyLayout.setVisibility(View.VISIBLE);//显示执行准备工作
        fadeInLeft();
        handler.post(countdownRunnable);
    }

    /**
     * Alpha goes from 0.1 to 1 over 500 ms, and its end starts fadeInRight, so the right image
     * follows about 500 ms after the left.
     */
    private void fadeInLeft() {
        AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                readyLeftAnim.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInRight();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        readyLeftAnim.startAnimation(anim);
    }

    private void fadeInRight() {
        AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                readyRightAnim.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        readyRightAnim.startAnimation(anim);
    }

    /**
     * Slides the current card out; when that ends, every card is hidden, the index advances with
     * wrap (0 to 1, 1 to 0) and the new card slides in.
     */
    private void startLayoutCycle() {
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Keeps the outgoing card visible while it slides away.
                layouts.get(layoutIndex).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding both cards first leaves only the incoming card taking space.
                hideAllLayouts();
                layoutIndex++;
                if (layoutIndex == layouts.size()) {
                    layoutIndex = 0;
                }
                slideInLayout(layouts.get(layoutIndex));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layouts.get(layoutIndex).startAnimation(slideOutAnim);
    }

    /**
     * The listener is reset on each call so the shared animation makes this particular layout
     * visible when it starts.
     */
    private void slideInLayout(final LinearLayout layout) {
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layout.startAnimation(slideInAnim);
    }

    private void hideAllLayouts() {
        for (LinearLayout layout : layouts) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the card not on screen (index 0 means card1 is shown, so card2 is filled), then cycles
     * so that freshly bound card slides in. Any other index binds neither card but still cycles.
     */
    private void refreshTeacher(WhiteBoardConnectInfo connectInfo) {
        if (layoutIndex == 0) {
            bindTeacher2(connectInfo);
        } else if (layoutIndex == 1) {
            bindTeacher1(connectInfo);
        }
        startLayoutCycle();
    }

    /**
     * Null info is ignored; otherwise the refresh is posted to the UI thread because it touches
     * views and starts animations.
     */
    public void updateConnectInfo(final WhiteBoardConnectInfo connectInfo) {
        if(connectInfo != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTeacher(connectInfo);
                }
            });
        }
    }

    /**
     * Sets the flag and removes a pending countdown tick; the ready panel's visibility is left
     * unchanged.
     */
    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(countdownRunnable);
    }

    @Override
    public String getAnalyticsName() {
        return getClass().getSimpleName();
    }
}
