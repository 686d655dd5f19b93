/*
 * Runs the student side of a one-to-one whiteboard tutoring session. It waits for the RTC manager
 * to initialise, opens a WBConnectManager socket, and swaps between a connecting fragment, a
 * working fragment and an error fragment as socket messages arrive. Socket and SIP callbacks set
 * volatile flags (accepted, sipConnected, canvasSent, ready), and the working phase begins only
 * when all of them hold. connectState tracks the phase: 0 connecting, 1 failed, 2 working, 3
 * ended. A half-second tick thread drives the on-screen timer and the reconnect deadline, and
 * every end path leads either to the teacher evaluation screen or straight to finish.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.tutor;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment.WBConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.receiver.HeadsetPlugReceiver;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventPoster;
import unnamed.RefreshEvent;
import unnamed.ResponseCodeParser;
import unnamed.BitmapLoadTask;
import unnamed.ResponseCallback;
import unnamed.CourseApi;
import unnamed.BitmapUtil;
import unnamed.LogUtil;
import unnamed.SettingsManager;
import unnamed.AlertDialogBuilder;
import unnamed.ToastUtil;
import unnamed.BaseFragment;
import unnamed.WhiteBoardFailedFragment;
import unnamed.WBWorkingFragment;
import unnamed.WBConnectManager;
import unnamed.MessageListener;
import unnamed.AgoraRtcManager;
import unnamed.StatisticsManager;
import unnamed.JsonParser;
import unnamed.EventReporter;

/**
 * Listens for socket status, SIP call status and socket errors from the connect manager. Those
 * callbacks may run off the UI thread, so shared flags are volatile and every view change is
 * posted through runOnUiThread.
 */
