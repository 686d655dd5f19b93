/*
 * Runs one live tutoring session with a whiteboard for the side that is tutored and later rates
 * the teacher. A connecting fragment is shown first. The RTC engine is started or awaited, and a
 * SocketConnector then carries the invite, connect, accept and ready handshake. When the accept,
 * call, board-open and ready flags all hold, the working fragment replaces it. Socket and RTC
 * callbacks enter through onSocketData and the listener methods, and most UI work is posted with
 * runOnUiThread. connectState (0 connecting, 1 failed, 2 working, 3 ended) decides whether work is
 * forwarded to TutorWhiteBoardWorkingFragment. A 500 ms TimeThread drives timerHandler, which
 * refreshes the timer text and enforces the reconnect time limit.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.fragment.TutorWhiteBoardWorkingFragment;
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

import unnamed.BitmapLoadTask;
import unnamed.DialogBuilder;
import unnamed.EventTracker;
import unnamed.JsonParser;
import unnamed.ImageLoadHelper;
import unnamed.Logger;
import unnamed.OrderRegistry;
import unnamed.WBNetWorkManager;
import unnamed.PayResponseUtils;
import unnamed.PreferenceStore;
import unnamed.RefreshEvent;
import unnamed.ReportUploader;
import unnamed.ResponseListener;
import unnamed.Subscribe;
import unnamed.ToastUtil;
import unnamed.EventPoster;
import unnamed.AgoraRtcManager;
import unnamed.WhiteBoardBaseFragment;
import unnamed.WhiteBoardCache;
import unnamed.WhiteBoardDataManager;
import unnamed.WhiteBoardFailedFragment;
import unnamed.SocketConnector;

/**
 * Implements SocketConnector.SocketStatusListener, so the connector it builds calls back into
 * onSocketData, onJoinSuccess, onSocketTimeout and the other listener methods. Many flags are
 * volatile because they are read from the timer thread, the service wait thread and posted
 * runnables, as well as from the UI thread.
 */
public class TutorWhiteBoardBaseActivity extends WBBaseActivity implements SocketConnector.SocketStatusListener{
    private static final String LOG_TAG = "WhiteBoardBaseActivity";
    /**
     * Read from the intent extra "level" (default -1) and passed unchanged to the replacement
     * teacher request.
     */
    private int level;
    /**
     * Counts replacement teacher requests; shouldAutoRecommend grants at most three for the life
     * of this activity.
     */
    private int autoRecommendCount;
    /**
     * The only message code TimeThread sends; timerHandler handles it about every 500 ms.
     */
    protected static final int MSG_TIMER_TICK = 100;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    HeadsetPlugReceiver headsetReceiver;
    /**
     * Checked by onActivityResult before a photo upload starts; while false, the upload is refused
     * with a toast.
     */
    protected boolean inClass = false;
    /**
     * Set to true by onWhiteBoardResume and to false by onWhiteBoardPause, and returned as is by
     * isWhiteBoardReady.
     */
    boolean muted;
    protected int screenWidth;
    protected int screenHeight;

    /**
     * Rebuilt from the screen pixel size on every focus change; onWhiteBoardOpen sends it with the
     * ready message, or 0 by 0 while it is still null.
     */
    protected WhiteBoardSocketData.WBMessageCanvasSize canvasSize = null;
    /**
     * All forwarding to TutorWhiteBoardWorkingFragment checks for 2, so drawing, stats and key
     * handling do nothing in any other state. 1 is set by showErrorFragment and 3 by markEnded.
     */
    protected volatile int connectState;// 0: connecting, 1: disconnected, 2: working, 3:dialog
    final JsonParser activityLock = new JsonParser();
    /**
     * Set when the dialog for code 2 or 4 is shown; connectTimeoutTask then does nothing, so a
     * late timeout cannot replace that dialog with a failure page.
     */
    protected volatile boolean dialogShown = false;
    /**
     * Set by onInviteAck; if it is still false 15 s after start, inviteTimeoutTask fails the
     * session with reason 3.
     */
    protected volatile boolean inviteSent = false;
    /**
     * Makes onWindowFocusChanged start or await the RTC engine only once, on the first time the
     * window gains focus.
     */
    protected boolean firstFocus = true;
    /**
     * Seconds left stored by onChargeTime. onWhiteBoardEnter passes it to a newly built working
     * fragment and resets it to -1, so a warning that arrives before the board opens is not lost.
     */
    protected int pendingChargeTime = -1;
    /**
     * Holds an epoch start time in ms, derived as now minus the charged seconds. For example, 90
     * charged seconds at now = 1,000,000 gives 910,000. onWhiteBoardEnter passes it on and resets
     * it to -1.
     */
    protected long chargeStartTime = -1;//这个用来记录已付费的时间  还没开始计费时为-1
    protected volatile boolean fragmentPaused = false;
    /**
     * Set by a positive onChargeTime or by resumeCharge; it decides whether ending the session
     * leads to evaluation or to a plain finish.
     */
    protected volatile boolean chargeStarted = false;
    /**
     * Together with callConnected, tutorReady and the inherited connected flag, it forms the four
     * conditions checkStartConditions and onTutorReady need before entering the working board.
     */
    protected volatile boolean tutorAccepted = false;
    protected volatile boolean callConnected = false;
    protected volatile boolean tutorReady = false;
    /**
     * Reset to false on every resume; while true, each disconnect path logs an extra tracking
     * event with the Img tag.
     */
    protected volatile boolean inImageMode = false;
    /**
     * Set in finish() before super.finish(), so delayed runnables still queued, such as the
     * connect post and the delayed error 13, see it and do nothing.
     */
    protected volatile boolean finished = false;
    /**
     * Set at once, on the calling thread, by showErrorFragment, so a doConnect already posted by
     * onSipServiceReady is skipped.
     */
    protected volatile boolean errorShown = false;
    protected volatile boolean sessionEnded = false;
    /**
     * True from onStudentDisconnect until a rejoin is accepted, any nonzero error code arrives, or
     * timerHandler sees the time limit pass.
     */
    protected volatile boolean reconnecting = false;
    /**
     * Taken from SystemClock.uptimeMillis when a reconnect starts, so changes to the wall clock do
     * not affect the limit check.
     */
    protected long reconnectStartTime = 0;
    /**
     * Length in ms from onConnectAck, equal to the server's re_connect_max_duration plus 5 s. 0
     * means no reconnect is tried and a drop shows the code 4 dialog at once.
     */
    protected long reconnectLimitTime = 0;

    protected WhiteBoardConnectInfo connectInfo;
    protected SocketConnector socketClient;
    protected AlertDialog dialog = null;
    /**
     * Filled from the connect ack; reconnectTask passes it to restartSocket.
     */
    protected String token = "";
    /**
     * Filled from the invite ack and sent back in sendRejoin when a reconnect ack arrives.
     */
    protected String session = "";
    /**
     * Set to 1 by onSocketClosed2. onWhiteBoardOpen reports it with the next ready message and
     * then resets it to 0, so each reason is sent only once.
     */
    protected int disconnectReason = 0;
    /**
     * The tutor record id from connectInfo, or 0 if that is absent; it is added to most event and
     * tracking names.
     */
    protected int recordId = 0;
    /**
     * Points at whatever fragment replaceFragment last committed, so callbacks test it with
     * instanceof before casting.
     */
    public WhiteBoardBaseFragment currentFragment;
    protected FrameLayout canvasLayout;
    /**
     * Built lazily the first time handlePackageRemind option 0 needs the popup, then reused.
     */
    private PopupWindow closePopup;

    @Override
    @Subscribe
    public void onEvent(RefreshEvent event) {
        super.onEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerHeadsetReceiver();

        // Metrics in physical pixels from the default display; screenWidth and screenHeight later
        // size canvasSize.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        LeshangxueApplication.screenHeight = screenWidth;
        LeshangxueApplication.screenWidth = screenHeight;

        // Fullscreen with a translucent format, set before the fragments are attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);//半透明

        hideActionBar();

        // Container for every fragment this activity shows; it is also the anchor for the quit
        // popup.
        canvasLayout = (FrameLayout) findViewById(R.id.wb_layout);
        initContent(savedInstanceState);
    }

