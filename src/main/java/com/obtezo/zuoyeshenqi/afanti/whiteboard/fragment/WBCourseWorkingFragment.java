/*
 * Runs the live class whiteboard screen: it draws the board content, keeps the class timer and
 * video window up to date, and shows or hides the toolbars. The host activity pushes events into
 * the public methods: timer and countdown starts, teacher presence, member roles, remote strokes,
 * text and images, and Agora video join, leave and mute callbacks. Strokes the user draws travel
 * the other way, through onLineCompleted and onLineFinished into the activity's sendLine and
 * sendFlush. Views are looked up only in onActivityCreated, which then sets viewReady. Calls that
 * arrive earlier mostly just store their values, and those values are applied once the views
 * exist. Toolbar auto-hide depends on lastTouchTime, which showControls and the exit taps refresh
 * and checkAutoHide reads.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.pad.PadCameraActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FrameAnimationImageView;
import com.obtezo.zuoyeshenqi.afanti.activity.WBBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.course.WBBaseCourseActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.cache.course.WBPageData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.CourseBgView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.CourseWhiteBoardView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.WhiteBoardImageView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.WhiteBoardTextView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AgoraRtcManager;
import unnamed.AlertDialogBuilder;
import unnamed.AutoZoomEvent;
import unnamed.BaseFragment;
import unnamed.CanvasUtil;
import unnamed.EventBus;
import unnamed.EventTracker;
import unnamed.ImageManager;
import unnamed.LogUtil;
import unnamed.PenColorAdapter;
import unnamed.PenColorItem;
import unnamed.SettingsManager;
import unnamed.ToastUtil;
import unnamed.ToastUtils;
import unnamed.WhiteboardReplyAdapter;

/**
 * The three interfaces let ImageManager hand back downloaded bitmaps through onImageLoaded, let
 * the video window be dragged or tapped through onTouch, and let drawView report local strokes and
 * single taps.
 */
public class WBCourseWorkingFragment extends BaseFragment implements ImageManager.ImageCallback, View.OnTouchListener, CourseWhiteBoardView.LineFinishedListener{
    private static final int HIDE_CONTROLS_DELAY = 5000;
    private CourseWhiteBoardView drawView;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    private LinearLayout toolsLayout;
    private TextView timeText;
    private ImageButton videoButton;
    private ImageButton eyeCareButton;
    private ImageButton zoomInButton;
    private ImageButton photoButton;
    private ImageButton cannedRepliesButton;
    private TextView speakButton;
    private ImageButton penColorButton;
    private GridView penColorGrid;
    private PenColorAdapter penColorAdapter;
    private CourseBgView bgView;
    private TextView titleText;
    protected WhiteBoardImageView imageBoardView;
    protected WhiteBoardTextView textBoardView;
    private ImageView videoDefaultIcon;
    private ImageView drawImageView;
    private WhiteBoardConnectInfo connectInfo;
    /**
     * Set by onTimerStart and never cleared here, so once timing starts the clock mode holds
     * unless a countdown takes priority.
     */
    private boolean timingStarted = false;
    private boolean countdownActive = false;
    /**
     * Holds -1 until onCountdownStart stores the number of seconds the server granted.
     */
    private int countdownSeconds = -1;
    private long countdownStartTime;
    private long startTime;
    /**
     * A value above zero freezes both the elapsed clock and the countdown text at that moment and
     * adds a paused suffix.
     */
    private long pauseTime;
    /**
     * Milliseconds added to the local elapsed time, so time counted before startTime still shows
     * on the clock.
     */
    private long elapsedOffset;
    /**
     * False until onActivityCreated has found every view and wired the listeners. Methods that
     * touch views return early while it is false.
     */
    private boolean viewReady = false;
    private boolean videoEnabled = true;
    /**
     * Makes sizeDrawImageView apply its width only once, on the first call after drawView has a
     * real size.
     */
    private boolean canvasSized = false;
    /**
     * While true and timing has not started, checkAutoHide waits 10 s instead of 5 s. The first
     * auto-hide, the zoom-in button and the pen colour picker never set it back to true.
     */
    private boolean initialHideArmed;
    private boolean controlsHidden;
    private Handler handler = new Handler();
    /**
     * Retry used by onTeacherStateChanged when the views are not found yet. It re-applies the
     * latest teacherInClass value and is removed in onPause.
     */
    private Runnable teacherStateUpdater = new Runnable() {
        @Override
        public void run() {
            onTeacherStateChanged(teacherInClass);
        }
    };
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:ss");
    private LinearLayout onlineMembersLayout;
    private List<WBProtocolData.Role> roles;
    private String classStatus;
    private String origImageUrl;
    private boolean origImageIsWeb;
    private TextView networkTipText;
    private TextView chargesTipText;
    private TextView noTeacherTipText;
    private boolean teacherInClass = false;
    /**
     * Tells which renderer surface, student or teacher, currently fills the video window.
     */
    private VideoDisPlayStatus videoStatus;
    /**
     * Time of the last accepted single tap on the board. onSinglePoint ignores taps that come
     * within 500 ms of it.
     */
    private long lastToggleTime;
    /**
     * Set after the local camera fails to open, so setVideoStatus keeps the student surface hidden
     * and shows the default icon.
     */
    private boolean studentVideoBlocked = false;
    private RelativeLayout reconnectLayout;
    private RelativeLayout initTipLayout;
    private RelativeLayout eyeCareLayout;
    private RelativeLayout rootLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout otherGroupLayout;
    private RelativeLayout parentsZoomLayout;
    private FrameAnimationImageView faceAnimView;
    private boolean faceAnimating = false;
    /**
     * Pending face animation types. The head entry is the one playing, and it is removed only when
     * its animation finishes.
     */
    private List<Integer> faceQueue = new ArrayList<>();
    /**
     * Both stay 0 until setCanvasSize is called. A zero in either one makes updateCanvasLayout
     * stretch bgView to fill its parent.
     */
    private float canvasWidth;
    private float canvasHeight;
    private boolean dtpMode = false;

