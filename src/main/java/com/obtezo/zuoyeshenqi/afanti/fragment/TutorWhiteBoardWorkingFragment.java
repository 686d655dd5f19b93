/*
 * Runs the working screen of a whiteboard tutoring classroom. In onActivityCreated it binds the
 * toolbar, canvas, tip and video views, which all belong to the activity's hierarchy. After that
 * it renders drawing, text, image, timing, role and RTC video events that the hosting activity
 * pushes in, and it sends lines drawn locally back to that activity. Several setters are read
 * during onActivityCreated, so values set before then shape the first layout: setCanvasSize,
 * setRoles, setClassroomStatus, setInteractive and setDtpMode. The viewReady flag lets early
 * timing and tip events be stored and replayed once the views exist. The lastInteractionMillis
 * field drives checkAutoHide into zoom mode, and videoStatus decides which of the student and
 * teacher video surfaces is shown.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TutorWhiteBoardBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WBBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FrameAnimationImageView;
import com.obtezo.zuoyeshenqi.afanti.view.TutorWhiteBoardView;
import com.obtezo.zuoyeshenqi.afanti.view.WhiteBoardImageView;
import com.obtezo.zuoyeshenqi.afanti.view.WhiteBoardTextView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardPageData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.Role;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageImageDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageLineDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageRect;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageTextDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel.WhiteBoardType;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ToastUtils;
import unnamed.WhiteBoardBaseFragment;
import unnamed.AppLog;
import unnamed.WhiteBoardImageDownloader;
import unnamed.AppPreferences;
import unnamed.SimpleDialog;
import unnamed.StatisticsReporter;
import unnamed.ToastUtils2;
import unnamed.AgoraRtcManager;
import unnamed.WhiteBoardDataManager;
import unnamed.WhiteboardReplyAdapter;

/**
 * Serves as the touch listener for the floating video layout, the image downloader's callback
 * (registered in onActivityCreated) and the draw view's line listener (set with
 * setLineFinishedListener).
 */