public class WBTutorActivity extends WBBaseActivity implements MessageListener {
    private static final String TAG = "WhiteBoardBaseActivity";
    /**
     * Turns the JSON detail objects of line, txt and image messages into protocol detail classes
     * in onMessage.
     */
    final JsonParser jsonParser = new JsonParser();
    /**
     * Message code that TimerThread sends roughly every 500 ms and uiHandler handles.
     */
    protected static final int MESSAGE_TICK = 100;
    protected int screenWidth, screenHeight;
    protected WBConnectManager socketClient;
    public BaseFragment fragment;
    protected FrameLayout containerLayout;
    /**
     * Session phase. It is 0 while connecting (set in initSession), 1 once an error fragment is
     * shown, 2 once the working fragment is shown, and 3 after endSession. Drawing, volume-key and
     * charging routing all check for 2.
     */
    protected volatile int connectState;
    protected Handler handler;
    protected WBTutorActivity.ServiceWaitThread serviceWaitThread;
    /**
     * Set when an end dialog for a dropped teacher or student (codes 2 and 4) has been shown.
     * After that, connectTimeout no longer fails the session.
     */
    protected volatile boolean ended = false;
    /**
     * Set by the first successful invite ACK. If it is still false after 15 seconds, inviteTimeout
     * ends the session with code 3.
     */
    protected volatile boolean inviteAcked = false;
    /**
     * Makes onWindowFocusChanged start or await the RTC service only on the first gain of focus.
     */
    protected boolean firstFocus = true;
    /**
     * Remaining seconds that arrived before the working fragment existed. onWhiteBoardEnter hands
     * a positive value to the new fragment and resets this to -1.
     */
    protected int pendingLeftSeconds = -1;
    /**
     * Wall-clock start of charging, held until the working fragment is created. -1 means nothing
     * is pending.
     */
    protected long pendingChargedMillis = -1;
    /**
     * Rebuilt from the screen size on every focus change and sent to the peer as the canvas
     * dimensions.
     */
    protected WBProtocolData.WBMessageCanvasSize canvasSize = null;
    protected volatile boolean sessionFlag = false;
    protected volatile boolean hasCharged = false;
    protected volatile boolean accepted = false;
    protected volatile boolean sipConnected = false;
    protected volatile boolean ready = false;
    /**
     * Set by onWhiteBoardOpen once the canvas size has been sent. tryStartSession sends it only
     * while this is false.
     */
    public volatile boolean canvasSent = false;
    protected volatile boolean showingImage = false;
    protected volatile boolean finishing = false;
    protected volatile boolean connectFailed = false;
    protected volatile boolean sessionClosed = false;
    protected volatile boolean reconnecting = false;
    /**
     * uptimeMillis when the current reconnect began. The tick handler measures the reconnect
     * window from this value.
     */
    protected long disconnectTime = 0;
    /**
     * Reconnect window in milliseconds, taken from the connect ACK. Zero or less means a dropped
     * student connection ends the session at once.
     */
    protected long reconnectLimitTime = 0;
    protected WhiteBoardConnectInfo connectInfo;
    protected AlertDialog dialog = null;
    protected String token = "";
    protected String session = "";
    /**
     * Mode value sent with the next canvas-size message.
     */
    protected int canvasMode = 0;
    protected int recordId = 0;
    HeadsetPlugReceiver headsetReceiver;
    /**
     * Number of automatic teacher recommendations made so far. shouldAutoRecommend allows at most
     * three.
     */
    private int recommendCount;
    private int tutorLevel;
    private PopupWindow closePopup;
    /**
     * Set true by onWhiteBoardResume and false by onWhiteBoardPause. isWhiteBoardReady returns it.
     */
    boolean muted;
    /**
     * Posted 60 seconds after the session starts. If the activity is still connecting and no end
     * dialog has been shown, the session fails with code 4, unless the connecting fragment already
     * shows its ready layout. Any other fragment type leaves the session alone.
     */
    Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectState == 0 && !ended) {
                if (!(fragment instanceof WBConnectingFragment))
                    return;
                if (!((WBConnectingFragment) fragment).isReadyLayoutShown()) {
                    endSessionWithCode(4);
                }
            }
        }
    };
    /**
     * Posted 15 seconds after the start. It ends the session with code 3 while still connecting
     * with no invite ACK, for example when the socket opened but the invite was never answered.
     */
    Runnable inviteTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectState == 0 && !inviteAcked) {
                endSessionWithCode(3);
            }
        }
    };
    /**
     * Created during construction, so it posts the reconnect tasks on the UI thread's looper.
     */
    Handler disconnectHandler = new Handler();
    /**
     * First step of a reconnect, run one second after handleStudentDisconnect. It reopens the
     * socket with the token saved from the last connect ACK, restarts the statistics record, and
     * schedules reconnectCheckTask one second later.
     */
    Runnable restartSocketTask = new Runnable() {
        @Override
        public void run() {
            StatisticsManager.record("WBDisconnect_reStartSocket_" + recordId);
            socketClient.reconnect(token);
            StatisticsManager.getInstance().restartRecord(recordId);
            disconnectHandler.postDelayed(reconnectCheckTask, 1000);
        }
    };
    /**
     * If the rejoin has not cleared reconnecting within that second, it moves to the UI thread to
     * show the reconnecting state.
     */
    Runnable reconnectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (reconnecting) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onReconnectTimedOut();
                    }
                });
            }
        }
    };
    protected volatile boolean resumed = false;
    protected volatile boolean chargePaused = false;
    /**
     * 为true时，定时消息不再更新答疑页的计时
     */
    protected volatile boolean dialogShown = false;
    /**
     * Source of the ticks. startTimeThread replaces it once it has terminated, because a Java
     * thread cannot be started twice.
     */
    protected TimerThread timeThread = new TimerThread();
    /**
     * Handles each tick on the UI thread. The working fragment's clock advances only while no end
     * dialog is up, and its timer also stops while charging is paused. During a reconnect the
     * deadline is checked here: with reconnectLimitTime 35000 and a drop at uptime 100000, the
     * first tick at uptime 135000 or later clears reconnecting and shows the student-dropped
     * dialog.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_TICK:
                    long currentSystemTimeMillis = System.currentTimeMillis();
                    if (fragment instanceof WBWorkingFragment && !dialogShown)
                        ((WBWorkingFragment) fragment).onTick(currentSystemTimeMillis);
                    if (!chargePaused && fragment instanceof WBWorkingFragment && !dialogShown) {
                        ((WBWorkingFragment) fragment).refreshTimer();
                    }
                    if (reconnecting) {
                        if (disconnectTime > 0 && (SystemClock.uptimeMillis() - disconnectTime) >= reconnectLimitTime) {
                            reconnecting = false;
                            stopTimer();
                            LogUtil.verbose("--shower--", "mReconnectLimitTime:" + reconnectLimitTime);
                            showEndDialogOnUi(4);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onEvent(RefreshEvent baseEvent) {
        super.onEvent(baseEvent);
    }

    /**
     * Adds only a log line and an event report tagged with the tutor record id on top of the base
     * behaviour; the foreground override below does the same.
     */
    @Override
    protected void applicationDidEnterBackground() {
        super.applicationDidEnterBackground();
        LogUtil.debug("SIP", "----!! BG  id=" + recordId);
        EventReporter.report("AppBackground_Tutorid_" + recordId, this);
    }

    @Override
    protected void applicationDidEnterForeground() {
        super.applicationDidEnterForeground();
        LogUtil.debug("SIP", "----!! FG  id=" + recordId);
        EventReporter.report("AppForceground_Tutorid_" + recordId, this);
    }

    /**
     * Keeps the screen on and full screen, and registers the headset receiver, which onDestroy
     * releases. It reads the full display size for later canvas-size messages and finds the
     * container that the fragments and the package-remind popup attach to before setting up the
     * session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        registerHeadsetReceiver();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();

        containerLayout = (FrameLayout) findViewById(R.id.wb_layout);

        initSession(savedInstanceState);
    }

    /**
     * A fresh start shows the connecting fragment and sets connectState to 0. A restore takes
     * connectInfo from the saved bundle and leaves the fragment field unassigned. Either way it
     * builds a new WBConnectManager and arms both timeouts, but the socket is not opened until
     * onServiceReady calls connect.
     */
    protected void initSession(Bundle savedInstanceState) {
        // Clears the static transport flag in WBProtocolData before any connection is made.
        WBProtocolData.isTcp = false;
        if (savedInstanceState == null) {
            fragment = new WBConnectingFragment(this);
            connectState = 0;

            FragmentManager fragmentMgr = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentMgr.beginTransaction();
            transaction.replace(R.id.wb_layout, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        // The launching intent must carry extras, because getExtras() is dereferenced directly. A
        // missing level defaults to -1 and is later sent with teacher recommendations.
        tutorLevel = getIntent().getExtras().getInt("level", -1);
        if (savedInstanceState != null)
            connectInfo = savedInstanceState.getParcelable("connectInfo");
        else
            connectInfo = getIntent().getParcelableExtra("connectInfo");

        // recordId stays 0 when there is no tutor info. It tags every statistics and event key in
        // this class.
        if (connectInfo != null && connectInfo.tutorInfo != null)
            recordId = connectInfo.tutorInfo.tutorRecordId;
        handler = new Handler();
        socketClient = new WBConnectManager(connectInfo, this, "useragent://app.example");
        LogUtil.debug("SIP", "##TIME##  Whiteboard Activity onCreate ");

        handler.postDelayed(connectTimeout, 60000L);
        handler.postDelayed(inviteTimeout, 15000L);
        StatisticsManager.record("WB_onCreate_" + recordId);
        StatisticsManager.getInstance().startRecord(recordId);
    }

    /**
     * Posting with zero delay defers connect to a later pass of the main loop. The flag check
     * there skips the connect if, in the meantime, the activity began finishing, failed, or closed
     * the session.
     */
    protected void onServiceReady() {
        LogUtil.debug("SIP", "##TIME##  onServiceReady");
        EventReporter.report("on_sip_service_ready", this);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!finishing && !connectFailed && !sessionClosed) {
                    LogUtil.debug("SIP", "##TIME##  doConnect()");
                    connect();
                }
            }
        }, 0);
    }

    /**
     * Closes the socket, releases the headset receiver and cancels both timeouts so they cannot
     * fire after destruction.
     */
    @Override
    protected void onDestroy() {
        if (socketClient != null) {
            socketClient.disconnect();
        }
        unregisterHeadsetReceiver();
        handler.removeCallbacks(connectTimeout);
        handler.removeCallbacks(inviteTimeout);
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_white_board;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Picks one of four outcomes. Without both SIP and ready, the session fails with code 2. With
     * no reconnect window from the connect ACK, the student-dropped dialog shows at once. A second
     * drop during a reconnect is only recorded. Otherwise it stores the drop time and runs
     * restartSocketTask one second later, and the tick handler then enforces the deadline.
     */
    protected void handleStudentDisconnect() {
        LogUtil.debug("SIP", "WBActivity :: onStudentDisconnect");
        StatisticsManager.record("WBDisconnect_Begin_" + recordId);
        if (!isConnected()) {
            endSessionWithCode(2);
            StatisticsManager.record("WBDisconnectFail_NotStarted" + recordId);
        } else if (reconnectLimitTime <= 0) {
            showEndDialogOnUi(4);
            StatisticsManager.record("WBDisconnectFail_NoLimitTime" + recordId);
        } else if (reconnecting) {
            StatisticsManager.record("WBDisconnectFail_Reconnecting" + recordId);
        } else {
            reconnecting = true;
            disconnectTime = SystemClock.uptimeMillis();
            disconnectHandler.postDelayed(restartSocketTask, 1000);
        }
    }

    /**
     * Runs when reconnecting is still true one second after the socket restart. It shows the
     * reconnecting state in the working fragment and sets dialogShown, which freezes the
     * tick-driven timer until stopTimer or a dialog button clears it.
     */
    private void onReconnectTimedOut() {
        if (reconnecting) {
            if (connectState == 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment != null && fragment instanceof WBWorkingFragment)
                            ((WBWorkingFragment) fragment).showReconnecting();
                    }
                });
            }
            dialogShown = true;
        }
    }

    /**
     * Lets callers on any thread show the end dialog, since showEndDialog touches views and has to
     * run on the UI thread.
     */
    protected void showEndDialogOnUi(final int dataCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEndDialog(dataCode);
            }
        });
    }

    /**
     * Code 1 follows the teacher's leave message, 2 a teacher-side drop notice, 3 notify code 3,
     * and 4 a student-side drop. Any value cancels a connecting fragment. Only codes 1 to 4 also
     * close the socket, dismiss the stored dialog, post the finish-camera event and show a dialog
     * whose button leads to evaluation or finish.
     */
    protected void showEndDialog(int dataCode) {
        if (fragment instanceof WBConnectingFragment) {
            ((WBConnectingFragment) fragment).cancel();
        }
        if (dataCode >= 1 && dataCode <= 4) {
            socketClient.disconnect();
            dismissDialog();
            EventPoster.postFinishCameraEvent();
            final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
            if (dataCode == 1) {
                // Evaluation is offered when charging is paused or has started; otherwise the
                // dialog says the session is free and the button just finishes. For code 1,
                // hasCharged alone counts, while codes 2 and 4 also require isConnected.
                final boolean evaluate = chargePaused ? true : hasCharged;
                dialogBuilder.setTitle((CharSequence) "老师结束了答疑");
                dialogBuilder.setMessage(evaluate ? "答疑结束后请对老师进行评价哦" : "由于老师尚未开始计时，本次答疑不收费");
                dialogBuilder.setPositiveButton(evaluate ? "去评价" : "知道了", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        dialogShown = false;
                        if (evaluate) {
                            goToEvaluation();
                        } else {
                            finish();
                        }
                    }
                });
            } else if (dataCode == 2) {
                final boolean evaluate = chargePaused ? true : isChargingStarted();
                dialogBuilder.setTitle((CharSequence) "Oh My God! 老师掉线了");
                dialogBuilder.setMessage(evaluate ? "答疑结束后请对老师进行评价哦" : "由于老师尚未开始计时，本次答疑不收费");
                dialogBuilder.setPositiveButton(evaluate ? "去评价" : "知道了", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        dialogShown = false;
                        if (evaluate) {
                            goToEvaluation();
                        } else {
                            finish();
                        }
                    }
                });
                // Marks the session ended so connectTimeout cannot replace this dialog with an
                // error fragment.
                ended = true;
            } else if (dataCode == 3) {
                dialogBuilder.setTitle((CharSequence) "余额不足，只能帮你到这儿了");
                dialogBuilder.setMessage("稍后请对老师进行评价哦~");
                dialogBuilder.setPositiveButton("知道了", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        dialogShown = false;
                        goToEvaluation();
                    }
                });
            } else if (dataCode == 4) {
                // A student drop before both SIP and ready arrived is treated as a failed
                // connection, so it goes to the error fragment instead. The socket has already
                // been closed above.
                if (!isConnected()) {
                    endSessionWithCode(2);
                    return;
                }
                final boolean evaluate = chargePaused ? true : isChargingStarted();
                dialogBuilder.setTitle((CharSequence) "你掉线了，答疑被迫结束");
                dialogBuilder.setMessage(evaluate ? "请稍后再答疑，别忘了评价哦" : "由于老师尚未开始计时，本次答疑不收费");
                dialogBuilder.setPositiveButton(evaluate ? "去评价" : "知道了", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        dialogShown = false;
                        if (evaluate) {
                            goToEvaluation();
                        } else {
                            finish();
                        }
                    }
                });
                ended = true;
            }
            dialogBuilder.build(false).show();
            // Set once the dialog is shown. Every button resets it, and stopTimer also clears it.
            dialogShown = true;
        }
    }

    @Override
    public WhiteBoardConnectInfo getConnectInfo() {
        return connectInfo;
    }

    /**
     * Read only by the disconnect event reports, which add an extra event when an image is on
     * screen.
     */
    public void setShowingImage(boolean showingImage) {
        this.showingImage = showingImage;
    }

    /**
     * Sets resumed before starting the tick thread, because TimerThread keeps looping only while
     * resumed is true.
     */
    @Override
    public void onResume() {
        super.onResume();
        showingImage = false;
        resumed = true;

        // start the tick thread
        LogUtil.error("SIP", "mTimeThread.getState() = " + timeThread.getState());
        startTimeThread();
    }

    /**
     * Clearing resumed lets the tick thread finish its current sleep, send one last tick and exit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Saves connectInfo under the key that initSession reads back on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("connectInfo", connectInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * canvasSize is rebuilt from the full screen size on every focus change, not from the
     * container size logged below. Only the first gain of focus starts the connection: directly
     * through onServiceReady if the RTC manager is already initialised, otherwise by initialising
     * it and polling on a ServiceWaitThread.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        canvasSize = new WBProtocolData.WBMessageCanvasSize(screenWidth, screenHeight);
        LogUtil.debug("SIP", "CanvasSize: w=" + containerLayout.getWidth() + ", h=" + containerLayout.getHeight());
        if (hasFocus && firstFocus) {
            firstFocus = false;

            if (AgoraRtcManager.getInstance().isInitialized()) {
                onServiceReady();
            } else {
                startSipService();
                // Start a thread to check if the service has been started.
                serviceWaitThread = new com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.tutor.WBTutorActivity.ServiceWaitThread();
                serviceWaitThread.start();
            }
        }
    }

    /**
     * Initialises the RTC manager singleton. ServiceWaitThread polls until it reports itself
     * initialised.
     */
    private void startSipService() {
        // make sip service active
        AgoraRtcManager.getInstance().init(true);
        LogUtil.info("SIP", "starting Service");
        EventReporter.report("start_sip_service", this);
    }

    /**
     * Opens the socket. The connect ACK that follows sends the invite in onConnectAck.
     */
    private void connect() {
        socketClient.connect();
        if (whiteBoard != null)
            whiteBoard.showCallingStatus();
    }

    /**
     * Drawing callbacks are dropped unless the working phase has begun. The fragment type is
     * checked again on the UI thread, because the fragment may have changed after the post; the
     * text and image handlers below follow the same pattern.
     */
    public void onLineMessage(final WBProtocolData.WBMessageLineDetail detail) {
        if (connectState == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null && fragment instanceof WBWorkingFragment)
                        ((WBWorkingFragment) fragment).drawLine(detail);
                }
            });
        }
    }

    public void onTextMessage(final WBProtocolData.WBMessageTextDetail detail) {
        if (connectState == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null && fragment instanceof WBWorkingFragment)
                        ((WBWorkingFragment) fragment).drawText(detail);
                }
            });
        }
    }

    public void onImageMessage(final WBProtocolData.WBMessageImageDetail detail) {
        if (connectState == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null && fragment instanceof WBWorkingFragment)
                        ((WBWorkingFragment) fragment).drawImage(detail);
                }
            });
        }
    }

    /**
     * Handles a received clear operation. sendClearCanvas is the outgoing counterpart.
     */
    public void clearCanvas() {
        if (connectState == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null && fragment instanceof WBWorkingFragment)
                        ((WBWorkingFragment) fragment).clearCanvas();
                }
            });
        }
    }

    /**
     * Sets chargePaused before posting, so the tick handler stops advancing the timer at once. The
     * fragment records the current time as its pause time.
     */
    protected void onChargingPaused(WBProtocolData.WBSocketDataChargingPause message) {
        chargePaused = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment != null && fragment instanceof WBWorkingFragment) {
                    WBWorkingFragment wbWorkingFragment = (WBWorkingFragment) fragment;
                    wbWorkingFragment.setPauseTime(System.currentTimeMillis());
                    wbWorkingFragment.refreshTimer();
                }
                ToastUtil.showShort("计时已暂停");
            }
        });
    }

    /**
     * Resumes from a pause by setting the fragment's pause time to 0. An unparseable
     * charged_seconds becomes 0, and an unparseable left_seconds becomes -1. A left value of 0 or
     * more wins: left_seconds "600" calls onRemainingSeconds(600), while left_seconds "x" with
     * charged_seconds "120" sets the charge start 120 s before now. A left value of exactly 0
     * changes nothing, because onRemainingSeconds ignores it.
     */
    protected void onCharging(WBProtocolData.WBSocketDataCharging message) {
        if (chargePaused) {
            chargePaused = false;
            startTimer(0);
        }
        int second = -1;
        try {
            second = Integer.parseInt(message.charged_seconds);
        } catch (NumberFormatException e) {
            LogUtil.debug(TAG, "NumberFormatException, WBSocketDataCharging.charged_seconds = " + message.charged_seconds);
        }
        if (second < 0)
            second = 0;
        int leftSecond = -1;
        try {
            leftSecond = Integer.parseInt(message.left_seconds);
        } catch (NumberFormatException e) {
            LogUtil.debug(TAG, "NumberFormatException, WBSocketDataCharging.left_seconds = " + message.left_seconds);
        }

        final int finalChargedSeconds = second;
        final int finalLeftSeconds = leftSecond;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finalLeftSeconds >= 0)
                    onRemainingSeconds(finalLeftSeconds);
                else
                    applyChargedSeconds(finalChargedSeconds);
                ToastUtil.showLong("答疑开始计时");
            }
        });
    }

    /**
     * Passes millis to the working fragment as its pause time, and charging resumes with 0. It is
     * ignored while an end dialog is up or before the working fragment exists.
     */
    private void startTimer(long millis) {
        if (fragment instanceof WBWorkingFragment && !dialogShown) {
            ((WBWorkingFragment) fragment).setPauseTime(millis);
        }
    }

    /**
     * Derives the charge start by subtracting the charged time from now: 90 seconds gives now
     * minus 90000 ms. The value stays in pendingChargedMillis, so a working fragment created later
     * by onWhiteBoardEnter gets it too.
     */
    private void applyChargedSeconds(int chargedSeconds) {
        hasCharged = true;
        pendingChargedMillis = System.currentTimeMillis() - chargedSeconds * 1000;
        if (connectState == 2 &&
                fragment != null && fragment instanceof WBWorkingFragment) {
            ((WBWorkingFragment) fragment).setChargeStartTime(pendingChargedMillis);
        }
    }

    /**
     * Stops the RTC calling state and builds the working fragment, in UDP mode when the data
     * protocol is 2. It hands over any pending remaining seconds and charge start, and sets
     * connectState to 2 before the switch so that later messages reach the new fragment. It then
     * sends canvasSize and, if the tutor info has a question image URL, shows that image and sends
     * it to the peer.
     */
    @Override
    public void onWhiteBoardEnter() {
        if (connectState != 2) {
            AgoraRtcManager.getInstance().setCalling(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WBWorkingFragment wbWorkingFragment = new WBWorkingFragment();
                    LogUtil.error("SIP", "switchToWorkingFragment workingfragment()=" + wbWorkingFragment);
                    wbWorkingFragment.setUdpMode(socketClient.getDataProtocol() == 2);
                    if (pendingLeftSeconds > 0) {
                        wbWorkingFragment.setRemainingSeconds(pendingLeftSeconds);
                        pendingLeftSeconds = -1;
                    }
                    if (pendingChargedMillis > 0) {
                        wbWorkingFragment.setChargeStartTime(pendingChargedMillis);
                        pendingChargedMillis = -1;
                    }
                    connectState = 2;
                    switchFragment(wbWorkingFragment);
                    socketClient.setCanvasSize(canvasSize);
                    String previewImageUrl = getConnectInfo().tutorInfo.imageUrl;
                    if (previewImageUrl != null && previewImageUrl.length() > 0) {
                        wbWorkingFragment.showQuestionImage(previewImageUrl);
                        socketClient.sendImage(previewImageUrl, "QuestionImage");
                    }
                }
            });
        }
    }

    /**
     * Each of these send helpers does nothing while socketClient is null.
     */
    public void sendLeave(String type) {
        if (socketClient != null) {
            LogUtil.error("SIP", "socketSendLeave");
            socketClient.sendLeave(type);
        }
    }

    /**
     * Outgoing strokes always use the one-to-one whiteboard type, with 0 as the last argument.
     */
    public void sendLine(WBProtocolData.WBMessageLineDetail detail) {
        if (socketClient != null)
            socketClient.sendLine(WBConfig.WhiteBoardType.OneToOne, detail, 0);
    }

    public void sendClearCanvas() {
        if (socketClient != null)
            socketClient.sendClearCanvas();
    }

    /**
     * These codes go to WhiteBoardFailedFragment.setFailType. They are separate from the server
     * codes that onReject and onSocketError map onto them.
     */
    public void endSessionWithCode(final int errorCode) {
        showErrorFragment(errorCode, null);
    }

    /**
     * connectFailed is set on the calling thread so that a pending onServiceReady connect is
     * skipped. On the UI thread the socket closes and the error fragment replaces the current one.
     * If an error fragment is already shown, a later failure keeps the first type. A reason is
     * attached only with type 100, which onSocketError uses for server code 10000.
     */
    public void showErrorFragment(final int errorCode, final String message) {
        connectFailed = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socketClient.disconnect();
                if (!(fragment instanceof WhiteBoardFailedFragment)) {
                    WhiteBoardFailedFragment wbErrorFragment = new WhiteBoardFailedFragment();
                    wbErrorFragment.setFailType(errorCode);
                    if (message != null && errorCode == 100) {
                        wbErrorFragment.setReason(message);
                    }
                    connectState = 1;
                    switchFragment(wbErrorFragment);
                }
            }
        });
    }

    /**
     * Updates the teacher tip only while still connecting with the connecting fragment shown.
     */
    private void showConnectingMessage(final String message) {
        if (connectState == 0 && fragment != null && fragment instanceof WBConnectingFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WBConnectingFragment) fragment).setTeacherTip(message);
                }
            });
        }
    }

    /**
     * Closes the session, opens the evaluation screen with the record and teacher ids, and
     * finishes. connectInfo must hold tutor and teacher info here.
     */
    public void goToEvaluation() {
        endSession();
        Intent intent = new Intent(this, EvaluationTeacherActivity.class);
        intent.putExtra("intent_what", 2);
        intent.putExtra("tutor_record_id", connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra("teacher_id", connectInfo.teacherInfo.userId);
        startActivity(intent);
        this.finish();
    }

    /**
     * sessionClosed stops any deferred connect in onServiceReady, and connectState 3 stops
     * drawing, key and charging routing.
     */
    public void endSession() {
        sessionClosed = true;
        socketClient.disconnect();
        connectState = 3;
    }

    /**
     * Affects only the dialog kept in the dialog field. Dialogs built by showEndDialog are not
     * stored there.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * commitAllowingStateLoss lets the switch go through even after onSaveInstanceState, where
     * commit would throw. Each switch is added to the back stack.
     */
    protected void switchFragment(BaseFragment fragment) {
        dismissDialog();
        this.fragment = fragment;
        FragmentManager fragmentMgr = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentMgr.beginTransaction();
        transaction.replace(R.id.wb_layout, this.fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Back presses go to the current fragment. The activity's own handling runs only when no
     * fragment is set.
     */
    @Override
    public void onBackPressed() {
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returning false suppresses the options panel.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return false;
    }

    /**
     * The working fragment takes the volume keys only in the working phase. In every other phase
     * they fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (connectState == 2 &&
                        fragment != null && fragment instanceof WBWorkingFragment) {
                    ((WBWorkingFragment) fragment).onVolumeUp();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (connectState == 2 &&
                        fragment != null && fragment instanceof WBWorkingFragment) {
                    ((WBWorkingFragment) fragment).onVolumeDown();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only status 2000 matters, and only its first arrival. It sets sipConnected and tries to
     * start the session, which also needs the accept message.
     */
    @Override
    public void onSipCallStatus(final int callId, final int statusCode, String statusText) {
        LogUtil.error("SIP", statusCode + " : " + statusText);
        if (statusCode == 2000) {
            LogUtil.debug("SIP", "##TIME##  WB_SIP_CALL_SUCCESS ");
            if (!sipConnected) {
                sipConnected = true;
                tryStartSession();
            }
        }
    }

    /**
     * These listener callbacks are empty, so these events change no state.
     */
    public void onStateChanged(int callNo, boolean isActive) {
    }

    public void onStats(int callNo, int durationSeconds, int in, int out) {
    }

    public void onStatus(int callNo, int status) {
    }

    public void onSipStopped() {
    }

    public void onFlagChanged(int callNo, boolean isClosing) {
    }

    @Override
    public void onNetworkQuality(int callNo, int in, int out) {
    }

    /**
     * Tags the uploaded URL as the question image, the same label used when entering the working
     * phase.
     */
    private void sendQuestionImage(String sendUrl) {
        LogUtil.info("UploadWhiteBoardImage", "sended url:" + sendUrl);
        socketClient.sendImage(sendUrl, "QuestionImage");
    }

    /**
     * Accept and SIP success can arrive in either order. Each of them calls tryStartSession once
     * the other is in place.
     */
    protected void onAccept() {
        accepted = true;
        if (whiteBoard != null)
            whiteBoard.showConnected();
        if (sipConnected) {
            tryStartSession();
        }
    }

    /**
     * Handles only the first ready message. Without a whiteBoard it enters the working phase when
     * every condition holds. If the canvas has not been sent yet it does nothing, and entry
     * happens later through tryStartSession.
     */
    protected void onReady() {
        if (!ready) {
            ready = true;
            if (whiteBoard != null) {
                if (accepted && sipConnected && ready && connectState == 0 && fragment instanceof WBConnectingFragment) {
                    whiteBoard.checkReadyState();
                }
            } else if (accepted && sipConnected && canvasSent && ready && connectState == 0 && fragment instanceof WBConnectingFragment) {
                onWhiteBoardEnter();
            }
        }
    }

    /**
     * Counts as connected only when the SIP call succeeded and the ready message arrived; accept
     * alone is not enough.
     */
    protected boolean isConnected() {
        return sipConnected && ready;
    }

    private boolean isChargingStarted() {
        return isConnected() && hasCharged;
    }

    /**
     * Does nothing before accept. With a whiteBoard present, the readiness check goes to it.
     * Otherwise the canvas size is sent on the first pass, and the working phase begins once SIP,
     * canvas, ready, state 0 and the connecting fragment all hold. A ready that is still missing
     * is handled later by onReady.
     */
    protected void tryStartSession() {
        if (accepted) {
            if (whiteBoard != null) {
                if (accepted && sipConnected && ready && connectState == 0 && fragment instanceof WBConnectingFragment) {
                    whiteBoard.checkReadyState();
                }
            } else {
                if (!canvasSent)
                    onWhiteBoardOpen();
                if (accepted && sipConnected && canvasSent && ready && connectState == 0 && fragment instanceof WBConnectingFragment) {
                    onWhiteBoardEnter();
                }
            }
        }
    }

    /**
     * Sends the canvas size with the current mode, or 0 by 0 when no focus change has built
     * canvasSize yet.
     */
    @Override
    public void onWhiteBoardOpen() {
        canvasSent = true;
        if (canvasSize != null)
            socketClient.sendCanvasSize(canvasSize.width, canvasSize.height, canvasMode);
        else
            socketClient.sendCanvasSize(0.0F, 0.0F, canvasMode);
        canvasMode = 0;
    }

    /**
     * Keeps the session id for later rejoins. UDP (protocol 2) is used only when the server asks
     * for it and supplies a host, a positive port and a token; anything else falls back to
     * protocol 1. The data channel is then started on the UI thread.
     */
    protected void onInviteAck(WBProtocolData.WBSocketDataInviteACK message) {
        inviteAcked = true;
        showConnectingMessage("正在等待老师接受...");
        if (whiteBoard != null) {
            whiteBoard.showWaitingTeacher();
        }
        if (message.session != null) {
            session = message.session;
        }

        // 根据服务器指示,设置包传输方式
        if (message.answer_data_protocol == 2 && !TextUtils.isEmpty(message.udp_host) && message.udp_port > 0 && !TextUtils.isEmpty(message.udp_token)) {
            socketClient.setDataProtocol(2);
            //如果是UDP 连接 ，那么直接连接启动连接
            socketClient.setUdpServer(message.udp_host, message.udp_port, message.udp_token);
        } else {
            socketClient.setDataProtocol(1);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socketClient.startDataChannel();
            }
        });
    }

    /**
     * Rejoins with the session id saved from the invite ACK, or an empty string if none arrived.
     */
    protected void onReConnectAck(WBProtocolData.WBSocketDataReConnectACK message) {
        socketClient.rejoin(session);
    }

    /**
     * Turns the server's reconnect limit from seconds into milliseconds with 5 seconds added: 30
     * gives 35000 ms. It keeps the token for restartSocketTask, then sends the invite.
     */
    protected void onConnectAck(WBProtocolData.WBSocketDataConnectACK message) {
        if (message.re_connect_max_duration > 0) // seconds
        {
            reconnectLimitTime = (message.re_connect_max_duration + 5) * 1000;
        }
        if (message.token != null) {
            this.token = message.token;
        }

        if (canvasSize != null) {
            socketClient.sendInvite();
        } else {
            socketClient.sendInvite();
        }
    }

    /**
     * Ends the reconnect and hides its banner. State 1 resumes a paused charge and restarts the
     * tick thread, which may have exited; any other state marks charging paused. A non-negative
     * charged_seconds resets the charge start through applyChargedSeconds.
     */
    protected void onRejoinAccept(WBProtocolData.WBSocketDataReJoinAccept message) {
        reconnecting = false;
        stopTimer();
        if (message.state == 1) {
            if (chargePaused) {
                chargePaused = false;
                startTimer(0);

                LogUtil.error("SIP", "setStartCharge mTimeThread.getState() = " + timeThread.getState());
                startTimeThread();
            }
        } else {
            chargePaused = true;
        }
        if (message.charged_seconds != null && message.charged_seconds.length() > 0) {
            int second = -1;
            try {
                second = Integer.parseInt(message.charged_seconds);
            } catch (NumberFormatException e) {
            }
            if (second >= 0) {
                applyChargedSeconds(second);
            }
        }
    }

    /**
     * Hides the reconnecting banner and clears dialogShown, so the tick handler resumes timer
     * updates.
     */
    protected void stopTimer() {
        if (connectState == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null && fragment instanceof WBWorkingFragment)
                        ((WBWorkingFragment) fragment).hideReconnecting();
                }
            });
        }
        dialogShown = false;
    }

    /**
     * Dispatches on the message's runtime type. Any ACK with a non-zero code goes to onSocketError
     * before its subtype is checked, and a rejoin ACK is ignored. A leave from anyone other than
     * the teacher is ignored. Exceptions from any handler, including JSON errors in onMessage, are
     * logged and swallowed here.
     */
    @Override
    public void onSocketStatusChanged(WBProtocolData.WBSocketDataBase message) {
        LogUtil.error("Tutor", "onSocketStatusChanged, action=" + message.action);
        try {
            if (message instanceof WBProtocolData.WBSocketDataMessage) {
                onMessage((WBProtocolData.WBSocketDataMessage) message);
            } else if (message instanceof WBProtocolData.WBSocketDataACKBase) {
                WBProtocolData.WBSocketDataACKBase messageBase = (WBProtocolData.WBSocketDataACKBase) message;
                if (messageBase.code != 0) {
                    onSocketError(messageBase.code, messageBase.message);
                } else if (message instanceof WBProtocolData.WBSocketDataInviteACK) {
                    onInviteAck((WBProtocolData.WBSocketDataInviteACK) message);
                } else if (message instanceof WBProtocolData.WBSocketDataConnectACK) {
                    onConnectAck((WBProtocolData.WBSocketDataConnectACK) message);
                } else if (message instanceof WBProtocolData.WBSocketDataRejoinACK) {
                } else if (message instanceof WBProtocolData.WBSocketDataReConnectACK) {
                    onReConnectAck((WBProtocolData.WBSocketDataReConnectACK) message);
                }
            } else if (message instanceof WBProtocolData.WBSocketDataAccept) {
                LogUtil.debug("SIP", "##TIME##  recive ACCEPT ");
                EventReporter.report("WB_socket_accept", null);
                onAccept();
            } else if (message instanceof WBProtocolData.WBSocketDataReject) {
                WBProtocolData.WBSocketDataReject rejectMessage = (WBProtocolData.WBSocketDataReject) message;
                onReject(rejectMessage.code);
            } else if (message instanceof WBProtocolData.WBSocketDataLeave) {
                WBProtocolData.WBSocketDataLeave leaveMessage = (WBProtocolData.WBSocketDataLeave) message;
                String teacherId = Integer.toString(connectInfo.teacherInfo.userId);
                if (leaveMessage.from_user_id.compareTo(teacherId) == 0) {
                    showEndDialogOnUi(1);
                }
            } else if (message instanceof WBProtocolData.WBSocketDataNotify) {
                onNotify((WBProtocolData.WBSocketDataNotify) message);
            } else if (message instanceof WBProtocolData.WBSocketDataCharging) {
                onCharging((WBProtocolData.WBSocketDataCharging) message);
            } else if (message instanceof WBProtocolData.WBSocketDataChargingPause) {
                onChargingPaused((WBProtocolData.WBSocketDataChargingPause) message);
            } else if (message instanceof WBProtocolData.WBSocketDataReady) {
                onReady();
            } else if (message instanceof WBProtocolData.WBSocketDataReJoinAccept) {
                onRejoinAccept((WBProtocolData.WBSocketDataReJoinAccept) message);
            }
        } catch (Exception e) {
            LogUtil.error("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }

    /**
     * Counts as a side effect, so it should be called only when a recommendation will follow. The
     * callers' short-circuit && keeps other codes from using up the three tries. The setting
     * defaults to on.
     */
    private boolean shouldAutoRecommend() {
        if (SettingsManager.getInstance().getBoolean("SETTING_AUTO_RECOMMAND", true) && recommendCount < 3) {
            recommendCount++;
            return true;
        }
        return false;
    }

    /**
     * Acts only while the connecting fragment is shown. Codes 8 and 4 come from onReject, and -3
     * and -4 from onSocketError; each puts its own reason in front of the searching text. A failed
     * request is ignored and the tip stays.
     */
    private void recommendOtherTeacher(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String tip = "";
                if (fragment instanceof WBConnectingFragment) {
                    switch (code) {
                        case 8:
                            tip = "老师没接听";
                            break;
                        case -3:
                            tip = "老师忙碌中";
                            break;
                        case 4:
                            tip = "老师暂时没思路";
                            break;
                        case -4:
                            tip = "老师离线了";
                            break;
                    }
                    ((WBConnectingFragment) fragment).setTeacherTip(tip + ",正在帮你抢其他优质老师…");
                    CourseApi.getInstance().recommendTeacher(connectInfo.teacherInfo.gradeRange, connectInfo.teacherInfo.subject, tutorLevel, new ResponseCallback<String>() {
                        @Override
                        public void onError(VolleyError error) {
                        }

                        @Override
                        public void onSuccess(String response) {
                            onRecommendResult(response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Expects a JSON array whose first element holds the result code. On 0 with complete info, the
     * old socket is closed and replaced, both timeouts restart from zero, and the connection opens
     * at once if the RTC manager is ready. On 206 the session fails with code 13 two seconds later
     * unless the activity is finishing. Any parse or cast error is swallowed.
     */
    private void onRecommendResult(String response) {
        if (response != null) {
            try {
                JSONArray responseArray = new JSONArray(response);
                int responseCode = ResponseCodeParser.parse(responseArray.getString(0));
                if (responseCode == 0) {
                    WhiteBoardConnectInfo info = new WhiteBoardConnectInfo();
                    info.parseInfoList(response);
                    if (info.isComplete()) {
                        if (socketClient != null) {
                            socketClient.disconnect();
                        }
                        // connectInfo is replaced before the new manager is built from it, so the
                        // new socket targets the recommended teacher.
                        connectInfo = info;
                        handler.removeCallbacks(connectTimeout);
                        handler.removeCallbacks(inviteTimeout);
                        ((WBConnectingFragment) fragment).updateConnectInfo(connectInfo);
                        socketClient = new WBConnectManager(connectInfo, this, "useragent://app.example");
                        handler.postDelayed(connectTimeout, 60000L);
                        handler.postDelayed(inviteTimeout, 15000L);
                        if (AgoraRtcManager.getInstance().isInitialized()) {
                            onServiceReady();
                        }
                    }
                } else if (responseCode == 206) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!finishing) {
                                onSocketError(13, null);
                            }
                        }
                    }, 2000);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Compares with the decimal string of the user id: for userId 42 only "42" matches. Null or
     * empty ids, or missing info, never match.
     */
    protected boolean isTeacherId(String id) {
        if (id == null || id.length() == 0 || connectInfo == null || connectInfo.teacherInfo == null)
            return false;
        return id.compareTo(Integer.toString(connectInfo.teacherInfo.userId)) == 0;
    }

    protected boolean isStudentId(String id) {
        if (id == null || id.length() == 0 || connectInfo == null || connectInfo.ownInfo == null)
            return false;
        return id.compareTo(Integer.toString(connectInfo.ownInfo.userId)) == 0;
    }

    /**
     * Codes 7 and 11, and code 1 naming the teacher, mean the teacher side dropped: an end dialog
     * if connected, otherwise fail type 6. Code 1 naming this student starts the reconnect path.
     * Code 4 carries the remaining seconds in message, and a non-numeric value throws to the catch
     * in onSocketStatusChanged.
     */
    protected void onNotify(WBProtocolData.WBSocketDataNotify message) {
        switch (message.code) {
            case 1:
            case 7:
            case 11:
                if ((message.code == 1 && isTeacherId(message.message)) ||
                        message.code == 7 ||
                        message.code == 11) {
                    if (isConnected()) {
                        showEndDialogOnUi(2);
                    } else {
                        endSessionWithCode(6);
                    }
                } else if (message.code == 1 && isStudentId(message.message)) {
                    // Errors while reporting events are ignored so they cannot stop the disconnect
                    // handling below.
                    try {
                        if (connectInfo != null && connectInfo.tutorInfo != null) {
                            if (isAppInForeground())
                                EventReporter.report("WbSDisFgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            else
                                EventReporter.report("WbSDisBgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            if (showingImage)
                                EventReporter.report("WbSDisImgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                        }
                    } catch (Exception ex) {
                    }
                    handleStudentDisconnect();
                }
                break;
            case 3:
                showEndDialogOnUi(3);
                break;
            case 4:
                onRemainingSeconds(Integer.parseInt(message.message));
                break;
            case 5:
                endSessionWithCode(3);
                break;
            case 13:
                ToastUtil.showShort("余额已用完，请及时续费");
            default:
                break;
        }
    }

    /**
     * Expects an object with a type key and, for line, txt and image, a sub-object of the same
     * name; that sub-object is re-serialised and parsed into the detail class. Operation 1 clears
     * the canvas, and unknown types or operations are ignored. Missing keys throw JSONException to
     * the caller.
     */
    protected void onMessage(WBProtocolData.WBSocketDataMessage message) throws JSONException {
        String messageText = message.message;
        JSONObject jsonObject = new JSONObject(messageText);
        String typeString = jsonObject.getString("type");
        LogUtil.verbose("Tutor", "typeString:" + typeString);

        if (typeString.compareTo("line") == 0) {
            JSONObject detailObject = jsonObject.getJSONObject("line");
            String lineString = detailObject.toString();
            LogUtil.verbose("Tutor", "lineString:" + lineString);
            onLineMessage((WBProtocolData.WBMessageLineDetail) jsonParser.fromJson(lineString, WBProtocolData.WBMessageLineDetail.class));
        } else if (typeString.compareTo("txt") == 0) {
            JSONObject detailObject = jsonObject.getJSONObject("txt");
            String txtString = detailObject.toString();
            LogUtil.verbose("Tutor", "txtString:" + txtString);
            onTextMessage((WBProtocolData.WBMessageTextDetail) jsonParser.fromJson(txtString, WBProtocolData.WBMessageTextDetail.class));
        } else if (typeString.compareTo("image") == 0) {
            JSONObject detailObject = jsonObject.getJSONObject("image");
            String imageString = detailObject.toString();
            LogUtil.verbose("Tutor", "imageString:" + imageString);
            onImageMessage((WBProtocolData.WBMessageImageDetail) jsonParser.fromJson(imageString, WBProtocolData.WBMessageImageDetail.class));
        } else if (typeString.compareTo("operation") == 0) {
            int oprtation = jsonObject.getInt("operation");
            LogUtil.verbose("Tutor", "oprtation:" + oprtation);
            if (oprtation == 1) // 老师清空画布了
            {
                clearCanvas();
            }
        }
    }

    /**
     * Codes 4 and 8 first try an automatic recommendation. After three tries, or with the setting
     * off, they fall through to the table; code 8, for example, then fails with type 4. Codes not
     * listed, such as 5 or 7, are ignored.
     */
    protected void onReject(int code) {
        if ((code == 4 || code == 8) && shouldAutoRecommend()) {
            recommendOtherTeacher(code);
        } else {
            switch (code) {
                case 1:
                    endSessionWithCode(10);
                    break;
                case 2:
                    endSessionWithCode(9);
                    break;
                case 3:
                    endSessionWithCode(8);
                    break;
                case 4:
                    endSessionWithCode(7);
                    break;
                case 6:
                    endSessionWithCode(1);
                    break;
                case 8:
                    endSessionWithCode(4);
                    break;
                case 9:
                    endSessionWithCode(12);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any non-zero code ends a reconnect in progress. Codes -3 and -4 try a recommendation first,
     * as in onReject. Codes -1, -2, -5, 10 and 11 fail with type 2, with toasts for 10 and 11.
     * Code 12 shows the student-dropped dialog, and 10000 passes the server message on as the
     * failure reason.
     */
    protected void onSocketError(final int code, String message) {
        if (code != 0 && reconnecting) {
            reconnecting = false;
            stopTimer();
        }
        if ((code == -3 || code == -4) && shouldAutoRecommend()) {
            recommendOtherTeacher(code);
        } else {
            switch (code) {
                case -5:
                    endSessionWithCode(2);
                    break;
                case -4:
                    endSessionWithCode(6);
                    break;
                case -3:
                    endSessionWithCode(5);
                    break;
                case -2:
                    endSessionWithCode(2);
                    break;
                case -1:
                    endSessionWithCode(2);
                    break;
                case 10:
                    endSessionWithCode(2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("您已经在其他地方登录并处于答疑中了");
                        }
                    });
                    break;
                case 11:
                    endSessionWithCode(2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("您的答疑状态异常");
                        }
                    });
                    break;
                case 12:
                    showEndDialogOnUi(4);
                    break;
                case 13:
                    endSessionWithCode(13);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("没有合适的老师");
                        }
                    });
                    break;
                case 10000:
                    showErrorFragment(100, message);
                    break;
                case 10001:
                    endSessionWithCode(14);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reports whether the drop happened in the foreground, the background or while an image was
     * shown, then handles it like a student disconnect.
     */
    @Override
    public void onSocketError() {
        try {
            if (isAppInForeground()) {
                EventReporter.report("WbSDisFgC2_" + recordId, null);
            } else {
                EventReporter.report("WbSDisBgC2_" + recordId, null);
            }
            if (showingImage) {
                EventReporter.report("WbSDisImgC2_" + recordId, null);
            }
        } catch (Exception e) {
        }
        // A retry disconnect marks the next canvas-size send with mode 1. onWhiteBoardOpen resets it
        // to 0 after the send.
        canvasMode = 1;
        handleStudentDisconnect();
    }

    /**
     * Same reporting as onSocketError with its own event keys, and no change to the canvas mode.
     */
    @Override
    public void onSocketClosed() {
        try {
            if (isAppInForeground()) {
                EventReporter.report("WbSDisFgC_" + recordId, null);
            } else {
                EventReporter.report("WbSDisBgC_" + recordId, null);
            }
            if (showingImage) {
                EventReporter.report("WbSDisImgC_" + recordId, null);
            }
        } catch (Exception e) {
        }
        handleStudentDisconnect();
    }

    /**
     * Ignores zero and negative values. A positive count marks charging as started and is also
     * kept in pendingLeftSeconds for a working fragment created later.
     */
    protected void onRemainingSeconds(int remainingSeconds) {
        if (remainingSeconds > 0) {
            hasCharged = true;
            pendingLeftSeconds = remainingSeconds;
            if (connectState == 2 &&
                    fragment != null && fragment instanceof WBWorkingFragment) {
                ((WBWorkingFragment) fragment).setRemainingSeconds(remainingSeconds);
            }
        }
    }

    /**
     * Passes connectInfo under CONNECT_INFO, not under the connectInfo key this activity reads,
     * and then finishes.
     */
    public void openConsumptionDetails() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("CONNECT_INFO", connectInfo);
        intent.setClass(this, ConsumptionDetailsActivity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);
        finish();
    }

    /**
     * Sets finishing so that deferred connects and the 206 retry in onRecommendResult do nothing,
     * and closes the socket on every exit path.
     */
    @Override
    public void finish() {
        LogUtil.error("SIP", "WhiteBoardActivity  finish()");
        socketClient.disconnect();
        finishing = true;
        super.finish();
    }

    /**
     * Relaunches this activity as a fresh instance carrying the new connection info, then finishes
     * the current one.
     */
    @Override
    public void onConnectInfo(WhiteBoardConnectInfo info) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connectInfo", info);
        Intent intent = new Intent();
        intent.setClass(this, WBTutorActivity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);
        finish();
    }

    /**
     * Handles request 196 only, and data must be non-null there. The image bytes are taken from
     * BitmapUtil and cleared there so they are uploaded once. The upload result must be a JSON
     * array with code 0 and an image_url in its second element; anything else, including an empty
     * result, shows a failure toast.
     */
    @Override
    protected void onActivityResult(int intent_what, int result, Intent data) {
        if ((result == RESULT_OK) && (intent_what == 196)) {
            String path = data.getStringExtra("COMPRESSED_PATH");// 拍照图片的路径
            if (TextUtils.isEmpty(path)) {
                ToastUtil.showShort("图片路径错误!");
                return;
            }
            byte[] bytedata = BitmapUtil.getImageBytes();
            BitmapUtil.setImageBytes(null);
            LogUtil.info("SIP", "CAMERA  image path=" + path);
            showProgressDialog("正在上传");

            new BitmapLoadTask(connectInfo.tutorInfo.tutorRecordId, path, bytedata, new BitmapLoadTask.BitmapLoadCallback() {
                @Override
                public void onResult(String result, String localImagePath) {
                    LogUtil.info("UploadWhiteBoardImage", "" + result);
                    boolean success = true;
                    String s3Url = "";
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int code = ResponseCodeParser.parse(jsonArray.getString(0));
                            if (code != 0) {
                                success = false;
                            } else {
                                JSONObject object = jsonArray.getJSONObject(1);
                                if (object.has("image_url")) {
                                    s3Url = object.getString("image_url");
                                } else {
                                    success = false;
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.verbose("UploadWhiteBoardImage", "error, " + e);
                            success = false;
                            s3Url = "";
                        }
                    } else {
                        success = false;
                    }
                    // The progress dialog is closed before either outcome is shown. A successful
                    // upload is displayed and sent only in the working phase.
                    dismissProgress();
                    if (success) {
                        if (connectState == 2 &&
                                fragment != null && fragment instanceof WBWorkingFragment) {
                            ((WBWorkingFragment) fragment).showLocalImage(localImagePath, false);
                            ((WBWorkingFragment) fragment).onImageUploaded();
                            // The peer receives the uploaded URL, not the local path.
                            sendQuestionImage(s3Url);
                            ((WBWorkingFragment) fragment).setImageUrl(s3Url);
                        }
                    } else {
                        ToastUtil.showLong("上传失败");
                    }
                }
            }).execute();
        }
        super.onActivityResult(intent_what, result, data);
    }

    /**
     * Registered in onCreate and released in onDestroy.
     */
    protected void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(headsetReceiver, headsetFilter);
    }

    private void unregisterHeadsetReceiver() {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Marks the socket client muted while the whiteboard is resumed and unmuted on pause.
     * isWhiteBoardReady reports the same flag.
     */
    @Override
    public void onWhiteBoardResume() {
        muted = true;
        socketClient.setMuted(true);
    }

    @Override
    public void onWhiteBoardPause() {
        muted = false;
        socketClient.setMuted(false);
    }

    @Override
    public boolean isWhiteBoardReady() {
        return muted;
    }

    /**
     * Looks for a running process with this package's name and foreground importance. A null
     * process list counts as not in the foreground.
     */
    public boolean isAppInForeground() {
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        String mPackageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> rai = mActivityManager.getRunningAppProcesses();
        if (rai == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : rai) {
            if (info.processName.equals(mPackageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    /**
     * next_action 0 confirms leaving while connecting, 1 leaves at once, 2 confirms ending during
     * the working phase, and 3 opens the consumption details. Every leave confirmation sends a
     * leave message before finishing.
     */
    @Override
    public void handlePackageRemind(int next_action, WhiteBoardConnectInfo.PackageRemind packageRemind) {
        switch (next_action) {
            case 0:
                // With no package info, or when usePackage is not 1, a full-screen popup offers
                // quit or recharge. Otherwise a plain quit dialog is shown and stored in the
                // dialog field.
                if (packageRemind == null || packageRemind.usePackage != 1) {
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    View popupContent = layoutInflater.inflate(R.layout.pop_connecting_close_window, null);
                    final RelativeLayout popLayout = (RelativeLayout) popupContent.findViewById(R.id.pop_connecting_layout);
                    RelativeLayout popContentLayout = (RelativeLayout) popupContent.findViewById(R.id.pop_connecting_content_layout);
                    ImageButton popClose = (ImageButton) popupContent.findViewById(R.id.pop_connecting_close);
                    TextView popTip = (TextView) popupContent.findViewById(R.id.pop_connecting_tip);
                    Button leftBtn = (Button) popupContent.findViewById(R.id.pop_connecting_left_btn);
                    Button rightBtn = (Button) popupContent.findViewById(R.id.pop_connecting_right_btn);
                    // The popup window is built on the first call and reused after that.
                    if (closePopup == null) {
                        closePopup = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                        closePopup.setOutsideTouchable(true);
                        closePopup.setFocusable(false);
                        closePopup.update();
                    }
                    popLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePopup.dismiss();
                        }
                    });
                    // Setting a null listener still makes the content clickable, so taps inside it
                    // do not reach the outer layout's dismiss listener.
                    popContentLayout.setOnClickListener(null);
                    popClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePopup.dismiss();
                        }
                    });

                    if (packageRemind != null)
                        popTip.setText(packageRemind.quitMessage);

                    leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the stored dialog reference so dismissDialog does not act on
                            // it later.
                            WBTutorActivity.this.dialog = null;
                            closePopup.dismiss();
                            StatisticsManager.record("WBBack_connecting_" + recordId);
                            sendLeave("useragent://app.example");
                            finish();
                        }
                    });
                    rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WBTutorActivity.this.dialog = null;
                            closePopup.dismiss();
                            StatisticsManager.record("WBBack_connecting_" + recordId);
                            sendLeave("useragent://app.example");
                            // The recharge page opens only when connectInfo has a non-empty
                            // recharge URL; the activity finishes either way.
                            if (connectInfo != null && connectInfo.packageRemind != null && !TextUtils.isEmpty(connectInfo.packageRemind.rechargeUrl)) {
                                Intent intent = new Intent(WBTutorActivity.this, BrowserNewActivity.class);
                                intent.putExtra("TARGET_URL", connectInfo.packageRemind.rechargeUrl);
                                startActivity(intent);
                            }
                            finish();
                        }
                    });

                    // A call made while the popup is already showing dismisses it instead.
                    if (closePopup != null) {
                        if (!closePopup.isShowing())
                            closePopup.showAtLocation(containerLayout, Gravity.TOP, 0, 0);
                        else
                            closePopup.dismiss();
                    }
                } else {
                    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
                    dialogBuilder.setTitle(getResources().getString(R.string.connect_dialog_quit_tip));
                    dialogBuilder.setPositiveButton(getResources().getString(R.string.connect_dialog_quit_submit), new AlertDialogBuilder.DialogButtonListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            WBTutorActivity.this.dialog = null;
                            dialog.dismiss();
                            StatisticsManager.record("WBBack_connecting_" + recordId);
                            sendLeave("useragent://app.example");
                            finish();
                        }
                    });
                    dialogBuilder.setNegativeButton(getResources().getString(R.string.connect_dialog_quit_ok), new AlertDialogBuilder.DialogButtonListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            WBTutorActivity.this.dialog = null;
                            dialog.dismiss();
                        }
                    });
                    dialog = dialogBuilder.create();
                    dialog.show();
                }
                break;
            case 1:
                finish();
                break;
            case 2:
                // Same rule as the teacher-ended dialog: paused or charged sessions go to
                // evaluation after the leave message, and others just finish.
                final boolean evaluate = chargePaused ? true : hasCharged;
                AlertDialogBuilder dialogBuilderWork = new AlertDialogBuilder(this);
                dialogBuilderWork.setTitle((CharSequence) "确定结束答疑？");
                dialogBuilderWork.setMessage(evaluate ? "答疑结束后，请对老师评价哦" : "由于老师尚未开始计时，本次答疑不收费");
                dialogBuilderWork.setPositiveButton("确定", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        WBTutorActivity.this.dialog = null;
                        dialog.dismiss();
                        StatisticsManager.record("WBBack_working_" + recordId);
                        sendLeave("useragent://app.example");
                        if (evaluate) {
                            goToEvaluation();
                        } else {
                            finish();
                        }
                    }
                });
                dialogBuilderWork.setNegativeButton("取消", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        WBTutorActivity.this.dialog = null;
                        dialog.dismiss();
                    }
                });
                dialog = dialogBuilderWork.create();
                dialog.show();
                break;
            case 3:
                openConsumptionDetails();
                break;
        }
    }

    /**
     * Empty text is never sent.
     */
    public void sendSocketText(String textString) {
        if (!TextUtils.isEmpty(textString) && socketClient != null) {
            socketClient.sendReply(textString);
        }
    }

    /**
     * 获取快捷回复
     */
    public List<String> getCannedReplies() {
        // Server-provided replies are used when the list is non-empty; otherwise the bundled array
        // is used.
        if (connectInfo != null && connectInfo.tutorInfo != null
                && connectInfo.tutorInfo.cannedReplies != null && connectInfo.tutorInfo.cannedReplies.size() > 0) {
            return connectInfo.tutorInfo.cannedReplies;
        } else {
            return Arrays.asList(getResources().getStringArray(R.array.canned_replies)); // 本地默认
        }
    }

    /**
     * Starts a new thread when the old one has terminated, and starts the current one if it was
     * never started. A thread still sleeping or running is left alone, so this method never runs
     * two tick threads at once.
     */
    private void startTimeThread() {
        if (timeThread.getState() == Thread.State.TERMINATED) {
            timeThread = new TimerThread();
            timeThread.start();
        } else if (timeThread.getState() == Thread.State.NEW) {
            timeThread.start();
        }
    }

    /**
     * Sends MESSAGE_TICK to uiHandler about every 500 ms. Because of the do-while, at least one
     * tick is sent even if resumed is already false. An interrupt only skips that one tick.
     */
    class TimerThread extends Thread {
        private TimerThread() {
        }

        @Override
        public void run() {
            do {
                try {
                    Thread.sleep(500);
                    Message msg = new Message();
                    msg.what = MESSAGE_TICK;
                    uiHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (resumed);
            LogUtil.error("SIP", "WhiteBoardWorkingFragment TimeThread end.");
        }
    }

    /**
     * Polls the RTC manager every 30 ms and posts onServiceReady to handler once it reports
     * initialised, then clears serviceWaitThread. An interrupt ends the thread with a
     * RuntimeException.
     */
    class ServiceWaitThread extends Thread {
        private ServiceWaitThread() {
        }

        @Override
        public void run() {
            while (!AgoraRtcManager.getInstance().isInitialized()) {
                try {
                    sleep(30L);
                    LogUtil.info("ServiceWaitThread", "sipservice is still not running");
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
            serviceWaitThread = null;
        }
    }
}