    /**
     * Sets up the first fragment, the connect info, the socket client and the two start timeouts.
     * socketClient must exist before onSipServiceReady can call doConnect.
     */
    protected void initContent(Bundle savedInstanceState) {
        // Clears the shared static isTcp flag in WhiteBoardSocketData before a new connector is
        // built.
        WhiteBoardSocketData.isTcp = false;
        // Only a fresh start adds the connecting fragment; after recreation the FragmentManager
        // restores the fragment back stack itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            currentFragment = new WhiteBoardConnectingFragment(this);
            connectState = 0;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.wb_layout, currentFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        // getExtras must not be null here, so the activity has to be started with extras.
        Bundle data = getIntent().getExtras();
        level = data.getInt("level", -1);
        // A recreated activity takes connectInfo from the saved state written in
        // onSaveInstanceState, rather than from the intent.
        if (savedInstanceState != null) {
            connectInfo = savedInstanceState.getParcelable("connectInfo");
        } else {
            WhiteBoardConnectInfo connectInfo = getIntent().getParcelableExtra("connectInfo");
            this.connectInfo = connectInfo;
        }
        if (connectInfo != null && connectInfo.tutorInfo != null) {
            recordId = connectInfo.tutorInfo.tutorRecordId;
        }
        // Created in onCreate, so it is bound to the main looper; every runnable posted to it runs
        // on the UI thread.
        this.timeoutHandler = new Handler();
        this.socketClient = new SocketConnector(this, connectInfo, this, "useragent://obtezo");
        Logger.logInfo("SIP", "##TIME##  Whiteboard Activity onCreate ");
        // Two independent deadlines: the whole connect within 60 s, and an invite ack within 15 s.
        // onDestroy removes both, and onReplacementResponse restarts both.
        timeoutHandler.postDelayed(connectTimeoutTask, 60 * 1000L);
        timeoutHandler.postDelayed(inviteTimeoutTask, 15 * 1000L);
        OrderRegistry.reportEvent("WB_onCreate_" + recordId);
        OrderRegistry.getInstance().traceBeijingRoute(recordId);
    }

    @Override
    protected void applicationDidEnterForeground() {
        super.applicationDidEnterForeground();
        Logger.logInfo("SIP", "----!! FG "+" id="+recordId);
        EventTracker.startPageByName("AppForceground_Tutorid_"+recordId,this);
    }

    @Override
    protected void applicationDidEnterBackground() {
        super.applicationDidEnterBackground();
        Logger.logInfo("SIP", "----!! BG "+" id="+recordId);
        EventTracker.startPageByName("AppBackground_Tutorid_" + recordId, this);
    }

