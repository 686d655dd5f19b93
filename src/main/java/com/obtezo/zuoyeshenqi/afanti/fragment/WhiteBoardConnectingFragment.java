/*
 * Drives the waiting screen shown while a whiteboard call is being set up. It shows a status line,
 * up to two teacher cards, an optional package reminder, and a "ready" panel with a countdown.
 * onActivityCreated looks up every view through the host activity and fills the first card from
 * the activity's connect info. It then hands itself to the activity as the whiteboard controller.
 * The controller callbacks post their UI work with runOnUiThread. checkReadyState either shows the
 * ready panel or calls leaveConnecting, which asks the activity to open and enter the whiteboard
 * until markFinished sets connectFinished. updateConnectInfo fills the hidden card and slides it
 * into view.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.media.MediaPlayer;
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
import com.obtezo.zuoyeshenqi.afanti.activity.WBBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;

import java.util.ArrayList;
import java.util.List;

import unnamed.WhiteBoardController;
import unnamed.AnalyticsNameProvider;
import unnamed.AvatarLoader;
import unnamed.EventTracker;
import unnamed.PreferenceStore;
import unnamed.SkinChangeListener;
import unnamed.SkinManager;
import unnamed.WhiteBoardBaseFragment;

/**
 * 呼叫过程中 UI
 */