    private ViewStub repliesStub;
    private View repliesHeaderView;
    private ListView repliesList;
    private WhiteboardReplyAdapter repliesAdapter;
    /**
     * True from the moment the replies list is opened until its hide animation ends, so a click
     * during the hide animation is ignored.
     */
    private volatile boolean repliesShowing = false;
    private long lastRepliesAnimTime;
    /**
     * Slides the replies list in from one parent width to the right (x from 1.0 to 0.0). The hide
     * animation below runs the same path in reverse.
     */
    private TranslateAnimation repliesShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
    private TranslateAnimation repliesHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 1.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);

    /**
     * Root layout width, measured once in the first pre-draw pass. It places the video window and
     * limits how far it can be dragged to the right.
     */
    private int rootWidth;
    private boolean rootMeasured = false;
    private long lastTouchTime;
    private boolean dragged = false;
    private boolean teacherVideoMuted = false;
    /**
     * Distance from the touch point to the window's left and top margins at ACTION_DOWN, so
     * dragging keeps the window at the same spot under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private int downX;
    private int downY;
    private SurfaceView studentSurface;
    private SurfaceView teacherSurface;
    /**
     * Distance in pixels, read from a dimension resource, that a touch must move before it counts
     * as a drag rather than a tap.
     */
    protected float faultTolerance = 0.0F;

    public WBCourseWorkingFragment() {
        LogUtil.e("SIP", "workingfragment()="+this);
    }

    /**
     * Only updateCanvasLayout, which runs in onActivityCreated, reads these values, so they must
     * be set before the fragment's activity is created.
     */
    public void setCanvasSize(float width, float height) {
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_wb_working, container, false);
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setRoles(List<WBProtocolData.Role> roles) {
        this.roles = roles;
    }

    public void setClassStatus(String status) {
        this.classStatus = status;
    }

    public String getClassStatus() {
        return classStatus;
    }

    /**
     * SubjectTutor boards have no timer. UI work happens only on the first start and only once
     * views are ready, and it goes through runOnUiThread. The start time is stored in every case,
     * so onActivityCreated can show the clock later. isNew adds a toast for a freshly started
     * session.
     */
    public void onTimerStart(final long time, final boolean isNew) {
        if (boardType == WBConfig.WhiteBoardType.SubjectTutor) {
            return;
        }
        if (!timingStarted && super.getActivity() != null && viewReady) {
            super.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showControls();
                    updateTimeDisplay();
                    hideChargesTip();
                    if (isNew) {
                        ToastUtil.showInfo("辅导开始计时");
                    }
                }
            });
        }
        // Written on every call, so a later start time from the server replaces the earlier one.
        timingStarted = true;
        startTime = time;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending teacher-state retry so it cannot run while the fragment is paused.
        handler.removeCallbacks(teacherStateUpdater);
    }

    /**
     * Records the wall-clock start so updateTimeDisplay can work out the seconds left. The UI
     * refresh and toast run only when views are ready. Otherwise onActivityCreated shows them
     * later through countdownActive.
     */
    public void onCountdownStart(int seconds) {
        if (boardType == WBConfig.WhiteBoardType.SubjectTutor) {
            return;
        }
        countdownSeconds = seconds;
        countdownActive = true;
        countdownStartTime = System.currentTimeMillis();
        if (viewReady) {
            super.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showControls();
                    hideChargesTip();
                    updateTimeDisplay();
                    ToastUtil.showInfo("您即将欠费，辅导还剩" + countdownSeconds + "秒");
                }
            });
        }
    }

    /**
     * Three modes, checked in this order: a countdown that is running, the elapsed clock once
     * timing has started, and a not-started label. The text is recomputed from stored times on
     * every call, so the caller decides how often the display ticks.
     */
    public void updateTimeDisplay() {
        if (!viewReady) {
            return;
        }
        if (boardType == WBConfig.WhiteBoardType.SubjectTutor) {
            return;
        }
        if (countdownActive) {
            // Adding 500 before the integer division rounds to the nearest second. For example, 30
            // s with 12,300 ms gone gives (30000 - 12300 + 500) / 1000 = 18. Values below zero are
            // held at 0.
            long remaining = (countdownSeconds * 1000 - (System.currentTimeMillis() - countdownStartTime) + 500L) / 1000L;
            if (remaining < 0L) {
                remaining = 0L;
            }
            timeText.setText(pauseTime > 0L ? "您即将欠费，辅导还剩" + remaining + "秒 (已暂停)" : "您即将欠费，辅导还剩" + remaining + "秒");
            timeText.setSelected(true);
        } else if (timingStarted) {
            // Uses the pause moment when paused, else now. For example, startTime 1,000,000, now
            // 1,065,000 and elapsedOffset 5,000 give 70,000 ms, which formatTime shows as 01:10.
            long elapsed = (pauseTime > 0L ? pauseTime : System.currentTimeMillis()) - startTime + elapsedOffset;
            timeText.setText(pauseTime > 0L ? formatTime(elapsed) + " (已暂停)" : formatTime(elapsed));
            timeText.setSelected(pauseTime > 0L);
        } else {
            // BookingCourse boards leave whatever text timeText already holds.
            if (boardType != WBConfig.WhiteBoardType.BookingCourse) {
                timeText.setText("未开始计时");
            }
            timeText.setSelected(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every view is looked up on the host activity rather than on this fragment's own view, so
        // these ids must exist somewhere in the activity's view hierarchy.
        bgView = (CourseBgView) super.getActivity().findViewById(R.id.wb_content_layout);
        videoDefaultIcon = (ImageView) super.getActivity().findViewById(R.id.iv_video_default_icon);
        videoButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_video);
        eyeCareButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_huyan);
        rootLayout = (RelativeLayout) super.getActivity().findViewById(R.id.rl_root);
        videoLayout = (RelativeLayout) super.getActivity().findViewById(R.id.rl_video);
        otherGroupLayout = (RelativeLayout) super.getActivity().findViewById(R.id.group_other_layout);
        toolsLayout = (LinearLayout) super.getActivity().findViewById(R.id.wb_tools_layout);
        zoomInButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_zoom_in);
        photoButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_photo);
        cannedRepliesButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_canned_replies);
        speakButton = (TextView) super.getActivity().findViewById(R.id.wb_btn_speak);
        penColorButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_pen_color);
        penColorGrid = (GridView) super.getActivity().findViewById(R.id.pen_color_layout);
        topBar = (RelativeLayout) super.getActivity().findViewById(R.id.wb_top_bar);
        bottomBar = (RelativeLayout) super.getActivity().findViewById(R.id.wb_bottom_bar);
        timeText = (TextView) super.getActivity().findViewById(R.id.wb_tv_time);
        drawView = (CourseWhiteBoardView) super.getActivity().findViewById(R.id.wb_draw_view);
        drawImageView = (ImageView) super.getActivity().findViewById(R.id.wb_draw_imageview);
        titleText = (TextView) super.getActivity().findViewById(R.id.wb_working_title_tv);
        imageBoardView = (WhiteBoardImageView) super.getActivity().findViewById(R.id.wb_image_view);
        textBoardView = (WhiteBoardTextView) super.getActivity().findViewById(R.id.wb_text_view);
        repliesStub = (ViewStub) super.getActivity().findViewById(R.id.whiteboard_replies_layout);
        repliesHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.item_replies_header_layout, null);
        onlineMembersLayout = (LinearLayout) super.getActivity().findViewById(R.id.wb_online_rembers);
        networkTipText = (TextView) super.getActivity().findViewById(R.id.wb_too_bad_network);
        chargesTipText = (TextView) super.getActivity().findViewById(R.id.wb_bottom_charges_tip);
        noTeacherTipText = (TextView) super.getActivity().findViewById(R.id.tv_no_teacher_tip);
        faceAnimView = (FrameAnimationImageView) getActivity().findViewById(R.id.iv_face);
        eyeCareLayout = (RelativeLayout) getActivity().findViewById(R.id.huyan_layout);
        reconnectLayout = (RelativeLayout) super.getActivity().findViewById(R.id.wb_reconnectlayout);
        // Returning true takes every touch while the reconnect overlay is shown, so the board
        // below cannot be drawn on during a reconnect.
        reconnectLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        initTipLayout = (RelativeLayout) super.getActivity().findViewById(R.id.wb_init_tip);
        // Passing a null listener still makes these views clickable, so taps on them are taken
        // instead of falling through to the board beneath.
        initTipLayout.setOnClickListener(null);
        topBar.setOnClickListener(null);
        bottomBar.setOnClickListener(null);
        parentsZoomLayout = (RelativeLayout)getActivity().findViewById(R.id.wb_parenets_zoom);
        // Static flag shared through CanvasUtil. onSyncFailed and onReloadData read it later to
        // decide whether the init tip is shown again.
        CanvasUtil.isBookingCourse = boardType == WBConfig.WhiteBoardType.BookingCourse;
        setInitTipVisible(CanvasUtil.isBookingCourse);
        // Starts the longer first-hide timeout and marks the controls as showing.
        initialHideArmed = true;
        controlsHidden = false;
        // The host must be a WBBaseActivity, since the connect info supplies the lesson title, the
        // room and the user's role.
        WBBaseActivity activity = (WBBaseActivity) super.getActivity();
        connectInfo = activity.getConnectInfo();
        titleText.setText(connectInfo.tutorInfo.lessonName);
        drawView.setLineFinishedListener(this);
        drawView.setDtpMode(dtpMode);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.track("wb_zoom_in_click");
                // Tapping zoom-in ends the longer first timeout and hides the bars at once.
                initialHideArmed = false;
                hideControls();
            }
        });
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored show-video preference. setShowVideoPreference then updates the
                // button state and the video window.
                if (SettingsManager.getInstance().getBoolean("whiteboard_show_video", false)) {
                    setShowVideoPreference(false);
                } else {
                    setShowVideoPreference(true);
                }
            }
        });
        eyeCareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEyeCare();
            }
        });
        penColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the colour grid. AutoZoomEvent(false) is posted while it opens, and
                // choosing a colour posts AutoZoomEvent(true).
                penColorButton.setSelected(!penColorButton.isSelected());
                penColorGrid.setVisibility(penColorButton.isSelected() ? View.VISIBLE : View.GONE);
                EventBus.getDefault().post(new AutoZoomEvent(false));
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.track("wb_take_photo_click");
                openCamera();
            }
        });
        cannedRepliesButton.setOnClickListener(cannedRepliesClickListener);
        ((ImageView) super.getActivity().findViewById(R.id.wb_back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.track("wb_classroom_out_click");
                // Refreshes the touch time so the auto-hide countdown restarts. handleExit then
                // either shows the hidden bars or hands the exit to the activity.
                lastTouchTime = System.currentTimeMillis();
                handleExit();
            }
        });
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.track("wb_classroom_out_click");
                lastTouchTime = System.currentTimeMillis();
                handleExit();
            }
        });
        lastTouchTime = System.currentTimeMillis();
        // Set only after all listeners are wired. A timer or countdown that started earlier is
        // drawn right away from the state already stored.
        viewReady = true;
        if (timingStarted || countdownActive) {
            showControls();
            updateTimeDisplay();
        }
        String roomName = activity.getConnectInfo().teacherInfo.room;
        updateChargesTip(roomName);
        showCameraTipOnce(roomName);
        // The no-teacher tip applies only to SubjectTutor and BookingCourse boards. BookingCourse
        // also swaps in its own message.
        if (boardType == WBConfig.WhiteBoardType.SubjectTutor ||
                boardType == WBConfig.WhiteBoardType.BookingCourse) {
            if (!teacherInClass) {
                noTeacherTipText.setVisibility(View.VISIBLE);
            } else {
                noTeacherTipText.setVisibility(View.GONE);
            }
            if (boardType == WBConfig.WhiteBoardType.BookingCourse) {
                noTeacherTipText.setText("老师暂未进入课堂,耐心等待哦~");
            }
        } else {
            noTeacherTipText.setVisibility(View.GONE);
        }
        // The student renderer is created here but only added to videoLayout by refreshVideoView.
        // The "student" tag lets that method detect whether the surface was already added.
        studentSurface = RtcEngine.CreateRendererView(getContext().getApplicationContext());
        AgoraRtcManager.getInstance().setupLocalVideo(new VideoCanvas(studentSurface, VideoCanvas.RENDER_MODE_HIDDEN,
                UserInfo.getInstance().getUserId()));
        studentSurface.setZOrderOnTop(false);
        studentSurface.setZOrderMediaOverlay(false);
        studentSurface.setTag("student");
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        studentSurface.setLayoutParams(rllp);
        // On the first pre-draw pass the root width is known, and the video window is pinned to
        // the top-right. For example, a root 1920 px wide and a video width of 320 px give
        // leftMargin 1600. rootMeasured keeps later passes from moving it back.
        rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!rootMeasured) {
                    rootWidth = rootLayout.getMeasuredWidth();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
                    lp.leftMargin = rootWidth - (int) getResources().getDimension(R.dimen.wb_video_body_width);
                    lp.topMargin = 0;
                    videoLayout.setLayoutParams(lp);
                    rootMeasured = true;
                }
                return true;
            }
        });
        // Starts on the student view. onTeacherStateChanged or onRemoteVideoJoined switch to the
        // teacher once one is present.
        setVideoStatus(VideoDisPlayStatus.STUDENT);
        faultTolerance = getResources().getDimension(R.dimen.wb_video_fault_tolerance_size);
        videoLayout.setOnTouchListener(this);
        if (videoEnabled) {
            // Asked only once: the flag is set false before the dialog shows, and the dialog
            // cannot be cancelled, so the user must pick an option. The video window stays hidden
            // until they choose.
            if (SettingsManager.getInstance().getBoolean("whiteboard_show_video_dialog", true)) {
                videoLayout.setVisibility(View.GONE);
                SettingsManager.getInstance().putBoolean("whiteboard_show_video_dialog", false).apply();
                AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                builder.setTitle("开启课程视频");
                builder.setMessage("你可以看到老师，老师也可以看到你");
                builder.setPositiveButton("开启", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        setShowVideoPreference(true);
                    }
                });
                builder.setNegativeButton("不开启", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        setShowVideoPreference(false);
                    }
                });
                builder.setCancelable(false).show();
            } else {
                refreshVideoView();
            }
        }
        if (videoEnabled) {
            toolsLayout.setVisibility(View.VISIBLE);
        } else {
            toolsLayout.setVisibility(View.GONE);
            speakButton.setVisibility(View.VISIBLE);
            AgoraRtcManager.getInstance().muteLocalAudio(!"free".equalsIgnoreCase(classStatus));
            updateSpeakButton();
            drawView.setTouchDrawEnable(false);
            parentsZoomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSinglePoint();
                }
            });
        }
        // The member strip and speak state are brought up to date from data that may have come in
        // before the views existed.
        updateRoles(roles);
        refreshOnlineState();
        updateCanvasLayout();
        ImageManager.getInstance().setCallback(this);

        boolean isShowVideo = SettingsManager.getInstance().getBoolean("whiteboard_show_video", false);
        // Restores the button's selected state from the stored preference.
        videoButton.setSelected(isShowVideo);

        List<PenColorItem> colors = new ArrayList<>();
        colors.add(new PenColorItem(R.drawable.pen_color_1, "#b4b4b4", false));
        colors.add(new PenColorItem(R.drawable.pen_color_2, "#ff0000", false));
        colors.add(new PenColorItem(R.drawable.pen_color_3, "#e87e4b", false));
        colors.add(new PenColorItem(R.drawable.pen_color_4, "#a542e4", false));
        colors.add(new PenColorItem(R.drawable.pen_color_5, "#4395f0", false));
        // The sixth entry is the only one created with true.
        colors.add(new PenColorItem(R.drawable.pen_color_6, "#42b042", true));
        penColorAdapter = new PenColorAdapter(getActivity(), colors);
        penColorAdapter.setOnColorSelectedListener(new PenColorAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(String color) {
                // Applies the colour, closes the grid along with the bars, and posts
                // AutoZoomEvent(true), the opposite of the event posted when the grid opened.
                drawView.setLineColor(color);

                hideControls();
                EventBus.getDefault().post(new AutoZoomEvent(true));
            }
        });
        penColorGrid.setAdapter(penColorAdapter);
    }

    /**
     * Without a canvas size from setCanvasSize, bgView fills its parent. Otherwise it gets the
     * exact pixel size, centred, with the floats cut to int.
     */
    private void updateCanvasLayout() {
        if (canvasHeight == 0 || canvasWidth == 0) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            bgView.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) canvasWidth, (int) canvasHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            bgView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Photos are allowed only while the teacher is in class. Video is turned off first, and after
     * 500 ms the camera activity starts, the pad or phone version depending on
     * LeshangxueApplication.isPad. The host activity's startActivityForResult is used, so request
     * code 196 comes back to the activity and not to this fragment.
     */
    private synchronized void openCamera() {
        if (teacherInClass) {
            AgoraRtcManager.getInstance().disableVideo();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof WBBaseCourseActivity) {
                        ((WBBaseCourseActivity) getActivity()).setImageShowing(true);
                    }
                    Intent intent;
                    if (LeshangxueApplication.isPad) {
                        intent = new Intent(getActivity(), PadCameraActivity.class);
                    } else {
                        intent = new Intent(getActivity(), CameraActivity.class);
                    }
                    intent.putExtra("FROM_WHERE", 11);
                    getActivity().startActivityForResult(intent, 196);
                }
            }, 500);
        } else {
            ToastUtil.show("老师进入课堂，才可上传图片");
        }
    }

    public void setElapsedOffset(long elapsedOffset) {
        this.elapsedOffset = elapsedOffset;
    }

    /**
     * The flag is stored first, so a retry always applies the latest value. When the views are not
     * found yet, the same update is tried again every second. The video only switches when the
     * show-video preference is on and video is enabled for this session.
     */
    public void onTeacherStateChanged(boolean isTeacherIn) {
        teacherInClass = isTeacherIn;
        if(noTeacherTipText!=null) {
            noTeacherTipText.setVisibility(teacherInClass ? View.GONE : View.VISIBLE);
            if (videoDefaultIcon != null) {
                if (SettingsManager.getInstance().getBoolean("whiteboard_show_video", false) && videoEnabled) {
                    if (teacherInClass) {
                        setVideoStatus(VideoDisPlayStatus.TEACHER);
                    } else {
                        setVideoStatus(VideoDisPlayStatus.STUDENT);
                    }
                }
            }
        }else {
            handler.postDelayed(teacherStateUpdater,1000);
        }
    }

    /**
     * Does nothing before views are ready. It also closes the pen colour grid and unselects its
     * button, so the grid never stays open over hidden bars.
     */
    private void hideControls() {
        if (viewReady) {
            topBar.setVisibility(View.GONE);
            toolsLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            penColorButton.setSelected(false);
            penColorGrid.setVisibility(View.GONE);
            controlsHidden = true;
        }
    }

    /**
     * Resets lastTouchTime so the auto-hide timer starts again. STUDENT gets the tools row and
     * PARENTS get the bottom bar. Any other role leaves both as they were and only shows the top
     * bar.
     */
    public void showControls() {
        if (viewReady) {
            lastTouchTime = System.currentTimeMillis();
            topBar.setVisibility(View.VISIBLE);
            if("STUDENT".equalsIgnoreCase(connectInfo.ownInfo.role)) {
                toolsLayout.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
            }else if("PARENTS".equalsIgnoreCase(connectInfo.ownInfo.role)) {
                toolsLayout.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
            }
            controlsHidden = false;
        }
    }

    /**
     * The network tip is hidden while the reconnect overlay is up, and setNetworkTipVisible keeps
     * it hidden.
     */
    public void showReconnectLayout() {
        reconnectLayout.setVisibility(View.VISIBLE);
        if (reconnectLayout.getVisibility() == View.VISIBLE) {
            networkTipText.setVisibility(View.GONE);
        }
    }

    public void hideReconnectLayout() {
        // INVISIBLE keeps the overlay's layout space while it is hidden.
        reconnectLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The caller supplies the current time, so hiding happens only as often as this method is
     * called. For example, with timing started, lastTouchTime 0 and currentTime 6000, 6000 >= 5000
     * hides the bars. Once the bars are hidden the method does nothing until showControls runs.
     */
    public void checkAutoHide(long currentTime) {
        if (!controlsHidden) {
            int timeout = (initialHideArmed && !timingStarted) ? 10000 : 5000;
            if (currentTime - lastTouchTime >= timeout) {
                hideControls();
                initialHideArmed = false;
            }
        }
    }

    /**
     * Whole seconds only, and hours appear only when they are not zero. For example, 65,000 ms
     * gives 01:05, and 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as 1:02:05.
     */
    private String formatTime(long millis) {
        long totalSeconds = millis / 1000L;
        long hours = totalSeconds / 3600L;
        long remainder = totalSeconds % 3600L;
        long minutes = remainder / 60L;
        long seconds = remainder % 60L;
        if (hours == 0L) {
            return String.format("%02d:%02d", minutes, seconds);
        }
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Changes the voice-call stream, the one used for call audio, and shows the system volume UI.
     */
    private void adjustVolume(boolean up) {
        if (getActivity() != null) {
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    public void volumeUp() {
        adjustVolume(true);
    }

    public void volumeDown() {
        adjustVolume(false);
    }

    /**
     * Type 0 and the current type are ignored. Types 1 to 4 set a plain colour or a drawable
     * background. Any other type changes no background but is still stored as the canvas type, and
     * that type is sent with local strokes.
     */
    public void applyCanvasType(int type) {
        if (type == 0 || type == bgView.getCanvasType()) {
            return;
        }
        switch (type) {
            case 1:
                bgView.setColorBackground("#FFFFFF");
                break;
            case 2:
                bgView.setFillingBackground(getResources().getDrawable(R.drawable.wb_course_balckboard_bg));
                break;
            case 3:
                bgView.setColorBackground("#3D4250");
                break;
            case 4:
                bgView.setFillingBackground(getResources().getDrawable(R.drawable.wb_course_caogao_bg));
                break;
            default:
                break;
        }
        bgView.setCanvasType(type);
    }

    public void drawLine(WBProtocolData.WBMessageLineDetail detail) {
        LogUtil.e("SIP", "drawline workingfragment()="+this);
        // A null check, because remote strokes can arrive before onActivityCreated has found
        // drawView.
        if(drawView!=null) {
            drawView.drawDetail(detail);
        }
    }

    public void drawLines(List<WBProtocolData.WBMessageLineDetail> wbLines) {
        LogUtil.e("SIP", "drawWbLines workingfragment()="+this);
        if(drawView!=null) {
            drawView.drawDetails(wbLines);
        }
    }

    public void drawText(WBProtocolData.WBMessageTextDetail textDetail) {
        LogUtil.e("SIP", "drawText workingfragment()="+this);
        // Text is dropped when the fragment is detached or the view is not found yet. Unlike
        // strokes, it also needs an attached activity.
        if(getActivity()==null||textBoardView==null) {
            return;
        }
        textBoardView.addText(textDetail);
    }

    public void drawTexts(List<WBProtocolData.WBMessageTextDetail> wbTexts) {
        LogUtil.e("SIP", "drawWbTexts workingfragment()="+this);
        if(getActivity()==null||textBoardView==null) {
            return;
        }
        textBoardView.addTexts(wbTexts);

    }
    public void setOrigImage(String url) {
        LogUtil.e("SIP", "@@@ setOrigImage, frgement=" + this + ", url = " + url);
        // Marks the URL as a web image, so drawOrigImage later downloads it instead of reading a
        // file.
        setOrigImageUrl(url,true);
    }
    /**
     * Only stores the source. Nothing is drawn until drawOrigImage is called.
     */
    public void setOrigImageUrl(String origImageUrl,boolean isOrigImageIsWeb) {
        LogUtil.e("SIP", "@@@ setOrigImage#2, frgement=" + this + ", url = " + origImageUrl+", isWebImage="+isOrigImageIsWeb);
        this.origImageUrl = origImageUrl;
        this.origImageIsWeb = isOrigImageIsWeb;
    }

    public void drawOrigImage() {
        LogUtil.e("SIP", "@@@ drawOrigImage, frgement=" + this + ", url = " + origImageUrl);
        // Needs a non-empty URL and an attached activity. The image box starts at the top-left and
        // is 0.618 of the screen width by the full height. For example, 1920×1080 gives a rect
        // from (0,0) to (1186.56, 1080).
        if ((origImageUrl != null) && (origImageUrl.length() > 0) && (getActivity() != null)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float width = (float)(metrics.widthPixels * 0.618);
            float height = (float)metrics.heightPixels;
            WBProtocolData.WBMessageRect rect = new WBProtocolData.WBMessageRect(0.0F, 0.0F, width + 0.0F, height + 0.0F);
            LogUtil.e("SIP", "orig image rect=" + rect);
            drawImage(new WBProtocolData.WBMessageImageDetail("QuestionImage",origImageUrl, rect, 0.0F), origImageIsWeb);
        }
    }
    public void showImageDetail(WBProtocolData.WBMessageImageDetail image) {
        // A missing image or an empty URL clears the image board rather than leaving a stale
        // image.
        if (image != null && !TextUtils.isEmpty(image.url)) {
            drawImage(image,true);
        } else {
            imageBoardView.clear();
        }
    }
    public void drawImage(WBProtocolData.WBMessageImageDetail image,boolean isWebImage) {
        // image must not be null, since its url is read before any check.
        LogUtil.e("SIP", "drawImage workingfragment()=" + this.toString() + ", url=" + image.url + ", rect = " + image.rect);
        if(getActivity()==null||imageBoardView==null) {
            return;
        }
        // Web images are requested on ImageManager and arrive through onImageLoaded. Local paths
        // are decoded on the calling thread and shown at once.
        if(isWebImage) {
            ImageManager.getInstance().requestImage(image);
        }else {
            Bitmap bitmap = BitmapFactory.decodeFile(image.url);
            imageBoardView.setImage(image,bitmap);
        }
    }

    public void clearDrawings() {
        // Clears strokes and text only. The image board is left alone, and restorePageData resets
        // it through showImageDetail.
        drawView.clearScreen();
        textBoardView.clear();
    }

    public void queueFaceAnimation(int type) {
        // Only types 1 to 4 are queued, and playback starts only when nothing is playing. For
        // example, a second call during an animation just adds to the queue, which onFinish will
        // drain.
        if (type > 4 || type <= 0) return;
        faceQueue.add(type);
        if (!faceAnimating && faceQueue.size() > 0) playNextFace();

    }
    private void playNextFace() {
        int anim;
        // Maps the head of the queue to a frame animation. Type 1 uses the default, face_hello.
        switch (faceQueue.get(0)) {
            case 2:
                anim = R.drawable.face_goodjob; break;
            case 3:
                anim = R.drawable.face_right; break;
            case 4:
                anim = R.drawable.face_better; break;
            default:
                anim = R.drawable.face_hello;
        }

        faceAnimView.playAnimation(anim, faceAnimListener);
    }
    private FrameAnimationImageView.OnFrameAnimationListener faceAnimListener = new FrameAnimationImageView.OnFrameAnimationListener() {
        @Override
        public void onStart() {
            faceAnimating = true;
            faceAnimView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinish() {
            faceQueue.remove(0);
            if (faceQueue.size() > 0) {
                playNextFace();
            } else {
                faceAnimating = false;
                faceAnimView.setVisibility(View.GONE);
            }
        }
    };

    public void onCanvasVisible(boolean isVisible) {
        if (isVisible) {
            sizeDrawImageView();
        }
    }

    /**
     * Sets drawImageView to 0.618 of drawView's width. It waits until layout has given drawView a
     * non-zero size and applies only once. For example, a 1600 px wide board gives 988 px.
     */
    private void sizeDrawImageView() {
        int width = drawView.getWidth();
        int height = drawView.getHeight();
        if ((width > 0) && (height > 0) && !canvasSized) {
            ViewGroup.LayoutParams p = drawImageView.getLayoutParams();
            p.width = (int)(width * 0.618);
            drawImageView.setLayoutParams(p);
            canvasSized = true;
        }
    }

    private boolean isRingerNotNormal() {
        AudioManager am = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        return ringerMode != AudioManager.RINGER_MODE_NORMAL;
    }

    private String ringModeToString(int ringMode) {

        String s = "ringMode wrong";
        switch (ringMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                s = "RINGER_MODE_NORMAL";
                break;
            case AudioManager.RINGER_MODE_SILENT:
                s = "RINGER_MODE_SILENT";
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                s = "RINGER_MODE_VIBRATE";
                break;
        }
        return s;
    }

    /**
     * Stored as well as forwarded, so a value set before onActivityCreated is still applied there.
     */
    public void setDtpMode(boolean dtpMode) {
        this.dtpMode = dtpMode;
        if (drawView != null) {
            drawView.setDtpMode(this.dtpMode);
        }
    }

    @Override
    public void onLineCompleted(WBProtocolData.WBMessageLineDetail detail) {
        LogUtil.e("SIP", "onLineFinished, workingfragment="+this);
        ((WBBaseCourseActivity) super.getActivity()).sendLine(detail, bgView.getCanvasType());
    }

    @Override
    public void onLineFinished() {
        LogUtil.e("SIP", "notifyTcpLineFinished, workingfragment="+this);
        ((WBBaseCourseActivity) super.getActivity()).sendFlush();
    }

    @Override
    public void onSinglePoint() {
        if (System.currentTimeMillis() - lastToggleTime >= 500L) {
            lastToggleTime = System.currentTimeMillis();
            if (topBar.getVisibility() == View.GONE) {
                revealControls();
            } else {
                hideControls();
            }
            EventBus.getDefault().post(new AutoZoomEvent(true));
            hideReplies();
        }
    }

    private void revealControls() {
        showControls();
    }

    @Override
    public void onBackPressed() {
        LogUtil.e("SIP", "onBackPressed, workingfragment="+this);
        handleExit();
    }

    /**
     * With the bars hidden, back or exit first shows them again. A second press while they show
     * asks the activity to handle leaving, with code 2.
     */
    private void handleExit() {
        if (controlsHidden) {
            showControls();
        } else {
            ((WBBaseCourseActivity) getActivity()).handlePackageRemind(2, null);
        }
    }

    /**
     * Applies only to OneToOne boards with views ready. The tip shows while timing has not started
     * and the room name is set, and is hidden in every other case.
     */
    public void updateChargesTip(String roomName) {
        if (!viewReady || boardType != WBConfig.WhiteBoardType.OneToOne) return;
        if (!timingStarted && !TextUtils.isEmpty(roomName)) {
            chargesTipText.setVisibility(View.VISIBLE);
        } else {
            hideChargesTip();
        }
    }

    /**
     * Saves the "is_show_camera_tip" flag as true the first time it is called with an empty room
     * name on a board other than SubjectTutor.
     */
    private void showCameraTipOnce(String roomName) {
        if (TextUtils.isEmpty(roomName) && boardType != WBConfig.WhiteBoardType.SubjectTutor &&
                !SettingsManager.getInstance().getBoolean("is_show_camera_tip", false)) {
            SettingsManager.getInstance().putBoolean("is_show_camera_tip", true).apply();
        }
    }

    private void hideChargesTip() {
        // Skips the change when views are not ready or the tip is already not visible.
        if (!viewReady || chargesTipText.getVisibility() != View.VISIBLE) return;
        chargesTipText.setVisibility(View.GONE);
    }

    private void ensureStarted() {
        if (!viewReady) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared ImageManager first. The view releases are wrapped in a try so that
        // any exception, including one from a view that was never found, is logged and onDestroy
        // still completes.
        ImageManager.getInstance().release();
        try {
            imageBoardView.releaseImage();
            textBoardView.clearBlocks();
            drawView.releaseBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener cannedRepliesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The ViewStub is inflated and the header added only on the first open. The header is
            // added before setAdapter, which older ListView versions require. Replies come from
            // the activity when it offers them, or else from the resource array. The adapter is
            // created once, so later opens reuse the first list of replies.
            if (!repliesShowing) {
                repliesShowing = true;
                if (repliesList == null) {
                    repliesStub.inflate();
                    repliesList = (ListView) getActivity().findViewById(R.id.whiteboard_replies_lstView);
                    repliesList.addHeaderView(repliesHeaderView);
                }
                List<String> replies = null;
                if(getActivity() instanceof WBBaseCourseActivity) {
                    replies = ((WBBaseCourseActivity)getActivity()).getCannedReplies();
                }
                if (replies == null) {
                    replies = Arrays.asList(getResources().getStringArray(R.array.canned_replies));
                }
                if (repliesAdapter == null) {
                    repliesAdapter = new WhiteboardReplyAdapter(getActivity(), replies);
                    repliesList.setAdapter(repliesAdapter);
                    repliesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // Positions count the header row, so its count is subtracted. For
                            // example, with one header, a tap at position 1 picks reply 0.
                            String item = repliesAdapter.getReply(position - repliesList.getHeaderViewsCount());
                            if(getActivity() instanceof WBBaseCourseActivity) {
                                ((WBBaseCourseActivity) getActivity()).sendReply(item);
                            }
                            hideReplies();
                        }
                    });
                }
                showReplies();
            }
        }
    };

    private void showReplies() {
        if (repliesList != null) {
            // Slides the list in over one second and makes it visible as soon as the animation
            // starts.
            repliesShowAnim.setDuration(1000L);
            repliesShowAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { repliesList.setVisibility(View.VISIBLE); }
                @Override
                public void onAnimationEnd(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            repliesList.startAnimation(repliesShowAnim);
        }
    }

    private void hideReplies() {
        long now = System.currentTimeMillis();
        // Hide requests within 500 ms of the last one are ignored. The list is hidden and
        // repliesShowing cleared only when the animation ends.
        if (now - lastRepliesAnimTime >= 500L) {
            lastRepliesAnimTime = now;
            if (repliesList != null && repliesShowing) {
                repliesHideAnim.setDuration(500L);
                repliesHideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        repliesList.setVisibility(View.GONE);
                        repliesShowing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                repliesList.startAnimation(repliesHideAnim);
            }
        }
    }

    public void setInitTipVisible(boolean visible) {
        // The network tip is hidden while the init tip shows, and setNetworkTipVisible keeps it
        // hidden.
        initTipLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (initTipLayout.getVisibility() == View.VISIBLE) {
            networkTipText.setVisibility(View.GONE);
        }
    }

    public void onSyncFailed() {
        ToastUtil.show("同步课堂数据失败啦！");
        // Shows the init tip again only on booking courses, matching what onActivityCreated did.
        setInitTipVisible(CanvasUtil.isBookingCourse);
    }

    public void onReloadData() {
        restorePageData();
        setInitTipVisible(CanvasUtil.isBookingCourse);
    }

    /**
     * Rebuilds the current page from CanvasUtil's cached snapshot, which must exist for the
     * current page key. It clears strokes and text, then shows the image, texts and lines, and
     * finally the background type.
     */
    public void restorePageData() {
        WBPageData wbPageData = CanvasUtil.getPageData(CanvasUtil.getCurrentPageKey());
        clearDrawings();
        showImageDetail(wbPageData.image);
        drawTexts(wbPageData.texts);
        drawLines(wbPageData.lines);
        applyCanvasType(wbPageData.canvasType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Video comes back on resume only if video is enabled and the user chose to show it.
        // onStop turns it off in every case.
        if (videoEnabled && SettingsManager.getInstance().getBoolean("whiteboard_show_video", false)) {
            AgoraRtcManager.getInstance().enableVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AgoraRtcManager.getInstance().disableVideo();
    }

    public void onPageChanged(int pageIdx) {
    }

    public void onRemoteVideoJoined(int uid, int elapsed, int rotation, int reason) {
        // 如果不是老师的uid，那么直接返回，不做渲染
        if(teacherSurface==null&& videoEnabled && getActivity()instanceof WBBaseCourseActivity&&((WBBaseCourseActivity)getActivity()).isTeacher(String.valueOf(uid))) {
            teacherSurface = RtcEngine.CreateRendererView(getContext().getApplicationContext());
            teacherSurface.setZOrderOnTop(false);
            teacherSurface.setZOrderMediaOverlay(false);
            AgoraRtcManager.getInstance().setupRemoteVideo(new VideoCanvas(teacherSurface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            videoLayout.addView(teacherSurface);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            teacherSurface.setLayoutParams(rllp);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVideoStatus(VideoDisPlayStatus.TEACHER);
                    ToastUtils.showShortToast("当前已切换到老师视频");
                }
            }, 1000);
        }
    }

    public void onVideoOpenFailed() {
        ToastUtils.showShortToast("开启视频失败，请检查权限设置");
        // From now on the student view shows the default icon in place of the camera surface.
        studentVideoBlocked = true;
        setVideoStatus(VideoDisPlayStatus.STUDENT);
    }

    public void onRemoteVideoLeft(int uid, int reason) {
        // When the teacher's stream leaves, the surface is removed and the window goes back to the
        // student view. A later join can then create a new surface.
        if (teacherSurface != null && getActivity() instanceof WBBaseCourseActivity && ((WBBaseCourseActivity) getActivity()).isTeacher(String.valueOf(uid))) {
            videoLayout.removeView(teacherSurface);
            teacherSurface = null;
            setVideoStatus(VideoDisPlayStatus.STUDENT);
        }
    }

    public void onRemoteVideoMuted(int uid, boolean muted) {
        if (teacherSurface != null && getActivity() instanceof WBBaseCourseActivity && ((WBBaseCourseActivity) getActivity()).isTeacher(String.valueOf(uid))) {
            // Unlike onRemoteVideoMuteChanged, this always switches the window to the teacher
            // view.
            teacherVideoMuted = muted;
            setVideoStatus(VideoDisPlayStatus.TEACHER);
        }
    }

    public void onRemoteVideoMuteChanged(int uid, boolean mute) {
        // Stores the mute state in every case but only changes the display when the teacher view
        // is showing. It never switches views.
        if (teacherSurface != null && getActivity() instanceof WBBaseCourseActivity && ((WBBaseCourseActivity) getActivity()).isTeacher(String.valueOf(uid))) {
            // 远端老师的视频是否有效
            teacherVideoMuted = mute;
            if (videoStatus == VideoDisPlayStatus.TEACHER) {
                if (teacherSurface != null) {
                    if (teacherVideoMuted) {
                        teacherSurface.setVisibility(View.GONE);
                        videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_teacher);
                    } else {
                        teacherSurface.setVisibility(View.VISIBLE);
                    }
                } else {
                    videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_teacher);
                }
            }
        }
    }

    private void toggleVideoStatus() {
        // Called on a tap, without dragging, on the video window.
        if (videoStatus == VideoDisPlayStatus.STUDENT) {
            setVideoStatus(VideoDisPlayStatus.TEACHER);
        } else {
            setVideoStatus(VideoDisPlayStatus.STUDENT);
        }
    }

    /**
     * Shows one surface and hides the other. When the chosen side has no usable video, because the
     * student camera failed, the teacher is muted or there is no teacher surface yet, its surface
     * is hidden and videoDefaultIcon gets the matching placeholder.
     */
    private void setVideoStatus(VideoDisPlayStatus status) {
        videoStatus = status;
        if (status == VideoDisPlayStatus.STUDENT) {
            if (studentSurface != null) {
                if (studentVideoBlocked) {
                    studentSurface.setVisibility(View.GONE);
                    videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_student);
                } else {
                    studentSurface.setVisibility(View.VISIBLE);
                }
            }
            if (teacherSurface != null) {
                teacherSurface.setVisibility(View.GONE);
            }
        } else {
            if (studentSurface != null) {
                studentSurface.setVisibility(View.GONE);
            }
            if (teacherSurface != null) {
                if (teacherVideoMuted) {
                    teacherSurface.setVisibility(View.GONE);
                    videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_teacher);
                } else {
                    teacherSurface.setVisibility(View.VISIBLE);
                }
            } else {
                videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_teacher);
            }
        }
    }

    private void setShowVideoPreference(boolean showVideo) {
        videoButton.setSelected(showVideo);
        // The preference is saved before refreshVideoView runs, since that method reads it back.
        SettingsManager.getInstance().putBoolean("whiteboard_show_video", showVideo).apply();
        refreshVideoView();
    }

    private void refreshVideoView() {
        // When showing, the student surface is added and its preview started only the first time,
        // found by tag. With the teacher present, the window switches to the teacher after 200 ms.
        // Otherwise the student surface is shown. When hiding, video is turned off and the window
        // hidden.
        if (SettingsManager.getInstance().getBoolean("whiteboard_show_video", false)) {
            AgoraRtcManager.getInstance().enableVideo();
            videoLayout.setVisibility(View.VISIBLE);
            if(videoLayout.findViewWithTag("student")==null) {
                studentSurface.setVisibility(View.GONE);
                videoLayout.addView(studentSurface);
                AgoraRtcManager.getInstance().setLocalPreview(true, studentSurface, UserInfo.getInstance().getUserId());
            }
            if (teacherInClass) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVideoStatus(VideoDisPlayStatus.TEACHER);
                    }
                }, 200);
            } else {
                studentSurface.setVisibility(View.VISIBLE);
            }
        } else {
            AgoraRtcManager.getInstance().disableVideo();
            videoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw screen coordinates place the window. View-local coordinates only decide whether the
        // touch has moved past faultTolerance.
        int rawX = (int) motionEvent.getRawX(), rawY = (int) motionEvent.getRawY();
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                downX = (int) motionEvent.getX();
                downY = (int) motionEvent.getY();
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                touchOffsetX = rawX - lp1.leftMargin;
                touchOffsetY = rawY - lp1.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                // A touch that never went past the tolerance counts as a tap and swaps the student
                // and teacher views.
                if (!dragged) {
                    toggleVideoStatus();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(motionEvent.getX() - downX) > faultTolerance || Math.abs(motionEvent.getY() - downY) > faultTolerance) {
                    dragged = true;
                    int height = videoLayout.getHeight(), width = videoLayout.getWidth();
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // The window is kept inside the root width and the screen height. For example,
                    // with rootWidth 1920, a window 320 px wide and a new left of 1700, only 220
                    // px would remain, so left becomes 1600.
                    int newLeft = rawX - touchOffsetX;
                    if (newLeft < 0) {
                        newLeft = 0;
                    } else if (rootWidth - newLeft < width) {
                        newLeft = rootWidth - width;
                    }
                    int newTop = rawY - touchOffsetY;
                    if (newTop < 0) {
                        newTop = 0;
                    } else if (LeshangxueApplication.screenHeight - newTop < height) {
                        newTop = LeshangxueApplication.screenHeight - height;
                    }
                    lp2.leftMargin = newLeft;
                    lp2.topMargin = newTop;
                    view.setLayoutParams(lp2);
                }
                break;
        }
        rootLayout.invalidate();
        // Returning true takes the whole gesture, so the window receives the later MOVE and UP
        // events.
        return true;
    }

    /**
     * A null list hides the member strip. As a student, the strip is hidden while the class is
     * "busy", and teachers and students are left out. As a parent, at least one member besides
     * themselves is needed. Any other role has the strip hidden, as for a null list.
     */
    public void updateRoles(List<WBProtocolData.Role> roles) {
        if(roles==null) {
            otherGroupLayout.setVisibility(View.GONE);
        }else {
            List<WBProtocolData.Role> roleList;
            if("STUDENT".equalsIgnoreCase(connectInfo.ownInfo.role)) {
                if("busy".equalsIgnoreCase(classStatus)) {
                    otherGroupLayout.setVisibility(View.GONE);
                    return;
                }
                roleList = new ArrayList<>();
                for(WBProtocolData.Role role:roles) {
                    if(!"TEACHER".equalsIgnoreCase(role.role)&&!"STUDENT".equalsIgnoreCase(role.role)) {
                        roleList.add(role);
                    }
                }
                if(roleList.size()==0) {
                    otherGroupLayout.setVisibility(View.GONE);
                    return;
                }
            }else if("PARENTS".equalsIgnoreCase(connectInfo.ownInfo.role)){
                // The list is taken to include the parent, so at least two entries are needed.
                if(roles.size()-1<=0) {//除去家长
                    otherGroupLayout.setVisibility(View.GONE);
                    return;
                }else {
                    // Parents get the full list. Their own entry is skipped in the loop below by
                    // user id.
                    roleList = roles;
                }
            }else {
                otherGroupLayout.setVisibility(View.GONE);
                return;
            }
            otherGroupLayout.setVisibility(View.VISIBLE);
            // The strip is rebuilt from scratch on each call, so members who left do not remain.
            onlineMembersLayout.removeAllViews();
            // 显示
            for(WBProtocolData.Role role : roleList) {
                // The user's own entry is never shown.
                if(connectInfo!=null && !String.valueOf(connectInfo.ownInfo.userId).equalsIgnoreCase(role.user_id)) {
                    LinearLayout roleLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_whiteboard_online,null);
                    TextView roleView = (TextView) roleLayout.findViewById(R.id.item_online);
                    roleView.setText(roleLabel(role.role));
                    onlineMembersLayout.addView(roleLayout);
                }
            }
        }
    }

    private String roleLabel(String roleType) {
        if("STUDENT".equalsIgnoreCase(roleType)) {
            return "学生";
        }
        if("TEACHER".equalsIgnoreCase(roleType)) {
            return "老师";
        }
        if("PARENTS".equalsIgnoreCase(roleType)) {
            return "家长";
        }
        if("PLANNER".equalsIgnoreCase(roleType)) {
            return "咨询师";
        }
        if("MANAGER".equalsIgnoreCase(roleType)) {
            return "学管师";
        }
        // Unknown role types still get a label, with the raw type after a fixed prefix.
        return "权限："+roleType;
    }

    public void refreshOnlineState() {
        // Returns early when the views or connect info are not ready. Parents have the microphone
        // muted unless classStatus is "free". Roles are read from CanvasUtil's shared list, not
        // from the roles field.
        if(otherGroupLayout!=null&&connectInfo!=null) {
            if("PARENTS".equalsIgnoreCase(connectInfo.ownInfo.role)) {
                AgoraRtcManager.getInstance().muteLocalAudio(!"free".equalsIgnoreCase(classStatus));
                updateSpeakButton();
            }
            updateRoles(CanvasUtil.getRoles());
        }
    }

    private void updateSpeakButton() {
        // Only the "free" status selects the button and shows the talk label. Any other status, or
        // null, clears it.
        if("free".equalsIgnoreCase(classStatus)) {
            speakButton.setSelected(true);
            speakButton.setText("当前可进行语音通话");
        }else {
            speakButton.setSelected(false);
            speakButton.setText("   ");
        }
    }

    public void setNetworkTipVisible(boolean visible) {
        // The reconnect and init overlays take priority. While either is visible the network tip
        // stays hidden, whatever value is passed.
        if(reconnectLayout.getVisibility()==View.VISIBLE||initTipLayout.getVisibility()==View.VISIBLE) {
            networkTipText.setVisibility(View.GONE);
        }else {
            networkTipText.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void onImageRequested(WBProtocolData.WBMessageImageDetail detail) {

    }

    @Override
    public void onImageLoaded(final WBProtocolData.WBMessageImageDetail detail, final Bitmap bitmap) {
        // The bitmap may arrive off the main thread, so it is set through runOnUiThread. Results
        // that arrive after the fragment is detached are dropped.
        if(getActivity()==null||imageBoardView==null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageBoardView.setImage(detail,bitmap);
            }
        });
    }

    public void toggleEyeCare() {
        // Toggles the eye-care overlay, showing a toast only when it turns on. The button's
        // selected state then follows the overlay's visibility.
        if (eyeCareLayout.getVisibility() == View.VISIBLE) {
            eyeCareLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(getActivity(),"护眼模式已开启",Toast.LENGTH_SHORT).show();
            eyeCareLayout.setVisibility(View.VISIBLE);
        }
        eyeCareButton.setSelected(eyeCareLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * The two contents the video window can show, switched by setVideoStatus.
     */
    enum VideoDisPlayStatus {
        STUDENT,
        TEACHER
    }
}
