/*
 * Runs one live tutoring session from dialing a teacher to the end dialog. The field state tracks
 * the page: 0 connecting, 1 failure page, 2 working whiteboard, 3 ended. Socket events reach
 * onSocketStatusChanged as a MessageListener and are dispatched by their type. Because these
 * callbacks can come from other threads, every page change and fragment call is posted with
 * runOnUiThread. The working page opens only after four things have happened, in any order: the
 * teacher accepts, the call reports success, the teacher reports ready, and the data channel is
 * open. Handlers arm connect and invite timeouts, and TimeThread sends a tick every 500 ms that
 * drives the clock display and the reconnect deadline.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.course;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ConsumptionDetailsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WBBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.tutor.WBTutorActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment.WBConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment.WBCourseWorkingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.receiver.HeadsetPlugReceiver;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AgoraRtcManager;
import unnamed.AlertDialogBuilder;
import unnamed.AutoZoomEvent;
import unnamed.BaseFragment;
import unnamed.BitmapLoadTask;
import unnamed.BitmapUtil;
import unnamed.CourseApi;
import unnamed.EventPoster;
import unnamed.EventReporter;
import unnamed.EventTracker;
import unnamed.JsonParser;
import unnamed.LogUtil;
import unnamed.MessageListener;
import unnamed.PendingMessageCache;
import unnamed.RefreshEvent;
import unnamed.ResponseCallback;
import unnamed.ResponseCodeParser;
import unnamed.SettingsManager;
import unnamed.StatisticsManager;
import unnamed.Subscribe;
import unnamed.ToastUtil;
import unnamed.WBConnectManager;
import unnamed.WBMessageCache;
import unnamed.WhiteBoardFailedFragment;

/**
 * The activity is both the MessageListener that receives events and the owner of the single
 * WBConnectManager that sends them. Most callbacks first check state and the type of
 * currentFragment, because the same events can arrive while any of the pages is showing.
 */