public class TutorWhiteBoardWorkingFragment extends WhiteBoardBaseFragment
        implements OnTouchListener, WhiteBoardImageDownloader.Callback,
		TutorWhiteBoardView.LineFinishedListener {
    /**
     * Reset on ACTION_DOWN and set once a move passes touchSlop. On ACTION_UP it separates a tap,
     * which swaps the shown video, from a drag, which only moves the layout.
     */
    private boolean dragMoved;     // 拖动标志
    /**
     * Used by checkAutoHide. On first entry, before timing starts, a 10000 ms wait applies
     * instead.
     */
    private static final int DEFAULT_HIDE_DELAY_MS = 5000;
    private RelativeLayout otherGroupLayout;
    /**
     * Wall-clock millis passed to startTiming. Elapsed time is timeOffsetMillis + (now -
     * startTimeMillis).
     */
    private long startTimeMillis;                           // 计时开始

    private LinearLayout onlineMembersLayout;

    /**
     * Compared case-insensitively with "free" and "busy". "free" unmutes local audio for
     * non-interactive or parent users, and "busy" hides the member list for students. A null
     * status matches neither.
     */
    private String classroomStatus;

    private List<Role> roles;
    /**
     * Read from the WBBaseActivity in onActivityCreated. Until then updateOnlineMembers and
     * refreshRoleLayout return early.
     */
    private WhiteBoardConnectInfo connectInfo;

    private LinearLayout toolsLayout;
    private ImageButton videoToggleButton;


    private View repliesHeaderView;
    private FrameAnimationImageView faceAnimationView;

    /**
     * Time of the last accepted onSingleTap. Taps within 500 ms of it are ignored, so one tap
     * can't both hide and show the bars.
     */
    private long lastToggleMillis;
    private LinearLayout bottomBar;

    private TextView networkTipText;
    // for drag of sip video layout
    private int dragOffsetX;
    // 老师未进入课堂时显示的提示
    private TextView noTeacherTipText;

    /**
     * True while zoom mode hides the top and bottom bars. leaveClassroom checks it so that a back
     * press first brings the bars back.
     */
    private boolean toolbarsHidden;
    /**
     * Only given a click listener in non-interactive mode. There a tap on it toggles the bars
     * through onSingleTap.
     */
    private RelativeLayout parentsZoomLayout;


    /**
     * The instance is logged so the SIP log lines, which also print this, can be tied to one
     * fragment.
     */
    public TutorWhiteBoardWorkingFragment() {
        AppLog.logError("SIP", "workingfragment()=" + this);
    }
    /**
     * Only stored here. applyCanvasSize uses it in onActivityCreated: 800 x 600 gives a content
     * layout of 800 x 600 centred in its parent, and a zero in either value makes it fill the
     * parent.
     */
    public void setCanvasSize(float canvasWidth, float canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The child views are looked up later through
        // the activity in onActivityCreated.
        return inflater.inflate(R.layout.fragment_tutor_wb_working, container, false);
    }


    protected WhiteBoardTextView drawTextView;

    /**
     * Read in onActivityCreated (tools, pen state, video prompt), onResume, setTeacherPresent,
     * onFirstRemoteVideoDecoded and showToolbarTip. A change after setup only affects those later
     * paths.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * When greater than zero, refreshTimeText freezes the clock at this time and appends the
     * paused suffix. Zero means running.
     */
    public void setPauseTime(long pauseTime) {
        this.pauseTimeMillis = pauseTime;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }


    public void setClassroomStatus(String classroomStatus) {
        this.classroomStatus = classroomStatus;
    }

    public String getClassroomStatus() {
        return classroomStatus;
    }


    /**
     * SubjectTutor sessions ignore timing completely. The UI refresh is only posted when timing
     * was not already started and the views are ready. The fields below are still written in every
     * other case, so a repeated call moves the start time.
     */
    public void startTiming(long millisFromZero, final boolean tipAsked) {
        if (selectedType == WhiteBoardType.SubjectTutor) return;

        if (!timingStarted) {
            // 开始计时
            if (super.getActivity() != null) {
                if (viewReady) {
                    super.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exitZoomMode();
                            refreshTimeText();
                            hideChargesTip();
                            if (tipAsked) {
                                ToastUtils2.showLong("辅导开始计时");
                            }
                        }
                    });
                }
            }
        }
        // Kept even when the views aren't bound yet: onActivityCreated checks timingStarted and
        // refreshes the time text then.
        timingStarted = true;
        startTimeMillis = millisFromZero;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending teacher-status retry so it doesn't keep re-posting itself every second
        // while the fragment is paused.
        uiHandler.removeCallbacks(teacherStatusRunnable);
    }

    /**
     * Stores the warning length and its start time. refreshTimeText derives the countdown from
     * these on each call. With the view ready, it also leaves zoom mode and shows a toast.
     */
    public void startWarning(int seconds) {
        if (selectedType == WhiteBoardType.SubjectTutor) return;

        this.warningSeconds = seconds;
        warningStarted = true;
        warningStartMillis = System.currentTimeMillis();
        if (viewReady) {
            super.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitZoomMode();
                    hideChargesTip();
                    refreshTimeText();
                    ToastUtils2.showLong("您即将欠费，辅导还剩"
                            + TutorWhiteBoardWorkingFragment.this.warningSeconds
                            + "秒");
                }
            });
        }
    }

    private long warningStartMillis;

    private ListView repliesListView;
    private WhiteboardReplyAdapter repliesAdapter;

    /**
     * Priority is warning, then timing, then not started. Warning example: warningSeconds 30 with
     * 12.4 s elapsed gives remainMillis 17600, and (17600 + 500) / 1000 = 18 s, rounded to the
     * nearest second and clamped at zero. Timing example: offset 60000, start 1000000 and now
     * 1125000 give 185000 ms, shown as "03:05".
     */
    public void refreshTimeText() {
        if (!viewReady || selectedType == WhiteBoardType.SubjectTutor) return;

        if (warningStarted) {
            long remainMillis = warningSeconds * 1000 - (System.currentTimeMillis() - warningStartMillis);
            long secsRemain = (remainMillis + 500) / 1000;
            if (secsRemain < 0) secsRemain = 0;

            timeText.setText(pauseTimeMillis > 0
                    ? "您即将欠费，辅导还剩" + secsRemain + "秒" + " (已暂停)"
                    : "您即将欠费，辅导还剩" + secsRemain + "秒");

            // The selected state is set for every warning. In timing mode it is set only while
            // paused.
            timeText.setSelected(true);
        } else if (timingStarted) {
            long timeNow = pauseTimeMillis > 0 ? pauseTimeMillis : System.currentTimeMillis();
            long timeMillis = timeOffsetMillis + (timeNow - this.startTimeMillis);
            timeText.setText(pauseTimeMillis > 0
                    ? formatDuration(timeMillis) + " (已暂停)"
                    : formatDuration(timeMillis));

            timeText.setSelected(pauseTimeMillis > 0);
        } else {
            // BookingCourse keeps whatever text the time view already holds.
            if (selectedType != WhiteBoardType.BookingCourse) {
                timeText.setText("未开始计时");
            }

            timeText.setSelected(false);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity's hierarchy rather than the fragment's root view.
        contentLayout = (RelativeLayout) super.getActivity().findViewById(R.id.wb_content_layout);
        videoDefaultIcon = (ImageView) super.getActivity().findViewById(R.id.iv_video_default_icon);
        videoToggleButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_video);
        rootLayout = (RelativeLayout) super.getActivity().findViewById(R.id.rl_root);
        videoLayout = (RelativeLayout) super.getActivity().findViewById(R.id.rl_video);
        otherGroupLayout = (RelativeLayout) super.getActivity().findViewById(R.id.group_other_layout);
        toolsLayout = (LinearLayout) super.getActivity().findViewById(R.id.wb_tools_layout);
        zoomInButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_zoom_in);
        zoomOutButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_zoom_out);
        photoButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_photo);
        cannedRepliesButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_canned_replies);
        speakButton = (TextView) super.getActivity().findViewById(R.id.wb_btn_speak);
        penButton = (ImageButton) super.getActivity().findViewById(R.id.wb_btn_pen);
        topBar = (RelativeLayout) super.getActivity().findViewById(R.id.wb_top_bar);
        bottomBar = (LinearLayout) super.getActivity().findViewById(R.id.wb_bottom_bar);
        timeText = (TextView) super.getActivity().findViewById(R.id.wb_tv_time);
        drawView = (TutorWhiteBoardView) super.getActivity().findViewById(R.id.wb_draw_view);
        drawImageLayer = (ImageView) super.getActivity().findViewById(R.id.wb_draw_imageview);
        titleText = (TextView) super.getActivity().findViewById(R.id.wb_working_title_tv);
        drawImageView = (WhiteBoardImageView) super.getActivity().findViewById(R.id.wb_image_view);
        drawTextView = (WhiteBoardTextView) super.getActivity().findViewById(R.id.wb_text_view);
        repliesViewStub = (ViewStub) super.getActivity().findViewById(R.id.whiteboard_replies_layout);
        // Inflated with no parent. It is added as the replies list header the first time the
        // replies open.
        repliesHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.item_replies_header_layout, null);
        onlineMembersLayout = (LinearLayout) super.getActivity().findViewById(R.id.wb_online_rembers);
        networkTipText = (TextView) super.getActivity().findViewById(R.id.wb_too_bad_network);
        chargesTipText = (TextView) super.getActivity().findViewById(R.id.wb_bottom_charges_tip);
        toolbarTipText = (TextView) super.getActivity().findViewById(R.id.wb_bottom_toolbar_tip);
        noTeacherTipText = (TextView) super.getActivity().findViewById(R.id.tv_no_teacher_tip);
        faceAnimationView = (FrameAnimationImageView) getActivity().findViewById(R.id.iv_face);
        reconnectLayout = (RelativeLayout) super.getActivity().findViewById(R.id.wb_reconnectlayout);
        // 拦截重连层下的触摸事件
        reconnectLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        initTipLayout = (RelativeLayout) super.getActivity().findViewById(R.id.wb_init_tip);
        // On Android, setting even a null click listener makes a view clickable. The init tip and
        // both bars therefore swallow taps instead of passing them to the board beneath.
        initTipLayout.setOnClickListener(null);
        topBar.setOnClickListener(null);
        bottomBar.setOnClickListener(null);

        parentsZoomLayout = (RelativeLayout) getActivity().findViewById(R.id.wb_parenets_zoom);
        // The static sync flag starts true only for BookingCourse. The init tip shows while it is
        // true, and onSyncDataError and onSyncDataSuccess re-read it to decide whether the tip
        // stays.
        WhiteBoardDataManager.isSyncing = (selectedType == WhiteBoardType.BookingCourse);
        setInitTipVisible(WhiteBoardDataManager.isSyncing);
        // Enables the longer first auto-hide delay in checkAutoHide. A manual zoom or the first
        // auto-hide clears it.
        initialAutoHide = true;

        toolbarsHidden = false;
        Activity activity = super.getActivity();
        connectInfo = ((WBBaseActivity) activity).getConnectInfo();
        titleText.setText(connectInfo.teacherInfo.getDisplayName());

        drawView.setLineFinishedListener(this);
        // Pushes any dtp mode set before the views existed, because setDtpMode skips drawView
        // while it is null.
        drawView.setDtpMode(dtpMode);

        zoomInButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                StatisticsReporter.log("wb_zoom_in_click");
                // A manual zoom cancels the longer first-entry auto-hide wait.
                initialAutoHide = false;
                enterZoomMode();
                hideToolbarTip();
            }
        });

        videoToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored video preference. setVideoEnabled persists the new value and
                // applies it.
                if (AppPreferences.getInstance().getBoolean("whiteboard_show_video", false)) {
                    setVideoEnabled(false);
                } else {
                    setVideoEnabled(true);
                }
            }
        });

        zoomOutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                StatisticsReporter.log("wb_zoom_out_click");
                exitZoomMode();
            }
        });

        penButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Counts as user interaction, restarting the auto-hide countdown. The pen's
                // selected state is the single source for whether touch drawing is on.
                lastInteractionMillis = System.currentTimeMillis();
                penButton.setSelected(!penButton.isSelected());
                drawView.setTouchDrawEnable(penButton.isSelected());

                if (penButton.isSelected()) {
                    StatisticsReporter.log("wb_paint_open");
                } else {
                    StatisticsReporter.log("wb_paint_close");
                }
            }
        });

        photoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsReporter.log("wb_take_photo_click");
                takePhoto();
            }
        });

        cannedRepliesButton.setOnClickListener(cannedRepliesClickListener);

        ImageView backButton = (ImageView) super.getActivity().findViewById(R.id.wb_back_btn);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                StatisticsReporter.log("wb_classroom_out_click");
                lastInteractionMillis = System.currentTimeMillis();
                leaveClassroom();
            }
        });

        // Set only after every listener is attached. From here on startTiming, startWarning, zoom
        // and tip methods touch the views.
        lastInteractionMillis = System.currentTimeMillis();
        viewReady = true;
        // Replays timing or warning events that arrived before the views were bound.
        if (timingStarted || warningStarted) {
            exitZoomMode();
            refreshTimeText();
        }

        String tutorId = String.valueOf(((WBBaseActivity) activity).getConnectInfo()
                .tutorInfo.tutorRecordId);

        updateChargesTip(tutorId);

        markCameraTipShown(tutorId);
        showToolbarTip(tutorId);


        // The "no teacher" tip exists only for SubjectTutor and BookingCourse. BookingCourse also
        // replaces its text with a waiting message.
        if (selectedType == WhiteBoardType.SubjectTutor || selectedType == WhiteBoardType.BookingCourse) {
            if (teacherPresent) {
                noTeacherTipText.setVisibility(View.GONE);
            } else {
                noTeacherTipText.setVisibility(View.VISIBLE);
            }

            if (selectedType == WhiteBoardType.BookingCourse) {
                noTeacherTipText.setText("老师暂未进入课堂,耐心等待哦~");
            }
        } else {
            noTeacherTipText.setVisibility(View.GONE);
        }


        // The local renderer is created from the application context and bound to the current
        // user's id. Its "student" tag lets applyVideoVisibility tell whether it was already added
        // to videoLayout.
        studentVideoView = RtcEngine.CreateRendererView(getContext().getApplicationContext());
        AgoraRtcManager.getInstance().setupLocalVideo(new VideoCanvas(studentVideoView, VideoCanvas.RENDER_MODE_HIDDEN, UserInfo.getInstance().getUserId()));
        // Both z-order flags are false, so the surface is not layered above the window or other
        // media surfaces.
        studentVideoView.setZOrderOnTop(false);
        studentVideoView.setZOrderMediaOverlay(false);
        studentVideoView.setTag("student");
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        studentVideoView.setLayoutParams(lp);

        // Runs its body once on the first pre-draw, when the root is measured. It pins the video
        // layout to the top-right: a 1920 px root and a 320 px video width give leftMargin 1600.
        // containerWidth also bounds horizontal drags in onTouch. Returning true lets the frame
        // draw.
        rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!layoutApplied) {
                    containerWidth = rootLayout.getMeasuredWidth();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
                    lp.leftMargin = containerWidth - (int) getResources().getDimension(R.dimen.wb_video_body_width);
                    lp.topMargin = 0;
                    videoLayout.setLayoutParams(lp);
                    layoutApplied = true;
                }

                return true;
            }
        });

        // Starts on the local camera view. A decoded teacher stream or teacher presence switches
        // it later.
        setVideoStatus(VideoDisPlayStatus.STUDENT);
        // Movement beyond this distance on either axis turns a touch on the video layout into a
        // drag.
        touchSlop = getResources().getDimension(R.dimen.wb_video_fault_tolerance_size);
        videoLayout.setOnTouchListener(this);

        // The prompt flag is written before the dialog shows, so the question appears at most once
        // whichever button is chosen. Video stays hidden until a button sets it. Later launches
        // just apply the stored preference.
        if (interactive) {
            //判断是不是第一次打开视频通话
            if (AppPreferences.getInstance().getBoolean("whiteboard_show_video_dialog", true)) {
                videoLayout.setVisibility(View.GONE);
                AppPreferences.getInstance().putBoolean("whiteboard_show_video_dialog", false).applyChanges();
                SimpleDialog dialog = new SimpleDialog(getActivity());
                dialog.setTitle("开启课程视频");
                dialog.setMessage("你可以看到老师，老师也可以看到你");
                dialog.setPositiveButton("开启", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        setVideoEnabled(true);
                    }
                });
                dialog.setNegativeButton("不开启", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        setVideoEnabled(false);
                    }
                });
                dialog.createDialog(false).show();
            } else {
                applyVideoVisibility();
            }

        }

        // Interactive users get the tool bar with the pen already on. Others can't draw, and they
        // see the speak indicator instead.
        if (interactive) {
            // Show tools
            toolsLayout.setVisibility(View.VISIBLE);
            penButton.setSelected(true);
        } else {
            toolsLayout.setVisibility(View.GONE);
            penButton.setSelected(false);
            drawView.setTouchDrawEnable(false);

            speakButton.setVisibility(View.VISIBLE);
            // Local audio stays muted unless classroomStatus is "free". A null status also mutes,
            // since the comparison is made on the literal.
            AgoraRtcManager.getInstance().muteLocalAudio("free".equalsIgnoreCase(classroomStatus) ? false : true);

            updateVoiceStatus();

            // Non-interactive users have no zoom buttons, so a tap here toggles the bars.
            parentsZoomLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSingleTap();
                }
            });
        }

        // First shows the roles from setRoles. refreshRoleLayout then redraws with the roles held
        // by WhiteBoardDataManager.
        updateOnlineMembers(roles);

        refreshRoleLayout();
        applyCanvasSize();
        // Downloads started by drawImageFromSource report back through onImageLoaded. onDestroy
        // resets the downloader.
        WhiteBoardImageDownloader.getInstance().setListener(this);
        boolean isVideo = AppPreferences.getInstance().getBoolean("whiteboard_show_video", false);
        videoToggleButton.setSelected(isVideo);
    }

    /**
     * Zero in either stored dimension means no fixed canvas size. The -1 passed to addRule is
     * RelativeLayout's TRUE value for the centring rule.
     */
    private void applyCanvasSize() {
        if (canvasHeight == 0 || canvasWidth == 0) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentLayout.setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) canvasWidth, (int) canvasHeight);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            contentLayout.setLayoutParams(lp);
        }
    }

    /**
     * Only allowed while the teacher is in the room. Video is disabled first. After a 500 ms delay
     * the activity switches to image mode and launches CameraActivity, and the activity itself
     * receives the result for request code 196.
     */
    private synchronized void takePhoto() {
        if (teacherPresent) {
            AgoraRtcManager.getInstance().disableVideo();
            // A Handler created here posts to the calling thread's looper. The runnable touches
            // the activity, so this expects a call from the UI click handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof TutorWhiteBoardBaseActivity) {
                        ((TutorWhiteBoardBaseActivity) getActivity()).setImageMode(true);
                    }
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    intent.putExtra("FROM_WHERE", 11);
                    getActivity().startActivityForResult(intent, 196);
                }
            }, 500);

        } else {
            ToastUtils2.showShort("老师进入课堂，才可上传图片");
        }

    }

    /**
     * Added to the elapsed time in refreshTimeText, so time already spent before startTimeMillis
     * still counts.
     */
    public void setTimeOffset(long timeOffsetMillis) {
        this.timeOffsetMillis = timeOffsetMillis;
    }

    /**
     * Before the views are bound the value is stored and retried every second through
     * teacherStatusRunnable, until noTeacherTipText exists or onPause cancels the retry. Video
     * switches to the teacher on arrival and back to the student on departure, but only if video
     * is enabled and the user is interactive.
     */
    public void setTeacherPresent(boolean teacherPresent) {
        this.teacherPresent = teacherPresent;
        if (noTeacherTipText != null) {
            noTeacherTipText.setVisibility(teacherPresent ? View.GONE : View.VISIBLE);
            if (videoDefaultIcon != null && AppPreferences.getInstance().getBoolean("whiteboard_show_video", false)&&interactive) {
                if (teacherPresent){
                    setVideoStatus(VideoDisPlayStatus.TEACHER);
                }else{
                    setVideoStatus(VideoDisPlayStatus.STUDENT);
                }
            }
        } else {
            // 视图尚未初始化，稍后重试
            uiHandler.postDelayed(teacherStatusRunnable, 1000);
        }


    }

    // Hide toolbars in full screen mode
    private void enterZoomMode() {
        // A no-op before the views are bound, so early timer or auto-hide calls can't hit null
        // views.
        if (viewReady) {
            zoomOutButton.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            toolbarsHidden = true;
        }
    }

    /**
     * Also resets lastInteractionMillis, so the bars get a full auto-hide delay before
     * checkAutoHide hides them again.
     */
    public void exitZoomMode() {
        if (viewReady) {
            lastInteractionMillis = System.currentTimeMillis();
            zoomOutButton.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            toolbarsHidden = false;
        }
    }

    /**
     * The reconnect layer replaces the network tip. setNetworkTipVisible also keeps the tip hidden
     * while this layer is visible.
     */
    public void showReconnect() {
        reconnectLayout.setVisibility(View.VISIBLE);
        if (reconnectLayout.getVisibility() == View.VISIBLE) {
            networkTipText.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE is enough here, because setNetworkTipVisible only checks for VISIBLE.
     */
    public void hideReconnect() {
        reconnectLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The caller supplies the current time. Last interaction at 1000 and now at 7000 gives 6000 ≥
     * 5000, so the bars hide. On first entry before timing starts, 10000 ms must pass.
     */
    public void checkAutoHide(long now) {
        if (!toolbarsHidden) {
            // 刚进入课堂且未开始计时时，自动隐藏的等待时间更长
            int autoHideMillis = DEFAULT_HIDE_DELAY_MS;
            if (initialAutoHide && !timingStarted) {
                autoHideMillis = 10000;
            }
            if (now - lastInteractionMillis >= autoHideMillis) {
                enterZoomMode();
                initialAutoHide = false;
                hideToolbarTip();
            }
        }
    }

    /**
     * Whole seconds only, with hours shown only when non-zero: 185000 gives "03:05" and 3725000
     * gives "1:02:05".
     */
    private String formatDuration(long millis) {
        long secsRemain = millis / 1000;
        long hours = secsRemain / 3600;
        secsRemain %= 3600;
        long minutes = secsRemain / 60;
        long seconds = secsRemain % 60;
        if (hours == 0) {
            return String.format("%02d:%02d", minutes, seconds);
        } else {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
    }



    /**
     * Changes the voice-call stream volume one step and shows the system volume UI. Does nothing
     * without an attached activity.
     */
    private void adjustVolume(boolean increase) {
        if (getActivity() != null) {
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        increase ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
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
     * Maps the three AudioManager ringer constants to their names. Any other value gives "ringMode
     * wrong".
     */
    private String ringerModeName(int ringerMode) {
        String result;
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                result = "RINGER_MODE_NORMAL";
                break;
            case AudioManager.RINGER_MODE_SILENT:
                result = "RINGER_MODE_SILENT";
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                result = "RINGER_MODE_VIBRATE";
                break;
            default:
                result = "ringMode wrong";
                break;
        }
        return result;
    }

    /**
     * Lines that arrive before the draw view is bound are dropped, not queued.
     */
    public void drawLine(WBMessageLineDetail line) {
        AppLog.logError("SIP", "drawline workingfragment()=" + this);
        if (drawView != null) {
            drawView.drawLine(line);
        }
    }

    public void drawLines(List<WBMessageLineDetail> lines) {
        AppLog.logError("SIP", "drawWbLines workingfragment()=" + this);
        if (drawView != null) {
            drawView.drawLines(lines);
        }
    }

    /**
     * Texts are dropped when the fragment is detached or the text view is not bound yet.
     */
    public void drawText(WBMessageTextDetail text) {
        AppLog.logError("SIP", "drawText workingfragment()=" + this);
        if (getActivity() == null || drawTextView == null) return;

        drawTextView.addText(text);
    }

    public void drawTexts(List<WBMessageTextDetail> texts) {
        AppLog.logError("SIP", "drawWbTexts workingfragment()=" + this);
        if (getActivity() == null || drawTextView == null) return;

        drawTextView.addTexts(texts );

    }

    /**
     * Only records the URL as a web image. Nothing is drawn until drawOrigImage is called.
     */
    public void setWebOrigImage(String url) {
        AppLog.logError("SIP", "@@@ setOrigImage, frgement=" + this + ", url = " + url);
        setOrigImageSource(url, true);
    }

    public void setOrigImageSource(String url, boolean isWebImage) {
        AppLog.logError("SIP", "@@@ setOrigImage#2, frgement=" + this
                + ", url = " + url
                + ", isWebImage=" + isWebImage);

        this.origImageUrl = url;
        this.origImageIsWeb = isWebImage;
    }

    private String origImageUrl;
    private boolean origImageIsWeb;

    /**
     * Draws the stored source image in a rect at the origin, 0.618 of the screen width wide and
     * the full screen height tall. A 1080 x 1920 screen gives 667.44 x 1920. A null or empty URL,
     * or a detached fragment, draws nothing.
     */
    public void drawOrigImage() {
        AppLog.logError("SIP", "@@@ drawOrigImage, frgement=" + this
                + ", url = " + origImageUrl);
        if (origImageUrl == null || origImageUrl.length() <= 0) return;
        if (getActivity() == null) return;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float maxWidth = (float) (metrics.widthPixels * 0.618 + 0.0f);
        float maxHeight = (float) (metrics.heightPixels + 0.0f);

        WBMessageRect rect = new WBMessageRect(0, 0, maxWidth, maxHeight);
        AppLog.logError("SIP", "orig image rect=" + rect);
        drawImageFromSource(new WBMessageImageDetail("QuestionImage", origImageUrl, rect, 0.0f), origImageIsWeb);
    }

    /**
     * A null detail or empty URL clears the image layer. Any other image is treated as a web
     * image.
     */
    public void drawImage(WBMessageImageDetail img) {
        if (img == null || TextUtils.isEmpty(img.url)) {
            drawImageView.clearImage();
            return;
        }

        drawImageFromSource(img, true);
    }

    /**
     * Web images load asynchronously through the downloader and arrive in onImageLoaded. Local
     * paths are decoded on the calling thread, and a failed decode passes a null bitmap straight
     * to setImage.
     */
    public void drawImageFromSource(WBMessageImageDetail img, boolean isWebImage) {
        AppLog.logError("SIP", "drawImage workingfragment()=" + this
                + ", url=" + img.url + ", rect = " + img.rect);
        if (getActivity() == null || drawImageView == null) return;

        if (isWebImage) {
            WhiteBoardImageDownloader.getInstance().load(img);
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(img.url);
            drawImageView.setImage(img, bitmap);
        }
    }

    /**
     * Has no null checks, so it must only run after onActivityCreated has bound the views.
     */
    public void clearBoards() {
        drawView.clearScreen();
        drawTextView.clearAll();
    }

    /**
     * Only faces 1 to 4 are queued. The head of faceQueue is the face playing now, so playback
     * starts only when nothing is animating and the end callback plays the rest in order.
     */
    public void enqueueFace(int face) {
        if (face <= 4 && face > 0) {
            faceQueue.add(face);
            if (!faceAnimating && faceQueue.size() > 0) {
                showNextFace();
            }
        }

    }


    /**
     * Start marks the animation busy and shows the view. End removes the finished head and either
     * plays the next face or hides the view once the queue is empty.
     */
    private FrameAnimationImageView.AnimationCallback faceAnimationListener = new FrameAnimationImageView.AnimationCallback() {
        @Override
        public void onAnimationStart() {
            TutorWhiteBoardWorkingFragment.this.faceAnimating = true;
            faceAnimationView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd() {
            faceQueue.remove(0);
            if (faceQueue.size() > 0) {
                showNextFace();
            } else {
                TutorWhiteBoardWorkingFragment.this.faceAnimating = false;
                faceAnimationView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Plays the face at the queue head without removing it. Values 1 and any unmapped value show
     * the hello face.
     */
    private void showNextFace() {
        int resId;
        switch (faceQueue.get(0)) {
            case 2:
                resId = R.drawable.face_goodjob;
                break;
            case 3:
                resId = R.drawable.face_right;
                break;
            case 4:
                resId = R.drawable.face_better;
                break;
            case 1:
            default:
                resId = R.drawable.face_hello;
        }
        faceAnimationView.play(resId, faceAnimationListener);
    }

    /**
     * The image layer is only sized once the canvas reports that it is ready now.
     */
    public void onCanvasReady(boolean readyNow) {
        if (readyNow) {
            adjustDrawImageWidth();
        }
    }

    /**
     * Sizes the image layer once, and only after the draw view has been measured: a draw view 1000
     * px wide gives a layer 618 px wide. canvasSized stops any later resize.
     */
    private void adjustDrawImageWidth() {
        int drawViewWidth = drawView.getWidth();
        int drawViewHeight = drawView.getHeight();

        if (drawViewWidth > 0 && drawViewHeight > 0 && !canvasSized) {
            // draw imageview 的宽为drawView的0.618
            ViewGroup.LayoutParams imageLP = drawImageLayer.getLayoutParams();
            imageLP.width = (int) (drawViewWidth * 0.618);
            drawImageLayer.setLayoutParams(imageLP);

            canvasSized = true;
        }
    }

    /**
     * Vibrate also counts as silent, since anything other than RINGER_MODE_NORMAL returns true.
     * Needs an attached activity.
     */
    private boolean isRingerSilent() {
        Activity activity = getActivity();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        return ringerMode != AudioManager.RINGER_MODE_NORMAL;
    }

    private RelativeLayout videoLayout;

    private ImageView drawImageLayer;


    private RelativeLayout topBar;

    private TextView timeText;
    private TextView titleText;

    private boolean timingStarted                               = false;
    private boolean warningStarted                              = false;
    /**
     * Stays -1 until startWarning supplies the countdown length.
     */
    private int     warningSeconds                              = -1;

    protected WhiteBoardImageView drawImageView;

    // 是否是第一次显示工具栏
    private boolean initialAutoHide;

    private boolean cameraFailed;

    enum VideoDisPlayStatus {
        STUDENT, TEACHER
    }

    /**
     * The stream chosen by setVideoStatus. It is recorded even when neither video surface exists
     * yet.
     */
    private VideoDisPlayStatus videoStatus;
    private boolean teacherPresent = false;
    private RelativeLayout initTipLayout;
    /**
     * False until onActivityCreated has bound the views and listeners. Several public methods
     * check it before touching the UI.
     */
    private boolean viewReady               = false;
    private boolean interactive             = true;
    private boolean canvasSized             = false;
    private TutorWhiteBoardView drawView;



    private int touchDownX;
    private int touchDownY;
    protected float touchSlop = 0;

    private int dragOffsetY;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     */
    private Handler uiHandler = new Handler();
    /**
     * Re-applies the current teacherPresent value. setTeacherPresent re-posts it until the views
     * exist.
     */
    private Runnable teacherStatusRunnable = new Runnable() {
        @Override
        public void run() {
            setTeacherPresent(teacherPresent);
        }
    };
    private SurfaceView studentVideoView;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:ss");

    private RelativeLayout reconnectLayout;
    private boolean faceAnimating = false;
    /**
     * Pending face ids. Index 0 is the face playing now.
     */
    private List<Integer> faceQueue = new ArrayList<Integer>();
    /**
     * Set after the first pre-draw pass positions the video layout, so later pre-draws skip the
     * layout change.
     */
    private boolean layoutApplied = false;
    private boolean dtpMode = false;

    private ViewStub repliesViewStub;
    private SurfaceView teacherVideoView;
    private int containerWidth;
    /**
     * Set true as soon as the replies open and false only when the slide-out animation ends. A
     * second open tap meanwhile does nothing.
     */
    private volatile boolean repliesVisible = false;
    /**
     * Inflates the stub and attaches the header on the first open only. Items come from the
     * activity's canned replies, or from the resource array when that returns null. The adapter,
     * and so its item list, is built on the first open only. A click subtracts the header count:
     * with one header, position 3 sends reply 2, then the list slides out.
     */
    private View.OnClickListener cannedRepliesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!repliesVisible) {
                repliesVisible = true;

                if (repliesListView == null) {
                    repliesViewStub.inflate();
                    repliesListView = (ListView) getActivity().findViewById(R.id.whiteboard_replies_lstView);
                    repliesListView.addHeaderView(repliesHeaderView);
                }


                List<String> replyItems = null;
                if (getActivity() instanceof TutorWhiteBoardBaseActivity) {
                    replyItems = ((TutorWhiteBoardBaseActivity) getActivity()).getCannedReplies();
                }
                if (replyItems == null) {
                    replyItems = Arrays.asList(getResources().getStringArray(R.array.canned_replies));
                }

                if (repliesAdapter == null) {
                    repliesAdapter = new WhiteboardReplyAdapter(getActivity(), replyItems);
                    repliesListView.setAdapter(repliesAdapter);
                    repliesListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {
                            String reply = repliesAdapter.getReply(itemIndex - repliesListView.getHeaderViewsCount());
                            if (getActivity() instanceof TutorWhiteBoardBaseActivity) {
                                ((TutorWhiteBoardBaseActivity) getActivity()).sendText(reply);
                            }

                            animateRepliesOut();
                        }
                    });
                }
                animateRepliesIn();
            }
        }

    };
    private long pauseTimeMillis;
    private ImageButton penButton;
    private TextView speakButton;
    /**
     * While zoomed, back only brings the bars back. Otherwise the activity's package-remind flow
     * is started with code 2 and no remind data.
     */
    private void leaveClassroom() {
        if (toolbarsHidden) {
            exitZoomMode();
        } else {
            ((TutorWhiteBoardBaseActivity) getActivity()).handlePackageRemind(2, (WhiteBoardConnectInfo.PackageRemind) null);
        }
    }

    private RelativeLayout contentLayout;
    private float canvasWidth;
    private float canvasHeight;
    private long timeOffsetMillis;

    private RelativeLayout rootLayout;
    private ImageView videoDefaultIcon;
    private TextView chargesTipText;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton photoButton;
    private ImageButton cannedRepliesButton;

    private TextView toolbarTipText;

    /**
     * The slide-in starts one parent width to the right and ends in place. The slide-out reverses
     * it.
     */
    private TranslateAnimation repliesSlideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    private TranslateAnimation repliesSlideOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    /**
     * The list becomes visible when the one-second slide-in begins, so it never shows before the
     * animation starts.
     */
    private void animateRepliesIn() {
        if (repliesListView != null) {
            repliesSlideIn.setDuration(1000);
            repliesSlideIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    repliesListView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            repliesListView.startAnimation(repliesSlideIn);
        }
    }


    private long lastRepliesAnimMillis;
    /**
     * Calls within 500 ms of the last accepted one are ignored. Only a visible list slides out,
     * and it is hidden and marked not visible when the 500 ms animation ends.
     */
    private void animateRepliesOut() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastRepliesAnimMillis < 500) {
            return;
        }

        lastRepliesAnimMillis = currentTimeMillis;

        if (repliesListView != null) {
            if (repliesVisible) {
                repliesSlideOut.setDuration(500);
                repliesSlideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        repliesListView.setVisibility(View.GONE);
                        repliesVisible = false;
                    }
                });
                repliesListView.startAnimation(repliesSlideOut);
            }
        }
    }

    /**
     * Needs initTipLayout, so it is only valid after onActivityCreated. The network tip is hidden
     * while the init tip shows, matching setNetworkTipVisible.
     */
    public void setInitTipVisible(boolean visible) {
        initTipLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (initTipLayout.getVisibility() == View.VISIBLE) {
            networkTipText.setVisibility(View.GONE);
        }
    }
    /**
     * The init tip follows the shared sync flag as it stands, so the tip stays if the flag is
     * still true.
     */
    public void onSyncDataError() {
        AppLog.logVerbose("TAG", "onSynDataError:" + WhiteBoardDataManager.isSyncing);
        ToastUtils2.showShort("同步课堂数据失败啦！");
        setInitTipVisible(WhiteBoardDataManager.isSyncing);
    }

    public void onSyncDataSuccess() {
        AppLog.logVerbose("TAG", "onSynDataSuccess:" + WhiteBoardDataManager.isSyncing);
        applySyncData();
        setInitTipVisible(WhiteBoardDataManager.isSyncing);
    }

    /**
     * Redraws the current page from the data manager, creating the page if needed. The page is
     * cleared first, then the image, texts and lines are drawn in that order.
     */
    public void applySyncData() {
        WhiteBoardPageData page = WhiteBoardDataManager.getOrCreatePage( WhiteBoardDataManager.getCurrentPage());
        clearBoards();
        drawImage(page.image);
        drawTexts(page.texts);
        drawLines(page.lines);
    }

    /**
     * Video resumes only for interactive users with video enabled. onStop disables it every time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (interactive ) {
            if (AppPreferences.getInstance().getBoolean("whiteboard_show_video", false)) {
                AgoraRtcManager.getInstance().enableVideo();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AgoraRtcManager.getInstance().disableVideo();
    }

    public void onRemoteUserStateChanged(int uid) {
    }


    /**
     * Only the first decoded stream matters while no teacher view exists, and only for an
     * interactive user whose uid matches the tutor. The renderer is added to videoLayout, and one
     * second later the display switches to it with a toast.
     */
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        if (teacherVideoView == null) {
            if (interactive) {
                if (getActivity() instanceof TutorWhiteBoardBaseActivity) {
                    if (((TutorWhiteBoardBaseActivity) getActivity()).isTutorId(String.valueOf(uid))) {
                        teacherVideoView = RtcEngine.CreateRendererView(getContext().getApplicationContext());
                        teacherVideoView.setZOrderOnTop(false);
                        teacherVideoView.setZOrderMediaOverlay(false);
                        AgoraRtcManager.getInstance().setupRemoteVideo(new VideoCanvas(teacherVideoView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                        videoLayout.addView(teacherVideoView);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        teacherVideoView.setLayoutParams(lp);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setVideoStatus(VideoDisPlayStatus.TEACHER);
                              ToastUtils.showShortToast("当前已切换到老师视频");
                            }
                        }, 1000);

                    }
                }
            }
        }
    }

    /**
     * Marks the camera as failed, so showing the student stream hides the preview and shows the
     * student placeholder icon instead.
     */
    public void onVideoOpenFailed() {
        if (interactive) {

        }
        ToastUtils.showShortToast("开启视频失败，请检查权限设置");
        cameraFailed = true;
        setVideoStatus(VideoDisPlayStatus.STUDENT);



    }


    /**
     * Removes the teacher renderer and clears the field when the tutor leaves. The next decoded
     * frame from the tutor builds a new one.
     */
    public void onRemoteUserOffline(int uid, int reason) {
        if (teacherVideoView != null) {
            if (getActivity() instanceof TutorWhiteBoardBaseActivity) {
                if (((TutorWhiteBoardBaseActivity) getActivity()).isTutorId(String.valueOf(uid))) {
                    videoLayout.removeView(teacherVideoView);
                    teacherVideoView = null;
                    setVideoStatus(VideoDisPlayStatus.STUDENT);
                }
            }
        }
    }

    private boolean teacherVideoMuted = false;
    /**
     * Records the tutor's mute state and forces the teacher display. setVideoStatus then shows
     * either the stream or the placeholder.
     */
    public void onRemoteVideoMuted(int uid, boolean muted) {
        if (teacherVideoView != null) {
            if (getActivity() instanceof TutorWhiteBoardBaseActivity) {
                if (((TutorWhiteBoardBaseActivity) getActivity()).isTutorId(String.valueOf(uid))) {
                    this.teacherVideoMuted = muted;
                    setVideoStatus(VideoDisPlayStatus.TEACHER);
                }
            }
        }
    }
    /**
     * Unlike onRemoteVideoMuted, this records the mute state without switching streams. Visibility
     * only changes when the teacher is already the shown stream.
     */
    public void refreshRemoteVideo(int uid,boolean muted) {
        if (teacherVideoView != null) {
            if (getActivity() instanceof TutorWhiteBoardBaseActivity) {
                if (((TutorWhiteBoardBaseActivity) getActivity()).isTutorId(String.valueOf(uid))) {
                    this.teacherVideoMuted = muted;
                    if (videoStatus == VideoDisPlayStatus.TEACHER) {
                        if (teacherVideoView != null) {
                            if (teacherVideoMuted) {
                                teacherVideoView.setVisibility(View.GONE);
                                videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_teacher);
                            } else {
                                teacherVideoView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_teacher);
                        }
                    }

                }
            }
        }
    }

    /**
     * A tap on the video layout alternates between the student and teacher streams.
     */
    private void toggleVideoStatus() {
        if (videoStatus == VideoDisPlayStatus.STUDENT) {
            setVideoStatus(VideoDisPlayStatus.TEACHER);
        } else {
            setVideoStatus(VideoDisPlayStatus.STUDENT);
        }
    }

    /**
     * The chosen stream's view is shown and the other is hidden. When the chosen view is absent,
     * muted, or the camera failed, the default icon gets the matching placeholder image.
     */
    private void setVideoStatus(VideoDisPlayStatus videoDisPlayStatus) {
        videoStatus = videoDisPlayStatus;
        switch (videoDisPlayStatus) {
            case STUDENT:

                if (studentVideoView != null) {
                    if (cameraFailed){
                        studentVideoView.setVisibility(View.GONE);
                        videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_student);
                    } else {
                        studentVideoView.setVisibility(View.VISIBLE);
                    }
                }
                if (teacherVideoView != null) {
                    teacherVideoView.setVisibility(View.GONE);
                }
                break;
            case TEACHER:

                if (studentVideoView != null) {
                    studentVideoView.setVisibility(View.GONE);
                }
                if (teacherVideoView != null) {
                    if (teacherVideoMuted) {
                        teacherVideoView.setVisibility(View.GONE);
                        videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_teacher);
                    } else {
                        teacherVideoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    videoDefaultIcon.setImageResource(R.drawable.ic_wb_video_teacher);
                }
                break;
        }
    }

    /**
     * Persists the choice before applying it, because applyVideoVisibility reads the preference
     * rather than a parameter.
     */
    private void setVideoEnabled(boolean videoEnabled) {
        videoToggleButton.setSelected(videoEnabled);
        AppPreferences.getInstance().putBoolean("whiteboard_show_video", videoEnabled).applyChanges();
        applyVideoVisibility();
    }

    /**
     * On the first enable, the student preview is added to videoLayout hidden and then started.
     * With the teacher present, the display switches to the teacher after 200 ms. Otherwise the
     * preview is shown. Disabling stops video and hides the layout. studentVideoView must already
     * exist from onActivityCreated.
     */
    private void applyVideoVisibility() {
        boolean videoEnabled = AppPreferences.getInstance().getBoolean("whiteboard_show_video", false);
        if (videoEnabled) {
            AgoraRtcManager.getInstance().enableVideo();
            videoLayout.setVisibility(View.VISIBLE);
            View preview = videoLayout.findViewWithTag("student");
            if (preview == null){
                studentVideoView.setVisibility(View.GONE);
                videoLayout.addView(studentVideoView);
                AgoraRtcManager.getInstance().setLocalPreview(true, studentVideoView, UserInfo.getInstance().getUserId());
            }
            if (teacherPresent){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVideoStatus(VideoDisPlayStatus.TEACHER);
                    }
                }, 200);
            }else {
            studentVideoView.setVisibility(View.VISIBLE);
            }
        } else {
            AgoraRtcManager.getInstance().disableVideo();
            videoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The network tip can only show while neither the reconnect layer nor the init tip is visible.
     * Otherwise it is forced hidden.
     */
    public void setNetworkTipVisible(boolean visible) {
        if (reconnectLayout.getVisibility() != View.VISIBLE
                && initTipLayout.getVisibility() != View.VISIBLE) {
            networkTipText.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            networkTipText.setVisibility(View.GONE);
        }
    }


    /**
     * The downloader is reset so it stops delivering to this fragment. View cleanup sits in a try,
     * so an exception there, including from views never bound, is only printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        WhiteBoardImageDownloader.getInstance().reset();
        try{
            drawImageView.resetHolder();
            drawTextView.clearBlocks();
            drawView.releaseCache();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 拖动视频窗口；未拖动时点击切换老师/学生视频
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw screen coordinates position the layout. View-local coordinates from getX and getY
        // measure the slop.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dragMoved = false;
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Stores the grab point relative to the current margins, so the layout moves with
                // the finger instead of jumping its corner to it.
                dragOffsetX = x - lParams.leftMargin;
                dragOffsetY = y - lParams.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                if (!dragMoved) {
                    toggleVideoStatus();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - touchDownX) > touchSlop
                        || Math.abs(event.getY() - touchDownY) > touchSlop) {
                    dragMoved = true;
                    int viewHeight = videoLayout.getHeight();
                    int viewWidth = videoLayout.getWidth();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

                    // Clamped inside the container width and screen height. With containerWidth
                    // 1920 and a 320 px view, a computed left of 1700 becomes 1600, and a negative
                    // top becomes 0.
                    int left = x - dragOffsetX;
                    int top = y - dragOffsetY;
                    if (left < 0) {
                        left = 0;
                    } else if (containerWidth - left < viewWidth) {
                        left = containerWidth - viewWidth;
                    }

                    if (top <  0) {
                        top = 0;
                    } else if (LeshangxueApplication.screenHeight- top < viewHeight) {
                        top = LeshangxueApplication.screenHeight - viewHeight;
                    }
                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;
                    view.setLayoutParams(layoutParams);
                }
                break;

            default:
                break;
        }
        // Returning true consumes the whole gesture, so MOVE and UP events reach this listener
        // after DOWN.
        rootLayout.invalidate();
        return true;
    }


    public void updateOnlineMembers(List<Role> roles) {
        // A socket update can reach the fragment before its views and connect info are set up (the
        // activity names it current before the transaction runs); the next update shows the roles.
        if (otherGroupLayout == null || connectInfo == null) return;
        // A null list hides the member group.
        if (roles == null) {
            otherGroupLayout.setVisibility(View.GONE);
            return;
        }
        // Students see only roles other than teacher and student, and nothing while the classroom
        // is "busy". Parents see the list only when there is more than one role. Every other role
        // hides it. The user's own id is then skipped: a parent with roles [self, STUDENT,
        // TEACHER] sees two entries.
        if ("STUDENT".equalsIgnoreCase(connectInfo.ownInfo.role)) {
            if ("busy".equalsIgnoreCase(classroomStatus)) {
                otherGroupLayout.setVisibility(View.GONE);
                return;
            } else {
                List<Role> newRoles = new ArrayList<>();
                for (Role role : roles) {
                    if (!"TEACHER".equalsIgnoreCase(role.role)
                            && !"STUDENT".equalsIgnoreCase(role.role)) {
                        newRoles.add(role);
                    }
                }
                if (newRoles.size() == 0) {

                    otherGroupLayout.setVisibility(View.GONE);
                    return;
                }
                roles = newRoles;

            }
        } else if ("PARENTS".equalsIgnoreCase(connectInfo.ownInfo.role)) {
            if (roles.size() - 1 <= 0) {
                otherGroupLayout.setVisibility(View.GONE);
                return;
            }
        } else {
            otherGroupLayout.setVisibility(View.GONE);
            return;
        }
        otherGroupLayout.setVisibility(View.VISIBLE);
        onlineMembersLayout.removeAllViews();
        for (Role role : roles) {
            if (connectInfo != null) {
                if (!String.valueOf(connectInfo.ownInfo.userId).equalsIgnoreCase(role.user_id)) {
                    LinearLayout v = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_whiteboard_online, null);
                    ((TextView) v.findViewById(R.id.item_online)).setText(roleLayberName(role.role));
                    onlineMembersLayout.addView(v);
                }
            }
        }

    }

    /**
     * Maps known role codes case-insensitively to labels. Any other code, including null, shows a
     * prefix followed by the raw value.
     */
    private String roleLayberName(String role) {
        String result = null;
        if ("STUDENT".equalsIgnoreCase(role)) {
            result = "学生";
        } else if ("TEACHER".equalsIgnoreCase(role)) {
            result = "老师";
        } else if ("PARENTS".equalsIgnoreCase(role)) {
            result = "家长";
        } else if ("PLANNER".equalsIgnoreCase(role)) {
            result = "咨询师";
        } else if ("MANAGER".equalsIgnoreCase(role)) {
            result = "学管师";
        }
        else {
            result = "权限：" + role;
        }
        return result;
    }

    /**
     * For parents the local audio mute and speak indicator are re-applied from classroomStatus,
     * before the member list is redrawn from WhiteBoardDataManager.
     */
    public void refreshRoleLayout() {
        if (otherGroupLayout == null) return;
        if (connectInfo == null) return;
        if ("PARENTS".equalsIgnoreCase(connectInfo.ownInfo.role)) {
            AgoraRtcManager.getInstance().muteLocalAudio("free".equalsIgnoreCase(classroomStatus) ? false : true);
            updateVoiceStatus();
        }
        updateOnlineMembers(WhiteBoardDataManager.getRoles());
    }

    /**
     * Needs speakButton, which is bound in onActivityCreated. A non-free status leaves blank
     * spaces as the text.
     */
    private void updateVoiceStatus(){

        if ("free".equalsIgnoreCase(classroomStatus)) {
            speakButton.setSelected(true);
            speakButton.setText("当前可进行语音通话");
        }else {
            speakButton.setSelected(false);
            speakButton.setText("   ");
        }
    }


    /**
     * Stored so that onActivityCreated applies it when the draw view doesn't exist yet.
     */
    public void setDtpMode(boolean dtpMode) {
        this.dtpMode = dtpMode;
        if (drawView != null)
            drawView.setDtpMode(this.dtpMode);
    }



    /**
     * Forwards each finished local line to the host. The cast requires a
     * TutorWhiteBoardBaseActivity host.
     */
    @Override
    public void onLineFinished(WBMessageLineDetail line) {
        AppLog.logError("SIP", "onLineFinished, workingfragment=" + this);
        ((TutorWhiteBoardBaseActivity) super.getActivity()).sendLine(line);
    }

    /**
     * The host refreshes its canvas after a dtp line is sent. The same host type is required.
     */
    @Override
    public void onDtpLineSent() {
        AppLog.logError("SIP", "notifyTcpLineFinished, workingfragment=" + this);
        ((TutorWhiteBoardBaseActivity) super.getActivity()).refreshCanvas();
    }

    /**
     * Debounced to one toggle per 500 ms. The bars come back only when both are gone, and
     * otherwise zoom mode hides them. An open replies list is slid out on every accepted tap.
     */
    @Override
    public void onSingleTap() {
        if (System.currentTimeMillis() - lastToggleMillis >= 500) {
            lastToggleMillis = System.currentTimeMillis();

            if (topBar.getVisibility() == View.GONE && bottomBar.getVisibility() == View.GONE) {
                restoreBars();
            } else {
                enterZoomMode();
            }

            animateRepliesOut();
        }
    }



    /**
     * Brings the bars back through exitZoomMode, which also restarts the auto-hide countdown.
     */
    private void restoreBars() {
        exitZoomMode();
    }

    /**
     * Back press follows the same path as the back button: leave zoom first, then start the leave
     * flow.
     */
    @Override
    public void performBack() {
        AppLog.logError("SIP", "onBackPressed, workingfragment=" + this);
        leaveClassroom();
    }
    private long lastInteractionMillis;

    /**
     * Only one-to-one sessions show the charges tip. It stays visible while timing hasn't started
     * and a tutor id is present.
     */
    public void updateChargesTip(String tutorId) {
        if (!viewReady) return;

        if (selectedType != WhiteBoardType.OneToOne) {
            return;
        }

        if (!timingStarted && !TextUtils.isEmpty(tutorId)) {
            chargesTipText.setVisibility(View.VISIBLE);
        } else {
            hideChargesTip();
        }
    }

    /**
     * Only records the camera-tip preference, and only when the tutor id is empty, the session is
     * not SubjectTutor and the flag isn't set yet.
     */
    private void markCameraTipShown(String tutorId) {
        if (TextUtils.isEmpty(tutorId)
                && selectedType != WhiteBoardType.SubjectTutor
                && !AppPreferences.getInstance().getBoolean("is_show_camera_tip", false)) {
            AppPreferences.getInstance().putBoolean("is_show_camera_tip", true).applyChanges();
        }
    }

    /**
     * Shown once per stored preference and only with a tutor id. The flag is written even for
     * non-interactive users, who never see the tip.
     */
    private void showToolbarTip(String tutorId) {
        if (!TextUtils.isEmpty(tutorId)
                && !AppPreferences.getInstance().getBoolean("is_show_toolbar_tip", false)) {
            if (interactive) {
                toolbarTipText.setVisibility(View.VISIBLE);
            }
            AppPreferences.getInstance().putBoolean("is_show_toolbar_tip", true).applyChanges();
        }
    }

    private void hideChargesTip() {
        // Guarded by viewReady so that calls from startTiming or startWarning before binding do
        // nothing.
        if (viewReady && chargesTipText.getVisibility() == View.VISIBLE) {
            chargesTipText.setVisibility(View.GONE);
        }
    }

    private void hideToolbarTip() {
        if (viewReady && toolbarTipText.getVisibility() == View.VISIBLE) {
            toolbarTipText.setVisibility(View.GONE);
        }
    }

    /**
     * The bitmap is applied through runOnUiThread, so setImage runs on the main thread whichever
     * thread delivers the callback. Results that arrive after detaching are dropped.
     */
    @Override
    public void onImageLoaded(final WBMessageImageDetail imageDetail, final Bitmap bitmap) {
        if (getActivity() != null && drawImageView != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawImageView.setImage(imageDetail, bitmap);
                }
            });
        }
    }

    /**
     * A failed download leaves the image layer as it was.
     */
    @Override
    public void onImageFailed(WBMessageImageDetail imageDetail) {

    }


}