public class WhiteBoardConnectingFragment extends WhiteBoardBaseFragment
    implements AnalyticsNameProvider, WhiteBoardController {

  /**
   * Fields with suffix 2 belong to the second teacher card and those with suffix 1 to the first.
   * All view fields are assigned in onActivityCreated and stay null before it runs.
   */
  private TextView tvTeacherStar2;

  private TextView tvTeacherDes2;

  private TextView tvTeacherCommentTag2;

  private LinearLayout llReady;

  private ImageView ivReadyLeftAnim;

  private ImageView ivReadyRightAnim;

  private Button btnReadySubmit;

  /**
   * Taken from the host activity in onActivityCreated. It is read later by showPackageRemind and
   * finishWithRemind.
   */
  private WhiteBoardConnectInfo connectInfo;

  private TextView tvTeacherTip;

  private TextView tvPackageRemind;

  private LinearLayout llConnectLayout;

  private RelativeLayout rlBookingCourseLayout;

  private LinearLayout llTeacherLayout1;

  private CircleImageView civAvatar1;

  private TextView tvTeacherName1;

  private ImageView ivTeacherGender1;

  private TextView tvTeacherSubject1;

  private TextView tvTeacherLevel1;

  private TextView tvTeacherPrice1;

  private Button btnRedPaper1;

  private TextView tvTeacherStar1;

  private TextView tvTeacherDes1;

  private TextView tvTeacherCommentTag1;

  private LinearLayout llTutorName;

  private TextView tvTutorName;

  private LinearLayout llLevel;

  private LinearLayout llTeacherLayout2;

  private CircleImageView civAvatar2;

  private TextView tvTeacherName2;

  private ImageView ivTeacherGender2;

  private TextView tvTeacherSubject2;

  private TextView tvTeacherLevel2;

  private TextView tvTeacherPrice2;

  private Button btnRedPaper2;

  /**
   * Moves a card from its own place to one parent width to the left over 200 ms. showNextCard
   * plays it on the card currently shown.
   */
  private TranslateAnimation slideInAnim;

  /**
   * Moves a card from one parent width to the right into its own place over 200 ms. animateCardIn
   * plays it on the incoming card.
   */
  private TranslateAnimation slideOutAnim;

  /**
   * Index 0 holds the first teacher card and index 1 the second, in the order added in
   * onActivityCreated. updateCard depends on this order.
   */
  private List<LinearLayout> cardLayouts;

  /**
   * Position in cardLayouts of the card currently on screen. It wraps from 1 back to 0.
   */
  private int cardIndex;

  /**
   * Set by markFinished and cleared in onActivityCreated, and read by leaveConnecting on the UI
   * thread. Being volatile, a write from another thread is seen there.
   */
  private volatile boolean connectFinished;

  private final int initialCountdown = 10;

  private int countdown = initialCountdown;

  private MediaPlayer ringtonePlayer;

  /**
   * The first run happens right away from showReadyLayout. Trace: countdown goes 10 to 9 and the
   * label shows "(9s)", then the runnable re-posts every 1000 ms down to "(0s)". The next run
   * drops countdown to -1 and leaves instead, so the panel auto-continues about ten seconds after
   * it appears.
   */
  private Runnable countdownRunnable = new Runnable() {
    @Override public void run() {
      countdown--;
      if (countdown < 0) {
        // Drops any other pending copy of this runnable so no later tick can follow the leave.
        handler.removeCallbacks(this);
        // activity is null when the no-argument constructor was used, and then the timeout does
        // nothing.
        if (activity != null) {
          leaveConnecting();
        }
      } else {
        btnReadySubmit.setText("准备好了(" + countdown + "s)");
        handler.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Returns false before onActivityCreated, since llReady is still null.
   */
  public boolean isReadyShown() {
    return llReady != null && llReady.getVisibility() == View.VISIBLE;
  }

  /**
   * Leaves activity null, so leaveConnecting, the ready button and setWhiteBoard registration do
   * nothing.
   */
  public WhiteBoardConnectingFragment() {
  }

  /**
   * Keeps the host so leaveConnecting can call its open and enter methods.
   */
  public WhiteBoardConnectingFragment(WBBaseActivity activity) {
    this.activity = activity;
  }

  private WBBaseActivity activity;

  /**
   * Bound to the main looper, so the countdown posts always run on the UI thread.
   */
  protected Handler handler = new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(Message msg) {

    }
  };

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment machinery adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_wb_connecting, container, false);
  }

  @Override public void onStart() {
    super.onStart();
    if (this.getActivity() instanceof SkinChangeListener) {
      // Reapplies the current skin to the host's views, but only when a skin has been loaded.
      if (SkinManager.getInstance().isLoaded() && this.getActivity() instanceof SkinChangeListener) {
        SkinManager.getInstance().refreshViews((SkinChangeListener) this.getActivity());
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Cleared on each view creation so leaveConnecting can act again for this screen.
    this.connectFinished = false;
    // Lookups go through the activity's view tree, which by this point contains the layout
    // inflated in onCreateView.
    this.llConnectLayout = (LinearLayout) super.getActivity().findViewById(R.id.wb_connecting_connect_layout);
    this.llTutorName = (LinearLayout) super.getActivity().findViewById(R.id.ll_tutor_name);
    this.tvTutorName = (TextView) super.getActivity().findViewById(R.id.tv_tutor_name);
    this.llLevel = (LinearLayout) super.getActivity().findViewById(R.id.ll_level);
    this.rlBookingCourseLayout = (RelativeLayout) super.getActivity().findViewById(R.id.wb_connecting_booking_course_layout);
    this.llTeacherLayout1 = (LinearLayout) super.getActivity().findViewById(R.id.wb_connecting_connect_teacher_layout1);
    // A booking course shows the booking layout in place of the first teacher card. Every other
    // type shows the card and hides the booking layout.
    if(selectedType == WhiteBoardSocketModel.WhiteBoardType.BookingCourse){
      llTeacherLayout1.setVisibility(View.GONE);
      rlBookingCourseLayout.setVisibility(View.VISIBLE);
    }else {
      llTeacherLayout1.setVisibility(View.VISIBLE);
      rlBookingCourseLayout.setVisibility(View.GONE);
    }
    this.civAvatar1 = (CircleImageView) super.getActivity().findViewById(R.id.wb_connecting_default_avatar1);
    this.tvTeacherName1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_name1);
    this.ivTeacherGender1 = (ImageView) super.getActivity().findViewById(R.id.wb_connecting_teacher_gender1);
    this.tvTeacherSubject1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_subject1);
    this.tvTeacherLevel1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_level1);
    this.tvTeacherPrice1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_price1);
    this.btnRedPaper1 = (Button) super.getActivity().findViewById(R.id.wb_connecting_teacher_red_paper1);
    this.tvTeacherStar1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_star1);
    this.tvTeacherDes1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_des1);
    this.tvTeacherCommentTag1 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_comment_tag1);

    this.llTeacherLayout2 = (LinearLayout) super.getActivity().findViewById(R.id.wb_connecting_connect_teacher_layout2);
    this.civAvatar2 = (CircleImageView) super.getActivity().findViewById(R.id.wb_connecting_default_avatar2);
    this.tvTeacherName2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_name2);
    this.ivTeacherGender2 = (ImageView) super.getActivity().findViewById(R.id.wb_connecting_teacher_gender2);
    this.tvTeacherSubject2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_subject2);
    this.tvTeacherLevel2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_level2);
    this.tvTeacherPrice2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_price2);
    this.btnRedPaper2 = (Button) super.getActivity().findViewById(R.id.wb_connecting_teacher_red_paper2);
    this.tvTeacherStar2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_star2);
    this.tvTeacherDes2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_des2);
    this.tvTeacherCommentTag2 = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_comment_tag2);
    this.tvTeacherTip = (TextView) super.getActivity().findViewById(R.id.wb_connecting_teacher_tip);
    this.tvPackageRemind = (TextView) super.getActivity().findViewById(R.id.wb_connecting_package_remind);
    llReady = (LinearLayout) super.getActivity().findViewById(R.id.wb_connecting_teacher_ready_layout);
    ivReadyLeftAnim = (ImageView) super.getActivity().findViewById(R.id.fragment_wb_connecting_ready_left_anim);
    ivReadyRightAnim = (ImageView) super.getActivity().findViewById(R.id.fragment_wb_connecting_ready_right_anim);
    btnReadySubmit = (Button) super.getActivity().findViewById(R.id.wb_connecting_teacher_ready_submit);
    // Records the click, then cancels the countdown so the timeout cannot trigger a second leave
    // after this one.
    btnReadySubmit.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (activity != null) {
          EventTracker.startPageByResId(R.string.umeng_connect_ready_click_btn, WhiteBoardConnectingFragment.this);
          handler.removeCallbacks(countdownRunnable);
          leaveConnecting();
        }
      }
    });
    ((ImageButton) super.getActivity().findViewById(R.id.wb_back_imagebtn)).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The back image button and the back title both route here, the same path performBack
        // takes.
        finishWithRemind();
      }
    });

    ((TextView) super.getActivity().findViewById(R.id.wb_back_title)).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finishWithRemind();
      }
    });
    // Requires the host to be a WBBaseActivity, otherwise the cast throws ClassCastException.
    connectInfo = ((WBBaseActivity)getActivity()).getConnectInfo();
    // Only the first card is filled here. The second card gets data only through updateCard.
    fillTeacher1(connectInfo);
    showPackageRemind(connectInfo);

    if(activity != null){
      // Registers this fragment with the host as its whiteboard controller.
      activity.setWhiteBoard(this);
    }

    //初始化需要切换的tutor卡片
    cardLayouts = new ArrayList<>();
    cardLayouts.add(llTeacherLayout1);
    cardLayouts.add(llTeacherLayout2);

    //卡片出场动画（向左移出）
    slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, -1,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0);
    slideInAnim.setDuration(200);

    //卡片入场动画（从右移入）
    slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0);
    slideOutAnim.setDuration(200);

    // Starts with the first card as the visible one, matching the visibility set above.
    cardIndex = 0;
  }

  /**
   * Fills the first card and does nothing when the info or its teacher info is null. Gender 0
   * hides the icon, 1 shows the male image and 2 the female one; any other value leaves the icon
   * as it was. A non-empty comment tag replaces the description text, otherwise the description
   * shows word.
   */
  private void fillTeacher1(WhiteBoardConnectInfo wbConnectInfo) {
    if (wbConnectInfo == null || wbConnectInfo.getTeacherInfo() == null) {
      return;
    }
    AvatarLoader.showAvatarImage(civAvatar1, wbConnectInfo.getTeacherInfo().photoUrl, 0);
    tvTeacherName1.setText(wbConnectInfo.getTeacherInfo().userName);
    switch (wbConnectInfo.getTeacherInfo().gender) {
      case 0:
        ivTeacherGender1.setVisibility(View.GONE);
        break;
      case 1:
        ivTeacherGender1.setVisibility(View.VISIBLE);
        ivTeacherGender1.setImageResource(R.drawable.whiteboard_teacher_male);
        break;
      case 2:
        ivTeacherGender1.setVisibility(View.VISIBLE);
        ivTeacherGender1.setImageResource(R.drawable.whiteboard_teacher_female);
        break;
    }
    tvTeacherSubject1.setText(wbConnectInfo.getTeacherInfo().gradeRange + wbConnectInfo.getTeacherInfo().subject);
    // The star value is stored in tenths, e.g. 47 becomes 4.7F and displays as "4.7".
    tvTeacherStar1.setText(String.valueOf(wbConnectInfo.getTeacherInfo().star / 10.0F));
    if (!TextUtils.isEmpty(wbConnectInfo.getTeacherInfo().commentTag)) {
      tvTeacherCommentTag1.setVisibility(View.VISIBLE);
      tvTeacherCommentTag1.setText(wbConnectInfo.getTeacherInfo().commentTag);
      tvTeacherDes1.setVisibility(View.GONE);
    } else {
      tvTeacherCommentTag1.setVisibility(View.GONE);
      tvTeacherDes1.setVisibility(View.VISIBLE);
      tvTeacherDes1.setText(wbConnectInfo.getTeacherInfo().word);
    }
    // Nothing below runs when tutorInfo is null, so level, price, red paper and tutor name keep
    // their previous contents.
    if (wbConnectInfo.tutorInfo != null) {

      // Only OneToOne shows level, price and the red-paper button. Other types show the tutor-name
      // row from getTutorInfo() instead.
      if(selectedType == WhiteBoardSocketModel.WhiteBoardType.OneToOne) {
        tvTeacherLevel1.setText(wbConnectInfo.getTeacherInfo().level);
        tvTeacherPrice1.setText(wbConnectInfo.getTeacherInfo().price + wbConnectInfo.getTeacherInfo().priceUnit);

        // Only a flag of exactly 1 shows the red-packet button. INVISIBLE keeps its space in the
        // row, so the layout does not shift.
        if (wbConnectInfo.tutorInfo.tutorUseRedPacket == 1) {
          btnRedPaper1.setVisibility(View.VISIBLE);
          btnRedPaper1.setText(wbConnectInfo.tutorInfo.redPacketRemind);
        } else {
          btnRedPaper1.setVisibility(View.INVISIBLE);
        }
        llTutorName.setVisibility(View.GONE);
        llLevel.setVisibility(View.VISIBLE);
      }else {
        llTutorName.setVisibility(View.VISIBLE);
        llLevel.setVisibility(View.GONE);
        tvTutorName.setText(wbConnectInfo.getTutorInfo().lessonName);
      }

    }
  }

  /**
   * Does nothing without a reminder object. Otherwise it sets the reminder text on
   * tvPackageRemind.
   */
  private void showPackageRemind(WhiteBoardConnectInfo wbConnectInfo) {
    if (wbConnectInfo == null || connectInfo.packageRemind == null) {
      return;
    }
    // An empty remindMessage keeps whatever text the view already had.
    if (!TextUtils.isEmpty(connectInfo.packageRemind.remindMessage)) {
      tvPackageRemind.setText(connectInfo.packageRemind.remindMessage);
    }
  }

  /**
   * Fills the second card the same way as fillTeacher1. The difference is that it always writes
   * level and price whatever the call type, and never touches the tutor-name or level rows.
   */
  private void fillTeacher2(WhiteBoardConnectInfo wbConnectInfo) {
    if (wbConnectInfo == null || wbConnectInfo.getTeacherInfo() == null) {
      return;
    }
    AvatarLoader.showAvatarImage(civAvatar2, wbConnectInfo.getTeacherInfo().photoUrl, 0);
    tvTeacherName2.setText(wbConnectInfo.getTeacherInfo().userName);
    switch (wbConnectInfo.getTeacherInfo().gender) {
      case 0:
        ivTeacherGender2.setVisibility(View.GONE);
        break;
      case 1:
        ivTeacherGender2.setVisibility(View.VISIBLE);
        ivTeacherGender2.setImageResource(R.drawable.whiteboard_teacher_male);
        break;
      case 2:
        ivTeacherGender2.setVisibility(View.VISIBLE);
        ivTeacherGender2.setImageResource(R.drawable.whiteboard_teacher_female);
        break;
    }
    tvTeacherSubject2.setText(wbConnectInfo.getTeacherInfo().gradeRange + wbConnectInfo.getTeacherInfo().subject);
    tvTeacherLevel2.setText(wbConnectInfo.getTeacherInfo().level);
    tvTeacherPrice2.setText(wbConnectInfo.getTeacherInfo().price + wbConnectInfo.getTeacherInfo().priceUnit);
    tvTeacherStar2.setText(String.valueOf(wbConnectInfo.getTeacherInfo().star / 10.0F));
    if (!TextUtils.isEmpty(wbConnectInfo.getTeacherInfo().commentTag)) {
      tvTeacherCommentTag2.setVisibility(View.VISIBLE);
      tvTeacherCommentTag2.setText(wbConnectInfo.getTeacherInfo().commentTag);
      tvTeacherDes2.setVisibility(View.GONE);
    } else {
      tvTeacherCommentTag2.setVisibility(View.GONE);
      tvTeacherDes2.setVisibility(View.VISIBLE);
      tvTeacherDes2.setText(wbConnectInfo.getTeacherInfo().word);
    }
    // With no tutor info the red-packet button keeps its previous state.
    if (wbConnectInfo.tutorInfo != null) {
      if (wbConnectInfo.tutorInfo.tutorUseRedPacket == 1) {
        btnRedPaper2.setVisibility(View.VISIBLE);
        btnRedPaper2.setText(wbConnectInfo.tutorInfo.redPacketRemind);
      } else {
        btnRedPaper2.setVisibility(View.INVISIBLE);
      }
    }
  }

  public void onTip(String text) {
  }

  /**
   * System back takes the same path as the on-screen back controls.
   */
  @Override
  public void performBack() {
    finishWithRemind();
  }

  private void finishWithRemind() {
    // Stays null when there is no connect info or no reminder. The activity then receives null
    // with code 0.
    WhiteBoardConnectInfo.PackageRemind packageRemind = null;
    if (connectInfo != null) {
      if (connectInfo.packageRemind != null) {
        packageRemind = connectInfo.packageRemind;
      }
    }
    ((WBBaseActivity)getActivity()).handlePackageRemind(0, packageRemind);
  }

  @Override
  public void showCallingStatus() {
    // Posted to the UI thread so the socket side may call it from any thread. getActivity() must
    // be non-null, so the fragment has to be attached when this is called.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Roughly: one-to-one calls show a "calling" message and every other type shows an
        // "entering the classroom" message.
        if(selectedType == WhiteBoardSocketModel.WhiteBoardType.OneToOne) {
          setStatusText("正在呼叫中...");
        } else {
          setStatusText("正在进入课堂...");
        }
      }
    });
  }

  @Override
  public void showWaitingTeacher() {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setStatusText("等待老师接听...");
      }
    });
  }

  @Override
  public void showConnected() {
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        setStatusText("已接听,正在连接...");
      }
    });
  }

  /**
   * Only one-to-one calls can show the ready panel; all other types go straight to
   * leaveConnecting.
   */
  @Override
  public void checkReadyState() {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(selectedType == WhiteBoardSocketModel.WhiteBoardType.OneToOne) {
          // Preference value 1 means the panel is shown only the first time. Value 2 means it is
          // shown on every call. Any other value, including the default 0, leaves at once.
          int type = PreferenceStore.getInstance().getInt("whiteborad_need_confirm", 0);
          if (type == 1) {
            boolean firstLaunch = PreferenceStore.getInstance().getBoolean("whiteborad_is_show_ready", true);
            if (firstLaunch) {
              showReadyLayout();
              // Stores the "already shown" flag so later mode-1 calls go straight to
              // leaveConnecting.
              PreferenceStore.getInstance().putBoolean("whiteborad_is_show_ready", false).applyChanges();
            } else {
              leaveConnecting();
            }
          } else if (type == 2) {
            showReadyLayout();
          } else {
            leaveConnecting();
          }
        }else {
          leaveConnecting();
        }
      }
    });
  }

  public void setStatusText(String status) {
    // Status callbacks that arrive before onActivityCreated are silently dropped.
    if (tvTeacherTip != null) {
      tvTeacherTip.setText(status);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Cancels a running countdown so it cannot call leaveConnecting after the fragment is
    // destroyed.
    handler.removeCallbacks(countdownRunnable);
  }

  /**
   * Open is called before enter, and only while the activity is not yet connected. Nothing here
   * sets connectFinished, so repeated calls each reach onWhiteBoardEnter until markFinished runs.
   */
  private void leaveConnecting() {
    if (activity != null) {
      if (!activity.connected && !connectFinished) {
        activity.onWhiteBoardOpen();
      }
      if (!connectFinished) {
        activity.onWhiteBoardEnter();
      }
    }
  }

  /**
   * Hides the connecting content and the status line and reveals the ready panel. It then starts
   * the two-step fade and the countdown, whose first tick runs as soon as the handler gets to it.
   */
  private void showReadyLayout() {
    EventTracker.startPageByResId(R.string.umeng_connect_show_ready_layout, this);
    llConnectLayout.setVisibility(View.GONE);
    tvTeacherTip.setVisibility(View.GONE);
    llReady.setVisibility(View.VISIBLE);
    startLeftAnimation();
    handler.post(countdownRunnable);
  }

  private void startLeftAnimation() {
    // Fades from 10% to full opacity over 500 ms. The right image starts only when this ends, so
    // it appears about 500 ms after the left.
    AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
    animation.setDuration(500);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
        ivReadyLeftAnim.setVisibility(View.VISIBLE);
      }

      @Override public void onAnimationEnd(Animation animation) {
        startRightAnimation();
      }

      @Override public void onAnimationRepeat(Animation animation) {

      }
    });
    ivReadyLeftAnim.startAnimation(animation);
  }

  private void startRightAnimation() {
    AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
    animation.setDuration(500);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
        // The right image becomes visible when its fade starts. The chain stops here.
        ivReadyRightAnim.setVisibility(View.VISIBLE);
      }

      @Override public void onAnimationEnd(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {

      }
    });
    ivReadyRightAnim.startAnimation(animation);
  }

  /**
   * Stops and releases the player, then nulls the field so the next playRingtone builds a new one.
   */
  public void stopRingtone() {
    if (ringtonePlayer != null) {
      ringtonePlayer.stop();
      ringtonePlayer.release();
      ringtonePlayer = null;
    }
  }

  /**
   * Reuses an existing player. Otherwise it creates one from the bundled ringtone that loops at
   * 30% volume on both channels.
   */
  private void playRingtone() {
    if (ringtonePlayer != null) {
      ringtonePlayer.start();
    } else {
      ringtonePlayer = MediaPlayer.create(getActivity(), R.raw.ringtones);
      ringtonePlayer.setLooping(true);
      ringtonePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          ringtonePlayer.reset();
          return true;
        }
      });
      ringtonePlayer.start();
      ringtonePlayer.setVolume(0.3f,0.3f);
    }
  }

  /**
   * Slides the current card out to the left, then slides the next one in from the right. The
   * listener is replaced on the shared animation on each call, so only the latest call's callbacks
   * run.
   */
  private void showNextCard() {
    slideInAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        //移出前保证当前卡片可见
        LinearLayout nextCard = cardLayouts.get(cardIndex);
        nextCard.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // All cards are hidden first, so only the incoming card is visible once its slide starts.
        hideAllCards();
        // Wraps around the card list: from index 1, cardIndex becomes 2, equals the size and
        // resets to 0.
        cardIndex++;
        if (cardIndex == cardLayouts.size()) {
          cardIndex = 0;
        }

        animateCardIn(cardLayouts.get(cardIndex));
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    cardLayouts.get(cardIndex).startAnimation(slideInAnim);
  }

  /**
   * Replaces any earlier listener on the shared slide-in animation. The card becomes visible when
   * the animation starts.
   */
  private void animateCardIn(final LinearLayout card) {
    slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        card.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    card.startAnimation(slideOutAnim);
  }

  private void hideAllCards() {
    for (LinearLayout card : cardLayouts) {
      card.setVisibility(View.GONE);
    }
  }

  /**
   * Fills whichever card is hidden, then rotates so that card comes into view. Example: with card
   * 1 shown (index 0), card 2 is filled and cardIndex ends at 1. Any index other than 0 or 1 fills
   * nothing but still rotates.
   */
  private void updateCard(WhiteBoardConnectInfo info) {
    if (cardIndex == 0) {
      fillTeacher2(info);
    } else if (cardIndex == 1) {
      fillTeacher1(info);
    }
    showNextCard();
  }

  public void updateConnectInfo(final WhiteBoardConnectInfo info) {
    // Null info is ignored. Otherwise the update runs on the UI thread and needs the fragment
    // attached.
    if (info != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          updateCard(info);
        }
      });
    }
  }

  /**
   * After this, leaveConnecting does nothing and a running countdown is cancelled.
   */
  public void markFinished() {
    this.connectFinished = true;
    handler.removeCallbacks(countdownRunnable);
  }

  @Override
  public String getAnalyticsName() {
    // Uses the class's simple name as the analytics page name.
    return this.getClass().getSimpleName();
  }
}