public class WBBaseCourseActivity extends WBBaseActivity implements
        MessageListener {
    private static final String       TAG                       = "WhiteBoardBaseActivity";
    /**
     * Network quality values at or above this count as poor. onNetworkQuality compares the worse
     * of the send and receive values against it.
     */
    private final int bandwidthThreshold = 4;
    public    BaseFragment            currentFragment;
    protected int                     canvasWidth;
    protected int                     canvasHeight;
    /**
     * Written by the AutoZoomEvent subscriber and read on each tick. When it is false, the working
     * page's auto-hide check is skipped.
     */
    protected volatile boolean        autoZoomEnabled;
    protected WBConnectManager        connectManager;
    protected WhiteBoardConnectInfo   connectInfo;
    protected FrameLayout             rootLayout;
    protected Handler                 mainHandler;
    /**
     * 0 is set in initSession, 1 in showErrorFragmentWithMessage, 2 in onWhiteBoardEnter and 3 in
     * markEnded. The field is volatile because socket callbacks read it off the main thread while
     * UI runnables write it.
     */
    protected volatile int            state;
    protected boolean                 inClass                   = false;
    /**
     * Rebuilt from canvasWidth and canvasHeight on every focus change. While it is still null,
     * onWhiteBoardOpen reports a 0 by 0 canvas.
     */
    protected WBProtocolData.WBMessageCanvasSize canvasSize = null;
    protected volatile boolean        resumed                   = false;
    /**
     * A Thread can be started only once, so startTimeThread replaces this instance after it has
     * terminated.
     */
    protected TimeThread              timeThread = new TimeThread();
    protected WBBaseCourseActivity.ServiceWaitThread serviceWaitThread;
    final JsonParser mUILock                  = new JsonParser();
    protected static final int              MSG_TICK                  = 100;
    /**
     * Set only by the end dialogs for types 2 and 4. It stops the 60 s connecting timeout from
     * putting a failure page over an open dialog.
     */
    protected volatile boolean        dialogShown               = false;
    /**
     * Set by a pause message, or by a rejoin whose state is not 1. It is cleared when charging
     * resumes. The end dialogs treat a paused session as billed, so the user is sent to
     * evaluation.
     */
    protected volatile boolean        chargingPaused            = false;
    /**
     * True while an end dialog is open or after a reconnect overlay has appeared. While it is set,
     * tick-driven time updates, auto-hide and updateChargeTime are suppressed.
     */
    protected volatile boolean        interrupted               = false;
    /**
     * Set by the invite ack. The 15 s invite timeout shows failure page 3 only while this is still
     * false.
     */
    protected volatile boolean        inviteAccepted            = false;
    /**
     * The last poor-network state sent to the fragment. Only a change in it triggers a new UI
     * post.
     */
    private         boolean        poorNetwork = false;
    HeadsetPlugReceiver               headsetReceiver;
    boolean                           muted;
    private         PopupWindow       closePopup;

    /**
     * Built with the no-argument Handler constructor while the activity is being created, so it is
     * bound to the main looper. Ticks sent from TimeThread are therefore handled on the UI thread.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_TICK:
                    long now = System.currentTimeMillis();
                    // Auto-hide only runs on the working page, with no end dialog or reconnect
                    // overlay active and auto zoom on.
                    if (currentFragment instanceof WBCourseWorkingFragment && !interrupted && autoZoomEnabled) {
                        ((WBCourseWorkingFragment)currentFragment).checkAutoHide(now);
                    }
                    // The clock display freezes while charging is paused, because the fragment was
                    // given a pause time in onChargingPause.
                    if (!chargingPaused && currentFragment instanceof WBCourseWorkingFragment && !interrupted) {
                        ((WBCourseWorkingFragment)currentFragment).updateTimeDisplay();
                    }
                    // Reconnect deadline. disconnectStartTime is the uptime when the drop began,
                    // and reconnectLimitTime comes from the connect ack. For example, with
                    // re_connect_max_duration 30 the limit is 35000 ms; a drop at uptime 100000
                    // gives up on the first tick at or after 135000.
                    if (reconnecting && disconnectStartTime > 0
                            && SystemClock.uptimeMillis() - disconnectStartTime >= reconnectLimitTime) {
                        // Cleared before anything else so that later ticks do not fire this branch
                        // again and a late rejoin accept finds no reconnect in progress.
                        reconnecting = false;
                        onReconnectFinished();
                        LogUtil.warn("--shower--", "mReconnectLimitTime:" + reconnectLimitTime);
                        // Ends as "student dropped". showEndDialog falls back to failure page 2 if
                        // the call never fully connected.
                        postShowEndDialog(4);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onEvent (RefreshEvent event) {
        super.onEvent(event);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for the whole session, including the connecting page.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        registerHeadsetReceiver();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        hideActionBar();
        rootLayout = (FrameLayout) findViewById(R.id.wb_layout);
        // Every timer and the connect manager are set up here. The actual connect waits for the
        // first window focus.
        initSession(savedInstanceState);
    }

    protected void initSession (Bundle savedState) {
        // This static flag on WBProtocolData is cleared at the start of each session, before a new
        // connect manager is built.
        WBProtocolData.isTcp = false;
        // On a restore, the fragment manager brings back its own fragments, so the connecting page
        // is added only on a fresh start.
        if (savedState == null) {
            currentFragment = new WBConnectingFragment(this);
            state = 0;
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.wb_layout, currentFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        Bundle extras = getIntent().getExtras();
        // level is sent only with teacher recommendation requests.
        level = extras.getInt("level", -1);
        // The restored copy, saved in onSaveInstanceState under the same key, takes priority over
        // the launch intent.
        if (savedState != null) {
            connectInfo = savedState.getParcelable("connectInfo");
        }
        else {
            connectInfo = getIntent().getParcelableExtra("connectInfo");
        }
        // tutorRecordId stays 0 when tutor info is missing. Here it is used only in statistics and
        // report tags.
        if (connectInfo != null && connectInfo.tutorInfo != null) {
            tutorRecordId = connectInfo.tutorInfo.tutorRecordId;
        }
        mainHandler = new Handler();
        // The same user agent string is passed to every sendLeave call, and to the manager built
        // for a recommended teacher.
        connectManager = new WBConnectManager(connectInfo, this,
                "useragent://obtezo");
        LogUtil.info("SIP",
                "##TIME##  Whiteboard Activity onCreate ");
        // Two independent timeouts. After 60 s still on the connecting page, failure page 4
        // appears. After 15 s without an invite ack, failure page 3 appears. Both are removed in
        // onDestroy and re-armed when a recommended teacher replaces the current one.
        mainHandler.postDelayed(connectingTimeoutTask, 60 * 1000);
        mainHandler.postDelayed(inviteTimeoutTask, 15 * 1000);
        StatisticsManager.track("WB_onCreate_" + tutorRecordId);
        StatisticsManager.getInstance().startWb(tutorRecordId);
    }

    @Override
    protected void applicationDidEnterForeground () {
        super.applicationDidEnterForeground();
        LogUtil.info("SIP", "----!! FG  id="
                + tutorRecordId);
        EventReporter.report("AppForceground" + "_Tutorid_" + tutorRecordId,
                this);
    }

    protected int pendingLeftSeconds = -1;
    protected long chargeStartTime = -1;
    protected volatile boolean pendingStart = false;
    protected volatile boolean charged = false;
    protected volatile boolean acceptReceived = false;
    protected volatile boolean callSucceeded = false;
    protected volatile boolean readyReceived = false;
    protected volatile boolean imageShowing = false;
    protected volatile boolean finishing = false;
    protected volatile boolean errorShown = false;
    protected volatile boolean ended = false;
    protected volatile boolean reconnecting = false;
    protected long disconnectStartTime = 0;
    protected long reconnectLimitTime = 0;
    private   int  recommendCount;
    private   int  level;
    protected AlertDialog currentDialog = null;
    protected String connectToken = "";
    protected String sessionId = "";
    protected int pendingDisconnectType = 0;
    protected int tutorRecordId = 0;

    @Override
    protected void applicationDidEnterBackground () {
        super.applicationDidEnterBackground();
        LogUtil.info("SIP", "----!! BG  id="
                + tutorRecordId);
        EventReporter.report("AppBackground" + "_Tutorid_" + tutorRecordId,
                this);
    }

    /**
     * Called from the first focus change, or from ServiceWaitThread through the main handler. A
     * zero-delay post runs doConnect after the current message, and skips it if the screen has
     * started finishing, shown an error or ended in the meantime.
     */
    protected void onServiceReady () {
        LogUtil.info("SIP", "##TIME##  onServiceReady");
        EventReporter.report("on_sip_service_ready", this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                if (!finishing && !errorShown && !ended) {
                    LogUtil.info("SIP",
                            "##TIME##  doConnect()");
                    doConnect();
                }
            }
        }, 0);
    }

    Runnable connectingTimeoutTask = new Runnable() {
        @Override
        public void run () {
            // The timeout stays quiet once the connecting page shows its ready layout, or once an
            // end dialog has been shown.
            if (state == 0 && !dialogShown
                    && currentFragment instanceof WBConnectingFragment && !((WBConnectingFragment)currentFragment).isReadyLayoutShown()) {
                showErrorFragment(4);
            }
        }
    };

    Runnable inviteTimeoutTask = new Runnable() {
        @Override
        public void run () {
            if (state == 0 && !inviteAccepted) {
                showErrorFragment(3);
            }
        }
    };

    /**
     * Disconnecting first stops socket callbacks from acting on a destroyed activity. Both session
     * timeouts are removed so they cannot open a failure page after destroy.
     */
    @Override
    protected void onDestroy () {
        if (connectManager != null) {
            connectManager.disconnect();
        }
        unregisterHeadsetReceiver();
        mainHandler.removeCallbacks(connectingTimeoutTask);
        mainHandler.removeCallbacks(inviteTimeoutTask);
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId () {
        return R.layout.activity_white_board;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A separate handler on the main looper that runs the reconnect and the reconnect check.
     */
    Handler taskHandler = new Handler();
    /**
     * The reconnect chain works like this: reconnect with the token from the connect ack, the
     * server answers with a ReConnectACK, onReconnectAck sends rejoin with the saved session id,
     * and a ReJoinAccept reaches onRejoinAccept, which clears reconnecting.
     */
    Runnable restartSocketTask = new Runnable() {
        @Override
        public void run () {
            StatisticsManager.track("WBDisconnect_reStartSocket_"
                    + tutorRecordId);
            connectManager.reconnect(connectToken);
            StatisticsManager.getInstance().restartWb(tutorRecordId,
                    connectInfo.ownInfo.sessionId);
            // If the rejoin has not completed within one second, the check task shows the
            // reconnect overlay.
            taskHandler.postDelayed(reconnectCheckTask, 1000);
        }
    };
    /**
     * This already runs on the main looper, so the runOnUiThread call executes at once. A second
     * test of reconnecting inside onReconnectTimeout drops the overlay if the rejoin finished in
     * between.
     */
    Runnable           reconnectCheckTask   = new Runnable() {
        @Override
        public void run () {
            if (reconnecting) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        onReconnectTimeout();
                    }
                });
            }
        }
    };

    /**
     * Both socket close and socket error, and a notify naming the student, lead here. The guards
     * run in order. First, a call that never fully connected gets failure page 2. Second, a
     * session with no reconnect allowance ends at once. Third, a drop while already reconnecting
     * is ignored, so a close followed by an error starts only one attempt.
     */
    protected void handleStudentDisconnect () {
        LogUtil.info("SIP",
                "WBActivity :: onStudentDisconnect");
        StatisticsManager.track("WBDisconnect_Begin_" + tutorRecordId);
        if (!isConnected()) {
            showErrorFragment(2);
            StatisticsManager
                    .track("WBDisconnectFail_NotStarted" + tutorRecordId);
            return;
        }
        if (reconnectLimitTime <= 0) {
            postShowEndDialog(4);
            StatisticsManager.track("WBDisconnectFail_NoLimitTime"
                    + tutorRecordId);
            return;
        }
        if (reconnecting) {
            StatisticsManager.track("WBDisconnectFail_Reconnecting"
                    + tutorRecordId);
            return;
        }
        reconnecting = true;
        // Uptime is used instead of wall-clock time, so changing the device clock cannot shorten
        // or stretch the deadline checked on each tick.
        disconnectStartTime = SystemClock.uptimeMillis();
        // The reconnect starts one second after the drop, not immediately.
        taskHandler.postDelayed(restartSocketTask, 1000);
    }

    /**
     * The overlay is shown only on the working page. interrupted is set in either case, which
     * pauses tick-driven clock updates until onReconnectFinished clears it.
     */
    private void onReconnectTimeout () {
        if (reconnecting) {
            if (state == 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                            ((WBCourseWorkingFragment)currentFragment).showReconnectLayout();
                        }
                    }
                });
            }
            interrupted = true;
        }
    }

    /**
     * showEndDialog creates and shows a dialog, so callers on socket threads must go through this
     * method.
     */
    protected void postShowEndDialog (final int evalType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                showEndDialog(evalType);
            }
        });
    }

    /**
     * End types:
     * 1: Teacher ended the course
     * 2: Teacher dropped offline
     * 3: Balance used up
     * 4: Student dropped offline
     */
    protected void showEndDialog (int evalType) {
        // A connecting page is cancelled even when the type turns out to be out of range.
        if (currentFragment instanceof WBConnectingFragment) {
            ((WBConnectingFragment)currentFragment).cancel();
        }
        // An unknown type returns before the disconnect, so the session keeps running.
        if (evalType < 1 || evalType > 4) {
            return;
        }
        // The order matters here. Disconnecting stops further socket events, and dismissing any
        // confirm dialog avoids stacking it under the end dialog.
        connectManager.disconnect();
        dismissDialog();
        EventPoster.postFinishCameraEvent();
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
        final boolean goEvaluate;
        // For type 1, a started timer or a pause is enough to go to evaluation. Types 2 and 4 go
        // through hasCharged, which also requires a completed call and ready.
        if (evalType == 1) {
            goEvaluate = chargingPaused || charged;
            dialogBuilder.setTitle("老师结束了辅导");
            dialogBuilder.setMessage(goEvaluate ? "辅导结束后请对老师进行评价哦" : "由于老师尚未开始计时，本次辅导不收费");
            dialogBuilder.setPositiveButton(goEvaluate ? "去评价" : "知道了", new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    interrupted = false;
                    if (goEvaluate) {
                        openEvaluation();
                    } else {
                        finish();
                    }
                }
            });
        } else if (evalType == 2) {
            goEvaluate = chargingPaused || hasCharged();
            dialogBuilder.setTitle("Oh My God! 老师掉线了");
            dialogBuilder.setMessage(goEvaluate ? "辅导结束后请对老师进行评价哦" : "由于老师尚未开始计时，本次辅导不收费");
            dialogBuilder.setPositiveButton(goEvaluate ? "去评价" : "知道了", new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    interrupted = false;
                    if (goEvaluate) {
                        openEvaluation();
                    } else {
                        finish();
                    }
                }
            });
            // dialogShown is set only for types 2 and 4. It blocks the connecting timeout, as the
            // field comment above describes.
            dialogShown = true;
        } else if (evalType == 3) {
            // Running out of balance always leads to evaluation, because billing must have
            // started.
            dialogBuilder.setTitle("余额不足，只能帮你到这儿了");
            dialogBuilder.setMessage("稍后请对老师进行评价哦~");
            dialogBuilder.setPositiveButton("知道了", new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    interrupted = false;
                    openEvaluation();
                }
            });
        } else if (evalType == 4) {
            // A student drop before call success and ready shows failure page 2 instead. The
            // manager is already disconnected at this point, and interrupted stays unchanged.
            if (!isConnected()) {
                showErrorFragment(2);
                return;
            }
            goEvaluate = chargingPaused || hasCharged();
            dialogBuilder.setTitle("你掉线了，辅导被迫结束");
            dialogBuilder.setMessage(goEvaluate ? "请稍后再辅导，别忘了评价哦" : "由于老师尚未开始计时，本次辅导不收费");
            dialogBuilder.setPositiveButton(goEvaluate ? "去评价" : "知道了", new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    interrupted = false;
                    if (goEvaluate) {
                        openEvaluation();
                    } else {
                        finish();
                    }
                }
            });
            dialogShown = true;
        }
        // The dialog cannot be cancelled, so the user must press its button, which clears
        // interrupted and leaves for evaluation or finishes.
        dialogBuilder.setCancelable(false).show();
        interrupted = true;
    }

    @Override
    public WhiteBoardConnectInfo getConnectInfo () {
        return connectInfo;
    }

    public void setImageShowing (boolean imageShowing) {
        this.imageShowing = imageShowing;
    }

    /**
     * TimeThread loops only while resumed is true, so it ends soon after onPause. It has to be
     * started again here.
     */
    @Override
    public void onResume () {
        super.onResume();
        // imageShowing only tags the disconnect reports, so it starts out false on each resume.
        imageShowing = false;
        resumed = true;
        LogUtil.error("SIP", "mTimeThread.getState() = " + timeThread.getState());
        startTimeThread();
    }

    @Override
    protected void onPause () {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        outState.putParcelable("connectInfo", connectInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * Charging start or resume. A pause is cleared first by handing the fragment a pause time of
     * 0. A fixed countdown (left_seconds) takes priority over an elapsed timer (charged_seconds).
     * For example, left "600" starts a 600 s countdown. Left "x" with charged "120" starts an
     * elapsed timer back-dated by 120 s. Left "0" sets neither, because setLeftSeconds ignores
     * values that are not positive.
     */
    protected void onCharging (final WBProtocolData.WBSocketDataCharging msg) {
        if (chargingPaused) {
            chargingPaused = false;
            updateChargeTime(0);
        }
        int charged_seconds = -1;
        try {
            charged_seconds = Integer.parseInt(msg.charged_seconds);
        }
        catch (NumberFormatException e) {
            LogUtil.info(TAG,
                    "NumberFormatException, WBSocketDataCharging.charged_seconds = "
                            + msg.charged_seconds);
        }
        // A negative or unparsable elapsed value becomes 0, which starts the timer from now.
        final int charged = charged_seconds >= 0 ? charged_seconds : 0;
        int left_seconds = -1;
        try {
            left_seconds = Integer.parseInt(msg.left_seconds);
        }
        catch (NumberFormatException e) {
            LogUtil.info(TAG,
                    "NumberFormatException, WBSocketDataCharging.left_seconds = "
                            + msg.left_seconds);
        }
        final int left = left_seconds;
        // The fragment calls and the toast must run on the UI thread, so the parsed values are
        // captured in final locals.
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                if (left >= 0) {
                    setLeftSeconds(left);
                }
                else {
                    setChargedSeconds(charged);
                }
                ToastUtil.showError("辅导开始计时");
            }
        });
    }

    /**
     * The flag is set immediately on the calling thread, so the next tick stops advancing the
     * clock even before the posted runnable gives the fragment its pause time.
     */
    protected void onChargingPause (WBProtocolData.WBSocketDataChargingPause msg) {
        chargingPaused = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                    WBCourseWorkingFragment fragment = ((WBCourseWorkingFragment) currentFragment);
                    fragment.setPauseTime(System.currentTimeMillis());
                    fragment.updateTimeDisplay();
                }
                ToastUtil.show("计时已暂停");
            }
        });
    }

    /**
     * Callers pass 0 when charging resumes. Nothing is forwarded while interrupted, or when no
     * working page exists.
     */
    private void updateChargeTime (long time) {
        if (currentFragment instanceof WBCourseWorkingFragment && !interrupted) {
            ((WBCourseWorkingFragment) currentFragment).setPauseTime(time);
        }
    }

    /**
     * Marks billing as started, which switches the end and leave dialogs to the evaluation path.
     */
    private void setChargedSeconds (int chargedSeconds) {
        charged = true;
        // Elapsed charge is back-dated from now. For example, 90 charged seconds at time T gives a
        // start of T-90000 ms. The value is kept so onWhiteBoardEnter can pass it on if the working
        // page is not up yet.
        chargeStartTime = System.currentTimeMillis() - chargedSeconds * 1000;
        // When the working page is not up yet, only chargeStartTime is kept. onWhiteBoardEnter
        // forwards it once and resets it to -1.
        if (state == 2) {
            if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                ((WBCourseWorkingFragment)currentFragment).onTimerStart(chargeStartTime, true);
            }
        }
    }

    /**
     * Opens the working page. All four start conditions are checked by callers before they call
     * this. Everything that touches views runs inside the posted runnable.
     */
    @Override
    public void onWhiteBoardEnter () {
        if (state != 2) {
            AgoraRtcManager.getInstance().setCalling(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    WBCourseWorkingFragment fragment = new WBCourseWorkingFragment();
                    LogUtil.error("SIP", "switchToWorkingFragment workingfragment()=" + fragment);
                    // DTP mode is on when onInviteAck chose UDP for the data channel.
                    fragment.setDtpMode(connectManager.getDataProtocol() == WBProtocolData.DTP_UDP);
                    // Countdown and timer values that arrived before this page existed are applied
                    // once, then reset so they are not replayed.
                    if (pendingLeftSeconds > 0) {
                        fragment.onCountdownStart(pendingLeftSeconds);
                        pendingLeftSeconds = -1;
                    }
                    if (chargeStartTime > 0) {
                        fragment.onTimerStart(chargeStartTime, true);
                        chargeStartTime = -1;
                    }
                    // state becomes 2 before the swap. The drawing callbacks that check state then
                    // reach the new fragment, because switchFragment runs the transaction at once.
                    state = 2;
                    switchFragment(fragment);
                    // The question photo from the tutor info is shown locally and also sent to the
                    // teacher, tagged "QuestionImage". An empty or missing URL sends nothing.
                    String questionImageUrl = getConnectInfo().tutorInfo.imageUrl;
                    if (questionImageUrl != null && questionImageUrl.length() > 0) {
                        fragment.setOrigImage(questionImageUrl);
                        connectManager.sendImage(questionImageUrl, "QuestionImage");
                    }
                }
            });
        }
    }

    /**
     * Each of these send helpers is a no-op when no connect manager exists.
     */
    public void sendLeave (String userAgent) {
        if (connectManager != null) {
            LogUtil.error("SIP", "socketSendLeave");
            connectManager.sendLeave(userAgent);
        }
    }

    /**
     * Lines are always sent with the BookingCourse whiteboard type. canvasType is passed through
     * unchanged.
     */
    public void sendLine (WBProtocolData.WBMessageLineDetail detail, int canvasType) {
        if (connectManager != null) {
            connectManager.sendLine(WBConfig.WhiteBoardType.BookingCourse, detail, canvasType);
        }
    }

    public void sendFlush () {
        if (connectManager != null) {
            connectManager.flush();
        }
    }

    /**
     * The canvas size is refreshed on every focus change, whether focus is gained or lost. The log
     * line prints the root layout size, which is a different value.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        canvasSize = new WBProtocolData.WBMessageCanvasSize(canvasWidth, canvasHeight);
        LogUtil.info("SIP", "CanvasSize: w=" + rootLayout.getWidth() + ", h=" + rootLayout.getHeight());
        // firstFocus limits connecting to the first focus gain of this activity instance. The RTC
        // manager is initialized here if needed, and a polling thread continues once it is ready.
        if (hasFocus && firstFocus) {
            firstFocus = false;
            if (AgoraRtcManager.getInstance().isInitialized()) {
                onServiceReady();
            }
            else {
                startSipService();
                serviceWaitThread = new WBBaseCourseActivity.ServiceWaitThread();
                serviceWaitThread.start();
            }
        }
    }

    /**
     * Shows the failure page without a server message. The message is used only for code 100.
     */
    public void showErrorFragment (int errorCode) {
        showErrorFragmentWithMessage(errorCode, null);
    }

    /**
     * errorShown is set on the calling thread, so a pending doConnect posted by onServiceReady is
     * skipped. A second error while a failure page is already up is ignored, so the first fail
     * type stays on screen.
     */
    public void showErrorFragmentWithMessage (final int errorCode, final String errorMessage) {
        errorShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                connectManager.disconnect();
                if (!(currentFragment instanceof WhiteBoardFailedFragment)) {
                    WhiteBoardFailedFragment fragment = new WhiteBoardFailedFragment();
                    fragment.setFailType(errorCode);
                    // Only the catch-all code 100, which onAckError uses for ack code 10000,
                    // carries the server's reason text.
                    if (errorMessage != null && errorCode == 100) {
                        fragment.setReason(errorMessage);
                    }
                    state = 1;
                    switchFragment(fragment);
                }
            }
        });
    }

    /**
     * Tips reach only the connecting page. The cast inside the runnable assumes the page has not
     * changed since the check.
     */
    private void showConnectingTip (final String tip) {
        if (state == 0) {
            if (currentFragment != null && currentFragment instanceof WBConnectingFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        WBConnectingFragment connectingFragment = (WBConnectingFragment) currentFragment;
                        connectingFragment.onMessage(tip);
                    }
                });
            }
        }
    }

    protected boolean firstFocus = true;

    /**
     * Starts RTC initialization. onWindowFocusChanged then polls isInitialized from
     * ServiceWaitThread.
     */
    private void startSipService () {
        AgoraRtcManager.getInstance().init(true);
        LogUtil.debug("SIP", "starting Service");
        EventReporter.report("start_sip_service", this);
    }

    /**
     * A successful connect produces a ConnectACK, and onConnectAck sends the invite. If a board
     * controller is set, it shows the calling status.
     */
    private void doConnect () {
        connectManager.connect();
        if (whiteBoard != null) {
            whiteBoard.showCallingStatus();
        }
    }

    /**
     * Redraws the whole current canvas after a canvas switch. Like the other drawing relays below,
     * it ignores events unless state is 2, and it checks the fragment type again on the UI thread,
     * because the page may change before the runnable runs.
     */
    public void refreshCanvas () {
        if (state == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).restorePageData();
                    }
                }
            });
        }
    }

    /**
     * Called for every incoming canvas message, including "cache" messages, before their content
     * is handled.
     */
    public void onCanvasTypeChanged (final int canvasType) {
        if (state == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).applyCanvasType(canvasType);
                    }
                }
            });
        }
    }

    /**
     * Draws a single line incrementally. onMessage calls this only for lines on the current canvas
     * when no buffering is active.
     */
    public void onLineReceived (final WBProtocolData.WBMessageLineDetail detail) {
        if (state == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).drawLine(detail);
                    }
                }
            });
        }
    }

    public void onTextReceived (final WBProtocolData.WBMessageTextDetail detail) {
        if (state == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).drawText(detail);
                    }
                }
            });
        }
    }

    /**
     * Hands the image detail to the working page for display.
     */
    public void onImageReceived (final WBProtocolData.WBMessageImageDetail detail) {
        if (state == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).showImageDetail(detail);
                    }
                }
            });
        }
    }

    /**
     * Clears the drawings on screen. The cached strokes for this canvas have already been cleared
     * by onMessage.
     */
    public void onCanvasCleared () {
        if (state == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).clearDrawings();
                    }
                }
            });
        }
    }

    /**
     * Face animations are queued on the working page. onMessage passes only ids greater than 0.
     */
    public void onFaceReceived (final int faceId) {
        if (state == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).queueFaceAnimation(faceId);
                    }
                }
            });
        }
    }

    /**
     * The connect info travels under the key CONNECT_INFO, and this screen closes after starting
     * the details screen.
     */
    public void openConsumptionDetail () {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("CONNECT_INFO", connectInfo);
        intent.setClass(this, ConsumptionDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * markEnded runs first, so state is 3 and ended is set before finish. A delayed doConnect is
     * then skipped.
     */
    public void openEvaluation () {
        markEnded();
        Intent intent = new Intent(WBBaseCourseActivity.this, EvaluationTeacherActivity.class);
        intent.putExtra("intent_what", 2);
        intent.putExtra("tutor_record_id",
                WBBaseCourseActivity.this.connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra("teacher_id",
                connectInfo.teacherInfo.userId);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the session ended and drops the connection. onServiceReady will not connect again
     * after this.
     */
    public void markEnded () {
        ended = true;
        connectManager.disconnect();
        state = 3;
    }

    /**
     * The reference is cleared only when the dialog was showing. A dialog already closed by its
     * own buttons has cleared the reference itself.
     */
    public void dismissDialog () {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Any open confirm dialog is dismissed before the page swap. commitAllowingStateLoss lets
     * socket-driven swaps go through even after the state has been saved. Each swap is added to
     * the back stack.
     */
    protected void switchFragment (BaseFragment fragment) {
        dismissDialog();
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.wb_layout, currentFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        // Role and teacher updates posted from the socket thread reach currentFragment at once.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Back is handled by the current page. The default behaviour applies only while no page is
     * set.
     */
    @Override
    public void onBackPressed () {
        if (currentFragment != null) {
            currentFragment.handleBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Returning false suppresses the options panel for this screen.
     */
    @Override
    public boolean onCreatePanelMenu (int featureId, Menu menu) {
        return false;
    }

    /**
     * Volume keys adjust the session's volume through the working page and are consumed only
     * there. On any other page they fall through to the default handling.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (state == 2) {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment)currentFragment).volumeUp();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (state == 2) {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment)currentFragment).volumeDown();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only code 2000, call success, is acted on, and only the first time. checkReadyToStart runs
     * first. onCallAccepted forwards the call id only once the working page is up.
     */
    @Override
    public void onSipCallStatus (int callId, int code, String callName) {
        LogUtil.error("SIP", code + " : " + callName);
        if (code == 2000) {
            LogUtil.info("SIP", "##TIME##  WB_SIP_CALL_SUCCESS ");
            if (!callSucceeded) {
                callSucceeded = true;
                checkReadyToStart();
                onCallAccepted(callId);
            }
        }
    }

    /**
     * These RTC callbacks are forwarded to the working page only while state is 2. On any other
     * page they are dropped.
     */
    @Override
    public void onCanvasPointerUpdate (int x, int y, int canvasId, int type) {
        if (state == 2) {
            if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                WBCourseWorkingFragment fragment = (WBCourseWorkingFragment) currentFragment;
                fragment.onRemoteVideoJoined(x, y, canvasId, type);
            }
        }
    }

    @Override
    public void onUserOffline (int uid, int reason) {
        if (state == 2) {
            if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                WBCourseWorkingFragment fragment = (WBCourseWorkingFragment) currentFragment;
                fragment.onRemoteVideoLeft(uid, reason);
            }
        }
    }

    /**
     * The parameter state hides the field, so the field is read as this.state.
     */
    @Override
    public void onCanvasSelected (final int page, boolean state) {
        if (this.state == 2) {
            if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                WBCourseWorkingFragment fragment = (WBCourseWorkingFragment) currentFragment;
                fragment.onRemoteVideoMuted(page, state);
            }
        }
    }

    @Override
    public void onUserVideoMuted (int uid, boolean muted) {
        if (this.state == 2) {
            if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                WBCourseWorkingFragment fragment = (WBCourseWorkingFragment) currentFragment;
                fragment.onRemoteVideoMuteChanged(uid, muted);
            }
        }
    }

    @Override
    public void onSkipPage () {
        if (this.state == 2) {
            if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                WBCourseWorkingFragment fragment = (WBCourseWorkingFragment) currentFragment;
                fragment.onVideoOpenFailed();
            }
        }
    }

    /**
     * During connecting, state is not 2, so the call id is not forwarded.
     */
    private void onCallAccepted (int callId) {
        if (state == 2) {
            if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                final WBCourseWorkingFragment fragment = (WBCourseWorkingFragment) currentFragment;
                fragment.onPageChanged(callId);
            }
        }
    }

    /**
     * The uploaded photo URL is sent with the same "QuestionImage" tag as the question photo.
     */
    private void sendImageUrl (String url) {
        LogUtil.debug("UploadWhiteBoardImage", "sended url:" + url);
        connectManager.sendImage(url, "QuestionImage");
    }

    /**
     * The teacher accepted. If the call has not succeeded yet, onSipCallStatus runs
     * checkReadyToStart later, so the two events can arrive in either order.
     */
    protected void onAccept () {
        acceptReceived = true;
        if (whiteBoard != null) {
            whiteBoard.showConnected();
        }
        if (callSucceeded) {
            checkReadyToStart();
        }
    }

    /**
     * Handled once per session. With no board controller, the working page opens here only if
     * accept, call success and an open data channel all came earlier. Otherwise checkReadyToStart
     * opens it later.
     */
    protected void onReady () {
        if (!readyReceived) {
            readyReceived = true;
            if (whiteBoard != null) {
                // With a board controller set, readiness is reported to it instead of opening the
                // canvas here. The canvas-size condition is then not checked.
                if (acceptReceived && callSucceeded && readyReceived && state == 0
                        && currentFragment instanceof WBConnectingFragment) {
                    whiteBoard.checkReadyState();
                }
            } else if (acceptReceived && callSucceeded && connected && readyReceived && state == 0
                    && currentFragment instanceof WBConnectingFragment) {
                onWhiteBoardEnter();
            }
        }
    }

    /**
     * Counts as connected once the call has succeeded and the teacher is ready. The data channel
     * flag is not checked.
     */
    protected boolean isConnected () {
        return callSucceeded && readyReceived;
    }

    private boolean hasCharged () {
        return isConnected() && charged;
    }

    /**
     * Runs after accept or call success. With no board controller, it first opens the data channel
     * side if needed. For example, after accept and call success but before ready,
     * onWhiteBoardOpen sends the canvas size, and entry waits for onReady.
     */
    protected void checkReadyToStart () {
        if (acceptReceived) {
            if (whiteBoard != null) {
                if (acceptReceived && callSucceeded && readyReceived && state == 0
                        && currentFragment instanceof WBConnectingFragment) {
                    whiteBoard.checkReadyState();
                }
            } else {
                if (!connected) {
                    onWhiteBoardOpen();
                }
                if (acceptReceived && callSucceeded && connected && readyReceived && state == 0
                        && currentFragment instanceof WBConnectingFragment) {
                    onWhiteBoardEnter();
                }
            }
        }
    }

    /**
     * Marks the data channel open. It reports the canvas size together with pendingDisconnectType,
     * which is 1 after a socket error, then resets that to 0 so it is sent only once.
     */
    @Override
    public void onWhiteBoardOpen () {
        connected = true;
        if (canvasSize != null) {
            connectManager.sendCanvasSize(canvasSize.width, canvasSize.height, pendingDisconnectType);
        } else {
            connectManager.sendCanvasSize(0.0F, 0.0F, pendingDisconnectType);
        }
        pendingDisconnectType = 0;
    }

    /**
     * The invite was accepted by the server, and the student now waits for the teacher.
     */
    protected void onInviteAck (WBProtocolData.WBSocketDataInviteACK ack) {
        inviteAccepted = true;
        showConnectingTip("正在等待老师接受...");
        if (whiteBoard != null) {
            whiteBoard.showWaitingTeacher();
        }
        // The session id is kept for rejoin after a reconnect. An ack without one keeps the
        // previous id.
        if (ack.session != null) {
            sessionId = ack.session;
        }
        // protocol 2 uses UDP when the server supplied complete UDP settings
        if (ack.answer_data_protocol == 2 && !TextUtils.isEmpty(ack.udp_host) && ack.udp_port > 0
                && !TextUtils.isEmpty(ack.udp_token)) {
            connectManager.setDataProtocol(2);
            connectManager.setUdpServer(ack.udp_host, ack.udp_port, ack.udp_token);
        } else {
            connectManager.setDataProtocol(1);
        }
        // The data channel is started on the UI thread, after the protocol and UDP server have
        // been set.
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                connectManager.startDataChannel();
            }
        });
    }

    /**
     * Second step of a reconnect: rejoin the saved session with the restored socket.
     */
    protected void onReconnectAck (WBProtocolData.WBSocketDataReConnectACK ack) {
        connectManager.rejoin(sessionId);
    }

    /**
     * The reconnect allowance is the server's seconds plus 5 s of grace, in milliseconds. For
     * example, 30 gives 35000. A missing or zero value keeps the old limit, and a limit of 0 makes
     * any drop end the session at once.
     */
    protected void onConnectAck (WBProtocolData.WBSocketDataConnectACK ack) {
        if (ack.re_connect_max_duration > 0) {
            reconnectLimitTime = (ack.re_connect_max_duration + 5) * 1000;
        }
        // The token is kept for restartSocketTask. A null token keeps the previous one.
        if (ack.token != null) {
            connectToken = ack.token;
        }
        if (canvasSize != null) {
            connectManager.sendInvite();
        } else {
            connectManager.sendInvite();
        }
    }

    /**
     * Rejoin done: the overlay is hidden and interrupted cleared. accept.state 1 means charging is
     * running. It clears any pause and restarts the tick thread. Any other state marks charging
     * paused.
     */
    protected void onRejoinAccept (WBProtocolData.WBSocketDataReJoinAccept accept) {
        reconnecting = false;
        onReconnectFinished();
        if (accept.state == 1) {
            if (chargingPaused) {
                chargingPaused = false;
                updateChargeTime(0);
                LogUtil.error("SIP", "setStartCharge mTimeThread.getState() = " + timeThread.getState());
                startTimeThread();
            }
        } else {
            chargingPaused = true;
        }
        // The server's elapsed seconds re-sync the timer. For example, "300" back-dates the start
        // by 300 s. Empty or unparsable values leave the timer as it was.
        if (accept.charged_seconds != null && accept.charged_seconds.length() > 0) {
            int chargedSeconds = -1;
            try {
                chargedSeconds = Integer.parseInt(accept.charged_seconds);
            } catch (NumberFormatException e) {
                // invalid value: keep -1 and skip the update
            }
            if (chargedSeconds >= 0) {
                setChargedSeconds(chargedSeconds);
            }
        }
    }

    /**
     * Hides the reconnect overlay on the working page and re-enables tick updates in every state.
     */
    protected void onReconnectFinished () {
        if (state == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).hideReconnectLayout();
                    }
                }
            });
        }
        interrupted = false;
    }

    /**
     * Central dispatch. Any ack with a nonzero code goes to onAckError before its specific type is
     * looked at. A WBSocketDataRejoinACK never takes the reconnect branch. Every exception,
     * including JSON and number parse errors from the handlers, is logged and dropped here.
     */
    @Override
    public void onSocketStatusChanged (WBProtocolData.WBSocketDataBase data) {
        LogUtil.error("SIP", "onSocketStatusChanged, action=" + data.action);
        try {
            if (data instanceof WBProtocolData.WBSocketDataMessage) {
                onMessage((WBProtocolData.WBSocketDataMessage) data);
            } else if (data instanceof WBProtocolData.WBSocketDataACKBase) {
                WBProtocolData.WBSocketDataACKBase ack = (WBProtocolData.WBSocketDataACKBase) data;
                if (ack.code != 0) {
                    onAckError(ack.code, ack.message);
                } else if (data instanceof WBProtocolData.WBSocketDataInviteACK) {
                    onInviteAck((WBProtocolData.WBSocketDataInviteACK) data);
                } else if (data instanceof WBProtocolData.WBSocketDataConnectACK) {
                    onConnectAck((WBProtocolData.WBSocketDataConnectACK) data);
                } else if (!(data instanceof WBProtocolData.WBSocketDataRejoinACK)
                        && data instanceof WBProtocolData.WBSocketDataReConnectACK) {
                    onReconnectAck((WBProtocolData.WBSocketDataReConnectACK) data);
                }
            } else if (data instanceof WBProtocolData.WBSocketDataAccept) {
                LogUtil.info("SIP", "##TIME##  recive ACCEPT ");
                EventReporter.report("WB_socket_accept", null);
                onAccept();
            } else if (data instanceof WBProtocolData.WBSocketDataReject) {
                onReject(((WBProtocolData.WBSocketDataReject) data).code);
            } else if (data instanceof WBProtocolData.WBSocketDataLeave) {
                WBProtocolData.WBSocketDataLeave leave = (WBProtocolData.WBSocketDataLeave) data;
                // A leave ends the session as "teacher ended" only when its sender id string
                // equals the teacher's user id in decimal. Leaves from anyone else are ignored.
                String teacherId = Integer.toString(connectInfo.teacherInfo.userId);
                if (leave.from_user_id.compareTo(teacherId) == 0) {
                    postShowEndDialog(1);
                }
            } else if (data instanceof WBProtocolData.WBSocketDataNotify) {
                onNotify((WBProtocolData.WBSocketDataNotify) data);
            } else if (data instanceof WBProtocolData.WBSocketDataCharging) {
                onCharging((WBProtocolData.WBSocketDataCharging) data);
            } else if (data instanceof WBProtocolData.WBSocketDataChargingPause) {
                onChargingPause((WBProtocolData.WBSocketDataChargingPause) data);
            } else if (data instanceof WBProtocolData.WBSocketDataReady) {
                // A ready that does not come from the teacher is ignored. A from_user_id that is
                // not numeric throws, and the catch below drops the event.
                long fromUserId = Long.parseLong(((WBProtocolData.WBSocketDataReady) data).from_user_id);
                if (connectInfo != null && connectInfo.teacherInfo != null && fromUserId == connectInfo.teacherInfo.userId) {
                    onReady();
                }
            } else if (data instanceof WBProtocolData.WBSocketDataReJoinAccept) {
                onRejoinAccept((WBProtocolData.WBSocketDataReJoinAccept) data);
            }
        } catch (Exception e) {
            LogUtil.error("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }

    /**
     * Higher numbers mean worse quality, so the worse of the two values is kept. For example, tx 5
     * with rx 2 gives 5.
     */
    @Override
    public void onNetworkQuality (int id, int txQuality, int rxQuality) {
        if (rxQuality < txQuality) {
            rxQuality = txQuality;
        }
        // only notify the fragment when the poor-network state flips
        if ((poorNetwork || rxQuality >= bandwidthThreshold) && (!poorNetwork || rxQuality < bandwidthThreshold)) {
            // For example, starting from false: quality 5 flips this to true and shows the tip, a
            // repeated 5 does nothing, and quality 2 flips it back and hides the tip.
            poorNetwork = rxQuality >= bandwidthThreshold;
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).setNetworkTipVisible(poorNetwork);
                    }
                }
            });
        }
    }

    /**
     * The setting defaults to on. Each true result consumes one of at most 3 recommendations per
     * activity, so the fourth qualifying rejection returns false and shows the normal failure
     * page.
     */
    private boolean shouldRecommend () {
        boolean result = true;
        if (SettingsManager.getInstance().getBoolean("SETTING_AUTO_RECOMMAND", true) && recommendCount < 3) {
            recommendCount++;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only acts while the connecting page is up. The codes -4 and -3 come from acks, and 4 and 8
     * from rejects; any other code gives an empty reason. A failed request is ignored, which
     * leaves the connecting page and its running timeouts in place.
     */
    private void recommendOtherTeacher (final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                if (currentFragment instanceof WBConnectingFragment) {
                    String reason;
                    switch (code) {
                        case -4:
                            reason = "老师离线了";
                            break;
                        case -3:
                            reason = "老师忙碌中";
                            break;
                        case 4:
                            reason = "老师暂时没思路";
                            break;
                        case 8:
                            reason = "老师没接听";
                            break;
                        default:
                            reason = "";
                            break;
                    }
                    ((WBConnectingFragment) currentFragment)
                            .setTeacherTip(reason + ",正在帮你抢其他优质老师…");
                    // The replacement teacher is requested for the same grade range and subject,
                    // along with the level taken from the launch intent.
                    CourseApi.getInstance().recommendTeacher(connectInfo.teacherInfo.gradeRange,
                            connectInfo.teacherInfo.subject, level, new ResponseCallback<String>() {
                        @Override
                        public void onError (VolleyError e) {}

                        @Override
                        public void onSuccess (String result) {
                            handleRecommendResult(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * The response is a JSON array whose first element carries the result code. For code 0 with
     * complete info, the old manager is disconnected and replaced, the timeouts restart from zero,
     * and a connect begins at once if the RTC manager is ready. Incomplete info, other codes and
     * parse errors leave the current session untouched.
     */
    private void handleRecommendResult (String result) {
        if (result != null) {
            try {
                int code = ResponseCodeParser.parse(new JSONArray(result).getString(0));
                if (code == 0) {
                    WhiteBoardConnectInfo info = new WhiteBoardConnectInfo();
                    info.parseInfoList(result);
                    if (info.isComplete()) {
                        if (connectManager != null) {
                            connectManager.disconnect();
                        }
                        connectInfo = info;
                        mainHandler.removeCallbacks(connectingTimeoutTask);
                        mainHandler.removeCallbacks(inviteTimeoutTask);
                        ((WBConnectingFragment) currentFragment).updateConnectInfo(connectInfo);
                        // The new manager talks to the replacement teacher. The accept, call and
                        // ready flags from the earlier attempt are not reset here.
                        connectManager = new WBConnectManager(connectInfo, this, "useragent://obtezo");
                        mainHandler.postDelayed(connectingTimeoutTask, 60 * 1000);
                        mainHandler.postDelayed(inviteTimeoutTask, 15 * 1000);
                        if (AgoraRtcManager.getInstance().isInitialized()) {
                            onServiceReady();
                        }
                    }
                } else if (code == 206) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run () {
                            // Skipped once the screen is finishing, as the user may leave meanwhile.
                            if (!finishing) {
                                onAckError(13, null);
                            }
                        }
                    }, 2000L);
                }
            } catch (Exception e) {
                // recommendation failed: stay on the connecting page
            }
        }
    }

    /**
     * Matches by comparing strings against the teacher's numeric user id in decimal. A null or
     * empty id, or missing connect info, gives false.
     */
    public boolean isTeacher (String userId) {
        return userId != null && userId.length() != 0 && connectInfo != null && connectInfo.teacherInfo != null
                && userId.compareTo(Integer.toString(connectInfo.teacherInfo.userId)) == 0;
    }

    protected boolean isStudent (String userId) {
        return userId != null && userId.length() != 0 && connectInfo != null && connectInfo.ownInfo != null
                && userId.compareTo(Integer.toString(connectInfo.ownInfo.userId)) == 0;
    }

    /**
     * Only codes 1, 3, 4, 5, 7, 11 and 13 are acted on. Codes 1, 7 and 11 share a branch, because
     * code 1 can name either the teacher or the student.
     */
    protected void onNotify (WBProtocolData.WBSocketDataNotify notify) {
        switch (notify.code) {
            case 1:
            case 7:
            case 11:
                // && binds tighter than ||, so this reads as "code 1 naming the teacher, or code
                // 7, or code 11". A teacher-side drop shows end dialog 2 after a full connect, and
                // failure page 6 before one.
                if (notify.code == 1 && isTeacher(notify.message) || notify.code == 7 || notify.code == 11) {
                    if (isConnected()) {
                        postShowEndDialog(2);
                        break;
                    }
                    showErrorFragment(6);
                    break;
                }
                // Code 1 naming the student: the drop is reported, tagged foreground or background
                // and whether an image was open. Then it goes through handleStudentDisconnect like
                // a socket close.
                if (notify.code == 1 && isStudent(notify.message)) {
                    try {
                        if (connectInfo != null && connectInfo.tutorInfo != null) {
                            if (isAppForeground()) {
                                EventReporter.report("WbSDisFgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            } else {
                                EventReporter.report("WbSDisBgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            }
                            if (imageShowing) {
                                EventReporter.report("WbSDisImgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            }
                        }
                    } catch (Exception e) {
                        // reporting failures are ignored
                    }
                    handleStudentDisconnect();
                }
                break;
            case 3:
                postShowEndDialog(3);
                break;
            case 4:
                // The message holds the remaining seconds. Text that is not numeric throws, and
                // onSocketStatusChanged drops the notify.
                setLeftSeconds(Integer.parseInt(notify.message));
                break;
            case 5:
                showErrorFragment(3);
                break;
            case 13:
                ToastUtil.show("余额已用完，请及时续费");
                break;
            default:
                break;
        }
    }

    /**
     * The message body is JSON with canvas_id, canvas_type and type; a missing type throws
     * JSONException. While WBMessageCache.buffering is set, content goes to PendingMessageCache
     * and nothing is drawn. Otherwise it is stored in WBMessageCache, and drawn at once only when
     * it belongs to the canvas on screen. Messages of type "cache" change only the canvas type.
     */
    protected void onMessage (WBProtocolData.WBSocketDataMessage message) throws JSONException {
        String body = message.message;
        JSONObject object = new JSONObject(body);
        int canvasId = object.optInt("canvas_id");
        int canvasType = object.optInt("canvas_type");
        // The current canvas is read before any switch, so the tests below compare against the
        // canvas that was on screen when the message arrived.
        int currentCanvasId = WBMessageCache.getCurrentCanvasId();
        String type = object.getString("type");
        onCanvasTypeChanged(canvasType);
        if (type.compareTo("cache") != 0) {
            if (type.compareTo("line") == 0) {
                WBProtocolData.WBMessageLineDetail detail = WBMessageCache.parseLine(object, WBConfig.scale);
                if (WBMessageCache.buffering) {
                    PendingMessageCache.add(canvasId, detail, canvasType);
                } else {
                    WBMessageCache.add(canvasId, detail, canvasType);
                    if (canvasId == currentCanvasId) {
                        onLineReceived(detail);
                    }
                }
            } else if (type.compareTo("txt") == 0) {
                WBProtocolData.WBMessageTextDetail detail = WBMessageCache.parseText(object, WBConfig.scale);
                if (WBMessageCache.buffering) {
                    PendingMessageCache.add(canvasId, detail, canvasType);
                } else {
                    WBMessageCache.add(canvasId, detail, canvasType);
                    if (canvasId == currentCanvasId) {
                        onTextReceived(detail);
                    }
                }
            } else if (type.compareTo("image") == 0) {
                // An image always switches to its own canvas and redraws that canvas in full,
                // instead of drawing incrementally.
                WBProtocolData.WBMessageImageDetail detail = WBMessageCache.parseImage(object, WBConfig.scale);
                if (WBMessageCache.buffering) {
                    PendingMessageCache.switchCanvas(canvasId);
                    PendingMessageCache.add(canvasId, detail, canvasType);
                } else {
                    WBMessageCache.add(canvasId, detail, canvasType);
                    WBMessageCache.switchCanvas(canvasId);
                    refreshCanvas();
                }
            } else if (type.compareTo("operation") == 0) {
                // Operation 1 clears a canvas. Operation 2 only records a canvas type, and only
                // while buffering; otherwise the onCanvasTypeChanged call above has already
                // applied it.
                int operation = object.getInt("operation");
                if (operation == 1) {
                    if (WBMessageCache.buffering) {
                        PendingMessageCache.clear(canvasId);
                    } else {
                        WBMessageCache.clear(canvasId);
                        if (canvasId == currentCanvasId) {
                            onCanvasCleared();
                        }
                    }
                } else if (operation == 2 && WBMessageCache.buffering) {
                    PendingMessageCache.setCanvasType(canvasId, canvasType);
                }
            } else if (type.compareTo("face") == 0) {
                int faceId = object.getJSONObject("face").getInt("id");
                if (faceId > 0) {
                    onFaceReceived(faceId);
                }
            }
            // The board follows the teacher to another canvas. For example, with canvas 1 on
            // screen, a line for canvas 2 is cached but not drawn, then canvas 2 is switched to
            // and restored from the cache, including that line.
            if (type.compareTo("image") != 0 && canvasId != currentCanvasId) {
                if (WBMessageCache.buffering) {
                    PendingMessageCache.switchCanvas(canvasId);
                } else {
                    WBMessageCache.switchCanvas(canvasId);
                    refreshCanvas();
                }
            }
        }
    }

    /**
     * Codes 4 and 8 try another teacher while the recommendation budget lasts. Other codes map to
     * failure pages: 1→10, 2→9, 3→8, 4→7, 6→1, 8→4, 9→12, and unlisted codes do nothing.
     */
    protected void onReject (int code) {
        // Because of short-circuiting, shouldRecommend runs, and uses up one of its three
        // recommendations, only for codes 4 and 8. For example, a fourth code 4 shows failure page
        // 7.
        if (code != 4 && code != 8 || !shouldRecommend()) {
            switch (code) {
                case 1:
                    showErrorFragment(10);
                    break;
                case 2:
                    showErrorFragment(9);
                    break;
                case 3:
                    showErrorFragment(8);
                    break;
                case 4:
                    showErrorFragment(7);
                    break;
                case 6:
                    showErrorFragment(1);
                    break;
                case 8:
                    showErrorFragment(4);
                    break;
                case 9:
                    showErrorFragment(12);
                    break;
                default:
                    break;
            }
        } else {
            recommendOtherTeacher(code);
        }
    }

    /**
     * Any error ack ends a reconnect in progress and hides its overlay. Codes -3 and -4 use the
     * recommendation budget in the same way onReject does for 4 and 8.
     */
    protected void onAckError (int code, String message) {
        if (code != 0 && reconnecting) {
            reconnecting = false;
            onReconnectFinished();
        }
        if (code != -3 && code != -4 || !shouldRecommend()) {
            switch (code) {
                case -5:
                    showErrorFragment(2);
                    break;
                case -4:
                    showErrorFragment(6);
                    break;
                case -3:
                    showErrorFragment(5);
                    break;
                case -2:
                    showErrorFragment(2);
                    break;
                case -1:
                    showErrorFragment(2);
                    break;
                case 10:
                    showErrorFragment(2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            ToastUtil.showError("您已经在其他地方登录并处于辅导中了");
                        }
                    });
                    break;
                case 11:
                    showErrorFragment(2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            ToastUtil.showError("您的辅导状态异常");
                        }
                    });
                    break;
                // Code 12 is handled as a student drop, so it shows end dialog 4, or failure page
                // 2 if the call never fully connected.
                case 12:
                    postShowEndDialog(4);
                    break;
                case 13:
                    showErrorFragment(13);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            ToastUtil.showError("没有合适的老师");
                        }
                    });
                    break;
                case 10000:
                    showErrorFragmentWithMessage(100, message);
                    break;
                case 10001:
                    showErrorFragment(14);
                    break;
                default:
                    break;
            }
        } else {
            recommendOtherTeacher(code);
        }
    }

    /**
     * The drop is reported with a foreground or background tag, plus an image tag when a photo was
     * open. It then enters the reconnect path.
     */
    @Override
    public void onSocketClosed () {
        try {
            if (isAppForeground()) {
                EventReporter.report("WbSDisFgC_" + tutorRecordId, null);
            } else {
                EventReporter.report("WbSDisBgC_" + tutorRecordId, null);
            }
            if (imageShowing) {
                EventReporter.report("WbSDisImgC_" + tutorRecordId, null);
            }
        } catch (Exception e) {
            // reporting failures are ignored
        }
        handleStudentDisconnect();
    }

    @Override
    public void onSocketError () {
        try {
            if (isAppForeground()) {
                EventReporter.report("WbSDisFgC2_" + tutorRecordId, null);
            } else {
                EventReporter.report("WbSDisBgC2_" + tutorRecordId, null);
            }
            if (imageShowing) {
                EventReporter.report("WbSDisImgC2_" + tutorRecordId, null);
            }
        } catch (Exception e) {
            // reporting failures are ignored
        }
        // After a socket error, the next canvas-size message from onWhiteBoardOpen carries type 1,
        // and then the type is reset.
        pendingDisconnectType = 1;
        handleStudentDisconnect();
    }

    protected void setLeftSeconds (int leftSeconds) {
        // Zero or negative values are ignored. A positive value is stored for onWhiteBoardEnter in
        // case the working page does not exist yet.
        if (leftSeconds > 0) {
            charged = true;
            pendingLeftSeconds = leftSeconds;
            if (state == 2 && currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                ((WBCourseWorkingFragment) currentFragment).onCountdownStart(leftSeconds);
            }
        }
    }

    /**
     * The manager is disconnected before the activity goes away. finishing stops a delayed
     * doConnect and the delayed "no teacher" error.
     */
    @Override
    public void finish () {
        LogUtil.error("SIP", "WhiteBoardActivity  finish()");
        connectManager.disconnect();
        finishing = true;
        super.finish();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Only request code 196 with a non-empty COMPRESSED_PATH extra is handled here. Every
        // result still reaches the superclass at the end.
        if (resultCode == RESULT_OK && requestCode == 196 && data != null) {
            String compressedPath = data.getStringExtra("COMPRESSED_PATH");
            if (TextUtils.isEmpty(compressedPath)) {
                ToastUtil.show("图片路径错误!");
                return;
            }
            // The image bytes are taken from BitmapUtil's shared holder, which is cleared right
            // away so the same bytes are not picked up again.
            byte[] imageData = BitmapUtil.getImageBytes();
            BitmapUtil.setImageBytes((byte[]) null);
            LogUtil.debug("SIP", "CAMERA  image path=" + compressedPath);
            // The upload is refused unless inClass is set.
            if (!inClass) {
                ToastUtil.show("老师离开了课堂，上传图片失败");
                return;
            }
            showProgressDialog("正在上传");
            // The upload response is a JSON array: element 0 carries the code, and element 1
            // carries image_url. Any parse error counts as a failure.
            new BitmapLoadTask(connectInfo.tutorInfo.tutorRecordId, compressedPath, imageData, new BitmapLoadTask.BitmapLoadCallback() {
                @Override
                public void onResult (String result, String localPath) {
                    LogUtil.debug("UploadWhiteBoardImage", "" + result);
                    boolean success = false;
                    String imageUrl = "";
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONArray array = new JSONArray(result);
                            if (ResponseCodeParser.parse(array.getString(0)) == 0) {
                                JSONObject jsonObject = array.getJSONObject(1);
                                if (jsonObject.has("image_url")) {
                                    success = true;
                                    imageUrl = jsonObject.getString("image_url");
                                    EventTracker.track("wb_take_photo_upload_success");
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.warn("UploadWhiteBoardImage", "error, " + e);
                        }
                    }
                    dismissProgress();
                    // On success, with the working page up, the local file is drawn, the URL is
                    // sent to the teacher, and the page updates its tip. Otherwise the uploaded
                    // URL is not used.
                    if (success) {
                        if (state == 2 && currentFragment != null
                                && currentFragment instanceof WBCourseWorkingFragment) {
                            ((WBCourseWorkingFragment) currentFragment).setOrigImageUrl(localPath, false);
                            ((WBCourseWorkingFragment) currentFragment).drawOrigImage();
                            sendImageUrl(imageUrl);
                            ((WBCourseWorkingFragment) currentFragment).updateChargesTip(imageUrl);
                        }
                    } else {
                        ToastUtil.showError("上传失败");
                    }
                }
            }).execute(new Void[0]);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listens for headset plug broadcasts for the lifetime of the activity; onDestroy unregisters
     * it.
     */
    protected void registerHeadsetReceiver () {
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetReceiver () {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * isWhiteBoardReady reports the flag that this method and onWhiteBoardPause set.
     */
    @Override
    public void onWhiteBoardResume () {
        muted = true;
        connectManager.setMuted(true);
    }

    @Override
    public void onWhiteBoardPause () {
        muted = false;
        connectManager.setMuted(false);
    }

    @Override
    public boolean isWhiteBoardReady () {
        return muted;
    }

    /**
     * Hands the session over to WBTutorActivity with the new connect info and closes this screen.
     */
    @Override
    public void onConnectInfo (WhiteBoardConnectInfo info) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connectInfo", info);
        Intent intent = new Intent();
        intent.setClass(this, WBTutorActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Scans the running processes for this app's package with importance 100, the platform's
     * foreground level. If the list is null or has no match, the result is false.
     */
    public boolean isAppForeground () {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService("activity");
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                if (info.processName.equals(packageName) && info.importance == 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Actions: 0 leave while connecting, 1 finish, 2 leave while working, 3 open consumption details.
     */
    @Override
    public void handlePackageRemind (int action, WhiteBoardConnectInfo.PackageRemind remind) {
        // Action 0 leaves while connecting, with a package confirm dialog or the quit popup; 1
        // finishes; 2 confirms ending a working session; 3 opens consumption details. Unlisted
        // actions do nothing.
        switch (action) {
            case 0: {
                // With a package in use, a two-button dialog is shown. Its first button sends
                // leave and finishes, and its second only closes the dialog.
                if (remind != null && remind.usePackage == 1) {
                    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
                    dialogBuilder.setTitle(getResources().getString(R.string.connect_dialog_quit_tip));
                    dialogBuilder.setPositiveButton(getResources().getString(R.string.connect_dialog_quit_submit),
                            new AlertDialogBuilder.DialogButtonListener() {
                        @Override
                        public void onClick (Dialog dialog) {
                            currentDialog = null;
                            dialog.dismiss();
                            StatisticsManager.track("WBBack_connecting_" + tutorRecordId);
                            sendLeave("useragent://obtezo");
                            finish();
                        }
                    });
                    dialogBuilder.setNegativeButton(getResources().getString(R.string.connect_dialog_quit_ok),
                            new AlertDialogBuilder.DialogButtonListener() {
                        @Override
                        public void onClick (Dialog dialog) {
                            currentDialog = null;
                            dialog.dismiss();
                        }
                    });
                    currentDialog = dialogBuilder.create();
                    currentDialog.show();
                    break;
                }
                View popupView = LayoutInflater.from(this)
                        .inflate(R.layout.pop_connecting_close_window, null);
                RelativeLayout popupLayout = (RelativeLayout) popupView.findViewById(R.id.pop_connecting_layout);
                RelativeLayout contentLayout = (RelativeLayout) popupView.findViewById(R.id.pop_connecting_content_layout);
                ImageButton closeButton = (ImageButton) popupView.findViewById(R.id.pop_connecting_close);
                TextView tipView = (TextView) popupView.findViewById(R.id.pop_connecting_tip);
                Button leftButton = (Button) popupView.findViewById(R.id.pop_connecting_left_btn);
                Button rightButton = (Button) popupView.findViewById(R.id.pop_connecting_right_btn);
                // The popup window is created once per activity and reused by later calls.
                if (closePopup == null) {
                    closePopup = new PopupWindow(popupView, -1, -1, true);
                    closePopup.setOutsideTouchable(true);
                    closePopup.setFocusable(false);
                    closePopup.update();
                }
                popupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        closePopup.dismiss();
                    }
                });
                contentLayout.setOnClickListener(null);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        closePopup.dismiss();
                    }
                });
                if (remind != null) {
                    tipView.setText(remind.quitMessage);
                }
                // Left button: sends leave and finishes. Right button: sends leave, opens the
                // recharge page when a recharge URL is present, and finishes either way.
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        currentDialog = null;
                        closePopup.dismiss();
                        StatisticsManager.track("WBBack_connecting_" + tutorRecordId);
                        sendLeave("useragent://obtezo");
                        finish();
                    }
                });
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        currentDialog = null;
                        closePopup.dismiss();
                        StatisticsManager.track("WBBack_connecting_" + tutorRecordId);
                        sendLeave("useragent://obtezo");
                        if (connectInfo != null && connectInfo.packageRemind != null
                                && !TextUtils.isEmpty(connectInfo.packageRemind.rechargeUrl)) {
                            Intent intent = new Intent(WBBaseCourseActivity.this, BrowserNewActivity.class);
                            intent.putExtra("TARGET_URL", connectInfo.packageRemind.rechargeUrl);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                // Acts as a toggle: the popup is shown at the top of the root layout, or dismissed
                // if it is already showing.
                if (closePopup != null && !closePopup.isShowing()) {
                    closePopup.showAtLocation(rootLayout, Gravity.TOP, 0, 0);
                    break;
                }
                closePopup.dismiss();
                break;
            }
            case 1:
                finish();
                break;
            case 2: {
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
                dialogBuilder.setTitle("确定结束辅导？");
                // Ending by choice goes to evaluation once the timer has started or paused. Before
                // that, the session simply closes without a charge.
                final boolean goEvaluate = chargingPaused || charged;
                dialogBuilder.setMessage(goEvaluate ? "辅导结束后，请对老师评价哦"
                        : "由于老师尚未开始计时，本次辅导不收费");
                dialogBuilder.setPositiveButton("确定", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick (Dialog dialog) {
                        currentDialog = null;
                        dialog.dismiss();
                        StatisticsManager.track("WBBack_working_" + tutorRecordId);
                        sendLeave("useragent://obtezo");
                        if (goEvaluate) {
                            openEvaluation();
                        } else {
                            finish();
                        }
                    }
                });
                dialogBuilder.setNegativeButton("取消", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick (Dialog dialog) {
                        currentDialog = null;
                        dialog.dismiss();
                    }
                });
                currentDialog = dialogBuilder.create();
                currentDialog.show();
                break;
            }
            case 3:
                openConsumptionDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Empty text is not sent, and neither is anything sent when no manager exists.
     */
    public void sendReply (String text) {
        if (!TextUtils.isEmpty(text) && connectManager != null) {
            connectManager.sendReply(text);
        }
    }

    /**
     * The tutor's own canned replies are used when there is at least one. Otherwise the built-in
     * resource list is returned.
     */
    public List<String> getCannedReplies () {
        return connectInfo != null && connectInfo.tutorInfo != null && connectInfo.tutorInfo.cannedReplies != null
                && connectInfo.tutorInfo.cannedReplies.size() > 0 ? connectInfo.tutorInfo.cannedReplies
                : Arrays.asList(getResources().getStringArray(R.array.canned_replies));
    }

    /**
     * For example, after onPause the loop sees resumed false within about 500 ms and terminates,
     * so the next call builds a new thread. A thread that is still running is left alone.
     */
    private void startTimeThread () {
        if (timeThread.getState() == Thread.State.TERMINATED) {
            timeThread = new TimeThread();
            timeThread.start();
        } else if (timeThread.getState() == Thread.State.NEW) {
            timeThread.start();
        }
    }

    /**
     * An event-bus subscriber. The value is read by the tick handler on the main thread.
     */
    @Subscribe
    public void onEvent (AutoZoomEvent event) {
        LogUtil.warn("TAG", "AutoZoomEvent:" + event.enabled);
        autoZoomEnabled = event.enabled;
    }

    /** Posts a tick every 500 ms while the activity is resumed. */
    class TimeThread extends Thread {
        private TimeThread () {}

        @Override
        public void run () {
            // do-while sends at least one tick even if the activity was paused before the thread
            // started. An interrupt is logged, and the loop keeps going while resumed.
            do {
                try {
                    Thread.sleep(500L);
                    Message message = new Message();
                    message.what = MSG_TICK;
                    timeHandler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (resumed);
            LogUtil.error("SIP", "WhiteBoardWorkingFragment TimeThread end.");
        }
    }

    /** Waits for the SIP service to run, then continues on the main thread. */
    class ServiceWaitThread extends Thread {
        private ServiceWaitThread () {}

        @Override
        public void run () {
            // Polls every 30 ms with no upper bound on the wait. An interrupt ends the thread with
            // a RuntimeException.
            while (!AgoraRtcManager.getInstance().isInitialized()) {
                try {
                    sleep(30L);
                    LogUtil.debug("ServiceWaitThread", "sipservice is still not running");
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            // onServiceReady posts to mainHandler, so it is handed to the main thread here.
            mainHandler.post(new Runnable() {
                @Override
                public void run () {
                    onServiceReady();
                }
            });
            // The reference is cleared once the handoff has been posted.
            serviceWaitThread = null;
        }
    }
}
