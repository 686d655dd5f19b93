/*
 * Runs a one-to-one tutoring session on a shared whiteboard with voice, from connecting to a tutor
 * through drawing, charging and ending. Socket events arrive through onSocketData, which
 * dispatches them by type to handlers. The handlers update shared volatile flags (inviteAcked,
 * accepted, sipCallSucceeded, ready, canvasSizeSent, reconnecting, chargingPaused, hasCharged) and
 * the stage field, and they move UI work onto the main thread. In the order used here, the SIP
 * engine initializes, the socket starts and receives the connect ack, an invite is sent, the
 * invite ack picks TCP or UDP, then accept, join success and the ready message lead to
 * onWhiteBoardEnter, which swaps in the working fragment. A TimeThread posts a tick every 500 ms
 * to timerHandler, which refreshes the charge clock and enforces the reconnect limit. Failures end
 * through endWithStatus on a failed fragment or through postEndDialog, which leads to evaluation
 * or finish.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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
import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.receiver.HeadsetPlugReceiver;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AgoraRtcManager;
import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.BitmapLoadTask;
import unnamed.BitmapUtil;
import unnamed.EventPoster;
import unnamed.GenericVolleyListener;
import unnamed.JsonParser;
import unnamed.OrderRegistry;
import unnamed.RefreshEvent;
import unnamed.ResponseDecoder;
import unnamed.SimpleDialog;
import unnamed.SocketConnector;
import unnamed.Subscribe;
import unnamed.ToastUtils2;
import unnamed.WBNetWorkManager;
import unnamed.WhiteBoardBaseFragment;
import unnamed.WhiteBoardFailedFragment;
import unnamed.WhiteBoardWorkingFragment;

/**
 * Activity with white board.
 */
public class AFTWhiteBoardActivity extends WBBaseActivity implements SocketConnector.SocketStatusListener {

    /**
     * Used only as the tag for the number-parse logs in onCharging.
     */
    private static final String logTag = "WhiteBoardBaseActivity";

    /**
     * The what value TimeThread posts to timerHandler on each tick; timerHandler ignores every
     * other value.
     */
    protected static final int MESSAGE_TIMER = 100;

    // where fragment shows, root view
    protected FrameLayout wbLayout;

    // canvas size sent to the other side
    protected WhiteBoardSocketData.WBMessageCanvasSize canvasSize = null;

    // socket connection of the whiteboard
    protected SocketConnector socketClient;

    // current stage: 0 connecting, 1 failed, 2 working, 3 finished
    protected volatile int stage;

    // for connecting info
    private int level;
    /**
     * Restored from saved state on recreation, otherwise read from the intent extra.
     * connectRecommendedTutor replaces it when it switches to another tutor, and
     * onSaveInstanceState writes it back.
     */
    protected WhiteBoardConnectInfo connectInfo;

    @Override
    @Subscribe
    public void onEvent(RefreshEvent refreshEvent) {
        // All handling is left to the base class.
        super.onEvent(refreshEvent);
    }

    // json parse helper
    final JsonParser jsonParser = new JsonParser();

    // for recommend tutor
    private int recommendCount;

    // handler for delayed tasks on the UI thread
    protected Handler uiHandler;

    // thread waiting for the SIP service to run
    protected ServiceWaitThread serviceWaitThread;

    // currently shown fragment
    public WhiteBoardBaseFragment currentFragment;

    /**
     * Set when the tutor-dropped or self-dropped end dialog is shown; once it is true,
     * connectTimeoutTask no longer ends the session.
     */
    protected volatile boolean stopped = false;

    /**
     * Set by onInviteAck; ringTimeoutTask checks it 15 s after setup and ends with status 3 if it
     * is still false while connecting.
     */
    protected volatile boolean inviteAcked = false;
    /**
     * Makes the SIP start in onWindowFocusChanged run once, on the first time the window gains
     * focus, not on every focus change.
     */
    protected boolean firstWindowFocus = true;

    /**
     * Countdown length that setLeftSeconds holds until a working fragment exists;
     * onWhiteBoardEnter hands it to the new fragment and resets it to -1, meaning nothing pending.
     */
    protected int pendingLeftSeconds = -1;
    /**
     * Wall-clock millis the charge clock counts up from, set by startCharging and held here until
     * onWhiteBoardEnter passes it on and resets it to -1. Example: 90 charged seconds reported at
     * time T gives T - 90000.
     */
    protected long chargeStartTime = -1l;

    protected volatile boolean connected2 = false;
    /**
     * Becomes true through startCharging or a positive setLeftSeconds; the end dialogs and the
     * leave dialog use it to decide between offering evaluation and announcing no charge.
     */
    protected volatile boolean hasCharged = false;

    // set when the accept message arrives
    protected volatile boolean accepted = false;

    // sip call back success
    protected volatile boolean sipCallSucceeded = false;
    // net connect ready
    protected volatile boolean ready = false;
    // if already send the canvas size
    public volatile boolean canvasSizeSent = false;
    // image mode flag, reported with disconnect events
    protected volatile boolean imageMode = false;

    // set when the activity finishes
    protected volatile boolean finishing = false;

    /**
     * Checked by the delayed doConnect in onServiceReady; showErrorAndEnd sets it so a session
     * already failing does not start its socket afterwards.
     */
    protected volatile boolean connectStarted = false;
    /**
     * Set by markEnded; like finishing, it stops onServiceReady from starting the socket.
     */
    protected volatile boolean stoppedByTutor = false;
    /**
     * Set by a charging-pause message or a rejoin whose state is not 1, and cleared when charging
     * resumes. While it is true, timer ticks leave the time text alone and every end dialog treats
     * the session as charged.
     */
    protected volatile boolean chargingPaused = false;

    /**
     * SystemClock.uptimeMillis() at the start of the current reconnect attempt; timerHandler
     * measures the limit from here.
     */
    protected long reconnectStartTime = 0;
    /**
     * Allowed reconnect duration in ms, set from the connect ack. While it stays 0, a drop after
     * connecting goes straight to postEndDialog(4) instead of reconnecting. Example:
     * re_connect_max_duration 30 gives (30 + 5) * 1000 = 35000.
     */
    protected long reconnectLimitTime = 0;
    /**
     * The confirmation dialog shown by handlePackageRemind; dismissDialog closes it before each
     * fragment switch and before an end dialog.
     */
    protected AlertDialog dialog = null;

    /**
     * Session token from the connect ack, passed to restartSocket when reconnecting.
     */
    protected String token = "";
    /**
     * Session id from the invite ack, sent back with the rejoin when a reconnect ack arrives.
     */
    protected String session = "";

    /**
     * Stays 0 except between onSocketClosed2 and the next onWhiteBoardOpen.
     */
    protected int pendingSendFlag = 0;

    /**
     * Copied from connectInfo.tutorInfo at setup and left at 0 if either is null. It tags
     * analytics and registry events and is not updated when connectRecommendedTutor switches
     * tutors.
     */
    protected int tutorRecordId = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Set by onWhiteBoardResume and onWhiteBoardPause and returned by isWhiteBoardReady.
     */
    boolean headsetPlugged;
    /**
     * Full display size in pixels, taken once in onCreate; onWindowFocusChanged builds canvasSize
     * from these values, not from the layout size.
     */
    protected int screenWidth;
    protected int screenHeight;

    // -----------------------------------Life Cycle------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The headset receiver is registered first so onDestroy always has one to unregister. The
        // screen size is read before the window goes fullscreen, and setupConnection comes last.
        super.onCreate(savedInstanceState);