    /**
     * Can be reached from onWindowFocusChanged or from ServiceWaitThread's post. The connect is
     * posted with 0 delay, and finished, errorShown and sessionEnded are checked again when it
     * runs, because any of them may change between post and run.
     */
    protected void onSipServiceReady() {
        Logger.logInfo("SIP", "##TIME##  onServiceReady");
        EventTracker.startPageByName("on_sip_service_ready", this);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!finished && !errorShown && !sessionEnded) {
                    Logger.logInfo("SIP", "##TIME##  doConnect()");
                    doConnect();
                }
            }
        }, 0);
    }

    /**
     * Closes the socket and removes both start timeouts before the superclass tears down, so
     * neither timeout can fire against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (socketClient != null) {
            socketClient.cleanUp();
        }
        unregisterHeadsetReceiver();
        timeoutHandler.removeCallbacks(connectTimeoutTask);
        timeoutHandler.removeCallbacks(inviteTimeoutTask);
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
     * Handles a drop on this side. Before the call is ready it fails with reason 2; with no
     * allowed reconnect time it shows the code 4 dialog; otherwise it starts a single timed
     * reconnect.
     */
    protected void onStudentDisconnect() {
        Logger.logInfo("SIP", "WBActivity :: onStudentDisconnect");
        OrderRegistry.reportEvent("WBDisconnect_Begin_" + recordId);
        // Not started yet, close wb
        if (!isCallReady()) {
            disconnectWithReason(2);
            OrderRegistry.reportEvent("WBDisconnectFail_NotStarted" + recordId);
            return;
        }
        // No reconnect time allowed, show the disconnect dialog
        if (reconnectLimitTime <= 0) {
            runDisconnectOnUi(4);
            OrderRegistry.reportEvent("WBDisconnectFail_NoLimitTime" + recordId);
            return;
        }

        // A second drop while a reconnect is already running is only logged, so only one reconnect
        // runs at a time.
        if (reconnecting) {
            OrderRegistry.reportEvent("WBDisconnectFail_Reconnecting" + recordId);
            return;
        }

        // The reconnect starts 1 s later with reconnectTask. timerHandler ends it once uptime
        // minus reconnectStartTime reaches reconnectLimitTime, unless a rejoin accept or an error
        // code ends it first.
        reconnecting = true;
        reconnectStartTime = SystemClock.uptimeMillis();
        reconnectHandler.postDelayed(reconnectTask, 1000);
    }

    /**
     * Shows the reconnect overlay only in the working state. paused is set in any case, which
     * stops the tick from updating the timer text and auto-hide while the link is down.
     */
    private void showReconnectingState() {
        if (reconnecting) {
            if (connectState == 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                            ((TutorWhiteBoardWorkingFragment) currentFragment).showReconnect();
                        }
                    }
                });
            }
            paused = true;
        }
    }

    /**
     * Fires 60 s after start. It fails with reason 4 only if the session is still connecting, no
     * drop dialog is up, and the connecting fragment has not yet shown its ready state.
     */
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectState == 0 && !dialogShown && currentFragment instanceof WhiteBoardConnectingFragment && !((WhiteBoardConnectingFragment)currentFragment).isReadyShown()) {
                disconnectWithReason(4);
            }
        }
    };

    /**
     * Fires 15 s after start; reason 3 if the session is still connecting and no invite ack has
     * arrived.
     */
    Runnable inviteTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectState == 0 && (!inviteSent)) {
                disconnectWithReason(3);
            }
        }
    };

    /**
     * Built when the activity object is created, so its runnables run on the main thread.
     */
    Handler reconnectHandler = new Handler();
    /**
     * Restarts the socket with the token from the connect ack, pings the socket host for
     * diagnostics, and schedules one state check 1 s later.
     */
    Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            OrderRegistry.reportEvent("WBDisconnect_reStartSocket_"+recordId);
            socketClient.restartSocket(token);
            OrderRegistry.getInstance().pingHost(recordId, connectInfo.socketInfo.socketIp);

            reconnectHandler.postDelayed(reconnectCheckTask, 1000);
        }
    };
    /**
     * Runs once per reconnect attempt. If no rejoin has cleared reconnecting within that second,
     * the reconnect overlay is shown.
     */
    Runnable reconnectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (reconnecting) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReconnectingState();
                    }
                });
            }
        }
    };

    /**
     * Lets socket callbacks and the timer handler ask for the end-of-session dialog without
     * touching views off the UI thread.
     */
    protected void runDisconnectOnUi(final int discode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDisconnectDialog(discode);
            }
        });
    }

    /**
     * Builds the end-of-session dialog for codes 1 to 4. The connecting fragment is marked
     * finished even for codes outside that range, which return before anything else. After that
     * the socket is closed, any tracked dialog is dismissed and a finish-camera event is posted
     * before the new dialog is built.
     */
    protected void showDisconnectDialog(int discode) {
        if (currentFragment instanceof WhiteBoardConnectingFragment) {
            ((WhiteBoardConnectingFragment) currentFragment).markFinished();
        }
        if (discode < 1 || discode > 4) {
            return;
        }
        socketClient.cleanUp();
        dismissDialog();
        EventPoster.postFinishCameraEvent();
        DialogBuilder builder = new DialogBuilder(this);
        if (discode == 1) {
            // Code 1, teacher ended. Evaluation is offered when charging was paused or had
            // started; otherwise the no-charge message is shown and the button only finishes. For
            // example, chargeStarted true leads to gotoEvaluation.
            final boolean evaluate = timerPaused || chargeStarted;
            builder.setTitle("老师结束了辅导");
            builder.setMessage(evaluate ? "辅导结束后请对老师进行评价哦" : "由于老师尚未开始计时，本次辅导不收费");
            builder.setPositiveButton(evaluate ? "去评价" : "知道了",
                    new DialogBuilder.DialogClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            paused = false;
                            if (evaluate) {
                                gotoEvaluation();
                            } else {
                                finish();
                            }
                        }
                    });
        } else if (discode == 2) {
            // Code 2, teacher dropped. It uses hasCharged, which also needs the call to be ready,
            // so charging alone is not enough unless timerPaused is set.
            final boolean evaluate = timerPaused || hasCharged();
            builder.setTitle("Oh My God! 老师掉线了");
            builder.setMessage(evaluate ? "辅导结束后请对老师进行评价哦" : "由于老师尚未开始计时，本次辅导不收费");
            builder.setPositiveButton(evaluate ? "去评价" : "知道了",
                    new DialogBuilder.DialogClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            paused = false;
                            if (evaluate) {
                                gotoEvaluation();
                            } else {
                                finish();
                            }
                        }
                    });
            // Marks the dialog as shown so connectTimeoutTask does not also put up the failure
            // page.
            dialogShown = true;
        } else if (discode == 3) {
            // Code 3, balance used up. The button always leads to evaluation.
            builder.setTitle("余额不足，只能帮你到这儿了");
            builder.setMessage("稍后请对老师进行评价哦~");
            builder.setPositiveButton("知道了",
                    new DialogBuilder.DialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            paused = false;
                            gotoEvaluation();
                        }
                    });
        } else if (discode == 4) {
            // Code 4 before the call is ready is turned into the reason 2 failure page, and no
            // dialog is built.
            if (!isCallReady()) {
                disconnectWithReason(2);
                return;
            }
            final boolean evaluate = timerPaused || hasCharged();
            builder.setTitle("你掉线了，辅导被迫结束");
            builder.setMessage(evaluate ? "请稍后再辅导，别忘了评价哦" : "由于老师尚未开始计时，本次辅导不收费");
            builder.setPositiveButton(evaluate ? "去评价" : "知道了",
                    new DialogBuilder.DialogClickListener() {

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            paused = false;
                            if (evaluate) {
                                gotoEvaluation();
                            } else {
                                finish();
                            }
                        }
                    });
            dialogShown = true;
        }
        // Built with false and shown; paused stays true until a button clears it, which also stops
        // timer text updates behind the dialog.
        builder.createDialog(false).show();
        paused = true;
    }

    @Override
    public WhiteBoardConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public void setImageMode(boolean imageMode) {
        inImageMode = imageMode;
    }

    /**
     * timerRunning is set before startTimeThread so the new thread's loop keeps going;
     * startTimeThread starts a thread only if it is new or has ended.
     */
    @Override
    public void onResume() {
        super.onResume();
        inImageMode = false;
        timerRunning = true;
        Logger.logError("SIP", "mTimeThread.getState() = " + mTimeThread.getState());
        startTimeThread();
    }

    /**
     * Clearing timerRunning lets the TimeThread loop end after its current tick; the next onResume
     * starts a fresh thread.
     */
    @Override
    protected void onPause() {
        super.onPause();
        timerRunning = false;
    }

    /**
     * Stores connectInfo under the same key that initContent reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("connectInfo", connectInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * canvasSize is rebuilt on every focus change, even when focus is lost. Only the first time
     * focus is gained does the code go on to start the RTC engine or wait for it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        canvasSize = new WhiteBoardSocketData.WBMessageCanvasSize(screenWidth, screenHeight);
        Logger.logInfo("SIP", "CanvasSize: w=" + canvasLayout.getWidth() + ", h=" + canvasLayout.getHeight());
        if (!hasFocus || !firstFocus) {
            return;
        }
        firstFocus = false;
        // If the engine is already initialized, the connect is set up at once; otherwise the
        // engine is initialized here and a thread polls until it is ready.
        if (AgoraRtcManager.getInstance().isInitialized()) {
            onSipServiceReady();
        } else {
            startSipService();
            waitThread = new ServiceWaitThread();
            waitThread.start();
        }
    }

    private void startSipService() {
        AgoraRtcManager.getInstance().init(true);
        Logger.logDebug("SIP", "starting Service");
        EventTracker.startPageByName("start_sip_service", this);
    }

    /**
     * Polls every 30 ms until the RTC engine reports it is initialized, then posts
     * onSipServiceReady to timeoutHandler so it runs on the main thread, and clears waitThread. An
     * interrupt ends the thread with a RuntimeException.
     */
    class ServiceWaitThread extends Thread {
        private ServiceWaitThread() {
        }

        @Override
        public void run() {
            while (!AgoraRtcManager.getInstance().isInitialized()) {
                try {
                    sleep(30);
                    Logger.logDebug("ServiceWaitThread", "sipservice is still not running");
                } catch (InterruptedException ex) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }

            timeoutHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSipServiceReady();
                }
            });
            waitThread = null;
        }
    }


    protected ServiceWaitThread waitThread;
    protected Handler timeoutHandler;

    /**
     * Starts the socket connection. When the inherited whiteBoard is set, it also shows the
     * calling status.
     */
    private void doConnect() {
        socketClient.start();
        if (whiteBoard != null) {
            whiteBoard.showCallingStatus();
        }
    }

    /**
     * Like the other draw methods below, it does nothing outside state 2 and reaches the working
     * fragment on the UI thread. The fragment is checked again inside the runnable, because it may
     * have changed by the time the runnable runs.
     */
    public void applySyncData() {
        if (connectState != 2) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).applySyncData();
                }
            }
        });
    }

    /**
     * onMessage has already stored the line in WhiteBoardDataManager before calling this, so a
     * line dropped here outside state 2 is still in the page data.
     */
    public void drawLine(final WhiteBoardSocketData.WBMessageLineDetail line) {
        if (connectState != 2) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).drawLine(line);
                }
            }
        });
    }

    public void drawText(final WhiteBoardSocketData.WBMessageTextDetail text) {
        if (connectState != 2) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).drawText(text);
                }
            }
        });
    }

    public void drawImage(final WhiteBoardSocketData.WBMessageImageDetail image) {
        if (connectState != 2) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).drawImage(image);
                }
            }
        });
    }

    /**
     * Called by onMessage only after the page data is cleared and only when the cleared page is
     * the current one.
     */
    public void clearCanvas() {
        if (connectState != 2) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).clearBoards();
                }
            }
        });
    }

    /**
     * Queues a face on the working fragment; onMessage passes only ids greater than 0.
     */
    public void showFace(final int faceId) {
        if (connectState != 2) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).enqueueFace(faceId);
                }
            }
        });
    }

    /**
     * Sets timerPaused at once, so the tick stops refreshing the timer text. On the UI thread it
     * stores the pause moment in epoch ms on the fragment and shows a toast.
     */
    protected void onChargingPause(
            WhiteBoardSocketData.WBSocketDataChargingPause pause) {
        timerPaused = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    TutorWhiteBoardWorkingFragment workingFragment = (TutorWhiteBoardWorkingFragment) currentFragment;
                    workingFragment.setPauseTime(System.currentTimeMillis());
                    workingFragment.refreshTimeText();
                }
                ToastUtil.showShort("计时已暂停");
            }
        });
    }

    /**
     * When charging resumes after a pause, timerPaused is cleared and setPauseTime gets 0 first.
     * Bad or negative charged_seconds becomes 0, and bad left_seconds becomes -1. For example,
     * left "600" starts the warning for 600 s, while left "x" with charged "120" resumes the timer
     * as if it began 120 s ago.
     */
    protected void onCharging(WhiteBoardSocketData.WBSocketDataCharging charging) {
        if (timerPaused) {
            timerPaused = false;
            updateChargeTime(0);
        }

        int chargeTime = 0;
        try {
            chargeTime = Integer.parseInt(charging.charged_seconds);
        } catch (NumberFormatException e) {
            chargeTime = -1;
            Logger.logInfo("WhiteBoardBaseActivity", "NumberFormatException, WBSocketDataCharging.charged_seconds = " + charging.charged_seconds);
        }
        if (chargeTime < 0) {
            chargeTime = 0;
        }

        int leftTime;
        try {
            leftTime = Integer.parseInt(charging.left_seconds);
        } catch (NumberFormatException e) {
            leftTime = -1;
            Logger.logInfo("WhiteBoardBaseActivity", "NumberFormatException, WBSocketDataCharging.left_seconds = " + charging.left_seconds);
        }
        final int chargedTime = chargeTime;
        final int leftSeconds = leftTime;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (leftSeconds >= 0) {
                    onChargeTime(leftSeconds);
                } else {
                    resumeCharge(chargedTime);
                }
                ToastUtil.showLong("辅导开始计时");
            }
        });
    }

    /**
     * Passes the value to setPauseTime only while the working fragment is shown and nothing is
     * paused; otherwise the call has no effect.
     */
    private void updateChargeTime(long leftSeconds) {
        if (currentFragment instanceof TutorWhiteBoardWorkingFragment && !paused) {
            TutorWhiteBoardWorkingFragment workingFragment = (TutorWhiteBoardWorkingFragment) currentFragment;
            workingFragment.setPauseTime(leftSeconds);
        }

    }

    /**
     * Records the start as now minus the charged seconds, for example 90 s giving now − 90,000 ms.
     * If the working fragment is not up yet, chargeStartTime keeps the value and onWhiteBoardEnter
     * hands it over.
     */
    private void resumeCharge(int chargeTime) {
        chargeStarted = true;
        chargeStartTime = System.currentTimeMillis() - chargeTime * 1000;
        TutorWhiteBoardWorkingFragment workingFragment;
        if (connectState == 2 && currentFragment != null
                && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
            workingFragment = (TutorWhiteBoardWorkingFragment) currentFragment;
            workingFragment.startTiming(chargeStartTime, true);
        }
    }

    /**
     * Returns early when already working. It unmutes all audio and then, on the UI thread, builds
     * the working fragment and hands it the pending warning and charge start. connectState is set
     * to 2 before the replace, so forwarding starts with the new fragment, and the question image
     * URL is then shown and sent to the peer.
     */
    @Override
    public void onWhiteBoardEnter() {
        if (connectState == 2) {
            return;
        }
        AgoraRtcManager.getInstance().muteAllAudio(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TutorWhiteBoardWorkingFragment workingFragment = new TutorWhiteBoardWorkingFragment();
                Logger.logError("SIP", "switchToWorkingFragment workingfragment()=" + workingFragment);

                // Mode 2 is the UDP mode chosen in onInviteAck.
                workingFragment.setDtpMode(socketClient.getMode() == 2);
                if (pendingChargeTime > 0) {
                    workingFragment.startWarning(pendingChargeTime);
                    pendingChargeTime = -1;
                }

                if (chargeStartTime > 0) {
                    workingFragment.startTiming(chargeStartTime, true);
                    chargeStartTime = -1;
                }
                connectState = 2;
                replaceFragment(workingFragment);
                String imgurl = getConnectInfo().tutorInfo.imageUrl;
                if (imgurl != null && imgurl.length() > 0) {
                    workingFragment.setWebOrigImage(imgurl);
                    socketClient.sendKeyValue(imgurl, "QuestionImage");
                }
            }
        });
    }

    /**
     * Sends a leave message when a socket client exists; every quit path in handlePackageRemind
     * calls this before finishing.
     */
    public void sendLeave(String message) {
        if (socketClient != null) {
            Logger.logError("SIP", "socketSendLeave");
            socketClient.leave(message);
        }
    }

    public void sendLine(WhiteBoardSocketData.WBMessageLineDetail line) {
        if (socketClient != null) {
            socketClient.sendLineDetail(WhiteBoardSocketModel.WhiteBoardType.BookingCourse, line);
        }
    }

    /**
     * Asks the connector to send any messages it has queued.
     */
    public void refreshCanvas() {
        if (socketClient != null) {
            socketClient.sendQueuedMessages();
        }
    }

    /**
     * Shows the failure page for the given reason, with no server message.
     */
    public void disconnectWithReason(int reason) {
        this.showErrorFragment(reason, null);
    }

    /**
     * errorShown is set at once on the calling thread; the socket cleanup and fragment swap run on
     * the UI thread. Only the first failure is shown: if a failed fragment is already current,
     * later reasons are ignored. The message is used only for fail type 100.
     */
    public void showErrorFragment(final int failType, final String msg) {
        errorShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socketClient.cleanUp();
                if (!(currentFragment instanceof WhiteBoardFailedFragment)) {
                    WhiteBoardFailedFragment failedFragment = new WhiteBoardFailedFragment();
                    failedFragment.setFailType(failType);
                    if (msg != null && failType == 100) {
                        failedFragment.setReason(msg);
                    }
                    connectState = 1;
                    replaceFragment(failedFragment);
                }
            }
        });
    }

    /**
     * Updates the tip text only while the connecting fragment is shown in state 0.
     */
    private void updateConnectingText(final String text) {
        if (connectState == 0 && currentFragment != null && currentFragment instanceof WhiteBoardConnectingFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WhiteBoardConnectingFragment) currentFragment).onTip(text);
                }
            });
        }
    }

    /**
     * markEnded comes first, so the socket is closed and state 3 stops all forwarding before the
     * evaluation screen opens with the record id and the teacher id.
     */
    public void gotoEvaluation() {
        markEnded();
        Intent intent = new Intent(this, EvaluationTeacherActivity.class);
        intent.putExtra("intent_what", 2);
        intent.putExtra("tutor_record_id", connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra("teacher_id", connectInfo.teacherInfo.userId);
        startActivity(intent);
        finish();
    }

    /**
     * Ends the session: no further connects run, the socket is closed, and connectState 3 stops
     * forwarding.
     */
    public void markEnded() {
        sessionEnded = true;
        socketClient.cleanUp();
        connectState = 3;
    }

    /**
     * Clears the field only when the dialog is showing; a dialog that is no longer showing stays
     * referenced.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Any tracked dialog is dismissed first. currentFragment is updated before the commit so
     * callbacks see the new fragment at once. commitAllowingStateLoss lets the swap go through
     * even after onSaveInstanceState, for example when a socket event arrives while the app is in
     * the background.
     */
    protected void replaceFragment(WhiteBoardBaseFragment fragment) {
        dismissDialog();
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.wb_layout, currentFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Back is passed to the current fragment's performBack; the system handles it only when no
     * fragment is set.
     */
    @Override
    public void onBackPressed() {
        if (this.currentFragment != null) {
            this.currentFragment.performBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returning false shows no panel menu.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return false;
    }

    /**
     * In the working state the volume keys adjust the call through the fragment and are consumed;
     * otherwise the system handles them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (connectState == 2
                        && currentFragment != null
                        && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).volumeUp();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (connectState == 2
                        && currentFragment != null
                        && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).volumeDown();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the first success code counts: it sets callConnected, checks the start conditions and
     * notifies the fragment. Repeated or other codes are only logged.
     */
    @Override
    public void onJoinSuccess(int uid, int code, String message) {
        Logger.logError("SIP", code + " : " + message);
        if (code == SocketConnector.JOIN_SUCCESS_CODE) {//连接成功
            Logger.logInfo("SIP", "##TIME##  WB_SIP_CALL_SUCCESS ");
            if (!callConnected) {
                callConnected = true;
                checkStartConditions();
                notifyCallSuccess(uid);
            }
        }
    }

    /**
     * RTC stats reach the fragment only in the working state; earlier stats are dropped.
     */
    @Override
    public void onStatsUpdate(int channel, int millisecondsConnected, int outgoingBytes, int incomingBytes) {
        if (connectState != 2) {
            return;
        }
        if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
            ((TutorWhiteBoardWorkingFragment) currentFragment).onFirstRemoteVideoDecoded(channel,
                    millisecondsConnected, outgoingBytes, incomingBytes);
        }
    }

    /**
     * Like the stats and mute callbacks, this is forwarded only while the working fragment is
     * shown in state 2.
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        if (connectState != 2) {
            return;
        }
        if (currentFragment != null && currentFragment
                instanceof TutorWhiteBoardWorkingFragment) {
            ((TutorWhiteBoardWorkingFragment) currentFragment).onRemoteUserOffline(uid, reason);
        }
    }

    @Override
    public void onUserAudioMuted(int uid, boolean muted) {
        if (connectState != 2) {
            return;
        }
        if (currentFragment != null && currentFragment
                instanceof TutorWhiteBoardWorkingFragment) {
            ((TutorWhiteBoardWorkingFragment) currentFragment).onRemoteVideoMuted(uid, muted);
        }
    }

    @Override
    public void onUserVideoMuted(int uid, boolean muted) {
        if (connectState != 2) {
            return;
        }
        if (currentFragment != null && currentFragment
                instanceof TutorWhiteBoardWorkingFragment) {
            ((TutorWhiteBoardWorkingFragment) currentFragment).refreshRemoteVideo(uid, muted);
        }
    }

    /**
     * Tells the working fragment that video failed to open; nothing happens in other states.
     */
    @Override
    public void onConnectionError() {
        if (connectState == 2 && currentFragment != null &&
                currentFragment instanceof TutorWhiteBoardWorkingFragment) {
            ((TutorWhiteBoardWorkingFragment) currentFragment).onVideoOpenFailed();
        }
    }

    /**
     * During connecting this does nothing, so the fragment hears of the remote user only if the
     * call succeeds after the board is already working.
     */
    private void notifyCallSuccess(final int uid) {
        if (connectState != 2) {
            return;
        }
        if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
            ((TutorWhiteBoardWorkingFragment) currentFragment).onRemoteUserStateChanged(uid);
        }
    }

    /**
     * Sends the uploaded image URL to the peer under the QuestionImage key, the same key
     * onWhiteBoardEnter uses.
     */
    private void uploadImageUrl(String url) {
        Logger.logDebug("UploadWhiteBoardImage", "sended url:" + url);
        socketClient.sendKeyValue(url, "QuestionImage");
    }

    /**
     * If the call is not connected yet, onJoinSuccess runs checkStartConditions later instead, so
     * whichever comes second triggers the check.
     */
    protected void onTutorAccept() {
        tutorAccepted = true;
        if (whiteBoard != null)
            whiteBoard.showConnected();
        if (callConnected) {
            checkStartConditions();
        }
    }

    /**
     * Runs only once. With whiteBoard set, it asks for a ready check; otherwise it enters directly
     * once accept, call, board-open and ready all hold and the connecting fragment is still shown.
     */
    protected void onTutorReady() {
        if (tutorReady) {
            return;
        }
        tutorReady = true;
        if (whiteBoard != null) {
            if (tutorAccepted && callConnected && tutorReady && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                whiteBoard.checkReadyState();
            }
        } else if (tutorAccepted && callConnected && connected && tutorReady && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
            onWhiteBoardEnter();
        }
    }

    /**
     * The call counts as ready only once the RTC join succeeded and the teacher's ready message
     * arrived.
     */
    protected boolean isCallReady() {
        return callConnected && tutorReady;
    }

    /**
     * True only if the call is ready and charging has started; the drop dialogs use this to decide
     * between evaluation and no charge.
     */
    private boolean hasCharged() {
        return isCallReady() && chargeStarted;
    }

    /**
     * Needs the teacher to have accepted. Without whiteBoard, the board is opened once with the
     * ready message, and the working board is entered only when all four flags hold in state 0
     * with the connecting fragment shown.
     */
    protected void checkStartConditions() {
        if (!tutorAccepted) {
            return;
        }
        if (whiteBoard != null) {
            if (tutorAccepted && callConnected && tutorReady && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                whiteBoard.checkReadyState();
            }
        } else {
            if (!connected) {
                onWhiteBoardOpen();
            }
            if (tutorAccepted && callConnected && connected && tutorReady && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                onWhiteBoardEnter();
            }
        }
    }

    /**
     * Marks the board as open and sends ready with the canvas size and the last disconnect reason,
     * then clears the reason so it is reported only once.
     */
    @Override
    public void onWhiteBoardOpen() {
        connected = true;
        if (canvasSize != null) {
            socketClient.sendReady(canvasSize.width, canvasSize.height, disconnectReason);
        } else {
            socketClient.sendReady(0.0F, 0.0F, disconnectReason);
        }
        disconnectReason = 0;
    }

    /**
     * UDP mode 2 is chosen only when the ack gives protocol 2, a host, a port above 0 and a token;
     * anything else falls back to mode 1. The connect itself is posted to the UI thread.
     */
    protected void onInviteAck(WhiteBoardSocketData.WBSocketDataInviteACK ack) {
        inviteSent = true;
        updateConnectingText("正在等待老师接受...");
        if (whiteBoard != null) {
            whiteBoard.showWaitingTeacher();
        }
        if (ack.session != null) {
            session = ack.session;
        }

        if (ack.answer_data_protocol == 2 && !TextUtils.isEmpty(ack.udp_host) && ack.udp_port > 0
                && !TextUtils.isEmpty(ack.udp_token)) {
            socketClient.setMode(2);
            socketClient.startUdpConnection(ack.udp_host, ack.udp_port, ack.udp_token);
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

    /**
     * Answers a reconnect ack by rejoining with the session saved from the invite ack.
     */
    protected void onReConnectAck(WhiteBoardSocketData.WBSocketDataReConnectACK receivMessage) {
        socketClient.sendRejoin(session);
    }

    /**
     * A positive max duration sets the reconnect window, for example 30 giving (30 + 5) × 1000 =
     * 35,000 ms; otherwise the old value stays. A token is kept only when one is sent, and then
     * the invite goes out.
     */
    protected void onConnectAck(WhiteBoardSocketData.WBSocketDataConnectACK ack) {
        if (ack.re_connect_max_duration > 0) {
            reconnectLimitTime = (ack.re_connect_max_duration + 5) * 1000;
        }
        if (ack.token != null) {
            token = ack.token;
        }
        if (canvasSize != null) {
            socketClient.sendInvite();
        } else {
            socketClient.sendInvite();
        }
    }

    /**
     * Ends the reconnect first. State 1 means charging is running, so a paused timer restarts; any
     * other state pauses it. A charged_seconds that is empty, not numeric or negative is skipped;
     * otherwise the start time is rebuilt from it.
     */
    protected void onRejoinAccept(final WhiteBoardSocketData.WBSocketDataReJoinAccept receivMessage) {
        reconnecting = false;
        onReconnectEnd();
        if (receivMessage.state == 1) {
            if (timerPaused) {
                timerPaused = false;
                updateChargeTime(0);
                Logger.logError("SIP", "setStartCharge mTimeThread.getState() = " + mTimeThread.getState());
                startTimeThread();
            }
        } else {
            timerPaused = true;
        }
        if (receivMessage.charged_seconds != null) {
            if (receivMessage.charged_seconds.length() > 0) {
                int chargeTime = -1;
                try {
                    chargeTime = Integer.parseInt(receivMessage.charged_seconds);
                } catch (NumberFormatException e) {
                }

                if (chargeTime >= 0) {
                    resumeCharge(chargeTime);
                }
            }
        }
    }

    /**
     * Hides the overlay in the working state. Clearing paused lets the tick update the timer text
     * and auto-hide again.
     */
    protected void onReconnectEnd() {
        if (connectState == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).hideReconnect();
                    }
                }
            });
        }
        paused = false;
    }

    /**
     * Checks run in order, so any ack with a nonzero code goes to onErrorCode whatever its
     * subtype. Every exception, such as a non-numeric user id or a bad JSON message, is caught and
     * logged, so a bad packet is dropped without ending the session.
     */
    @Override
    public void onSocketData(final WhiteBoardSocketData.WBSocketDataBase socketData) {
        Logger.logError("SIP", "onSocketStatusChanged, action=" + socketData.action);
        try {
            if (socketData instanceof WhiteBoardSocketData.WBSocketDataMessage) {
                WhiteBoardSocketData.WBSocketDataMessage receivMessage = (WhiteBoardSocketData.WBSocketDataMessage) socketData;
                onMessage(receivMessage);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataACKBase) {
                WhiteBoardSocketData.WBSocketDataACKBase ack = (WhiteBoardSocketData.WBSocketDataACKBase) socketData;
                if (ack.code != 0) {
                    onErrorCode(ack.code, ack.message);
                } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataInviteACK) {
                    onInviteAck((WhiteBoardSocketData.WBSocketDataInviteACK) socketData);
                } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataConnectACK) {
                    onConnectAck((WhiteBoardSocketData.WBSocketDataConnectACK) socketData);
                } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataRejoinACK) {

                } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataReConnectACK) {
                    onReConnectAck((WhiteBoardSocketData.WBSocketDataReConnectACK) socketData);
                }
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataAccept) {
                Logger.logInfo("SIP", "##TIME##  recive ACCEPT ");
                EventTracker.startPageByName("WB_socket_accept",null);
                onTutorAccept();
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataReject) {
                WhiteBoardSocketData.WBSocketDataReject rejectMsg = (WhiteBoardSocketData.WBSocketDataReject) socketData;
                int rejectCode = rejectMsg.code;
                this.onRejectCode(rejectCode);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataLeave) {
                WhiteBoardSocketData.WBSocketDataLeave receivMessage = (WhiteBoardSocketData.WBSocketDataLeave) socketData;
                // A leave message ends the session with the code 1 dialog only when it comes from
                // the teacher; leaves from other ids are ignored.
                final String tutor_id_str = Integer.toString(connectInfo.teacherInfo.userId);
                String fromUserId = receivMessage.from_user_id;
                if (fromUserId.compareTo(tutor_id_str) == 0) {
                    runDisconnectOnUi(1);
                }
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataNotify) {
                WhiteBoardSocketData.WBSocketDataNotify note = (WhiteBoardSocketData.WBSocketDataNotify) socketData;
                onNotify(note);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataCharging) {
                WhiteBoardSocketData.WBSocketDataCharging charging = (WhiteBoardSocketData.WBSocketDataCharging) socketData;
                onCharging(charging);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataChargingPause) {
                WhiteBoardSocketData.WBSocketDataChargingPause pause = (WhiteBoardSocketData.WBSocketDataChargingPause) socketData;
                onChargingPause(pause);
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataReady) {
                WhiteBoardSocketData.WBSocketDataReady receivMessage = (WhiteBoardSocketData.WBSocketDataReady) socketData;
                // The sender id is parsed as a long and compared with the teacher id; only the
                // teacher's ready counts.
                long from_user_id = Long.parseLong(receivMessage.from_user_id);
                if (connectInfo == null || connectInfo.teacherInfo == null) {
                    return;
                }
                if (from_user_id == connectInfo.teacherInfo.userId) {
                    onTutorReady();
                }
            } else if (socketData instanceof WhiteBoardSocketData.WBSocketDataReJoinAccept) {
                WhiteBoardSocketData.WBSocketDataReJoinAccept receivMessage = (WhiteBoardSocketData.WBSocketDataReJoinAccept) socketData;

                this.onRejoinAccept(receivMessage);
            }

        } catch (Exception ex) {
            Logger.logError("SIP", "onSocketStatusChanged, exception=" + ex);
        }
    }

    /**
     * Takes the worse (larger) of the two qualities and reacts only when it crosses
     * lowNetworkLevel. Trace: not low, 5 arrives, so the tip is shown. Low, then 6, so nothing
     * happens. Low, then 3, so the tip is hidden. Not low, then 2, so nothing happens.
     */
    @Override
    public  void onStateChanged(final int remotUid,final  int txQuality,final int rxQuality){
        int quality = rxQuality;
        if (quality < txQuality) {
            quality = txQuality;
        }
        // only notify when the quality crosses the low network level
        if (lowNetwork || quality < lowNetworkLevel) {
            if (!lowNetwork || quality >= lowNetworkLevel) {
                return;
            }
        }
        lowNetwork = quality >= lowNetworkLevel;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(currentFragment instanceof TutorWhiteBoardWorkingFragment){
                    ((TutorWhiteBoardWorkingFragment) currentFragment).setNetworkTipVisible(lowNetwork);
                }
            }
        });
    }

    /**
     * Last value sent to the fragment; it lets onStateChanged post only when the value changes.
     */
    private boolean lowNetwork = false;
    private final int lowNetworkLevel = 4;

    /**
     * The preference defaults to true. Each true result uses up one of three tries, so a fourth
     * reject or busy code goes to the normal failure mapping.
     */
    private boolean shouldAutoRecommend() {
        boolean autoRecommend = PreferenceStore.getInstance().getBoolean(
                "SETTING_AUTO_RECOMMAND", true);
        if (!autoRecommend || autoRecommendCount >= 3) {
            return false;
        }
        ++autoRecommendCount;
        return true;
    }

    /**
     * Works only while the connecting fragment is shown. The status text gets a prefix for -3, -4,
     * 4 and 8 (empty for any other code), and a recommendation for the same subject, grade range
     * and level is requested. Network errors are ignored, so the start timeouts then end the
     * attempt.
     */
    private void requestReplacementTeacher(final int rejectCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof WhiteBoardConnectingFragment) {
                    String status = "";
                    switch (rejectCode) {
                        case -3:
                            status = "老师忙碌中";
                            break;
                        case -4:
                            status = "老师离线了";
                            break;
                        case 4:
                            status = "老师暂时没思路";
                            break;
                        case 8:
                            status = "老师没接听";
                            break;
                    }
                    ((WhiteBoardConnectingFragment) currentFragment).setStatusText(status + ",正在帮你抢其他优质老师…");

                    WBNetWorkManager.getInstance().smartCommendTeacherDefault(connectInfo.getTeacherInfo().subject,connectInfo.getTeacherInfo().gradeRange,level, new ResponseListener<String>() {
                        @Override
                        public void onResponse(String response) {
                            onReplacementResponse(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                }
            }
        });
    }

    /**
     * A response whose status is 0 and whose info is complete replaces the teacher. The old socket
     * is cleaned up, both timeouts restart with a fresh 60 s and 15 s window, and a new
     * SocketConnector is built. Status 206 waits 2 s on the calling thread and then fails with
     * code 13. Parse errors and other statuses are dropped silently, so the existing timeouts end
     * the attempt.
     */
    private void onReplacementResponse(String resultString) {
        if (resultString == null) {
            return;
        }
        try {
            JSONArray infoArray = new JSONArray(resultString);
            // The first array element is the status code; parseInfoList then reads the whole
            // response string.
            String statusCode = infoArray.getString(0);
            int status = PayResponseUtils.getStatus(statusCode);
            if (status == 0) {
                WhiteBoardConnectInfo connInfo = new WhiteBoardConnectInfo();
                connInfo.parseInfoList(resultString);
                if (connInfo.isComplete()) {
                    if (socketClient != null) {
                        socketClient.cleanUp();
                    }
                    connectInfo = connInfo;

                    timeoutHandler.removeCallbacks(connectTimeoutTask);
                    timeoutHandler.removeCallbacks(inviteTimeoutTask);

                    ((WhiteBoardConnectingFragment) currentFragment).updateConnectInfo(connectInfo);
                    socketClient = new SocketConnector(TutorWhiteBoardBaseActivity.this, connectInfo, TutorWhiteBoardBaseActivity.this,
                            "useragent://obtezo");
                    timeoutHandler.postDelayed(connectTimeoutTask, 60 * 1000L);
                    timeoutHandler.postDelayed(inviteTimeoutTask, 15 * 1000L);
                    if (AgoraRtcManager.getInstance().isInitialized())
                        onSipServiceReady();
                }
            } else if (status == 206) {
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            onErrorCode(13, null);
                        }
                    }
                }, 2000);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Compares the decimal form of the teacher id as a string; null, empty or missing connect info
     * gives false.
     */
    public boolean isTutorId(String uid) {
        return uid != null && uid.length() != 0
                && connectInfo != null
                && connectInfo.teacherInfo != null
                && uid.compareTo(Integer.toString(connectInfo.teacherInfo.userId)) == 0;
    }

    /**
     * Same comparison as isTutorId, but against this user's own id.
     */
    protected boolean isSelfId(String uid) {
        return uid != null && uid.length() != 0
                && connectInfo != null
                && connectInfo.ownInfo != null
                && uid.compareTo(Integer.toString(connectInfo.ownInfo.userId)) == 0;
    }

    /**
     * Codes 1, 7 and 11 share one case; 3, 4, 5 and 13 each have their own branch, and other codes
     * are ignored.
     */
    protected void onNotify(WhiteBoardSocketData.WBSocketDataNotify receivMessage) {
        switch (receivMessage.code) {
            case 11:
            case 7:
            case 1:
                // && binds tighter than ||, so this means code 1 from the teacher, or any code 7
                // or 11. After the call is ready it shows the code 2 dialog; before that it fails
                // with reason 6.
                if (receivMessage.code == 1 && isTutorId(receivMessage.message)
                        || receivMessage.code == 7
                        || receivMessage.code == 11) {
                    if (isCallReady()) {
                        runDisconnectOnUi(2);
                    } else {
                        disconnectWithReason(6);
                    }
                } else if (receivMessage.code == 1 && isSelfId(receivMessage.message)) {
                    try {
                        if (connectInfo != null && connectInfo.tutorInfo != null) {
                            if (isAppInForeground()) {
                                EventTracker.startPageByName("WbSDisFgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            } else {
                                EventTracker.startPageByName("WbSDisBgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            }
                            if (inImageMode) {
                                EventTracker.startPageByName("WbSDisImgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            }
                        }
                    } catch (Exception ex) {

                    }
                    onStudentDisconnect();
                }
                break;
            case 3:
                runDisconnectOnUi(3);
                break;
            case 4:// 开始计费
                // The message must be numeric; otherwise parseInt throws and onSocketData drops
                // the notice.
                onChargeTime(Integer.parseInt(receivMessage.message));
                break;
            case 5:
                disconnectWithReason(3);
                break;
            case 13:
                ToastUtil.showShort("余额已用完，请及时续费");
                break;
            default:
                break;
        }
    }

    /**
     * canvas_id falls back to 0 through optInt, while a missing type throws and the message is
     * dropped. While WhiteBoardDataManager.isSyncing is set, items go only to WhiteBoardCache and
     * nothing is drawn.
     */
    protected void onMessage(WhiteBoardSocketData.WBSocketDataMessage receivMessage)
            throws JSONException {
        String content = receivMessage.message;
        JSONObject parser = new JSONObject(content);

        int msgCanvasId = parser.optInt("canvas_id");
        int currentCanvasId = WhiteBoardDataManager.getCurrentPage();
        String msgType = parser.getString("type");
        // Cache messages return before the page-switch block at the end, so they never change the
        // current page.
        if (msgType.compareTo("cache") == 0) {
            return;
        } else if (msgType.compareTo("line") == 0) {
            WhiteBoardSocketData.WBMessageLineDetail line = WhiteBoardDataManager.parseLineDetail(parser,
                    WhiteBoardDataManager.scale);
            if (WhiteBoardDataManager.isSyncing) {
                WhiteBoardCache.addLine(msgCanvasId, line);
            } else {
                WhiteBoardDataManager.addLine(msgCanvasId, line);
                // Stored on its page always; drawn at once only when that page is current.
                if (msgCanvasId == currentCanvasId) {
                    drawLine(line);
                }
            }

        } else if (msgType.compareTo("txt") == 0) {
            WhiteBoardSocketData.WBMessageTextDetail text = WhiteBoardDataManager.parseTextDetail(parser,
                    WhiteBoardDataManager.scale);
            if (WhiteBoardDataManager.isSyncing) {
                WhiteBoardCache.addText(msgCanvasId, text);
            } else {
                WhiteBoardDataManager.addText(msgCanvasId, text);
                if (msgCanvasId == currentCanvasId) {
                    drawText(text);
                }
            }
        } else if (msgType.compareTo("image") == 0) {
            WhiteBoardSocketData.WBMessageImageDetail image = WhiteBoardDataManager.parseImageDetail(parser,
                    WhiteBoardDataManager.scale);
            if (WhiteBoardDataManager.isSyncing) {
                WhiteBoardCache.setCanvasId(msgCanvasId);
                WhiteBoardCache.setImage(msgCanvasId, image);
            } else {
                // An image sets its page as current and redraws the whole page with applySyncData,
                // which is why images are left out of the page-switch block below.
                WhiteBoardDataManager.setImage(msgCanvasId, image);
                WhiteBoardDataManager.setCurrentPage(msgCanvasId);
                this.applySyncData();
            }
        } else if (msgType.compareTo("operation") == 0) {
            int operation = parser.getInt("operation");
            // Only operation 1, clear page, is handled; other operations fall through to the
            // page-switch check only.
            if (operation == 1) {
                if (WhiteBoardDataManager.isSyncing) {
                    WhiteBoardCache.resetPage(msgCanvasId);
                } else {
                    WhiteBoardDataManager.clearPage(msgCanvasId);
                    if (msgCanvasId == currentCanvasId) {
                        clearCanvas();
                    }
                }
            }
        } else if (msgType.compareTo("face") == 0) {
            JSONObject face = parser.getJSONObject("face");
            int faceCode = face.getInt("id");
            if (faceCode > 0) {
                showFace(faceCode);
            }
        }
        // A non-image message for another page switches to that page and redraws it. For example,
        // on page 2, a line for page 3 is stored on page 3 but not drawn, then page 3 becomes
        // current and applySyncData repaints it.
        if (msgType.compareTo("image") != 0) {
            if (msgCanvasId != currentCanvasId) {
                if (WhiteBoardDataManager.isSyncing) {
                    WhiteBoardCache.setCanvasId(msgCanvasId);
                } else {
                    WhiteBoardDataManager.setCurrentPage(msgCanvasId);
                    this.applySyncData();
                }
            }
        }
    }

    /**
     * Codes 4 and 8 try a replacement teacher while tries remain; otherwise each reject code maps
     * to a fixed failure reason, and codes not listed do nothing.
     */
    protected void onRejectCode(int rejectCode) {
        if ((rejectCode == 4 || rejectCode == 8) && shouldAutoRecommend()) {
            requestReplacementTeacher(rejectCode);
        } else {
            switch (rejectCode) {
                case 9:
                    disconnectWithReason(12);
                    break;
                case 8:
                    disconnectWithReason(4);
                    break;
                case 4:
                    disconnectWithReason(7);
                    break;
                case 6:
                    disconnectWithReason(1);
                    break;
                case 3:
                    disconnectWithReason(8);
                    break;
                case 2:
                    disconnectWithReason(9);
                    break;
                case 1:
                    disconnectWithReason(10);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any nonzero error ends a running reconnect first. Codes -3 and -4 try a replacement teacher
     * while tries remain; the rest map to failure pages, dialogs or toasts, and unlisted codes do
     * nothing.
     */
    protected void onErrorCode(int errorCode, final String message) {
        if (errorCode != 0 && reconnecting) {
            reconnecting = false;
            onReconnectEnd();
        }
        if ((errorCode == -3 || errorCode == -4) && shouldAutoRecommend()) {
            requestReplacementTeacher(errorCode);
        } else {
            switch (errorCode) {
                case 12:
                    runDisconnectOnUi(4);
                    break;
                case 11:
                    disconnectWithReason(2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("您的辅导状态异常");
                        }
                    });
                    break;
                case 10:
                    disconnectWithReason(2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("您已经在其他地方登录并处于辅导中了");
                        }
                    });
                    break;
                case 10000:
                    // Only this path gives fail type 100, so the server's message text appears on
                    // the failure page.
                    showErrorFragment(100, message);
                    break;
                // Also reached from onReplacementResponse 2 s after a 206 status.
                case 13:
                    disconnectWithReason(13);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("没有合适的老师");
                        }
                    });
                    break;
                case 10001:
                    disconnectWithReason(14);
                    break;
                case -4:
                    disconnectWithReason(6);
                    break;
                case -3:
                    disconnectWithReason(5);
                    break;
                case -1:
                case -2:
                case -5:
                    disconnectWithReason(2);
                    break;
                default:
                    break;
            }
        }
    }

    //Socket链接超时
    @Override
    public void onSocketTimeout() {
        try {
            if (isAppInForeground()) {
                EventTracker.startPageByName("WbSDisFgC_" + recordId, null);
            } else {
                EventTracker.startPageByName("WbSDisBgC_" + recordId, null);
            }
            if (inImageMode) {
                EventTracker.startPageByName("WbSDisImgC_" + recordId, null);
            }
        } catch (Exception ex) {

        }
        onStudentDisconnect();
    }

    @Override
    public void onSocketClosed2() {
        try {
            if (isAppInForeground()) {
                EventTracker.startPageByName("WbSDisFgC2_" + recordId, null);
            } else {
                EventTracker.startPageByName("WbSDisBgC2_" + recordId, null);
            }
            if (inImageMode) {
                EventTracker.startPageByName("WbSDisImgC2_" + recordId, null);
            }
        } catch (Exception ex) {

        }
        // The reason is saved before the reconnect starts, so the next ready message reports it.
        disconnectReason = 1;
        onStudentDisconnect();
    }

    /**
     * Only positive values count. The value is kept for a working fragment built later, and the
     * warning also starts now if the board is already working.
     */
    protected void onChargeTime(int secondsLeft) {
        if (secondsLeft > 0) {
            chargeStarted = true;
            pendingChargeTime = secondsLeft;
            if (connectState == 2 && currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                ((TutorWhiteBoardWorkingFragment) currentFragment).startWarning(secondsLeft);
            }
        }
    }

    /**
     * Passes the connect info to the consumption details screen and closes this one.
     */
    public void gotoConsumptionDetail() {
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putParcelable("CONNECT_INFO", connectInfo);
        intent.setClass(this, ConsumptionDetailsActivity.class);
        intent.putExtras(data);
        startActivity(intent);
        finish();
    }

    /**
     * The socket is closed and finished set before super.finish(), so delayed runnables see
     * finished. socketClient must already exist, which initContent ensures.
     */
    @Override
    public void finish() {
        Logger.logError("SIP", "WhiteBoardActivity  finish()");
        this.socketClient.cleanUp();
        finished = true;
        super.finish();
    }

    /**
     * Handles only request 196 with RESULT_OK and data. Image bytes are taken from ImageLoadHelper
     * and cleared there. An empty path or a teacher who left ends the upload with a toast, and
     * super is called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 196 && data != null) {
            String imagePath = data.getStringExtra("COMPRESSED_PATH");
            if (TextUtils.isEmpty(imagePath)) {
                ToastUtil.showShort("图片路径错误!");
                return;
            }
            final byte[] bytes = ImageLoadHelper.getImageBytes();
            ImageLoadHelper.setImageBytes(null);
            Logger.logDebug("SIP", "CAMERA  image path=" + imagePath);
            if (!inClass) {
                ToastUtil.showShort("老师离开了课堂，上传图片失败");
                return;
            } else {
                showProgressDialog("正在上传");
                new BitmapLoadTask(connectInfo.tutorInfo.tutorRecordId, imagePath, bytes,
                        new BitmapLoadTask.BitmapLoadCallback() {
                            @Override
                            public void onResult(String result, String pathRaw) {
                                Logger.logDebug("UploadWhiteBoardImage", "" + result);
                                String url = "";
                                boolean success = false;
                                // Success needs a JSON array whose status is 0 and whose second
                                // element has image_url; any parse error only logs and counts as
                                // failure.
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        JSONArray infoArray = new JSONArray(result);
                                        String statusCode = infoArray.getString(0);
                                        int status = PayResponseUtils.getStatus(statusCode);
                                        if (status == 0) {
                                            JSONObject data = infoArray.getJSONObject(1);
                                            if (data.has("image_url")) {
                                                success = true;
                                                url = data.getString("image_url");
                                                ReportUploader.report("wb_take_photo_upload_success");
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Logger.logVerbose("UploadWhiteBoardImage", "error, " + ex);
                                    }
                                }

                                dismissProgress();

                                // After a successful upload, the image is drawn locally and its
                                // URL sent to the peer only if the board is working; otherwise the
                                // URL is dropped without a message.
                                if (success) {
                                    if (connectState == 2 && currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                                        ((TutorWhiteBoardWorkingFragment) currentFragment).setOrigImageSource(pathRaw, false);
                                        ((TutorWhiteBoardWorkingFragment) currentFragment).drawOrigImage();
                                        uploadImageUrl(url);
                                        TutorWhiteBoardWorkingFragment workingFragment = (TutorWhiteBoardWorkingFragment) currentFragment;
                                        workingFragment.updateChargesTip(url);
                                    }
                                } else {
                                    ToastUtil.showLong("上传失败");
                                }
                            }
                        }).execute();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Listens for ACTION_HEADSET_PLUG for the life of the activity.
     */
    protected void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetReceiver() {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Turns the speaker on and makes isWhiteBoardReady return true.
     */
    @Override
    public void onWhiteBoardResume() {
        muted = true;
        socketClient.setSpeakerOn(true);
    }

    @Override
    public void onWhiteBoardPause() {
        muted = false;
        socketClient.setSpeakerOn(false);
    }

    @Override
    public boolean isWhiteBoardReady(){
        return muted;
    }

    /**
     * Hands the new connect info to AFTWhiteBoardActivity in a Bundle and finishes this activity.
     */
    @Override
    public void onConnectInfo(WhiteBoardConnectInfo connectInfo) {
        Bundle data = new Bundle();
        data.putParcelable("connectInfo", connectInfo);
        Intent intent = new Intent();
        intent.setClass(this, AFTWhiteBoardActivity.class);
        intent.putExtras(data);
        startActivity(intent);
        finish();

    }

    /**
     * 判定当前app是否处处于前台
     */
    public boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        // The process list may be null; the result is true only if this package's process has
        // foreground importance.
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        if (procList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : procList) {
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Option 0 confirms quitting while connecting, 1 finishes, 2 confirms ending a working
     * session, and 3 opens the consumption details.
     */
    @Override
    public void handlePackageRemind(int option, final WhiteBoardConnectInfo.PackageRemind remind) {
        switch(option){
            case 0:{
                // With no remind, or with usePackage other than 1, a full-screen popup is used;
                // otherwise a two-button dialog is used.
                if(remind == null || remind.usePackage!=1){
                    View contentView = LayoutInflater.from(this).inflate(R.layout.pop_connecting_close_window, null);
                    RelativeLayout popLayout = (RelativeLayout)contentView.findViewById(R.id.pop_connecting_layout);
                    RelativeLayout contentLayout= (RelativeLayout) contentView.findViewById(R.id.pop_connecting_content_layout);
                    ImageButton closeButton = (ImageButton)contentView.findViewById(R.id.pop_connecting_close);
                    TextView tipTextView = (TextView)contentView.findViewById(R.id.pop_connecting_tip);
                    Button leftBtn = (Button) contentView.findViewById(R.id.pop_connecting_left_btn);
                    Button rightBtn=(Button) contentView.findViewById(R.id.pop_connecting_right_btn);
                    if(closePopup==null){
                        closePopup = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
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
                    contentLayout.setOnClickListener(null);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closePopup.dismiss();
                        }
                    });
                    if(remind!=null){
                        tipTextView.setText(remind.quitMessage);
                    }
                    leftBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog = null;
                            closePopup.dismiss();
                            OrderRegistry.reportEvent("WBBack_connecting_" + recordId);
                            sendLeave("useragent://obtezo");
                            finish();
                        }
                    });
                    rightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog = null;
                            closePopup.dismiss();
                            OrderRegistry.reportEvent("WBBack_connecting_" + recordId);
                            sendLeave("useragent://obtezo");
                            // Leaves the session and opens the recharge URL in the browser screen
                            // only when one is given, then finishes either way.
                            if(connectInfo!=null&&connectInfo.packageRemind!=null&&!TextUtils.isEmpty(connectInfo.packageRemind.rechargeUrl)){
                                Intent intent = new Intent(TutorWhiteBoardBaseActivity.this, BrowserNewActivity.class);
                                intent.putExtra("TARGET_URL", connectInfo.packageRemind.rechargeUrl);
                                startActivity(intent);
                            }
                            finish();
                        }
                    });
                    // Acts as a toggle: the popup is shown if it is hidden and dismissed if it is
                    // already showing.
                    if (closePopup != null && !closePopup.isShowing()) {
                        closePopup.showAtLocation(canvasLayout, Gravity.TOP, 0, 0);
                    } else {
                        closePopup.dismiss();
                    }
                }else{
                    DialogBuilder builder = new DialogBuilder(this);
                    builder.setTitle(getResources().getString(R.string.connect_dialog_quit_tip));
                    builder.setPositiveButton(getResources().getString(R.string.connect_dialog_quit_submit),
                            new DialogBuilder.DialogClickListener() {

                                @Override
                                public void onClick(Dialog dialog1) {
                                    dialog = null;
                                    dialog1.dismiss();
                                    OrderRegistry.reportEvent("WBBack_connecting_" + recordId);
                                    sendLeave("useragent://obtezo");
                                    finish();
                                }
                            });
                    builder.setNegativeButton(getResources().getString(R.string.connect_dialog_quit_ok),
                            new DialogBuilder.DialogClickListener() {

                                @Override
                                public void onClick(Dialog dialog1) {
                                    dialog = null;
                                    dialog1.dismiss();
                                }
                            });
                    // Kept in the dialog field so dismissDialog and replaceFragment can close it;
                    // both buttons clear the field.
                    dialog = builder.createDialog();
                    dialog.show();
                }
                break;
            }
            case 1:{
                finish();
            }
            break;
            case 2:{
                DialogBuilder builder = new DialogBuilder(this);
                builder.setTitle("确定结束辅导？");
                // Captured when the dialog is built; charging paused or started leads to
                // evaluation after leaving, otherwise a plain finish.
                final boolean evaluate = timerPaused || chargeStarted;
                builder.setMessage(evaluate ? "辅导结束后，请对老师评价哦" : "由于老师尚未开始计时，本次辅导不收费");
                builder.setPositiveButton("确定", new DialogBuilder.DialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        TutorWhiteBoardBaseActivity.this.dialog = null;
                        dialog.dismiss();
                        OrderRegistry.reportEvent("WBBack_working_" + recordId);
                        sendLeave("useragent://obtezo");
                        // has charged, go to evaluation
                        if (evaluate) {
                            gotoEvaluation();
                        } else {
                            finish();
                        }

                    }
                });
                builder.setNegativeButton("取消", new DialogBuilder.DialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        TutorWhiteBoardBaseActivity.this.dialog = null;
                        dialog.dismiss();
                    }
                });
                dialog = builder.createDialog();
                dialog.show();
            }
            break;
            case 3:{
                gotoConsumptionDetail();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Sends only non-empty text, and only when a socket client exists.
     */
    public void sendText(String text){
        if(!TextUtils.isEmpty(text)&&socketClient!=null){
            socketClient.sendQuickReply(text);
        }
    }

    /**
     * Uses the teacher's own replies when the list is non-empty, otherwise the default resource
     * array.
     */
    public List<String> getCannedReplies(){
        if(connectInfo!=null&&connectInfo.tutorInfo!=null&&connectInfo.tutorInfo.cannedReplies!=null&&connectInfo.tutorInfo.cannedReplies.size()>0){
            return connectInfo.tutorInfo.cannedReplies;
        }
        return Arrays.asList(getResources().getStringArray(R.array.canned_replies));
    }

    /**
     * timerRunning keeps TimeThread looping. timerPaused follows the charging pause and resume
     * messages. paused is set while a dialog or the reconnect overlay is up.
     */
    protected volatile boolean timerRunning = false;
    protected volatile boolean timerPaused = false;
    protected volatile boolean paused = false;
    protected TimeThread mTimeThread = new TimeThread();

    /**
     * Do-while: each pass sleeps 500 ms and then sends a tick, so at least one tick is sent even
     * if timerRunning is already false. An interrupt is printed and the loop goes on.
     */
    class TimeThread extends Thread {
        private TimeThread() {
        }

        @Override
        public void run() {
            do {
                try {
                    Thread.sleep(500);
                    Message msg = new Message();
                    msg.what = MSG_TIMER_TICK;
                    timerHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (timerRunning);
            Logger.logError("SIP", "WhiteBoardWorkingFragment TimeThread end.");
        }
    }

    /**
     * Created with the activity, so ticks are handled on the main thread. Each tick may auto-hide
     * fragment views, refreshes the time text unless paused, and checks the reconnect limit.
     */
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMER_TICK:
                    long currentTime = System.currentTimeMillis();

                    if(currentFragment instanceof TutorWhiteBoardWorkingFragment&&!paused) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).checkAutoHide(currentTime);
                    }

                    if(!timerPaused && currentFragment instanceof TutorWhiteBoardWorkingFragment&&!paused){
                        ((TutorWhiteBoardWorkingFragment)currentFragment).refreshTimeText();
                    }
                    if(reconnecting&&reconnectStartTime>0){
                        // For example, with a 35,000 ms limit started at uptime 100,000, a tick at
                        // 135,200 ends the reconnect and shows the code 4 dialog. The check runs
                        // only once per tick, so it can act up to about 500 ms late.
                        if (SystemClock.uptimeMillis() - reconnectStartTime >= reconnectLimitTime) {
                            reconnecting = false;
                            onReconnectEnd();
                            Logger.logVerbose("--shower--", "mReconnectLimitTime:"+reconnectLimitTime);
                            runDisconnectOnUi(4);
                        }
                    }

                default:
                    break;
            }
        }
    };

    /**
     * A Thread cannot be started twice, so an ended one is replaced with a new instance; a thread
     * that is still running is left alone.
     */
    private void startTimeThread() {
        if (mTimeThread.getState() == Thread.State.TERMINATED) {
            mTimeThread = new TimeThread();
            mTimeThread.start();
        } else if (mTimeThread.getState() == Thread.State.NEW) {
            mTimeThread.start();
        }
    }

}
