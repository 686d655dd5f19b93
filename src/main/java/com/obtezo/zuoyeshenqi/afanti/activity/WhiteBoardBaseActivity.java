/*
 * Runs one live whiteboard tutoring session between the student and a teacher. It builds a
 * WhiteBoardClient from the WhiteBoardConnectInfo taken from the intent or saved state, shows a
 * connecting fragment, and later swaps in a working fragment, a failed fragment, or another
 * activity. Socket events enter through onSocketStatusChanged and call events through the onCall
 * methods; both update shared volatile flags (acceptReceived, callConnected, readyReceived,
 * canvasSizeSent) that checkCanStart and onReadyReceived test before entering the board. Drawing
 * messages are parsed in onMessage and either cached while a page sync runs or stored and passed
 * to the working fragment on the UI thread. A 500 ms TimeThread drives idle checks, clock refresh
 * and the reconnect deadline.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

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
import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.receiver.HeadsetPlugReceiver;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageCanvasSize;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageImageDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageLineDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageTextDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataACKBase;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataAccept;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataBase;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataCharging;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataChargingPause;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataConnectACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataInviteACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataLeave;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataMessage;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataNotify;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataReConnectACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataReJoinAccept;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataReady;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataReject;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataRejoinACK;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlertDialogBuilder;
import unnamed.AppLog;
import unnamed.AgoraRtcManager;
import unnamed.BitmapLoadTask;
import unnamed.BitmapUtil;
import unnamed.RefreshEvent;
import unnamed.ConnectCallback;
import unnamed.EventTracker;
import unnamed.ResponseListener;
import unnamed.EventPoster;
import unnamed.ResponseDecoder;
import unnamed.SettingsManager;
import unnamed.StatsHelper;
import unnamed.ToastUtil;
import unnamed.WBNetWorkManager;
import unnamed.WhiteBoardBaseFragment;
import unnamed.WhiteBoardCache;
import unnamed.WhiteBoardClient;
import unnamed.WhiteBoardDataManager;
import unnamed.WhiteBoardFailedFragment;
import unnamed.WhiteBoardTracker;
import unnamed.WhiteBoardWorkingFragment;

public class WhiteBoardBaseActivity extends WBBaseActivity implements WhiteBoardClient.Listener {
    // constant
    private static final String TAG = "WhiteBoardBaseActivity";
    /**
     * Tag passed with every sendImage call, both for the question image sent on entering the board
     * and for photos uploaded from onActivityResult.
     */
    public static final String QUESTION_IMAGE_KEY = "QuestionImage";
    /**
     * Failure and dialog type codes. showEndDialog builds a dialog only for the range
     * DIALOG_TEACHER_END..DIALOG_CONNECT_TIMEOUT (1 to 4). Other codes reach the user only through
     * showError or switchToErrorFragment, which pass them to WhiteBoardFailedFragment.setFailType.
     */
    public static final int DIALOG_TEACHER_END = 1;
    public static final int DIALOG_TEACHER_OFFLINE = 2;
    public static final int DIALOG_NO_BALANCE = 3;
    public static final int DIALOG_CONNECT_TIMEOUT = 4;
    public static final int DIALOG_BUSY = 5;
    public static final int DIALOG_SESSION_ERROR = 6;
    public static final int DIALOG_STUDENT_OFFLINE = 7;
    public static final int DIALOG_NO_ANSWER = 8;
    public static final int DIALOG_RATE_TEACHER = 9;
    public static final int DIALOG_NO_TEACHER = 10;
    public static final int DIALOG_LOGGED_ELSEWHERE = 11;
    public static final int DIALOG_ABNORMAL_STATE = 12;
    public static final int DIALOG_NO_SUITABLE_TEACHER = 13;
    public static final int DIALOG_RECHARGE = 14;
    // error page that shows the text sent by the server
    public static final int DIALOG_SERVER_MESSAGE = 100;
    // state
    public static final int STATE_CONNECTING = 0;
    /**
     * connectState becomes STATE_WORKING in onWhiteBoardEnter, STATE_ERROR in
     * switchToErrorFragment and STATE_ENDED in markEnded. Most forwarding to the working fragment
     * is gated on STATE_WORKING, and the connecting-only paths are gated on STATE_CONNECTING.
     */
    public static final int STATE_ERROR = 1;
    public static final int STATE_WORKING = 2;
    public static final int STATE_ENDED = 3;
    /**
     * What value TimeThread posts to timeHandler roughly every 500 ms. The handler only reacts to
     * this value.
     */
    protected static final int MSG_TIME_SYNC = 100;
    /**
     * The fragment currently placed in R.id.wb_layout. Only initConnection and switchFragment
     * assign it, so callbacks test its type with instanceof before casting, because it may have
     * been replaced between scheduling and running.
     */
    public WhiteBoardBaseFragment currentFragment;
    /**
     * Set while a ServiceWaitThread is polling for the RTC manager to initialize. The thread sets
     * this field back to null once it has posted onServiceReady.
     */
    protected WhiteBoardBaseActivity.ServiceWaitThread serviceWaitThread;
    /**
     * Registered in onCreate and unregistered in onDestroy, so each activity instance holds
     * exactly one registration.
     */
    HeadsetPlugReceiver headsetReceiver;
    /**
     * Written by onWhiteBoardResume and onWhiteBoardPause, and reported by isWhiteBoardReady.
     */
    boolean audioRouteOn;
    /**
     * Full display size in pixels, read once in onCreate. onWindowFocusChanged turns this size
     * into the canvas size sent to the server.
     */
    protected int screenWidth;
    protected int screenHeight;
    protected Handler mainHandler;
    protected WhiteBoardConnectInfo connectInfo;
    protected WhiteBoardClient sipClient;
    protected ConnectCallback connectCallback;
    protected FrameLayout contentLayout;
    /**
     * Gate checked in onActivityResult. While it is false, a returned photo is dropped with a
     * toast and not uploaded.
     */
    protected boolean canUploadImage = false;
    /**
     * Rebuilt from screenWidth and screenHeight on every focus change. It stays null until the
     * first focus, and in that case onWhiteBoardOpen sends a 0 x 0 size.
     */
    protected WhiteBoardSocketData.WBMessageCanvasSize canvasSize = null;
    final Object sessionLock = new Object();
    /**
     * Written on the UI thread but read in callbacks that run before they switch to it with
     * runOnUiThread, which is why the field is volatile.
     */
    protected volatile int connectState;
    /**
     * Set by the teacher-offline and connect-timeout end dialogs. connectTimeoutTask then stops,
     * so it does not stack a second timeout failure on top of them.
     */
    protected volatile boolean errorDialogShown = false;
    /**
     * Set by onInviteAck. If it is still false 15 seconds after setup while connecting,
     * inviteTimeoutTask shows the no-balance failure.
     */
    protected volatile boolean inviteSent = false;
    /**
     * Makes the RTC service start and the connect sequence run only on the first window focus, not
     * on later focus changes.
     */
    protected boolean firstFocus = true;
    /**
     * Countdown seconds kept for onWhiteBoardEnter. The value -1 means nothing is pending.
     */
    protected int pendingRemainSeconds = -1;
    /**
     * Wall-clock millisecond time at which charging counts as having started, already moved back
     * by the seconds charged so far. The value -1 means none. onWhiteBoardEnter consumes a
     * positive value and resets it to -1.
     */
    protected long chargeStartTime = -1L;
    protected volatile boolean idleFlag = false;
    /**
     * Set once charging or a positive remaining time is reported. canRate in the end dialogs and
     * in handlePackageRemind reads it to decide whether the session leads to evaluation.
     */
    protected volatile boolean chargingStarted = false;
    protected volatile boolean acceptReceived = false;
    protected volatile boolean callConnected = false;
    protected volatile boolean readyReceived = false;
    /**
     * Set by onWhiteBoardOpen. The no-callback start path requires it, so the canvas size is
     * always sent before the board opens.
     */
    public volatile boolean canvasSizeSent = false;
    /**
     * Read only to add extra disconnect statistics events. onResume resets it to false.
     */
    protected volatile boolean imageShowing = false;
    /**
     * Set in finish. Delayed tasks check it so they do nothing after the activity has finished.
     */
    protected volatile boolean activityFinished = false;
    /**
     * Set synchronously in switchToErrorFragment, before its UI work runs, so a doConnect posted
     * by onServiceReady sees it and is skipped.
     */
    protected volatile boolean errorState = false;
    /**
     * Set by markEnded, and likewise blocks the delayed doConnect in onServiceReady.
     */
    protected volatile boolean sessionEnded = false;
    /**
     * True from the moment onStudentDisconnect starts a reconnect until a rejoin accept, a socket
     * error or the deadline in timeHandler clears it.
     */
    protected volatile boolean reconnecting = false;
    /**
     * SystemClock.uptimeMillis() when the reconnect began. It is compared against
     * reconnectLimitTime on each timer tick.
     */
    protected long reconnectStartTime = 0;
    /**
     * Reconnect allowance in milliseconds, taken from the connect ack. While it is 0, a drop after
     * connecting ends the session at once instead of reconnecting.
     */
    protected long reconnectLimitTime = 0;
    /**
     * Only the dialogs built in handlePackageRemind are stored here, and dismissDialog closes
     * them. The end dialogs from showEndDialog are not stored in this field.
     */
    protected AlertDialog dialog = null;
    /**
     * Token from the connect ack. reconnectTask passes it back to the client so the server can
     * resume the same connection.
     */
    protected String token = "";
    /**
     * Session id from the invite ack. onReConnectAck uses it to rejoin after the socket
     * reconnects.
     */
    protected String sessionId = "";
    /**
     * Reported with the next canvas size and then reset to 0 by onWhiteBoardOpen.
     */
    protected int disconnectType = 0;
    /**
     * Copied from connectInfo.tutorInfo when it is present, and used in tracking and statistics
     * event names. It stays 0 otherwise.
     */
    protected int tutorRecordId = 0;
    /**
     * Boundary for onSignalQuality. A maxDb of 4 or more counts as poor network.
     */
    private final int networkThreshold = 4;
    /**
     * True between onResume and onPause. TimeThread keeps looping only while it holds.
     */
    protected volatile boolean resumed = false;
    /**
     * Set by a charging-pause notice or a rejoin whose state is not 1. While it is set,
     * timeHandler stops refreshing the clock text, and it also allows evaluation in the end
     * dialogs.
     */
    protected volatile boolean chargePaused = false;
    /**
     * While true, timeHandler skips idle checks and clock refresh, and updateChargeTime does
     * nothing. The end dialogs and the reconnect layout set it; button clicks and
     * onReconnectStopped clear it.
     */
    protected volatile boolean dialogShowing = false;
    protected TimeThread timeThread = new TimeThread();
    /**
     * Scheduled 60 seconds after each client setup. It fails with a connect timeout only if the
     * session is still connecting, no error dialog is already up, and the connecting fragment has
     * not shown its ready state.
     */
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectState == STATE_CONNECTING && !errorDialogShown) {
                if (currentFragment instanceof WhiteBoardConnectingFragment && !((WhiteBoardConnectingFragment) currentFragment).isReadyShown()) {
                    showError(DIALOG_CONNECT_TIMEOUT);
                }
            }
        }
    };
    /**
     * Scheduled 15 seconds after each client setup. If no invite ack has arrived by then while
     * still connecting, it shows the no-balance failure.
     */
    Runnable inviteTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectState == STATE_CONNECTING && !inviteSent) {
                showError(DIALOG_NO_BALANCE);
            }
        }
    };
    /**
     * Separate handler for the reconnect runnables. It is bound to the looper of the thread that
     * constructs the activity.
     */
    Handler reconnectHandler = new Handler();
    /**
     * Runs 1 second after a drop. It reconnects the socket with the saved token and then checks 1
     * second later whether the reconnect is still pending.
     */
    Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            WhiteBoardTracker.log("WBDisconnect_reStartSocket_" + tutorRecordId);
            // re-set the socket status to connecting
            sipClient.reconnect(token);
            WhiteBoardTracker.getInstance().onReconnect(tutorRecordId, connectInfo.ownInfo.sessionId);
            reconnectHandler.postDelayed(reconnectCheckTask, 1000);
        }
    };
    /**
     * Fires about 2 seconds after the drop. Only if the reconnect has not finished by then is the
     * reconnect UI shown, so short drops pass without any visible change.
     */
    Runnable reconnectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (reconnecting) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // if connection still not established, set UI to reconnecting
                        onReconnecting();
                    }
                });
            }
        }
    };
    /**
     * Last poor-network state passed to the fragment. onSignalQuality compares against it so that
     * only changes are forwarded.
     */
    private boolean poorNetwork = false;
    /**
     * How many times a rejection has been turned into an automatic search for another teacher.
     * canAutoRecommend caps this at 3 per activity.
     */
    private int autoRecommendCount;
    /**
     * Built on the first call to handlePackageRemind type 0 without a package, and reused after
     * that.
     */
    private PopupWindow connectingPopup;
    /**
     * From the intent extra "level", defaulting to -1. It is passed to the teacher recommendation
     * request.
     */
    private int lessonLevel;
    /**
     * Handler created with the activity, so it runs on the thread that constructed the activity.
     * It handles the MSG_TIME_SYNC ticks posted by TimeThread.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIME_SYNC: {
                    // Wall-clock time, matching the clock used for chargeStartTime and
                    // setPauseTime. The reconnect deadline below uses uptimeMillis instead, to
                    // match reconnectStartTime.
                    long uptime = System.currentTimeMillis();
                    if (currentFragment instanceof WhiteBoardWorkingFragment && !dialogShowing) {
                        WhiteBoardWorkingFragment workingFragment = (WhiteBoardWorkingFragment) currentFragment;
                        workingFragment.checkIdleTimeout(uptime);
                    }
                    if (!chargePaused && currentFragment instanceof WhiteBoardWorkingFragment && !dialogShowing) {
                        WhiteBoardWorkingFragment workingFragment = (WhiteBoardWorkingFragment) currentFragment;
                        workingFragment.refreshTimeText();
                    }
                    // Example: a connect ack with re_connect_max_duration 30 gives a limit of
                    // 35000 ms. The first tick at or after 35 s of reconnecting stops the
                    // reconnect, hides its layout and posts the connect-timeout end dialog. Ticks
                    // come every 500 ms and only while resumed, so detection can lag.
                    if (reconnecting && reconnectStartTime > 0) {
                        long duration = SystemClock.uptimeMillis() - reconnectStartTime;
                        if (duration >= reconnectLimitTime) {
                            reconnecting = false;
                            onReconnectStopped();
                            AppLog.w("--shower--","mReconnectLimitTime:"+reconnectLimitTime);
                            postDialog(DIALOG_CONNECT_TIMEOUT);
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * When a callback is set, the start path calls onReadyToStart on it instead of entering the
     * board itself, and checkCanStart no longer sends the canvas size.
     */
    public void setConnectCallback(ConnectCallback callBack) {
        connectCallback = callBack;
    }

    @Override
    public void onEvent(RefreshEvent event) {
        super.onEvent(event);
    }

    /**
     * Sets up the headset receiver, the screen size, full-screen translucent window flags and the
     * container before initConnection builds the client and schedules the timeouts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerHeadset();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // First we get the full screen size.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The same size is also stored in static fields of the application class, so code outside
        // this activity can read it.
        LeshangxueApplication.screenWidth = dm.widthPixels;
        LeshangxueApplication.screenHeight = dm.heightPixels;

        // hide status bar & title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set transparent
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        hideActionBar();
        // find the whiteboard container
        contentLayout = (FrameLayout) findViewById(R.id.wb_layout);
        initConnection(savedInstanceState);
    }

    /**
     * Builds the session state. On a fresh start it shows the connecting fragment. On a restore it
     * takes connectInfo from the saved bundle, does not add a fragment, and currentFragment stays
     * null. Either way it creates a new client and schedules both timeouts, but does not connect:
     * connecting waits for the first window focus.
     */
    protected void initConnection(Bundle savedInstanceState) {
        // Static switch on the socket data classes, cleared here before the client is created.
        WhiteBoardSocketData.isTcp = false;
        // switch to connecting fragment
        if (savedInstanceState == null) {
            currentFragment = new WhiteBoardConnectingFragment(this);
            connectState = STATE_CONNECTING;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.wb_layout, currentFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        // level
        Bundle extras = getIntent().getExtras();
        lessonLevel = extras.getInt("level", -1);


        // get (or re-get) the connect information from the bundle, set up a sip connection.
        if (savedInstanceState != null) {
            connectInfo = savedInstanceState.getParcelable("connectInfo");
        } else {
            connectInfo = getIntent().getParcelableExtra("connectInfo");
        }
        // tutorRecordId keeps its default of 0 when there is no tutor info.
        if (connectInfo != null && connectInfo.tutorInfo != null) {
            tutorRecordId = connectInfo.tutorInfo.tutorRecordId;
        }
        mainHandler = new Handler();
        // The client reports back through this activity, because the activity implements
        // WhiteBoardClient.Listener.
        sipClient = new WhiteBoardClient(this, connectInfo, this, "useragent://obtezo");
        AppLog.i("SIP", "##TIME##  Whiteboard Activity onCreate ");
        // Both delays count from setup. onConnectInfoLoaded removes and re-posts them when a new
        // teacher is assigned, and onDestroy removes them.
        mainHandler.postDelayed(connectTimeoutTask, 60000L);
        mainHandler.postDelayed(inviteTimeoutTask, 15000L);


        WhiteBoardTracker.log("WB_onCreate_" + tutorRecordId);
        WhiteBoardTracker.getInstance().onStart(tutorRecordId);
    }

    @Override
    protected void applicationDidEnterForeground() {
        super.applicationDidEnterForeground();
        AppLog.i("SIP", "----!! FG  id=" + tutorRecordId);
        StatsHelper.onEvent("AppForceground_Tutorid_" + tutorRecordId, this);
    }

    @Override
    protected void applicationDidEnterBackground() {
        super.applicationDidEnterBackground();
        AppLog.i("SIP", "----!! BG  id=" + tutorRecordId);
        StatsHelper.onEvent("AppBackground_Tutorid_" + tutorRecordId, this);
    }

    /**
     * Called once the RTC manager is initialized. doConnect is posted instead of called directly,
     * and the flags are checked again when it runs, because an error, an ending or finish may
     * happen between scheduling and running.
     */
    protected void onServiceReady() {
        AppLog.i("SIP", "##TIME##  onServiceReady");
        StatsHelper.onEvent("on_sip_service_ready", this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // have to double check
                if (!activityFinished && !errorState && !sessionEnded) {
                    AppLog.i("SIP", "##TIME##  doConnect()");
                    doConnect();
                }
            }
        }, 0);
    }

    @Override
    protected void onDestroy() {
        if (sipClient != null) {
            sipClient.close();
        }
        unregisterHeadset();
        mainHandler.removeCallbacks(connectTimeoutTask);
        mainHandler.removeCallbacks(inviteTimeoutTask);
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
     * Decides what a dropped connection means. Before the call is connected and the teacher is
     * ready, it is a teacher-offline failure. With no reconnect allowance, it is an immediate
     * connect-timeout end dialog. If a reconnect is already running, the drop is only logged.
     * Otherwise a reconnect starts 1 second later, and timeHandler enforces the deadline.
     */
    protected void onStudentDisconnect() {
        AppLog.i("SIP", "WBActivity :: onStudentDisconnect");
        WhiteBoardTracker.log("WBDisconnect_Begin_" + tutorRecordId);
        if (!isConnected()) {
            // here, it is possibly that the socket only connect successfully but the them didn't join.(So Student disconnect)
            showError(DIALOG_TEACHER_OFFLINE);
            WhiteBoardTracker.log("WBDisconnectFail_NotStarted" + tutorRecordId);
        } else if (reconnectLimitTime <= 0) {
            // we can't start reconnect because we don't know the duration,
            // so let's just stop the service and show error to let them quit
            postDialog(DIALOG_CONNECT_TIMEOUT);
            WhiteBoardTracker.log("WBDisconnectFail_NoLimitTime" + tutorRecordId);
        } else if (reconnecting) {
            // there is already a reconnecting task running
            WhiteBoardTracker.log("WBDisconnectFail_Reconnecting" + tutorRecordId);
        } else {
            reconnecting = true;
            reconnectStartTime = SystemClock.uptimeMillis();
            reconnectHandler.postDelayed(reconnectTask, 1000);
        }
    }

    /**
     * Shows the reconnect layout only while working. It sets dialogShowing even when not working,
     * which pauses the clock refresh and idle checks until onReconnectStopped clears it.
     */
    private void onReconnecting() {
        if (reconnecting) {
            if (connectState == STATE_WORKING) {
                // connected, change working fragment
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                            ((WhiteBoardWorkingFragment) currentFragment).showReconnectLayout();
                        }
                    }
                });
            }
            dialogShowing = true;
        }
    }

    /**
     * Moves the call to the UI thread, so socket callbacks can request an end dialog from any
     * thread.
     */
    protected void postDialog(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEndDialog(type);
            }
        });
    }

    /**
     * Shows an end dialog for types 1 to 4 and ignores any other type. It always marks a
     * connecting fragment finished first. For a dialog it closes the client, dismisses any stored
     * dialog and posts the camera-finish event. canRate picks the wording and whether the button
     * leads to evaluation or simply finishes.
     */
    protected void showEndDialog(int type) {
        if (currentFragment instanceof WhiteBoardConnectingFragment) {
            WhiteBoardConnectingFragment connectFragment = (WhiteBoardConnectingFragment) currentFragment;
            connectFragment.markFinished();
        }
        if (type >= DIALOG_TEACHER_END && type <= DIALOG_CONNECT_TIMEOUT) {
            sipClient.close();
            dismissDialog();
            EventPoster.postFinishCameraEvent();
            AlertDialogBuilder builder = new AlertDialogBuilder(this);

            if (type == DIALOG_TEACHER_END) {
                // The teacher-end case counts any started or paused charging. The offline and
                // timeout cases use isCharged, which also requires the call to be connected and
                // the teacher ready.
                final boolean canRate = chargePaused || chargingStarted;
                builder.setTitle("老师结束了辅导");
                String msg = "由于老师尚未开始计时，本次辅导不收费";
                if (canRate) {
                    msg = "辅导结束后请对老师进行评价哦";
                }
                builder.setMessage(msg);
                String btnMsg = "知道了";
                if (canRate) {
                    btnMsg = "去评价";
                }
                builder.setPositiveButton(btnMsg,
                        new AlertDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                dialogShowing = false;
                                if (canRate) {
                                    goToEvaluation();
                                } else {
                                    finish();
                                }
                            }
                        }
                );
            } else if (type == DIALOG_TEACHER_OFFLINE) {
                final boolean canRate = chargePaused || isCharged();

                builder.setTitle("Oh My God! 老师掉线了");
                String msg = "由于老师尚未开始计时，本次辅导不收费";
                if (canRate) {
                    msg = "辅导结束后请对老师进行评价哦";
                }
                builder.setMessage(msg);
                String btnMsg = "知道了";
                if (canRate) {
                    btnMsg = "去评价";
                }

                builder.setPositiveButton(btnMsg,
                        new AlertDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                dialogShowing = false;
                                if (canRate) {
                                    goToEvaluation();
                                } else {
                                    finish();
                                }
                            }
                        }
                );
                // Marks the failure as shown, so the pending connectTimeoutTask does nothing more.
                errorDialogShown = true;
            } else if (type == DIALOG_NO_BALANCE) {
                builder.setTitle("余额不足，只能帮你到这儿了");
                builder.setMessage("稍后请对老师进行评价哦~");
                builder.setPositiveButton("知道了",
                        new AlertDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                dialogShowing = false;
                                goToEvaluation();
                            }
                        }
                );
            } else if (type == DIALOG_CONNECT_TIMEOUT) {
                // A timeout before the call is connected and the teacher ready becomes a
                // teacher-offline failure page. The method returns before building a dialog,
                // although the client is already closed above.
                if (!isConnected()) {
                    // not connected yet, so handle it as the teacher going offline
                    showError(DIALOG_TEACHER_OFFLINE);
                    return;
                }


                final boolean canRate = chargePaused || isCharged();
                builder.setTitle("你掉线了，辅导被迫结束");
                String msg = "由于老师尚未开始计时，本次辅导不收费";
                if (canRate) {
                    msg = "请稍后再辅导，别忘了评价哦";
                }
                builder.setMessage(msg);
                String btnMsg = "知道了";
                if (canRate) {
                    btnMsg = "去评价";
                }

                builder.setPositiveButton(btnMsg,
                        new AlertDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                dialogShowing = false;
                                if (canRate) {
                                    goToEvaluation();
                                } else {
                                    finish();
                                }
                            }
                        }
                );
                errorDialogShown = true;
            }

            builder.create(false).show();
            // Pauses timer refreshes and idle checks until a button click clears the flag.
            dialogShowing = true;
        }
    }

    public WhiteBoardConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public void setImageShowing(boolean showing) {
        imageShowing = showing;
    }

    @Override
    public void onResume() {
        super.onResume();
        imageShowing = false;
        resumed = true;
        AppLog.e("SIP", "mTimeThread.getState() = " + timeThread.getState());
        startTimeThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // help re-create the activity
        outState.putParcelable("connectInfo", connectInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * canvasSize uses the full screen size, not the container size, which is only logged. On the
     * first gain of focus it starts the RTC manager if needed and waits for it on
     * ServiceWaitThread. If the manager is already initialized, it goes straight to
     * onServiceReady.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        canvasSize = new WBMessageCanvasSize(screenWidth, screenHeight);
        AppLog.i("SIP", "CanvasSize: w=" + contentLayout.getWidth() + ", h=" + contentLayout.getHeight());
        if (hasFocus && firstFocus) {
            firstFocus = false;
            if ((!AgoraRtcManager.getInstance().isInitialized())) {
                startSipService();
                serviceWaitThread = new ServiceWaitThread();
                serviceWaitThread.start();
            } else {
                onServiceReady();
            }
        }
    }

    private void startSipService() {
        // Starts initialization only. ServiceWaitThread then polls isInitialized until it reports
        // true.
        AgoraRtcManager.getInstance().init(true);
        AppLog.d("SIP", "starting Service");
        StatsHelper.onEvent("start_sip_service", this);
    }

    /**
     * Starts the socket connection, then tells any registered callback that connecting has begun.
     */
    private void doConnect() {
        sipClient.connect();
        if (connectCallback != null) {
            connectCallback.onConnect();
        }
    }

    /**
     * Each forwarding method checks connectState before posting. The fragment type is checked
     * again on the UI thread, because the fragment may have changed by the time the runnable runs.
     */
    public void onCanvasUpdated() {
        if (connectState == STATE_WORKING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).refreshCanvas();
                    }
                }
            });
        }
    }

    /**
     * Draws one line on the working fragment. onMessage calls this only for lines on the current
     * page.
     */
    public void onLineDetail(final WBMessageLineDetail line) {
        if (connectState == STATE_WORKING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).drawLine(line);
                    }
                }
            });
        }
    }

    /**
     * Draws one text item on the working fragment. onMessage calls this only for text on the
     * current page.
     */
    public void onTextDetail(final WBMessageTextDetail text) {
        if (connectState == STATE_WORKING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).drawText(text);
                    }
                }
            });
        }
    }

    /**
     * Passes an image detail to the working fragment to draw.
     */
    public void onImageDetail(final WBMessageImageDetail image) {
        if (connectState == STATE_WORKING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).drawImage(image);
                    }
                }
            });
        }
    }

    /**
     * Clears the board on the working fragment after a clean operation on the current page.
     */
    public void onOperationDone() {
        if (connectState == STATE_WORKING) {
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


    /**
     * Shows a face on the working fragment. onMessage calls this only for ids above 0.
     */
    public void onFaceChanged(final int faceId) {
        if (connectState == STATE_WORKING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).showFace(faceId);
                    }
                }
            });
        }
    }


    /**
     * Marks charging paused at once. On the UI thread it records the pause time in wall-clock
     * milliseconds and refreshes the clock text, so the time shown stops advancing.
     */
    protected void onChargingPause(WBSocketDataChargingPause pause) {
        chargePaused = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                    WhiteBoardWorkingFragment workingFragment = (WhiteBoardWorkingFragment) currentFragment;
                    workingFragment.setPauseTime(System.currentTimeMillis());
                    workingFragment.refreshTimeText();
                }
                ToastUtil.showShort("计时已暂停");
            }
        });
    }

    /**
     * Resumes from a pause by clearing the pause time, then chooses between a countdown and a
     * count-up. A non-numeric or null charged_seconds becomes 0. A non-numeric left_seconds
     * becomes -1, which means count up from the charged seconds. A left value of 0 reaches
     * onRemainingSeconds, which ignores it, so neither timer starts.
     */
    protected void onCharging(WBSocketDataCharging charging) {
        int chargedSeconds = 0;
        if (chargePaused) {
            chargePaused = false;
            updateChargeTime(0);
        }
        try {
            chargedSeconds = Integer.parseInt(charging.charged_seconds);
        } catch (NumberFormatException e) {
            chargedSeconds = -1;
            AppLog.i(TAG, "NumberFormatException, WBSocketDataCharging.charged_seconds = " + charging.charged_seconds);
        }
        if (chargedSeconds < 0) {
            chargedSeconds = 0;
        }

        int leftSeconds = 0;
        try {
            leftSeconds = Integer.parseInt(charging.left_seconds);
        } catch (NumberFormatException e) {
            leftSeconds = -1;
            AppLog.i(TAG, "NumberFormatException, WBSocketDataCharging.left_seconds = " + charging.left_seconds);
        }
        final int charged = chargedSeconds;
        final int left = leftSeconds;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: charged "90" and left "abc" gives left = -1, so startCharging(90) sets
                // the start time 90000 ms before now. Charged "90" and left "600" starts a
                // 600-second countdown instead.
                if (left >= 0) {
                    onRemainingSeconds(left);
                } else {
                    startCharging(charged);
                }
                ToastUtil.showLong("辅导开始计时");
            }
        });
    }

    /**
     * Passing 0 clears the pause time. The call does nothing while dialogShowing is set or the
     * board is not open.
     */
    private void updateChargeTime(long startTime) {
        if (currentFragment instanceof WhiteBoardWorkingFragment && !dialogShowing) {
            ((WhiteBoardWorkingFragment) currentFragment).setPauseTime(startTime);
        }
    }

    /**
     * Example: charged 120 puts chargeStartTime 120000 ms before now, so the timer shows two
     * minutes at once. If the board is not working yet, the value stays stored for
     * onWhiteBoardEnter.
     */
    private void startCharging(int charged) {
        chargingStarted = true;
        chargeStartTime = System.currentTimeMillis() - charged * 1000;
        if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
            WhiteBoardWorkingFragment workingFragment = (WhiteBoardWorkingFragment) currentFragment;
            workingFragment.startTimer(chargeStartTime);
        }
    }

    /**
     * Opens the board once while not working. It builds the working fragment and applies any
     * pending countdown and charge start time, clearing them afterwards. It sets STATE_WORKING
     * before switching and then sends the question image, if one exists, to the teacher.
     */
    public void onWhiteBoardEnter() {
        if (connectState != STATE_WORKING) {
            AgoraRtcManager.getInstance().setCalling(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WhiteBoardWorkingFragment workingFragment = new WhiteBoardWorkingFragment();
                    AppLog.e("SIP", "switchToWorkingFragment workingfragment()=" + workingFragment);

                    // Protocol 2 is the one chosen in onInviteAck when the ack carries a complete
                    // UDP server setup.
                    workingFragment.setDtpMode(sipClient.getProtocol() == 2);

                    if (pendingRemainSeconds > 0) {
                        workingFragment.startCountdown(pendingRemainSeconds);
                        pendingRemainSeconds = -1;
                    }
                    if (chargeStartTime > 0) {
                        workingFragment.startTimer(chargeStartTime);
                        chargeStartTime = -1;
                    }
                    connectState = STATE_WORKING;
                    switchFragment(workingFragment);
                    // 发送问题图片

                    String imageUrl = getConnectInfo().tutorInfo.imageUrl;
                    if (imageUrl != null && imageUrl.length() > 0) {
                        workingFragment.setOrigImage(imageUrl);
                        sipClient.sendImage(imageUrl, QUESTION_IMAGE_KEY);
                    }
                }
            });
        }
    }

    /**
     * Sends a leave message through the client. It does nothing when there is no client.
     */
    public void sendLeave(String peer) {
        if (sipClient != null) {
            AppLog.e("SIP", "socketSendLeave");
            sipClient.sendLeave(peer);
        }
    }

    /**
     * Sends one drawn line through the client. It does nothing when there is no client.
     */
    public void sendLine(WBMessageLineDetail line) {
        if (sipClient != null) {
            sipClient.sendLine(line);
        }
    }

    /**
     * Flushes the client's socket output. It does nothing when there is no client.
     */
    public void flushSocket() {
        if (sipClient != null) {
            sipClient.flush();
        }
    }

    /**
     * Shows a failure page with no server text.
     */
    public void showError(int error) {
        switchToErrorFragment(error, null);
    }

    /**
     * Sets errorState at once, so a pending doConnect is skipped. On the UI thread it closes the
     * client and switches to the failed fragment, but only if that fragment is not already
     * showing, so only the first failure is shown. Server text is used only for
     * DIALOG_SERVER_MESSAGE.
     */
    public void switchToErrorFragment(final int error, final String errorText) {
        errorState = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sipClient.close();
                if (!(currentFragment instanceof WhiteBoardFailedFragment)) {
                    WhiteBoardFailedFragment errorFragment = new WhiteBoardFailedFragment();
                    errorFragment.setFailType(error);
                    if (errorText != null) {
                        if (error == DIALOG_SERVER_MESSAGE) {
                            errorFragment.setReason(errorText);
                        }
                    }
                    connectState = STATE_ERROR;
                    switchFragment(errorFragment);
                }
            }
        });
    }

    /**
     * Updates the status text only while connecting with the connecting fragment showing.
     * Otherwise the text is dropped.
     */
    private void updateConnectingText(final String text) {
        if (connectState == STATE_CONNECTING && currentFragment != null && currentFragment instanceof WhiteBoardConnectingFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WhiteBoardConnectingFragment) currentFragment).setStatusText(text);
                }
            });
        }
    }

    /**
     * markEnded closes the client and blocks reconnect work before the evaluation screen opens
     * with the tutor record and teacher ids.
     */
    public void goToEvaluation() {
        markEnded();
        Intent intent = new Intent(this, EvaluationTeacherActivity.class);
        intent.putExtra("intent_what", 2);
        intent.putExtra("tutor_record_id", connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra("teacher_id", connectInfo.teacherInfo.userId);
        startActivity(intent);
        finish();
    }

    /**
     * Sets STATE_ENDED, which stops every STATE_WORKING forward and the STATE_CONNECTING paths.
     */
    public void markEnded() {
        sessionEnded = true;
        sipClient.close();
        connectState = STATE_ENDED;
    }

    /**
     * Clears the reference only when the dialog was still showing. A dialog that is no longer
     * showing keeps its reference until the next assignment.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * commitAllowingStateLoss lets a switch triggered while the activity is stopped (for example
     * by a socket event) go through without an exception. The switch may be lost if the activity
     * is later recreated from saved state. Each switch is added to the back stack.
     */
    protected void switchFragment(WhiteBoardBaseFragment fragment) {
        dismissDialog();
        currentFragment = fragment;


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.wb_layout, currentFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            currentFragment.performBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                    ((WhiteBoardWorkingFragment) currentFragment).volumeUp();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                    ((WhiteBoardWorkingFragment) currentFragment).volumeDown();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCallState(int callState, int code, String response) {
        AppLog.e("SIP", code + " : " + response);
        if (code == 2000) {
            AppLog.i("SIP", "##TIME##  WB_SIP_CALL_SUCCESS ");
            if (!callConnected) {
                callConnected = true;
                checkCanStart();
                forwardCallId(callState);
            }
        }
    }

    @Override
    public void onCallMediaInfo(int callState, int code, int callId, int contactIndex) {
        if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
            ((WhiteBoardWorkingFragment) currentFragment).onCallMediaInfo(callState, code, callId, contactIndex);
        }
    }

    @Override
    public void onCallStatusChanged(int callState, int code) {
        if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
            ((WhiteBoardWorkingFragment) currentFragment).onCallStatusChanged(callState, code);
        }
    }

    @Override
    public void onCallHold(int callId, boolean hold) {
        if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
            ((WhiteBoardWorkingFragment) currentFragment).onCallHold(callId, hold);
        }
    }

    @Override
    public void onCallEnd(int callId, boolean end) {
        if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
            ((WhiteBoardWorkingFragment) currentFragment).onCallEnd(callId, end);
        }
    }

    @Override
    public void onCallDisconnected() {
        if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
            ((WhiteBoardWorkingFragment) currentFragment).onCallDisconnected();
        }
    }

    /**
     * Before the board is working, the call state is not forwarded anywhere.
     */
    private void forwardCallId(int callState) {
        if (connectState == STATE_WORKING &&
                currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
            ((WhiteBoardWorkingFragment) currentFragment).onCallConnected(callState);
        }
    }

    /**
     * Sends the uploaded photo URL under the question image tag.
     */
    private void sendImageUrl(String path) {
        AppLog.d("UploadWhiteBoardImage", "sended url:" + path);
        sipClient.sendImage(path, QUESTION_IMAGE_KEY);
    }

    /**
     * Accept and call success can arrive in either order. This path runs the start check only if
     * the call is already connected; otherwise onCallState runs it when the call connects.
     */
    protected void onAcceptReceived() {
        acceptReceived = true;
        if (connectCallback != null) {
            connectCallback.onAccepted();
        }
        if (callConnected) {
            checkCanStart();
        }
    }

    /**
     * Acts only on the teacher's first ready. With a callback, it asks the callback to start once
     * the invite is accepted, the call is connected, and the state and fragment are still
     * connecting. Without a callback, it also needs the canvas size to have been sent, and then it
     * opens the board itself.
     */
    protected void onReadyReceived() {
        if (!readyReceived) {
            readyReceived = true;
            if (connectCallback != null) {
                if (acceptReceived && callConnected && readyReceived &&
                        connectState == STATE_CONNECTING && (currentFragment instanceof WhiteBoardConnectingFragment)) {
                    connectCallback.onReadyToStart();
                }

            } else {
                if (acceptReceived && callConnected && canvasSizeSent &&
                        readyReceived && connectState == STATE_CONNECTING && (currentFragment instanceof WhiteBoardConnectingFragment)) {
                    onWhiteBoardEnter();
                }
            }
        }
    }

    /**
     * Connected means the call succeeded and the teacher has reported ready. Accept alone is not
     * enough.
     */
    protected boolean isConnected() {
        return callConnected && readyReceived;
    }

    /**
     * True only when charging has started during a connected session.
     */
    private boolean isCharged() {
        return isConnected() && chargingStarted;
    }

    /**
     * Does nothing before the accept. Example without a callback: accept, then call success, sends
     * the canvas size here but does not enter because the teacher is not ready. The teacher's
     * ready then enters through onReadyReceived.
     */
    protected void checkCanStart() {
        if (acceptReceived) {
            if (connectCallback != null) {
                if (acceptReceived && callConnected && readyReceived &&
                        connectState == STATE_CONNECTING && (currentFragment instanceof WhiteBoardConnectingFragment)) {
                    connectCallback.onReadyToStart();
                }
            } else {
                if (!canvasSizeSent) {
                    onWhiteBoardOpen();
                }
                if (acceptReceived && callConnected && canvasSizeSent &&
                        readyReceived && connectState == STATE_CONNECTING && (currentFragment instanceof WhiteBoardConnectingFragment)) {
                    onWhiteBoardEnter();
                }
            }
        }
    }

    /**
     * Marks the size as sent before sending it. A null canvasSize is sent as 0 x 0, together with
     * disconnectType.
     */
    public void onWhiteBoardOpen() {
        canvasSizeSent = true;
        if (canvasSize != null) {
            sipClient.sendCanvasSize(canvasSize.width, canvasSize.height, disconnectType);
        } else {
            sipClient.sendCanvasSize(0, 0, disconnectType);
        }
        disconnectType = 0;
    }

    /**
     * Records the invite and session, then chooses the data protocol. Protocol 2 needs
     * answer_data_protocol 2, a non-empty host, a port above 0 and a non-empty token; anything
     * else uses protocol 1. The call itself is started on the UI thread.
     */
    protected void onInviteAck(WBSocketDataInviteACK ack) {
        // invite accepted, waiting for teacher
        inviteSent = true;
        updateConnectingText("正在等待老师接受...");

        if (connectCallback != null) {
            connectCallback.onInviteAcked();
        }
        if (ack.session != null) {
            sessionId = ack.session;
        }
        if (ack.answer_data_protocol == 2 && !TextUtils.isEmpty(ack.udp_host)
                && ack.udp_port > 0 && !TextUtils.isEmpty(ack.udp_token)) {
            sipClient.setProtocol(2);
            sipClient.setUdpServer(ack.udp_host, ack.udp_port, ack.udp_token);
        } else {
            sipClient.setProtocol(1);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sipClient.startCall();
            }
        });
    }

    /**
     * After a socket reconnect, rejoins the saved session.
     */
    protected void onReConnectAck(WBSocketDataReConnectACK ack) {
        // rejoin after connected socket
        sipClient.rejoin(sessionId);
    }

    /**
     * Example: re_connect_max_duration 30 gives (30 + 5) * 1000 = 35000 ms. A value of 0 or less
     * keeps the previous limit, which starts at 0 and disables reconnecting. The token is kept
     * only when the ack carries one.
     */
    protected void onConnectAck(WBSocketDataConnectACK ack) {
        // set reconnect time
        if (ack.re_connect_max_duration > 0) {
            reconnectLimitTime = (ack.re_connect_max_duration + 5) * 1000;
        }
        // Add token
        if (ack.token != null) {
            token = ack.token;
        }
        // can start join conference now
        if (canvasSize != null) {
            sipClient.join();
        } else {
            sipClient.join();
        }
    }

    /**
     * A rejoin ends the reconnect and hides its UI. State 1 resumes a paused charge and restarts
     * the tick thread; any other state pauses charging. A numeric charged_seconds of 0 or more
     * then restarts the count-up timer from that value. An unparsable value leaves leftSeconds at
     * -1, which is skipped.
     */
    protected void onRejoinAccept(WBSocketDataReJoinAccept state) {
        reconnecting = false;
        onReconnectStopped();
        if (state.state == 1) {
            if (chargePaused) {
                chargePaused = false;
                updateChargeTime(0);
                AppLog.e("SIP", "setStartCharge mTimeThread.getState() = " + timeThread.getState());
                startTimeThread();
            }
        } else {
            chargePaused = true;
        }

        if (state.charged_seconds != null && state.charged_seconds.length() > 0) {
            int leftSeconds = -1;
            try {
                leftSeconds = Integer.parseInt(state.charged_seconds);
            } catch (NumberFormatException e) {
            }
            if (leftSeconds >= 0) {
                startCharging(leftSeconds);
            }
        }
    }

    /**
     * Clears dialogShowing in every state, so the clock refresh and idle checks resume.
     */
    protected void onReconnectStopped() {
        if (connectState == STATE_WORKING) {
            // connected, change working fragment
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).hideReconnectLayout();
                    }
                }
            });
        }
        dialogShowing = false;
    }

    @Override
    public void onSocketStatusChanged(final WBSocketDataBase baseData) {
        AppLog.e("SIP", "onSocketStatusChanged, action=" + baseData.action);

        try {
            if (baseData instanceof WBSocketDataMessage) {
                onMessage((WBSocketDataMessage) baseData);
            } else if (baseData instanceof WBSocketDataACKBase) {
                WBSocketDataACKBase ackbaseData = (WBSocketDataACKBase) baseData;
                if (ackbaseData.code != 0) {
                    handleSocketError(ackbaseData.code, ackbaseData.message);
                } else if (baseData instanceof WBSocketDataInviteACK) {
                    onInviteAck((WBSocketDataInviteACK) baseData);
                } else if (baseData instanceof WBSocketDataConnectACK) {
                    WBSocketDataConnectACK connectACK = (WBSocketDataConnectACK) baseData;
                    onConnectAck(connectACK);
                } else if (baseData instanceof WBSocketDataRejoinACK) {
                    // rejoin acks need no handling
                } else if (baseData instanceof WBSocketDataReConnectACK) {
                    onReConnectAck((WBSocketDataReConnectACK) baseData);
                }
            } else if (baseData instanceof WBSocketDataAccept) {
                AppLog.i("SIP", "##TIME##  recive ACCEPT ");
                StatsHelper.onEvent("WB_socket_accept", null);
                onAcceptReceived();
            } else if (baseData instanceof WBSocketDataReject) {
                WBSocketDataReject rejectData = (WBSocketDataReject) baseData;
                onRejectCode(rejectData.code);
            } else if (baseData instanceof WBSocketDataLeave) {
                WBSocketDataLeave leaveData = (WBSocketDataLeave) baseData;
                // A leave from anyone other than the teacher, compared as a decimal string, is
                // ignored.
                String teacherId = Integer.toString(connectInfo.teacherInfo.userId);
                int compareString = leaveData.from_user_id.compareTo(teacherId);
                if (compareString == 0) {
                    postDialog(DIALOG_TEACHER_END);
                }
            } else if (baseData instanceof WBSocketDataNotify) {
                onNotify((WBSocketDataNotify) baseData);
            } else if (baseData instanceof WBSocketDataCharging) {
                WBSocketDataCharging charging = (WBSocketDataCharging) baseData;
                onCharging(charging);
            } else if (baseData instanceof WBSocketDataChargingPause) {
                WBSocketDataChargingPause pause = (WBSocketDataChargingPause) baseData;
                onChargingPause(pause);
            } else if (baseData instanceof WBSocketDataReady) {
                WBSocketDataReady readyData = (WBSocketDataReady) baseData;
                // Only a ready from the teacher counts. Readies from other users are ignored.
                long userId = Long.parseLong(readyData.from_user_id);
                if (connectInfo != null && connectInfo.teacherInfo != null && userId == connectInfo.teacherInfo.userId) {
                    onReadyReceived();
                }
            } else if (baseData instanceof WBSocketDataReJoinAccept) {
                WBSocketDataReJoinAccept accept = (WBSocketDataReJoinAccept) baseData;
                onRejoinAccept(accept);
            }
        } catch (Exception e) {
            AppLog.e("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }

    // signal quality listener, only forwards changes of the poor network state
    @Override
    public void onSignalQuality(int first, int minDb, int maxDb) {
        if (maxDb < minDb) {
            maxDb = minDb;
        }
        if (!poorNetwork && maxDb < networkThreshold || (poorNetwork && maxDb >= networkThreshold)) {
            return;
        } else {
            poorNetwork = maxDb >= networkThreshold;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment instanceof WhiteBoardWorkingFragment) {
                        ((WhiteBoardWorkingFragment) currentFragment).setPoorNetwork(poorNetwork);
                    }
                }
            });
        }
    }

    @Override
    public void onSocketDisconnected() {
        try {
            if (isAppForeground()) {
                StatsHelper.onEvent("WbSDisFgC_" + tutorRecordId, null);
            } else {
                StatsHelper.onEvent("WbSDisBgC_" + tutorRecordId, null);
            }
            if (imageShowing) {
                StatsHelper.onEvent("WbSDisImgC_" + tutorRecordId, null);
            }
        } catch (Exception ignore) {
        }
        onStudentDisconnect();
    }

    @Override
    public void onSocketClosed() {
        try {
            if (isAppForeground()) {
                StatsHelper.onEvent("WbSDisFgC2_" + tutorRecordId, null);
            } else {
                StatsHelper.onEvent("WbSDisBgC2_" + tutorRecordId, null);
            }
            if (imageShowing) {
                StatsHelper.onEvent("WbSDisImgC2_" + tutorRecordId, null);
            }
        } catch (Exception ignore) {
        }
        // This marks the drop as a socket close. onWhiteBoardOpen reports it once to the server and
        // then resets it to 0.
        disconnectType = 1;
        onStudentDisconnect();
    }

    /**
     * Each true result uses one of at most 3 tries. The setting defaults to on. Example: a fourth
     * teacher rejection falls through to the normal failure mapping.
     */
    private boolean canAutoRecommend() {
        if (SettingsManager.getInstance().getBoolean("SETTING_AUTO_RECOMMAND", true) && autoRecommendCount < 3) {
            autoRecommendCount++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs only while the connecting fragment is showing. It maps the rejection code to a status
     * line and asks the server for another teacher using the current teacher's grade range and
     * subject. A failed request is ignored, which leaves the pending connect timeout as the
     * fallback.
     */
    private void showRejectReason(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof WhiteBoardConnectingFragment) {
                    String info = "";
                    switch (code) {
                        case 4:
                            info = "老师暂时没思路";
                            break;
                        case 8:
                            info = "老师没接听";
                            break;
                        case -4:
                            info = "老师离线了";
                            break;
                        case -3:
                            info = "老师忙碌中";
                            break;
                    }
                    ((WhiteBoardConnectingFragment) currentFragment).setStatusText(info + ",正在帮你抢其他优质老师…");
                    // 请求服务器
                    WBNetWorkManager.getInstance().smartCommendTeacherDefault(connectInfo.teacherInfo.gradeRange, connectInfo.teacherInfo.subject, lessonLevel, new ResponseListener<String>() {
                        @Override
                        public void onError(VolleyError error) {
                        }

                        @Override
                        public void onSuccess(String response) {
                            onConnectInfoLoaded(response);
                        }
                    });
                }
            }
        });
    }

    /**
     * The response is a JSON array whose first element carries the status. Status 0 with complete
     * info replaces the client for the new teacher: it closes the old client, resets both
     * timeouts, updates the connecting fragment, and reconnects at once if the RTC manager is
     * ready. Parse errors are ignored.
     */
    private void onConnectInfoLoaded(String response) {
        if (response != null) {
            try {
                JSONArray responseArray = new JSONArray(response);
                int result = ResponseDecoder.getStatus(responseArray.getString(0));
                if (result == 0) {
                    WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
                    connectInfo.parseInfoList(response);
                    if (connectInfo.isComplete()) {
                        if (sipClient != null) {
                            sipClient.close();
                        }

                        this.connectInfo = connectInfo;
                        mainHandler.removeCallbacks(connectTimeoutTask);
                        mainHandler.removeCallbacks(inviteTimeoutTask);
                        ((WhiteBoardConnectingFragment) currentFragment).updateConnectInfo(this.connectInfo);
                        sipClient = new WhiteBoardClient(this, this.connectInfo, this, "useragent://obtezo");
                        mainHandler.postDelayed(connectTimeoutTask, 60000L);
                        mainHandler.postDelayed(inviteTimeoutTask, 15000L);

                        if (AgoraRtcManager.getInstance().isInitialized()) {
                            onServiceReady();
                        }
                    }
                } else if (result == 206) {
                    // The no-suitable-teacher error is shown two seconds later, unless the screen
                    // is finishing by then.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityFinished) {
                                // DIALOG_NO_SUITABLE_TEACHER is 13, the same code
                                // handleSocketError maps to the no-suitable-teacher failure and
                                // toast.
                                handleSocketError(DIALOG_NO_SUITABLE_TEACHER, null);
                            }
                        }
                    }, 2000);
                }
            } catch (Exception ignored) {

            }
        }
    }


    /**
     * Compares against the teacher id written as a decimal string. Example: "1024" matches id
     * 1024, but "01024" does not. Null or empty input, or missing teacher info, returns false.
     */
    public boolean isTeacherId(String userId) {
        if (userId == null || userId.length() == 0) {
            return false;
        }
        if (connectInfo == null || connectInfo.teacherInfo == null) {
            return false;
        }
        int result = userId.compareTo(Integer.toString(connectInfo.teacherInfo.userId));
        return (result == 0);
    }

    /**
     * Same string comparison against the student's own user id.
     */
    protected boolean isUserId(String userId) {
        if (userId == null || userId.length() == 0) {
            return false;
        }
        if (connectInfo == null || connectInfo.ownInfo == null) {
            return false;
        }
        int result = userId.compareTo(Integer.toString(connectInfo.ownInfo.userId));
        return (result == 0);
    }

    /**
     * Code 4 starts a countdown from the message, and a non-numeric message throws into
     * onSocketStatusChanged's handler. Code 3 shows the no-balance end dialog, while code 5 shows
     * the no-balance failure page. Codes 7 and 11 always count as the teacher dropping; code 1
     * does so only when the message is the teacher's id. Code 1 with the student's own id runs the
     * reconnect flow.
     */
    protected void onNotify(WBSocketDataNotify notifyData) {
        switch (notifyData.code) {
            case 4:
                onRemainingSeconds(Integer.parseInt(notifyData.message));
                break;

            // no balance
            case 3:
                postDialog(DIALOG_NO_BALANCE);
                break;

            case 5:
                showError(DIALOG_NO_BALANCE);
                break;

            // lesson time not enough
            case 13:
                ToastUtil.showShort("余额已用完，请及时续费");
                break;

            // disconnect notice
            case 1:
            case 7:
            case 11:
                // is tea disconnect?
                if (notifyData.code == 1 && isTeacherId(notifyData.message) ||
                    notifyData.code == 7 || notifyData.code == 11) {
                    // Once connected, a teacher drop ends with a dialog that may lead to
                    // evaluation. Before that, it is a session failure page.
                    if (isConnected()) {
                        postDialog(DIALOG_TEACHER_OFFLINE);
                    } else {
                        showError(DIALOG_SESSION_ERROR);
                    }
                }
                // is stu disconnect?
                else if (notifyData.code == 1 && isUserId(notifyData.message)) {
                    try {
                        if (connectInfo != null && connectInfo.tutorInfo != null) {
                            if (isAppForeground()) {
                                StatsHelper.onEvent("WbSDisFgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            } else {
                                StatsHelper.onEvent("WbSDisBgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            }
                            if (imageShowing) {
                                StatsHelper.onEvent("WbSDisImgN_" + connectInfo.tutorInfo.tutorRecordId, null);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    onStudentDisconnect();
                }
                break;
        }
    }

    /**
     * canvas_id defaults to 0 when absent, and a missing type throws. While a page sync runs,
     * lines, text, images and clears go to WhiteBoardCache; otherwise they go to
     * WhiteBoardDataManager. Only items on the current page are drawn directly.
     */
    protected void onMessage(WBSocketDataMessage messageData) throws JSONException {
        String message = messageData.message;
        JSONObject object = new JSONObject(message);
        int msgCanvasId = object.optInt("canvas_id");
        int currentCanvasId = WhiteBoardDataManager.getCurrentPage();
        String msgType = object.getString("type");
        // Returning here also skips the page switch at the end.
        if (msgType.compareTo("cache") == 0) {
            // cache notice, nothing to draw
            return;
        } else if (msgType.compareTo("line") == 0) {
            // parse json
            WBMessageLineDetail lineData = WhiteBoardDataManager.parseLineDetail(object, WhiteBoardDataManager.scale);
            // data sorter: be sure who receive the dataObject
            if (WhiteBoardDataManager.isSyncing) {
                WhiteBoardCache.addLine(msgCanvasId, lineData);
            } else {
                WhiteBoardDataManager.addLine(msgCanvasId, lineData);
                if (msgCanvasId == currentCanvasId) {
                    // notify to re-draw the canvas
                    onLineDetail(lineData);
                }
            }

        } else if (msgType.compareTo("txt") == 0) {
            // parse json
            WBMessageTextDetail textData = WhiteBoardDataManager.parseTextDetail(object, WhiteBoardDataManager.scale);
            if (WhiteBoardDataManager.isSyncing) {
                // send to cache area
                WhiteBoardCache.addText(msgCanvasId, textData);
            } else {
                // send to canvas
                WhiteBoardDataManager.addText(msgCanvasId, textData);
                if (msgCanvasId == currentCanvasId) {
                    // notify to re-draw the canvas
                    onTextDetail(textData);
                }
            }
        } else if (msgType.compareTo("image") == 0) {
            // An image always becomes the current page, so it refreshes the whole canvas instead
            // of drawing one item.
            WBMessageImageDetail imageDetail = WhiteBoardDataManager.parseImageDetail(object, WhiteBoardDataManager.scale);
            if (WhiteBoardDataManager.isSyncing) {
                // send to cache area
                WhiteBoardCache.setCanvasId(msgCanvasId);
                WhiteBoardCache.setImage(msgCanvasId, imageDetail);
            } else {
                // send to canvas
                WhiteBoardDataManager.setImage(msgCanvasId, imageDetail);
                WhiteBoardDataManager.setCurrentPage(msgCanvasId);
                onCanvasUpdated();
            }
        } else if (msgType.compareTo("operation") == 0) {
            int operationCode = object.getInt("operation");
            if (operationCode == 1)  // clean
            {
                if (WhiteBoardDataManager.isSyncing) {
                    // send cancel cache message
                    WhiteBoardCache.resetPage(msgCanvasId);
                } else {
                    // clear up canvas
                    WhiteBoardDataManager.clearPage(msgCanvasId);
                    if (msgCanvasId == currentCanvasId) {
                        onOperationDone();
                    }
                }
            }

        } else if (msgType.compareTo("face") == 0) {
            int faceId = 0;
            JSONObject faceObj = object.getJSONObject("face");
            faceId = faceObj.getInt("id");
            if (faceId > 0) {
                onFaceChanged(faceId);
            }
        }
        // Every type except image and cache moves the view to a page other than the current one,
        // including face and operation messages. Example: current page 2 and a line for page 3
        // arrive; the line is stored on page 3 without drawing, then page 3 becomes current and
        // the canvas refreshes.
        if (msgType.compareTo("image") != 0 && msgCanvasId != currentCanvasId) {
            if (WhiteBoardDataManager.isSyncing) {
                WhiteBoardCache.setCanvasId(msgCanvasId);
            } else {
                WhiteBoardDataManager.setCurrentPage(msgCanvasId);
                onCanvasUpdated();
            }
        }
    }

    /**
     * Codes 4 and 8 first try an automatic switch to another teacher, using up one try. Otherwise
     * codes are mapped to failure pages. Codes not listed, such as 5 or 7, change nothing.
     */
    protected void onRejectCode(int code) {
        if ((code == 4 || code == 8) && canAutoRecommend()) {
            showRejectReason(code);
        } else {
            switch (code) {
                case 1:
                    showError(DIALOG_NO_TEACHER);
                    break;
                case 2:
                    showError(DIALOG_RATE_TEACHER);
                    break;
                case 3:
                    showError(DIALOG_NO_ANSWER);
                    break;
                case 4:
                    showError(DIALOG_STUDENT_OFFLINE);
                    break;
                case 6:
                    showError(DIALOG_TEACHER_END);
                    break;
                case 8:
                    showError(DIALOG_CONNECT_TIMEOUT);
                    break;
                case 9:
                    showError(DIALOG_ABNORMAL_STATE);
                    break;
            }
        }
    }

    /**
     * Any non-zero code ends a running reconnect first. Codes -3 and -4 may switch to another
     * teacher. Code 12 shows the connect-timeout end dialog, which can lead to evaluation, while
     * the other codes show failure pages. 10000 carries server text, and unknown codes are
     * ignored.
     */
    protected void handleSocketError(int code, String message) {
        if (code != 0 && reconnecting) {
            reconnecting = false;
            onReconnectStopped();
        }

        if ((code == -3 || code == -4) && canAutoRecommend()) {
            showRejectReason(code);
        } else {
            switch (code) {
                case -5:
                    showError(DIALOG_TEACHER_OFFLINE);
                    break;
                case -4:
                    showError(DIALOG_SESSION_ERROR);
                    break;
                case -3:
                    showError(DIALOG_BUSY);
                    break;
                case -2:
                    showError(DIALOG_TEACHER_OFFLINE);
                    break;
                case -1:
                    showError(DIALOG_TEACHER_OFFLINE);
                    break;
                case 10:
                    // 异地登陆
                    showError(DIALOG_TEACHER_OFFLINE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("您已经在其他地方登录并处于辅导中了");
                        }
                    });
                    break;
                case 11:
                    // 辅导状态异常
                    showError(DIALOG_TEACHER_OFFLINE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("您的辅导状态异常");
                        }
                    });
                    break;
                case 12:
                    postDialog(DIALOG_CONNECT_TIMEOUT);
                    break;
                case 13:
                    // 没有合适老师
                    showError(DIALOG_NO_SUITABLE_TEACHER);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLong("没有合适的老师");
                        }
                    });
                    break;
                case 10000:
                    switchToErrorFragment(DIALOG_SERVER_MESSAGE, message);
                    break;
                case 10001:
                    showError(DIALOG_RECHARGE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A positive value marks charging as started, even before the board opens.
     */
    protected void onRemainingSeconds(int seconds) {
        if (seconds > 0) {
            chargingStarted = true;
            // This is kept for onWhiteBoardEnter in case the working fragment is not showing
            // yet. Zero and negative values are ignored entirely.
            pendingRemainSeconds = seconds;
            if (connectState == STATE_WORKING && currentFragment != null && currentFragment instanceof WhiteBoardWorkingFragment) {
                ((WhiteBoardWorkingFragment) currentFragment).startCountdown(seconds);
            }
        }
    }

    /**
     * Opens the consumption details screen with the session's connect info under "CONNECT_INFO",
     * then finishes this activity.
     */
    public void goToConsumptionDetails() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("CONNECT_INFO", connectInfo);
        intent.setClass(this, ConsumptionDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        AppLog.e("SIP", "WhiteBoardActivity  finish()");
        sipClient.close();
        activityFinished = true;
        super.finish();
    }

    /**
     * Handles the compressed photo from request 196. It uploads the photo with the tutor record
     * id. The reply is expected as [status, data] containing image_url. On success while working,
     * the snapshot is drawn locally, the URL is sent to the teacher, and the charges tip is
     * updated. If the board is not working, a successful upload shows nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 196 && data != null) {


            String pathStr = data.getStringExtra("COMPRESSED_PATH");
            if (TextUtils.isEmpty(pathStr)) {
                ToastUtil.showShort("图片路径错误!");
                return;
            }
            // The bytes are taken from the shared static slot and the slot is cleared before the
            // upload gate is checked, so a refused upload does not leave them stored there.
            byte[] imageBytes = BitmapUtil.getImageBytes();
            BitmapUtil.setImageBytes((byte[]) null);
            AppLog.d("SIP", "CAMERA  image path=" + pathStr);
            if (!canUploadImage) {
                ToastUtil.showShort("老师离开了课堂，上传图片失败");
                return;
            }
            showProgressDialog("正在上传");
            BitmapLoadTask backgroundImgTask = new BitmapLoadTask(connectInfo.tutorInfo.tutorRecordId, pathStr, imageBytes, new BitmapLoadTask.BitmapLoadCallback() {
                @Override
                public void onResult(String result, final String snapshot) {
                    AppLog.d("UploadWhiteBoardImage", "" + result);
                    boolean success = false;
                    String imgUrl = "";
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONArray responseArray = new JSONArray(result);
                            if (ResponseDecoder.getStatus(responseArray.getString(0)) == 0) {
                                JSONObject data = responseArray.getJSONObject(1);
                                if (data.has("image_url")) {
                                    imgUrl = data.getString("image_url");
                                    success = true;
                                    EventTracker.track("wb_take_photo_upload_success");
                                }
                            }
                        } catch (Exception e) {
                            AppLog.w("UploadWhiteBoardImage", "error, " + e);
                        }
                    }
                    dismissProgress();
                    if (success) {
                        if (connectState == STATE_WORKING && currentFragment != null && (currentFragment instanceof WhiteBoardWorkingFragment)) {
                            ((WhiteBoardWorkingFragment) currentFragment).setOrigImage(snapshot, false);
                            ((WhiteBoardWorkingFragment) currentFragment).drawOrigImage();
                            sendImageUrl(imgUrl);
                            ((WhiteBoardWorkingFragment) currentFragment).updateChargesTip(imgUrl);
                        }
                    } else {
                        ToastUtil.showLong("上传失败");
                    }
                }
            });
            backgroundImgTask.execute();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listens for headset plug broadcasts for the life of the activity, until unregisterHeadset
     * runs in onDestroy.
     */
    protected void registerHeadset() {
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(headsetReceiver, headsetFilter);
    }

    private void unregisterHeadset() {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Turns the client's audio route on and records it in audioRouteOn, which isWhiteBoardReady
     * reports.
     */
    public void onWhiteBoardResume() {
        audioRouteOn = true;
        sipClient.setAudioRoute(true);
    }

    /**
     * Turns the client's audio route off and records it in audioRouteOn.
     */
    public void onWhiteBoardPause() {
        audioRouteOn = false;
        sipClient.setAudioRoute(false);
    }

    public boolean isWhiteBoardReady() {
        return audioRouteOn;
    }

    /**
     * Opens WhiteBoardActivity with the given connect info and finishes this one, so the session
     * restarts in a new activity.
     */
    public void onConnectInfo(WhiteBoardConnectInfo connectInfo) {
        Bundle extras = new Bundle();
        extras.putParcelable("connectInfo", connectInfo);
        Intent intent = new Intent();
        intent.setClass(this, WhiteBoardActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    /**
     * True only when a running process with this package's name has foreground importance. A null
     * process list counts as background.
     */
    public boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 0 is quitting while connecting. Package users get a dialog whose confirm sends a leave
     * and finishes, and whose other button just closes it. Others get a full-screen popup showing
     * the package quit message; a second call while it is showing dismisses it. Type 1 finishes at
     * once, type 2 confirms ending a working session, and type 3 opens consumption details.
     */
    public void handlePackageRemind(int type, WhiteBoardConnectInfo.PackageRemind packageInfo) {
        switch (type) {
            case 0: {
                if (packageInfo != null && packageInfo.usePackage == 1) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    builder.setTitle(getResources().getString(R.string.connect_dialog_quit_tip));
                    builder.setPositiveButton(getResources().getString(R.string.connect_dialog_quit_submit),
                            new AlertDialogBuilder.OnButtonClickListener() {

                                @Override
                                public void onClick(Dialog dialog) {
                                    WhiteBoardBaseActivity.this.dialog = null;
                                    dialog.dismiss();
                                    WhiteBoardTracker.log("WBBack_connecting_" + tutorRecordId);
                                    sendLeave("useragent://obtezo");
                                    finish();
                                }
                            });
                    builder.setNegativeButton(getResources().getString(R.string.connect_dialog_quit_ok),
                            new AlertDialogBuilder.OnButtonClickListener() {

                                @Override
                                public void onClick(Dialog dialog) {
                                    WhiteBoardBaseActivity.this.dialog = null;
                                    dialog.dismiss();
                                }
                            });
                    dialog = builder.create();
                    dialog.show();
                } else {
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    View view = layoutInflater.inflate(R.layout.pop_connecting_close_window, null);
                    RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.pop_connecting_layout);
                    RelativeLayout popupContentLayout = (RelativeLayout) view.findViewById(R.id.pop_connecting_content_layout);
                    ImageButton ibClose = (ImageButton) view.findViewById(R.id.pop_connecting_close);
                    TextView tvTip = (TextView) view.findViewById(R.id.pop_connecting_tip);
                    Button btnSubmit = (Button) view.findViewById(R.id.pop_connecting_left_btn);
                    Button btnCancel = (Button) view.findViewById(R.id.pop_connecting_right_btn);
                    // The popup is built around the first inflated view and then reused on later
                    // calls.
                    if (connectingPopup == null) {
                        connectingPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                        connectingPopup.setOutsideTouchable(true);
                        connectingPopup.setFocusable(false);
                        connectingPopup.update();
                    }
                    relativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connectingPopup.dismiss();
                        }
                    });
                    popupContentLayout.setOnClickListener(null);
                    ibClose.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            connectingPopup.dismiss();
                        }
                    });
                    if (packageInfo != null) {
                        tvTip.setText(packageInfo.quitMessage);
                    }
                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog = null;
                            connectingPopup.dismiss();
                            WhiteBoardTracker.log("WBBack_connecting_" + tutorRecordId);
                            sendLeave("useragent://obtezo");
                            finish();
                        }
                    });
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog = null;
                            connectingPopup.dismiss();
                            WhiteBoardTracker.log("WBBack_connecting_" + tutorRecordId);
                            sendLeave("useragent://obtezo");
                            // Both popup buttons send a leave and finish. This one also opens the
                            // recharge page first when a recharge URL exists.
                            if (connectInfo != null && connectInfo.packageRemind != null && !TextUtils.isEmpty(connectInfo.packageRemind.rechargeUrl)) {
                                Intent intent = new Intent(WhiteBoardBaseActivity.this, BrowserNewActivity.class);
                                intent.putExtra("TARGET_URL", connectInfo.packageRemind.rechargeUrl);
                                startActivity(intent);
                            }
                            finish();
                        }
                    });
                    if (connectingPopup != null && !connectingPopup.isShowing()) {
                        connectingPopup.showAtLocation(contentLayout, Gravity.TOP, 0, 0);
                    } else {
                        connectingPopup.dismiss();
                    }
                }
                break;
            }
            case 1: {
                finish();
                break;
            }
            case 2: {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setTitle("确定结束辅导？");
                // Same rule as the teacher-end dialog: any started or paused charging leads to
                // evaluation after confirming.
                final boolean canRate = chargePaused || chargingStarted;
                String msg = "由于老师尚未开始计时，本次辅导不收费";
                if (canRate) {
                    msg = "辅导结束后，请对老师评价哦";
                }
                builder.setMessage(msg);
                builder.setPositiveButton("确定",
                        new AlertDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                WhiteBoardBaseActivity.this.dialog = null;
                                dialog.dismiss();
                                WhiteBoardTracker.log("WBBack_working_" + tutorRecordId);
                                sendLeave("useragent://obtezo");
                                if (canRate) {
                                    goToEvaluation();
                                } else {
                                    // 如果 用户没有付费则不需要评价老师，
                                    finish();
                                }
                            }
                        }
                );
                builder.setNegativeButton("取消",
                        new AlertDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                WhiteBoardBaseActivity.this.dialog = null;
                                dialog.dismiss();
                            }
                        }
                );
                dialog = builder.create();
                dialog.show();
                break;
            }
            case 3: {
                goToConsumptionDetails();
            }
            default:
                break;
        }
    }

    /**
     * Empty text and a missing client are both ignored.
     */
    public void sendTextInput(String text) {
        if (!TextUtils.isEmpty(text)) {
            if (sipClient != null) {
                sipClient.sendText(text);
            }
        }
    }

    /**
     * Uses the server's canned replies when the tutor info has a non-empty list, otherwise the
     * bundled resource array.
     */
    public List<String> getCannedReplies() {
        if (connectInfo != null && connectInfo.tutorInfo != null && connectInfo.tutorInfo.cannedReplies != null && connectInfo.tutorInfo.cannedReplies.size() > 0) {
            return connectInfo.tutorInfo.cannedReplies;
        }
        return Arrays.asList(getResources().getStringArray(R.array.canned_replies));
    }

    /**
     * A Java thread cannot be started twice, so a finished thread is replaced. A thread still
     * running, for example during a pause and resume within one 500 ms sleep, is left alone and
     * keeps looping because resumed is true again.
     */
    private void startTimeThread() {
        if (timeThread.getState() == Thread.State.TERMINATED) {
            timeThread = new TimeThread();
            timeThread.start();
        } else if (timeThread.getState() == Thread.State.NEW) {
            timeThread.start();
        }
    }

    /**
     * Posts one tick after each 500 ms sleep. The do-while posts at least one tick per start, and
     * the loop ends at the first check after resumed turns false. An interrupt is printed and the
     * loop continues.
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
                    msg.what = MSG_TIME_SYNC;
                    timeHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (resumed);
            AppLog.e("SIP", "WhiteBoardWorkingFragment TimeThread end.");
        }
    }

    /**
     * Polls every 30 ms until the RTC manager reports initialized, then posts onServiceReady to
     * the main handler. An interrupt ends the thread with a RuntimeException, and then
     * onServiceReady is never posted.
     */
    class ServiceWaitThread extends Thread
    {
        private ServiceWaitThread() {
        }

        @Override
        public void run() {
            while (!AgoraRtcManager.getInstance().isInitialized()) {
                try {
                    sleep(30);
                    AppLog.d("ServiceWaitThread", "sipservice is still not running");
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
            serviceWaitThread = null;
        }
    }
}