        registerHeadsetReceiver();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();
        wbLayout = (FrameLayout) findViewById(R.id.wb_layout);
        setupConnection(savedInstanceState);
    }

    protected void setupConnection(Bundle savedInstanceState) {
        // isTcp is static on WhiteBoardSocketData, so this reset is shared by the whole process,
        // not just this screen.
        WhiteBoardSocketData.isTcp = false;

        // first time start
        if (savedInstanceState == null) {
            // The connecting fragment is added only on a fresh start. After recreation the
            // fragment manager restores the fragments itself, while currentFragment stays null and
            // stage stays at its default of 0.
            currentFragment = new WhiteBoardConnectingFragment(this);
            stage = 0;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The Container of View IDs, new Fragment will be replaced in
            ft.replace(R.id.wb_layout, currentFragment);
            ft.addToBackStack(null);

            ft.commit();
        }

        // getExtras() must return a bundle here or this line throws. When "level" is missing, -1
        // is kept and later sent with the tutor recommendation request.
        level = getIntent().getExtras().getInt("level", -1);
        // Get the connection information of tutor
        if (savedInstanceState != null) {
            // The saved copy wins over the intent so a recreated screen keeps a tutor switched to
            // during this session.
            connectInfo = savedInstanceState.getParcelable("connectInfo");
        } else {
            connectInfo = getIntent().getParcelableExtra("connectInfo");
        }

        if (connectInfo != null) {
            if (connectInfo.tutorInfo != null) {
                tutorRecordId = connectInfo.tutorInfo.tutorRecordId;
            }
        }

        // Created on the main thread, so its posts, including the timeouts and onServiceReady's
        // connect, run on the UI thread.
        uiHandler = new Handler();

        // The activity is passed both as context and as the status listener, so the connector's
        // callbacks land in onSocketData, onJoinSuccess, onSocketTimeout and the rest. The
        // connector is only built here; doConnect starts it.
        socketClient = new SocketConnector(AFTWhiteBoardActivity.this, connectInfo, AFTWhiteBoardActivity.this, "useragent://client.example");


        AppLog.debug("SIP", "##TIME##  Whiteboard Activity onCreate ");

        // Two timeouts run from here. After 60 s, connectTimeoutTask ends with status 4 if the
        // session is still connecting. After 15 s, ringTimeoutTask ends with status 3 if no invite
        // ack has come. onDestroy removes both, and connectRecommendedTutor removes and re-posts
        // both.
        uiHandler.postDelayed(connectTimeoutTask, 60 * 1000);
        uiHandler.postDelayed(ringTimeoutTask, 15 * 1000);

        OrderRegistry.reportEvent("WB_onCreate_" + tutorRecordId);
        OrderRegistry.getInstance().markPending(String.valueOf(tutorRecordId));
    }

    @Override
    protected void applicationDidEnterForeground() {
        super.applicationDidEnterForeground();
        // Only logs the transition, tagged with the record id.
        AppLog.debug("SIP", "----!! FG  id=" + tutorRecordId);
        Analytics.logEvent("AppForceground_Tutorid_" + tutorRecordId, this);
    }

    @Override
    protected void applicationDidEnterBackground() {
        super.applicationDidEnterBackground();
        AppLog.debug("SIP", "----!! BG  id=" + tutorRecordId);
        Analytics.logEvent("AppBackground_Tutorid_" + tutorRecordId, this);
    }


    /**
     * called when manager is ready
     */
    protected void onServiceReady() {
        // Called from onWindowFocusChanged, from ServiceWaitThread and after a tutor switch. The
        // zero-delay post runs doConnect on a later main-loop turn, and its flags are checked at
        // that point, so a finish, failure or tutor stop that comes in between stops the connect.
        AppLog.debug("SIP", "##TIME##  onServiceReady");
        Analytics.logEvent("on_sip_service_ready", this);

        uiHandler.postDelayed(new Runnable() {
            public void run() {
                if (!finishing && !connectStarted && !stoppedByTutor) {
                    AppLog.debug("SIP", "##TIME##  doConnect()");
                    doConnect();

                }
            }
        }, 0);
    }

    @Override
    protected void onDestroy() {
        // The socket, the receiver and both timeouts are torn down here so no timeout can fire
        // against a destroyed activity.
        if (socketClient != null)
            socketClient.cleanUp();
        unregisterHeadsetReceiver();
        uiHandler.removeCallbacks(connectTimeoutTask);
        uiHandler.removeCallbacks(ringTimeoutTask);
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

    // -----------------------------------Whiteboard UI Show------------------------------------
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Ends with status 4 only if the screen is still connecting, is not stopped, and the
            // connecting fragment has not shown its ready state. In the working or failed stage
            // this does nothing.
            if (stage == 0 && !stopped) {
                if (currentFragment instanceof WhiteBoardConnectingFragment) {
                    if (!((WhiteBoardConnectingFragment) currentFragment).isReadyShown()) {
                        endWithStatus(4);
                    }
                }
            }
        }
    };

    Runnable ringTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Still connecting with no invite ack after 15 s ends with status 3; it does not check
            // whether the tutor has accepted.
            if (stage == 0 && !inviteAcked) {
                endWithStatus(3);
            }
        }
    };

    /**
     * A handler separate from uiHandler that carries the reconnect tasks; it is created on the
     * main thread at field init.
     */
    Handler disconnectHandler = new Handler();

    Runnable reStartSocketTask = new Runnable() {
        @Override
        public void run() {
            // Posted 1 s after a drop. It reopens the socket with the stored token, runs network
            // checks, and 1 s later checks whether the rejoin has come back.
            OrderRegistry.reportEvent("WBDisconnect_reStartSocket_" + tutorRecordId);
            socketClient.restartSocket(token);
            OrderRegistry.getInstance().runNetworkChecks(tutorRecordId);
            disconnectHandler.postDelayed(checkReconnectTask, 1000);
        }
    };

    Runnable checkReconnectTask = new Runnable() {

        @Override
        public void run() {
            // If no rejoin has cleared reconnecting 1 s after the socket restarted, the clock is
            // paused and the reconnect layout shown; if the rejoin already arrived this does
            // nothing.
            if (reconnecting) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pauseTimer();
                    }
                });
            }
        }
    };

    @Override
    public WhiteBoardConnectInfo getConnectInfo() {
        return connectInfo;
    }

    /**
     * timeThreadRunning keeps TimeThread looping. reconnecting is set by onStudentDisconnect and
     * cleared by a rejoin accept, a connect error or the time limit. timerPaused freezes the idle
     * check and the time text.
     */
    protected volatile boolean timeThreadRunning = false;
    protected volatile boolean reconnecting = false;
    protected volatile boolean timerPaused = false;

    public void setImageMode(boolean inImageMode) {
        // The flag is only read when a disconnect is reported, to add an image-mode analytics
        // event.
        imageMode = inImageMode;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The running flag is set before startTimeThread so a freshly started thread keeps
        // looping. If the old thread has not yet exited after onPause, startTimeThread leaves it
        // alone and the flag keeps it alive.
        imageMode = false;
        timeThreadRunning = true;
        AppLog.error("SIP", "mTimeThread.getState() = " + timeThread.getState());
        startTimeThread();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // stop update timeThread
        timeThreadRunning = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets setupConnection restore the current tutor instead of reading the intent's original
        // one.
        outState.putParcelable("connectInfo", connectInfo);
        super.onSaveInstanceState(outState);
    }

    // [1] Remember the canvas size
    // [2] On first focus, wait for the SIP service, then onServiceReady()
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Rebuilt from the screen size on every focus change, gain or loss. The log prints the
        // layout size for comparison, but that size is not used.
        canvasSize = new WhiteBoardSocketData.WBMessageCanvasSize(screenWidth, screenHeight);
        AppLog.debug("SIP", "CanvasSize: w=" + wbLayout.getWidth() + ", h=" + wbLayout.getHeight());
        // Start SIP service if not started
        if (hasFocus && firstWindowFocus) {
            firstWindowFocus = false;
            // If the RTC engine is already initialized the connect goes ahead at once; otherwise
            // the engine is initialized and ServiceWaitThread waits for it off the main thread.
            if (AgoraRtcManager.getInstance().isInitialized()) {
                onServiceReady();
            } else {
                startSipService();
                // Thread waiting for the service to run
                serviceWaitThread = new ServiceWaitThread();
                serviceWaitThread.start();
            }
        }
    }

    // mark the SIP service as started
    private void startSipService() {
        // Initializes the RTC singleton; ServiceWaitThread polls isInitialized() to learn when
        // this has taken effect.
        AgoraRtcManager.getInstance().init(true);
        AppLog.warn("SIP", "starting Service");
        Analytics.logEvent("start_sip_service", this);
    }

    private void doConnect() {
        // Starting the socket begins the handshake whose acks come back through onSocketData;
        // whiteBoard comes from the base class and may be null.
        socketClient.start();
        if (whiteBoard != null) {
            whiteBoard.showCallingStatus();
        }
    }

    public void showLine(final WhiteBoardSocketData.WBMessageLineDetail lineData) {
        // Called from the socket callback path through onMessage. stage is checked on the calling
        // thread and the fragment type again on the UI thread, because the fragment can change
        // before the runnable runs. Lines that arrive outside the working stage are dropped.
        // showText, showImage and clearCanvas follow the same pattern.
        if (stage == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).drawLine(lineData);
                    }
                }
            });
        }
    }

    public void showText(final WhiteBoardSocketData.WBMessageTextDetail textData) {
        if (stage == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).drawText(textData);
                    }
                }
            });
        }
    }

    public void showImage(final WhiteBoardSocketData.WBMessageImageDetail imageData) {
        if (stage == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).drawImage(imageData);
                    }
                }
            });
        }
    }

    public void clearCanvas() {
        // Reached from onMessage when operation 1 arrives.
        if (stage == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).clearBoard();
                    }
                }
            });
        }
    }

    protected void onChargingPause(WhiteBoardSocketData.WBSocketDataChargingPause chargingPause) {
        // The flag is set at once on the calling thread so timer ticks stop refreshing right away.
        // The pause time is stamped on the UI thread, and the toast is shown even when no working
        // fragment is current.
        chargingPaused = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                    WhiteBoardWorkingFragment fragment = (WhiteBoardWorkingFragment) currentFragment;

                    fragment.setPauseTime(System.currentTimeMillis());
                    fragment.refreshTimeText();
                }
                ToastUtils2.showShort("计时已暂停");
            }
        });

    }

    protected void onCharging(WhiteBoardSocketData.WBSocketDataCharging charging) {
        // Resuming after a pause clears the flag and passes 0 to updateChargeTime, which resets
        // the fragment's pause time unless the timer is frozen.
        if (chargingPaused) {
            chargingPaused = false;
            updateChargeTime(0);
        }

        int chargedSeconds = 0;

        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a missing field also lands in the catch. The result is clamped to 0: "abc" becomes -1
        // and then 0.
        try {
            chargedSeconds = Integer.parseInt(charging.charged_seconds);
        } catch (NumberFormatException e) {
            chargedSeconds = -1;
            AppLog.debug(logTag, "NumberFormatException, WBSocketDataCharging.charged_seconds = " + charging.charged_seconds);
        }

        if (chargedSeconds < 0) chargedSeconds = 0;

        int leftSeconds = 0;

        // Unlike charged seconds, an unparsable value stays -1, and that selects counting up
        // instead of counting down below. Example: left "120" starts a 120 s countdown; left
        // missing with charged "30" counts up from 30 s ago. A left value of "0" goes to
        // setLeftSeconds, which ignores it.
        try {
            leftSeconds = Integer.parseInt(charging.left_seconds);
        } catch (NumberFormatException e) {
            leftSeconds = -1;
            AppLog.debug(logTag, "NumberFormatException, WBSocketDataCharging.left_seconds = " + charging.left_seconds);
        }

        final int cs = chargedSeconds;
        final int ls = leftSeconds;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ls >= 0) {
                    setLeftSeconds(ls);
                } else {
                    startCharging(cs);
                }
                ToastUtils2.showLong("答疑开始计时");
            }
        });
    }

    private void updateChargeTime(long start_time) {
        // Both callers pass 0. Nothing happens while reconnecting has frozen the timer or before a
        // working fragment exists.
        if (currentFragment instanceof WhiteBoardWorkingFragment && !timerPaused) {
            ((WhiteBoardWorkingFragment) currentFragment).setPauseTime(start_time);
        }
    }


    private void startCharging(int chargedSeconds) {

        // The product is computed in int, so it is exact up to 2147483 seconds. Outside the
        // working stage the start time is only stored, and onWhiteBoardEnter applies it to the new
        // fragment.
        hasCharged = true;
        chargeStartTime = System.currentTimeMillis() - chargedSeconds * 1000;
        if (stage == 2 && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
            ((WhiteBoardWorkingFragment) currentFragment).startTimer(chargeStartTime);
        }
    }

    @Override
    public void onWhiteBoardEnter() {
        // stage is checked on the calling thread but set to 2 inside the UI runnable, just before
        // the switch. The pending countdown and charge start are given to the fragment before it
        // is shown. Then the canvas size is sent again, and the question image URL, if any, goes
        // both to the fragment and to the tutor. getConnectInfo().tutorInfo must be set here.
        if (stage != 2) {
            AgoraRtcManager.getInstance().setCalling(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WhiteBoardWorkingFragment workingFragment = new WhiteBoardWorkingFragment();
                    AppLog.error("SIP","switchToWorkingFragment workingfragment()=" + workingFragment);
                    // mode 2 is UDP
                    workingFragment.setDtpMode(socketClient.getMode() == 2);
                    if (pendingLeftSeconds > 0) {
                        workingFragment.startCountdown(pendingLeftSeconds);
                        pendingLeftSeconds = -1;
                    }
                    if (chargeStartTime > 0) {
                        workingFragment.startTimer(chargeStartTime);
                        chargeStartTime = -1l;
                    }

                    stage = 2;
                    switchFragment(workingFragment);
                    // then send image to fragment and tutor
                    socketClient.resendCanvasSize(canvasSize);
                    String url = getConnectInfo().tutorInfo.imageUrl;
                    if (url != null && url.length() > 0) {
                        workingFragment.setOrigImage(url);
                        socketClient.sendKeyValue(url, "QuestionImage");
                    }
                }
            });
        }
    }

    // ------------------------------- Whiteboard Send events --------------------------------

    public void socketSendLeave(String channelId) {
        // channelId is passed to leave as is; the dialogs in handlePackageRemind call this before
        // finishing.
        if (socketClient != null) {
            AppLog.error("SIP","socketSendLeave");
            socketClient.leave(channelId);
        }
    }

    public void sendLine(WhiteBoardSocketData.WBMessageLineDetail line) {
        if (socketClient != null) {
            // Every line goes out as a one-to-one whiteboard message.
            socketClient.sendLineDetail(WhiteBoardSocketModel.WhiteBoardType.OneToOne, line);
        }
    }

    public void flushSocket() {
        if (socketClient != null) {
            // Asks the connector to send whatever it has queued.
            socketClient.sendQueuedMessages();
        }
    }

    // --------------------------------- End/Disconnect Events ------------------------------------

    public void endWithStatus(final int result) {
        // Same as showErrorAndEnd with no reason text.
        showErrorAndEnd(result, null);
    }

    public void showErrorAndEnd(final int result, final String reason) {
        // connectStarted is set on the calling thread so a pending onServiceReady runnable will
        // not start the socket. On the UI thread, a failed fragment already on screen is kept, so
        // the first failure's type stays. The reason text is applied only for result 100, which
        // comes from connect error 10000.
        connectStarted = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socketClient.cleanUp();
                if (!(currentFragment instanceof WhiteBoardFailedFragment)) {
                    WhiteBoardFailedFragment failedFragment = new WhiteBoardFailedFragment();
                    failedFragment.setFailType(result);
                    if (reason != null && result == 100) {
                        failedFragment.setReason(reason);
                    }
                    stage = 1;
                    switchFragment(failedFragment);
                }
            }
        });
    }



    // --------------------------------- Fragments ------------------------------------

    private void showConnectingMessage(final String message) {
        // Only updates the text while the connecting fragment is shown; in any other stage the
        // message is dropped.
        if (stage == 0 && currentFragment != null && currentFragment instanceof WhiteBoardConnectingFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WhiteBoardConnectingFragment) currentFragment).setStatusText(message);
                }
            });
        }
    }

    public void openEvaluation() {
        // markEnded runs first so the socket is closed and stage is 3 before the evaluation screen
        // opens. connectInfo.tutorInfo and teacherInfo must be set here.
        markEnded();
        Intent intent = new Intent(this, EvaluationTeacherActivity.class);
        intent.putExtra(EvaluationTeacherActivity.INTENT_WHAT, EvaluationTeacherActivity.WHAT_RETURN_DETAIL);
        intent.putExtra(EvaluationTeacherActivity.TUTOR_RECORD_ID, connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra(EvaluationTeacherActivity.TEACHER_ID, connectInfo.teacherInfo.userId);
        startActivity(intent);
        this.finish();
    }

    public void markEnded() {
        // stoppedByTutor also stops a later onServiceReady from starting the socket again.
        stoppedByTutor = true;
        socketClient.cleanUp();
        stage = 3;
    }

    public void dismissDialog() {
        // Clears the field after dismissing so a second call does nothing; closeConnectingPopup is
        // not touched here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    protected void switchFragment(WhiteBoardBaseFragment fragment) {
        // A plain commit throws IllegalStateException after onSaveInstanceState;
        // commitAllowingStateLoss does not, and that matters because most callers run from posted
        // runnables. Each switch adds a back-stack entry.
        dismissDialog();
        currentFragment = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.wb_layout, currentFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the current fragment's performBack, which opens the leave flows; the
        // default back behaviour runs only when no fragment is set.
        if (currentFragment != null) {
            currentFragment.performBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Returning false means no options panel is shown for any feature.
        return false;
    }

    // ------------------------------- Volume Keys --------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys go to the working fragment only in the working stage; otherwise they
        // fall through to the system default.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (stage == 2 && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                    ((WhiteBoardWorkingFragment) currentFragment).volumeDown();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (stage == 2 && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                    ((WhiteBoardWorkingFragment) currentFragment).volumeUp();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    //--------------------------------- Key Handler for call back -----------------------------
    /**
     * call back join success; code 2000 means the SIP call succeeded
     */
    @Override
    public void onJoinSuccess(int uid, int code, String reason) {
        AppLog.error("SIP", code + " : " + reason);
        // Only JOIN_SUCCESS_CODE counts, and only the first time; later success callbacks are
        // ignored.
        if (code == SocketConnector.JOIN_SUCCESS_CODE) {
            AppLog.debug("SIP", "##TIME##  WB_SIP_CALL_SUCCESS ");
            if (!sipCallSucceeded) {
                sipCallSucceeded = true;
                startSessionIfReady();
            }
        }
    }

    /**
     * This and the other empty callbacks up to onStateChanged take no action here.
     */
    @Override
    public void onStatsUpdate(int uid, int downloadSpeed, int uploadSpeed, int jitter) {

    }

    @Override
    public void onUserOffline(int uid, int reason) {

    }

    @Override
    public void onUserAudioMuted(int uid, boolean muted) {

    }

    @Override
    public void onUserVideoMuted(int uid, boolean muted) {

    }

    @Override
    public void onConnectionError() {

    }

    @Override
    public void onStateChanged(int uid, int txQuality, int rxQuality) {

    }


    private void sendQuestionImage(String imageUrl) {
        // Sends the uploaded image URL under the "QuestionImage" key, the same key
        // onWhiteBoardEnter uses.
        AppLog.warn("UploadWhiteBoardImage", "sended url:" + imageUrl);
        socketClient.sendKeyValue(imageUrl, "QuestionImage");
    }

    /**
     * called when the tutor accepts the invitation
     */
    protected void onAccepted() {
        // accepted is set whether or not the join has succeeded. If it has not, onJoinSuccess
        // calls startSessionIfReady later, and that call sees accepted as true.
        accepted = true;
        if (whiteBoard != null) {
            whiteBoard.showConnected();
        }
        if (sipCallSucceeded) {
            startSessionIfReady();
        }
    }

    protected void onReady() {
        // Only the first ready message is acted on. With a base whiteBoard the decision goes to
        // checkReadyState; without one, entering also requires the canvas size to have been sent,
        // which startSessionIfReady sees to.
        if (!ready) {
            ready = true;
            if (whiteBoard != null) {
                if (accepted && sipCallSucceeded && ready &&
                        stage == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                    whiteBoard.checkReadyState();
                }
            } else {
                if (accepted && sipCallSucceeded && canvasSizeSent && ready &&
                        stage == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                    onWhiteBoardEnter();
                }
            }
        }
    }

    protected boolean isConnected() {
        // Accept is not part of this check; it only needs join success and the ready message.
        return sipCallSucceeded && ready;
    }

    private boolean isCharged() {
        // Used by the end dialogs for results 2 and 4 to decide whether to offer evaluation.
        return isConnected() && hasCharged;
    }

    protected void startSessionIfReady() {
        // Reached from onJoinSuccess and onAccepted. Without a base whiteBoard, the canvas size
        // goes out first so the tutor's ready reply can follow. Example: join succeeds, accept
        // arrives, size is sent, then the ready message arrives and onReady enters.
        if (accepted) {
            if (whiteBoard != null) {
                if (accepted && sipCallSucceeded && ready &&
                        stage == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                    whiteBoard.checkReadyState();
                }
            } else {
                if (!canvasSizeSent) {
                    onWhiteBoardOpen();
                }
                if (accepted && sipCallSucceeded && canvasSizeSent && ready &&
                        stage == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                    onWhiteBoardEnter();
                }
            }
        }
    }

    @Override
    public void onWhiteBoardOpen() {
        // The flag is set before sending so a second call from startSessionIfReady does not send
        // again. If the window has not had focus yet, canvasSize is null and a 0 by 0 size is
        // sent. The flag is cleared after use.
        canvasSizeSent = true;
        if (canvasSize != null) {
            socketClient.sendReady(canvasSize.width, canvasSize.height, pendingSendFlag);
        } else {
            socketClient.sendReady(0.0F, 0.0F, pendingSendFlag);
        }
        pendingSendFlag = 0;

    }

    // ------------------------------- Socket and Handshake Event --------------------------------
    protected void onInviteAck(WhiteBoardSocketData.WBSocketDataInviteACK socketData) {
        // The accept wait is shown at once. Mode 2 is chosen only when a host, a positive port,
        // protocol 2 and a token are all present; otherwise mode 1. The connect call is made on
        // the UI thread.
        inviteAcked = true;
        showConnectingMessage("正在等待老师接受...");
        if (whiteBoard != null) {
            whiteBoard.showWaitingTeacher();
        }
        if (socketData.session != null) {
            session = socketData.session;
        }
        // start socket client: mode 2 is UDP, mode 1 is TCP
        if (!TextUtils.isEmpty(socketData.udp_host) && socketData.udp_port > 0 &&
                socketData.answer_data_protocol == 2 && !TextUtils.isEmpty(socketData.udp_token)) {


            socketClient.setMode(2);
            socketClient.startUdpConnection(socketData.udp_host, socketData.udp_port, socketData.udp_token);
        } else {
            socketClient.setMode(1);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socketClient.connect();
            }
        });
    }


    protected void onReConnectAck(WhiteBoardSocketData.WBSocketDataReConnectACK socketData) {
        // The session stored from the invite ack is required here; it stays "" if the ack carried
        // none.
        socketClient.sendRejoin(session);
    }

    protected void onConnectAck(WhiteBoardSocketData.WBSocketDataConnectACK socketData) {

        // reconnect limit and token
        if (socketData.re_connect_max_duration > 0) {
            // The 5 s margin is added to the server's duration before it becomes the limit
            // timerHandler enforces; 0 or a negative duration leaves any earlier limit in place.
            reconnectLimitTime = (socketData.re_connect_max_duration + 5) * 1000;
        }
        if (socketData.token != null) {
            token = socketData.token;
        }

        // The invite is sent after the token and limit are stored.
        if (canvasSize != null) {
            socketClient.sendInvite();
        } else {
            socketClient.sendInvite();
        }
    }

    protected void onReJoinAccept(WhiteBoardSocketData.WBSocketDataReJoinAccept reJoinAccept) {
        // The reconnect is over: the layout is hidden and the clock unfrozen first. State 1
        // resumes paused charging and makes sure TimeThread runs; any other state marks charging
        // paused.
        reconnecting = false;
        resetTimer();
        if (reJoinAccept.state == 1) {
            if (chargingPaused) {
                chargingPaused = false;
                updateChargeTime(0);
                AppLog.error("SIP","setStartCharge mTimeThread.getState() = " + timeThread.getState());
                startTimeThread();
            }
        } else {
            chargingPaused = true;

        }
        // If the server sent charged seconds, the clock is re-synced with startCharging. An
        // unparsable value leaves cs at -1 and is skipped.
        if (reJoinAccept.charged_seconds != null && reJoinAccept.charged_seconds.length() > 0) {
            int cs = -1;
            try {
                cs = Integer.parseInt(reJoinAccept.charged_seconds);
            } catch (NumberFormatException e) {

            }
            if (cs >= 0) {
                startCharging(cs);
            }
        }
    }

    protected void resetTimer() {
        // The layout is hidden only in the working stage, but the timer is unfrozen in every
        // stage.
        if (stage == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        WhiteBoardWorkingFragment workingFragment = (WhiteBoardWorkingFragment) currentFragment;
                        workingFragment.hideReconnectLayout();
                    }
                }
            });
        }
        timerPaused = false;
    }

    // ------------------------------- Socket message dispatch ------------------------------------
    @Override
    public void onSocketData(WhiteBoardSocketData.WBSocketDataBase socketData) {
        // Acks with a nonzero code go to onConnectError whatever their subtype. A rejoin ack is
        // passed over even when it is also a reconnect ack. A leave counts only when it comes from
        // the teacher's id. Any exception from a handler, such as a JSONException from onMessage
        // or a bad number in onNotify, is logged here and not rethrown.
        AppLog.error("Tutor", "onSocketStatusChanged, action=" + socketData.action);
        try {
            if (socketData instanceof WhiteBoardSocketData.WBSocketDataMessage) {
                onMessage((WhiteBoardSocketData.WBSocketDataMessage) socketData);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataACKBase) {
                WhiteBoardSocketData.WBSocketDataACKBase ack = (WhiteBoardSocketData.WBSocketDataACKBase) socketData;
                if (ack.code != 0) {
                    onConnectError(ack.code, ack.message);
                } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataInviteACK) {
                    onInviteAck((WhiteBoardSocketData.WBSocketDataInviteACK) socketData);
                } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataConnectACK) {
                    onConnectAck((WhiteBoardSocketData.WBSocketDataConnectACK) socketData);
                } else if (!(socketData instanceof WhiteBoardSocketData.WBSocketDataRejoinACK)
                        && socketData instanceof WhiteBoardSocketData.WBSocketDataReConnectACK) {
                    onReConnectAck((WhiteBoardSocketData.WBSocketDataReConnectACK) socketData);
                }
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataAccept) {
                AppLog.debug("SIP", "##TIME##  recive ACCEPT ");
                Analytics.logEvent("WB_socket_accept", null);

                onAccepted();
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataReject) {
                onReject(((WhiteBoardSocketData.WBSocketDataReject) socketData).code);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataLeave) {
                WhiteBoardSocketData.WBSocketDataLeave leave = (WhiteBoardSocketData.WBSocketDataLeave) socketData;
                String tutorId = Integer.toString(connectInfo.teacherInfo.userId);
                if (leave.from_user_id.compareTo(tutorId) == 0) {
                    postEndDialog(1);
                }
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataNotify) {
                onNotify((WhiteBoardSocketData.WBSocketDataNotify) socketData);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataCharging) {
                onCharging((WhiteBoardSocketData.WBSocketDataCharging) socketData);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataChargingPause) {
                onChargingPause((WhiteBoardSocketData.WBSocketDataChargingPause) socketData);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataReady) {
                onReady();
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataReJoinAccept) {
                onReJoinAccept((WhiteBoardSocketData.WBSocketDataReJoinAccept) socketData);
            }
        } catch (Exception e) {
            AppLog.error("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }

    // auto recommendation is allowed at most 3 times when enabled in settings
    private boolean shouldAutoRecommend() {
        // Counts only the calls that return true, so at most 3 recommendations happen per screen;
        // the setting defaults to enabled. Example: a fourth rejection with code 4 falls through
        // to endWithStatus(7).
        if (AppPreferences.getInstance().getBoolean("SETTING_AUTO_RECOMMAND", true) && recommendCount < 3) {
            recommendCount++;
            return true;
        }
        return false;
    }

    private void showRecommendTutor(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing happens unless the connecting fragment is current. An unlisted code
                // gives an empty prefix before the status text. A network error is ignored, so the
                // status text stays until a timeout ends the session.
                if (currentFragment instanceof WhiteBoardConnectingFragment) {
                    String prefix = "";
                    switch (code) {
                        case 4:
                            prefix = "老师暂时没思路";
                            break;
                        case 8:
                            prefix = "老师没接听";
                            break;
                        case -3:
                            prefix = "老师忙碌中";
                            break;
                        case -4:
                            prefix = "老师离线了";
                            break;
                        default:
                            break;
                    }
                    ((WhiteBoardConnectingFragment) currentFragment).setStatusText(prefix +
                            ",正在帮你抢其他优质老师…");
                    WBNetWorkManager.getInstance().smartCommendTeacherDefault(
                            AFTWhiteBoardActivity.this.connectInfo.teacherInfo.gradeRange,
                            AFTWhiteBoardActivity.this.connectInfo.teacherInfo.subject,
                            AFTWhiteBoardActivity.this.level,
                            new GenericVolleyListener<String>() {
                                @Override
                                public void onError(VolleyError volleyError) {

                                }

                                @Override
                                public void onSuccess(String response) {
                                    AFTWhiteBoardActivity.this.connectRecommendedTutor(response);
                                }
                            });
                }
            }
        });
    }

    private void connectRecommendedTutor(String response) {
        if (response != null) {
            try {
                // The response is a JSON array whose first element carries the status. Status 0
                // with complete info closes the old socket, swaps connectInfo, updates the
                // connecting fragment, restarts both timeouts and builds a new connector. The new
                // connector is started at once only if the RTC engine is already initialized. Any
                // parse or cast failure is swallowed.
                JSONArray array = new JSONArray(response);
                int status = ResponseDecoder.getStatus(array.getString(0));
                if (status == 0) {
                    WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
                    connectInfo.parseInfoList(response);
                    if (connectInfo.isComplete()) {
                        if (socketClient != null) {
                            socketClient.cleanUp();
                        }
                        this.connectInfo = connectInfo;
                        uiHandler.removeCallbacks(connectTimeoutTask);
                        uiHandler.removeCallbacks(ringTimeoutTask);

                        ((WhiteBoardConnectingFragment) currentFragment).updateConnectInfo(this.connectInfo);

                        socketClient = new SocketConnector(AFTWhiteBoardActivity.this, this.connectInfo, AFTWhiteBoardActivity.this, "useragent://client.example");
                        uiHandler.postDelayed(connectTimeoutTask, 60 * 1000);
                        uiHandler.postDelayed(ringTimeoutTask, 15 * 1000);
                        if (AgoraRtcManager.getInstance().isInitialized()) {
                            onServiceReady();
                        }


                    }
                } else if (status == 206) {
                    // A 206 status waits 2 s, then ends with status 13 and a toast unless the
                    // screen is finishing by then.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!finishing) {
                                onConnectError(13, null);
                            }
                        }
                    }, 2000);
                }
            } catch (Exception e) {

            }
        }
    }

    protected boolean isTutorSender(String sender) {
        // Matches the sender string against the teacher's user id written as a decimal string; a
        // missing sender or missing info counts as no match.
        if (sender == null || sender.length() == 0 || connectInfo == null || connectInfo.teacherInfo == null) {
            return false;
        }
        return sender.compareTo(Integer.toString(connectInfo.teacherInfo.userId)) == 0;
    }

    protected boolean isStudentSender(String sender) {
        // The same check against the student's own user id.
        if (sender == null || sender.length() == 0 || connectInfo == null || connectInfo.ownInfo == null) {
            return false;
        }
        return sender.compareTo(Integer.toString(connectInfo.ownInfo.userId)) == 0;
    }

    protected void onNotify(WhiteBoardSocketData.WBSocketDataNotify notify) {
        // Codes 1, 7 and 11 share one case. 7 and 11 always count as the tutor leaving, while 1
        // depends on whose id is in the message. Code 4 carries left seconds as text; a bad number
        // throws, and onSocketData catches it. Codes not listed are ignored.
        switch (notify.code) {
            case 1:
            case 7:
            case 11:
                // && binds tighter than ||, so this reads as (code 1 from the tutor) or 7 or 11.
                // Once connected the tutor-dropped dialog is shown; before that the screen fails
                // with status 6.
                if (notify.code == 1 && isTutorSender(notify.message) || notify.code == 7 || notify.code == 11) {
                    if (isConnected()) {
                        postEndDialog(2);
                    } else {
                        endWithStatus(6);
                    }
                } else if (notify.code == 1 && isStudentSender(notify.message)) {
                    try {
                        if (connectInfo != null && connectInfo.tutorInfo != null) {
                            if (isAppForeground()) {
                                Analytics.logEvent("WbSDisFgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            } else {
                                Analytics.logEvent("WbSDisBgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            }
                            if (imageMode) {
                                Analytics.logEvent("WbSDisImgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Reported after the analytics so the foreground, background and image-mode
                    // events are logged even if the reconnect path ends the session.
                    onStudentDisconnect();
                }
                break;
            case 3:
                postEndDialog(3);
                break;
            case 4:
                setLeftSeconds(Integer.parseInt(notify.message));
                break;
            case 5:
                endWithStatus(3);
                break;
            case 13:
                ToastUtils2.showShort("余额已用完，请及时续费");
                break;
            default:
                break;
        }
    }

    protected void onMessage(WhiteBoardSocketData.WBSocketDataMessage message) throws JSONException {
        // The payload is a JSON object with a "type" field; line, txt and image each carry their
        // details in a nested object under the same key. A missing key throws JSONException to
        // onSocketData, and an unknown type is ignored.
        JSONObject jsonObject = new JSONObject(message.message);
        String typeString = jsonObject.getString("type");
        AppLog.verbose("Tutor", "typeString:" + typeString);
        if (typeString.compareTo("line") == 0) {
            String lineString = jsonObject.getJSONObject("line").toString();
            AppLog.verbose("Tutor", "lineString:" + lineString);
            showLine(jsonParser.fromJson(lineString, WhiteBoardSocketData.WBMessageLineDetail.class));
        } else if (typeString.compareTo("txt") == 0) {
            String txtString = jsonObject.getJSONObject("txt").toString();
            AppLog.verbose("Tutor", "txtString:" + txtString);
            showText(jsonParser.fromJson(txtString, WhiteBoardSocketData.WBMessageTextDetail.class));
        } else if (typeString.compareTo("image") == 0) {
            String imageString = jsonObject.getJSONObject("image").toString();
            AppLog.verbose("Tutor", "imageString:" + imageString);
            showImage(jsonParser.fromJson(imageString, WhiteBoardSocketData.WBMessageImageDetail.class));
        } else if (typeString.compareTo("operation") == 0) {
            int operation = jsonObject.getInt("operation");
            AppLog.verbose("Tutor", "oprtation:" + operation);
            // operation 1 clears the canvas
            if (operation == 1) {
                clearCanvas();
            }
        }
    }



    protected void onReject(int code) {

        // Codes 4 and 8 try a recommendation first, which uses one of the three allowed. Once none
        // are left they reach the switch: 4 ends with 7 and 8 ends with 4. Codes not listed, such
        // as 5 or 7, do nothing.
        if ((code == 4 ||
                code == 8) && shouldAutoRecommend()) {
            // 推荐老师
            showRecommendTutor(code);
        } else {
            switch (code) {
                case 1:
                    endWithStatus(10);
                    break;
                case 2:
                    endWithStatus(9);
                    break;
                case 3:
                    endWithStatus(8);
                    break;
                case 4:
                    endWithStatus(7);
                    break;
                case 6:
                    endWithStatus(1);
                    break;
                case 8:
                    endWithStatus(4);
                    break;
                case 9:
                    endWithStatus(12);
                    break;
                default:
                    break;
            }
        }
    }


    protected void onConnectError(int code, String message) {
        // Any nonzero code ends an in-progress reconnect before the code is handled, so the
        // reconnect layout is hidden.
        if (code != 0 && reconnecting) {
            reconnecting = false;
            resetTimer();

        }
        // Codes -3 and -4 try a recommendation first, then end with 5 and 6 once none are left.
        // Code 10000 passes the server message as the reason under fail type 100. Codes not listed
        // do nothing.
        if ((code == -3 ||
                code == -4) && shouldAutoRecommend()) {
            // 推荐老师
            showRecommendTutor(code);
        } else {
            switch (code) {
                case -5:
                    endWithStatus(2);
                    break;
                case -4:
                    endWithStatus(6);
                    break;
                case -3:
                    endWithStatus(5);
                    break;
                case -2:
                    endWithStatus(2);
                    break;
                case -1:
                    endWithStatus(2);
                    break;
                case 10:
                    endWithStatus(2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils2.showLong("您已经在其他地方登录并处于答疑中了");
                        }
                    });
                    break;
                case 11:
                    endWithStatus(2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils2.showLong("您的答疑状态异常");
                        }
                    });
                    break;
                case 12:
                    postEndDialog(4);
                    break;
                case 13:
                    endWithStatus(13);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils2.showLong("没有合适的老师");
                        }
                    });
                    break;
                case 10000:
                    showErrorAndEnd(100, message);
                    break;
                case 10001:
                    endWithStatus(14);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSocketTimeout() {
        try {
            // Only analytics come before handing off to the common disconnect path.
            if (isAppForeground()) {
                Analytics.logEvent("WbSDisFgC_" + tutorRecordId, null);
            } else {
                Analytics.logEvent("WbSDisBgC_" + tutorRecordId, null);
            }
            if (imageMode) {
                Analytics.logEvent("WbSDisImgC_" + tutorRecordId, null);
            }
        } catch (Exception e) {

        }
        onStudentDisconnect();
    }

    @Override
    public void onSocketClosed2() {
        try {
            if (isAppForeground()) {
                Analytics.logEvent("WbSDisFgC2_" + tutorRecordId, null);
            } else {
                Analytics.logEvent("WbSDisBgC2_" + tutorRecordId, null);
            }
            if (imageMode) {
                Analytics.logEvent("WbSDisImgC2_" + tutorRecordId, null);
            }
        } catch (Exception e) {

        }
        // The flag goes out with the next sendReady in onWhiteBoardOpen and is reset to 0
        // there.
        pendingSendFlag = 1;
        onStudentDisconnect();
    }

    /**
     * There are four outcomes. Before connecting, the screen fails with status 2. With no
     * reconnect limit, the self-dropped dialog is shown. During a reconnect, only an event is
     * logged. Otherwise a reconnect starts: the uptime is recorded and the socket is restarted 1 s
     * later, and timerHandler later ends the session if the limit passes.
     */
    protected void onStudentDisconnect() {
        AppLog.debug("SIP", "WBActivity :: onStudentDisconnect");
        OrderRegistry.reportEvent("WBDisconnect_Begin_" + tutorRecordId);

        if (!isConnected()) {
            endWithStatus(2);
            OrderRegistry.reportEvent("WBDisconnectFail_NotStarted" + tutorRecordId);
        } else if (reconnectLimitTime <= 0) {
            postEndDialog(4);
            OrderRegistry.reportEvent("WBDisconnectFail_NoLimitTime" + tutorRecordId);
        } else if (reconnecting) {
            OrderRegistry.reportEvent("WBDisconnectFail_Reconnecting" + tutorRecordId);
        } else {
            reconnecting = true;
            reconnectStartTime = SystemClock.uptimeMillis();
            disconnectHandler.postDelayed(reStartSocketTask, 1000);
        }

    }

    // ---------------------------------Time Thread Event---------------------------------

    private void pauseTimer() {
        // Does nothing once a rejoin has cleared reconnecting. The layout appears only in the
        // working stage, but the timer is frozen in any stage.
        if (reconnecting) {
            if (stage == 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                            WhiteBoardWorkingFragment workingFragment = (WhiteBoardWorkingFragment) currentFragment;
                            workingFragment.showReconnectLayout();
                        }
                    }
                });
            }
            timerPaused = true;
        }
    }

    protected void postEndDialog(final int result) {
        // Socket callbacks call this from off the UI thread, so the dialog is built on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEndDialog(result);
            }
        });
    }



    // result: 1 tutor ended, 2 tutor dropped, 3 balance not enough, 4 self dropped
    protected void showEndDialog(final int result) {
        // The connecting fragment is marked finished first. Any result outside 1 to 4 stops there.
        // A paused charge always leads to evaluation. Result 1 decides with hasCharged, results 2
        // and 4 with isCharged, and result 3 always goes to evaluation. Result 4 before connecting
        // shows the failed screen instead of a dialog, after the socket is already closed.
        if (currentFragment instanceof WhiteBoardConnectingFragment) {
            ((WhiteBoardConnectingFragment) currentFragment).markFinished();
        }
        if (result >= 1 && result <= 4) {
            // err and finish
            socketClient.cleanUp();
            dismissDialog();

            EventPoster.postFinishCameraEvent();
            SimpleDialog dialogBuilder = new SimpleDialog(AFTWhiteBoardActivity.this);

            if (result == 1) {
                final boolean goEvaluate = chargingPaused ? true : hasCharged;
                dialogBuilder.setTitle("老师结束了答疑");
                dialogBuilder.setMessage(goEvaluate ? "答疑结束后请对老师进行评价哦"
                        : "由于老师尚未开始计时，本次答疑不收费");

                dialogBuilder.setPositiveButton(goEvaluate ? "去评价" : "知道了", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        timerPaused = false;
                        if (goEvaluate) {
                            openEvaluation();
                        } else {
                            finish();
                        }
                    }
                });
            } else if (result == 2) {
                final boolean goEvaluate = chargingPaused ? true : isCharged();
                dialogBuilder.setTitle("Oh My God! 老师掉线了");
                dialogBuilder.setMessage(goEvaluate ? "答疑结束后请对老师进行评价哦"
                        : "由于老师尚未开始计时，本次答疑不收费");

                dialogBuilder.setPositiveButton(goEvaluate ? "去评价" : "知道了", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        timerPaused = false;
                        if (goEvaluate) {
                            openEvaluation();
                        } else {
                            finish();
                        }
                    }
                });
                // stopped keeps connectTimeoutTask from also ending the session while this dialog
                // is up.
                stopped = true;
            } else if (result == 3) {
                dialogBuilder.setTitle("余额不足，只能帮你到这儿了");
                dialogBuilder.setMessage("稍后请对老师进行评价哦~");
                dialogBuilder.setPositiveButton("知道了", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        timerPaused = false;
                        openEvaluation();
                    }
                });
            } else if (result == 4) {
                if (!isConnected()) {
                    endWithStatus(2);
                    return;
                }
                final boolean goEvaluate = chargingPaused ? true : isCharged();
                dialogBuilder.setTitle("你掉线了，答疑被迫结束");
                dialogBuilder.setMessage(goEvaluate ? "请稍后再答疑，别忘了评价哦"
                        : "由于老师尚未开始计时，本次答疑不收费");

                dialogBuilder.setPositiveButton(goEvaluate ? "去评价" : "知道了", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        timerPaused = false;
                        if (goEvaluate) {
                            openEvaluation();
                        } else {
                            finish();
                        }
                    }
                });
                stopped = true;
            }

            // The clock is frozen while the dialog is up; each button unfreezes it before moving
            // on.
            dialogBuilder.createDialog(false).show();
            timerPaused = true;
        }

    }


    // ------------------------------- Navigation --------------------------------

    public void openConsumptionDetails() {
        // connectInfo is passed under "CONNECT_INFO", and this screen is finished after the new
        // one starts.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("CONNECT_INFO", connectInfo);
        intent.setClass(AFTWhiteBoardActivity.this,
                ConsumptionDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        AFTWhiteBoardActivity.this.finish();
    }

    @Override
    public void finish() {
        AppLog.error("SIP","WhiteBoardActivity  finish()");
        // The socket is closed and finishing set before the framework finish, so pending
        // onServiceReady and status-206 runnables see the screen as ending.
        socketClient.cleanUp();
        finishing = true;
        super.finish();
    }

    // ------------------------------- inner classes --------------------------------

    class ServiceWaitThread extends Thread {
        private ServiceWaitThread() {
        }

        @Override
        public void run() {
            try {
                // startSipService creates the engine before this thread starts, so the first
                // check normally passes. Otherwise it polls every 30 ms.
                while (!AgoraRtcManager.getInstance().isInitialized()) {
                    sleep(30);
                    AppLog.warn("ServiceWaitThread", "sipservice is still not running");
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("waiting thread sleep() has been interrupted");
            }
            // onServiceReady is posted to the main thread because it posts to uiHandler and starts
            // the socket; the field is cleared once the wait is over.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
            serviceWaitThread = null;
        }
    }

    // -----------------------------------Camera events to upload Image-------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 196 is handled. An empty path shows a toast and
        // returns before super is called. The crop data is read and then cleared so a later pick
        // does not reuse it.
        if (resultCode == RESULT_OK && requestCode == 196) {
            final String path = data.getStringExtra("COMPRESSED_PATH");
            if (TextUtils.isEmpty(path)) {
                ToastUtils2.showShort("图片路径错误!");
                return;
            } else {
                // 是否使用时裁剪的图片
                final byte[] cropData = BitmapUtil.getCropData();

                BitmapUtil.setCropData(null);
                AppLog.warn("SIP", "CAMERA  image path=" + path);
                showProgressDialog("正在上传");
                BitmapLoadTask.BitmapLoadCallback callback = new BitmapLoadTask.BitmapLoadCallback() {


                    @Override
                    public void onResult(String jsonString, String filePath) {
                        AppLog.warn("UploadWhiteBoardImage", jsonString + "");
                        boolean success = true;
                        String imageUrl = "";
                        // The upload reply is a JSON array with the status at index 0 and an
                        // object with image_url at index 1. A missing image_url counts as failure,
                        // but a getString error keeps success with an empty URL.
                        if (!TextUtils.isEmpty(jsonString)) {
                            try {
                                JSONArray jsonArray = new JSONArray(jsonString);
                                int uploadStatus = ResponseDecoder.getStatus(jsonArray.getString(0));
                                if (uploadStatus == 0) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(1);
                                    if (jsonObject.has("image_url")) {
                                        try {
                                            imageUrl = jsonObject.getString("image_url");
                                        } catch (Exception e) {
                                            AppLog.verbose("UploadWhiteBoardImage", "error, " + e);
                                            imageUrl = "";
                                        }
                                    } else {
                                        success = false;
                                    }
                                } else {
                                    success = false;
                                }
                            } catch (Exception e) {
                                success = false;
                                AppLog.verbose("UploadWhiteBoardImage", "error, " + e);
                                imageUrl = "";
                            }
                        } else {
                            success = false;
                        }

                        dismissProgress();

                        // A successful upload is applied only in the working stage: the local file
                        // is drawn, the URL sent to the tutor and the charges tip updated.
                        // Otherwise the result is dropped with no message after the progress
                        // dialog closes.
                        if (success) {
                            if (stage == 2 && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                                ((WhiteBoardWorkingFragment) currentFragment).setOrigImage(filePath, false);
                                ((WhiteBoardWorkingFragment) currentFragment).drawOrigImage();
                                sendQuestionImage(imageUrl);
                                ((WhiteBoardWorkingFragment) currentFragment).updateChargesTip(imageUrl);
                            }
                        } else {
                            ToastUtils2.showLong("上传失败");
                        }
                    }
                };

                BitmapLoadTask task = new BitmapLoadTask(connectInfo.tutorInfo.tutorRecordId, path, cropData, callback);
                task.execute();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------Headphone Plug and Receiver---------------------------------

    protected void registerHeadsetReceiver() {
        // Listens only for ACTION_HEADSET_PLUG; the receiver object is kept so onDestroy can
        // unregister the same instance.
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, intentFilter);
    }

    private void unregisterHeadsetReceiver() {
        unregisterReceiver(headsetPlugReceiver);
    }

    @Override
    public void onWhiteBoardResume() {
        // The flag and the speaker are set together, and isWhiteBoardReady reports the flag.
        headsetPlugged = true;
        socketClient.setSpeakerOn(true);
    }

    @Override
    public void onWhiteBoardPause() {
        headsetPlugged = false;
        socketClient.setSpeakerOn(false);
    }

    @Override
    public boolean isWhiteBoardReady() {
        return headsetPlugged;
    }

    @Override
    public void onConnectInfo(WhiteBoardConnectInfo info) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connectInfo", info);
        Intent intent = new Intent();
        intent.setClass(this, AFTWhiteBoardActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    public boolean isAppForeground() {

        // Scans the running processes for this package at foreground importance; a null process
        // list counts as background. The disconnect handlers use it to pick analytics event names.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built on first use and reused for the rest of this screen's life.
     */
    private PopupWindow closeConnectingPopup;

    // msg_what: 0 back while connecting, 1 finish, 2 back while working, 3 consumption details
    @Override
    public void handlePackageRemind(int msg_what, WhiteBoardConnectInfo.PackageRemind packageRemind) {
        switch (msg_what) {
            case 1:
                finish();
                break;
            case 0:
                // With usePackage 1 a confirm dialog is shown, and confirming sends leave and
                // finishes. Otherwise the full-screen popup is used.
                if (packageRemind != null && packageRemind.usePackage == 1) {
                    SimpleDialog dialogBuilder = new SimpleDialog(AFTWhiteBoardActivity.this);
                    dialogBuilder.setTitle(getResources()
                            .getString(R.string.connect_dialog_quit_tip));

                    dialogBuilder.setPositiveButton(
                            getResources().getString(
                                    R.string.connect_dialog_quit_submit),
                            new SimpleDialog.DialogButtonListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    AFTWhiteBoardActivity.this.dialog = null;
                                    dialog.dismiss();
                                    OrderRegistry.reportEvent("WBBack_connecting_" + tutorRecordId);
                                    socketSendLeave("useragent://client.example");
                                    finish();
                                }
                            }
                    );
                    dialogBuilder.setNegativeButton(
                            getResources().getString(
                                    R.string.connect_dialog_quit_ok),
                            new SimpleDialog.DialogButtonListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    AFTWhiteBoardActivity.this.dialog = null;
                                    dialog.dismiss();
                                }
                            }
                    );
                    dialog = dialogBuilder.create();
                    dialog.show();
                } else {
                    View connectingPopView = LayoutInflater.from(this).inflate(R.layout.pop_connecting_close_window, null);
                    RelativeLayout layout = (RelativeLayout) connectingPopView.findViewById(R.id.pop_connecting_layout);
                    RelativeLayout contentLayout = (RelativeLayout) connectingPopView.findViewById(R.id.pop_connecting_content_layout);
                    ImageButton closePop = (ImageButton) connectingPopView.findViewById(R.id.pop_connecting_close);
                    TextView tip = (TextView) connectingPopView.findViewById(R.id.pop_connecting_tip);
                    Button cancelButton = (Button) connectingPopView.findViewById(R.id.pop_connecting_left_btn);
                    Button submitButton = (Button) connectingPopView.findViewById(R.id.pop_connecting_right_btn);

                    if (closeConnectingPopup == null) {
                        closeConnectingPopup = new PopupWindow(connectingPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                        closeConnectingPopup.setOutsideTouchable(true);
                        closeConnectingPopup.setFocusable(false);
                        closeConnectingPopup.update();
                    }
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeConnectingPopup.dismiss();
                        }
                    });
                    // Clicks on the backdrop dismiss the popup, while the content area gets no
                    // click handler.
                    contentLayout.setOnClickListener(null);

                    closePop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeConnectingPopup.dismiss();
                        }
                    });

                    if (packageRemind != null) {
                        tip.setText(packageRemind.quitMessage);
                    }
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog = null;
                            closeConnectingPopup.dismiss();
                            OrderRegistry.reportEvent("WBBack_connecting_" + tutorRecordId);
                            socketSendLeave("useragent://client.example");
                            finish();
                        }
                    });

                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog = null;
                            closeConnectingPopup.dismiss();
                            OrderRegistry.reportEvent("WBBack_connecting_" + tutorRecordId);
                            socketSendLeave("useragent://client.example");
                            // Submit sends leave like cancel, then opens the recharge page if a
                            // URL is present; either way this screen finishes.
                            if (connectInfo == null || connectInfo.packageRemind == null || TextUtils.isEmpty(connectInfo.packageRemind.rechargeUrl)) {
                                finish();
                            } else {
                                Intent intent = new Intent(AFTWhiteBoardActivity.this,
                                        BrowserNewActivity.class);
                                intent.putExtra("TARGET_URL",connectInfo.packageRemind.rechargeUrl);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });

                    // Acts as a toggle: a popup that is already showing is dismissed instead of
                    // being shown again.
                    if (closeConnectingPopup != null && !closeConnectingPopup.isShowing()) {
                        closeConnectingPopup.showAtLocation(wbLayout, Gravity.TOP, 0, 0);
                    } else {
                        closeConnectingPopup.dismiss();
                    }
                }
                break;
            case 2:
                SimpleDialog dialogBuilder = new SimpleDialog(AFTWhiteBoardActivity.this);
                dialogBuilder.setTitle("确定结束答疑？");
                // A paused charge counts as charged, so leaving during a pause also offers
                // evaluation.
                final boolean goEvaluate = chargingPaused ? true : hasCharged;
                dialogBuilder.setMessage(goEvaluate ? "答疑结束后，请对老师评价哦"
                        : "由于老师尚未开始计时，本次答疑不收费");

                dialogBuilder.setPositiveButton("确定", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        AFTWhiteBoardActivity.this.dialog = null;
                        dialog.dismiss();
                        OrderRegistry.reportEvent("WBBack_working_" + tutorRecordId);
                        socketSendLeave("useragent://client.example");
                        if (goEvaluate) {
                            openEvaluation();
                        } else {
                            finish();
                        }
                    }

                });
                dialogBuilder.setNegativeButton("取消", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        AFTWhiteBoardActivity.this.dialog = null;
                        dialog.dismiss();
                    }
                });
                dialog = dialogBuilder.create();
                dialog.show();
                break;
            case 3:
                openConsumptionDetails();
                break;
            default:
                break;
        }

    }

    public void sendTextMessage(String content) {
        // Empty or null text is not sent.
        if (!TextUtils.isEmpty(content) && socketClient != null) {
            socketClient.sendQuickReply(content);
        }
    }

    // canned replies from the connect info, or the default ones
    public List<String> getCannedReplies() {
        // Falls back to the bundled string array when the tutor info has no replies or an empty
        // list.
        if (connectInfo == null || connectInfo.tutorInfo == null || connectInfo.tutorInfo.cannedReplies == null || connectInfo.tutorInfo.cannedReplies.size() <= 0) {
            return Arrays.asList(getResources().getStringArray(R.array.canned_replies));
        }
        return connectInfo.tutorInfo.cannedReplies;
    }

    //-------------------------------- time thread for charging time ------------------------------------------

    protected TimeThread timeThread = new TimeThread();

    // handles the ticks sent by the time thread
    private Handler timerHandler = new Handler() {
        // Built at field init on the main thread, so the ticks are handled there. Each tick checks
        // idle timeout, refreshes the time text unless charging or the timer is paused, and
        // enforces the reconnect limit. Example: limit 35000 and start 100000 means the tick at
        // uptime 135000 ends the reconnect and shows dialog 4.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_TIMER:
                    long base = System.currentTimeMillis();

                    if (currentFragment instanceof WhiteBoardWorkingFragment && !timerPaused) {
                        ((WhiteBoardWorkingFragment) currentFragment).checkIdleTimeout(base);
                    }

                    if (!chargingPaused && currentFragment instanceof WhiteBoardWorkingFragment && !timerPaused) {
                        ((WhiteBoardWorkingFragment) currentFragment).refreshTimeText();
                    }

                    if (reconnecting && reconnectStartTime > 0 &&
                            SystemClock.uptimeMillis() - reconnectStartTime >= reconnectLimitTime) {
                        reconnecting = false;
                        resetTimer();
                        AppLog.verbose("--shower--","mReconnectLimitTime:" +reconnectLimitTime);
                        postEndDialog(4);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A Java thread cannot be started twice, so a terminated one is replaced and a new one
     * started; a thread still running is left as it is.
     */
    private void startTimeThread() {
        if (timeThread.getState() == Thread.State.TERMINATED) {
            timeThread = new TimeThread();
            timeThread.start();
        } else if (timeThread.getState() == Thread.State.NEW) {
            timeThread.start();
        }
    }

    class TimeThread extends Thread {
        private TimeThread() {
        }

        @Override
        public void run() {
            // Sleeps before each post, so the first tick comes 500 ms after start; the do-while
            // means at least one tick is sent even if the flag is already false.
            do {
                try {
                    Thread.sleep(500);
                    Message msg = new Message();
                    msg.what = MESSAGE_TIMER;
                    timerHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (timeThreadRunning);
            AppLog.error("SIP", "WhiteBoardWorkingFragment TimeThread end.");
        }
    }

    protected void setLeftSeconds(int leftSeconds) {
        // Zero or negative values are ignored. A positive value is always stored as pending and
        // marks the session charged, and it also starts the countdown at once if the working
        // fragment is already shown.
        if (leftSeconds > 0) {
            hasCharged = true;
            pendingLeftSeconds = leftSeconds;
            if (stage == 2 && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                ((WhiteBoardWorkingFragment) currentFragment).startCountdown(leftSeconds);
            }
        }
    }
}
