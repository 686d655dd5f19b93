/*
 * Runs a parent's watch-only session of a booked-course whiteboard, from the connecting screen
 * through the working board to the failure and end dialogs. initSession shows the connecting
 * fragment, loads the connect info, builds the connection manager with the parent user agent and
 * starts the timeout tasks. Socket events arrive in onSocketStatusChanged, which sends them by
 * type to handlers. A connect ack sends the join, and the join ack sets scale, elapsed time, data
 * protocol and UDP server. Ready, leave and notify events keep the shared role list and the
 * teacher's presence (inClass) current. The fields state (0 connecting, 1 failed, 2 working),
 * model and inClass are shared between socket callbacks and UI runnables, so screen changes are
 * posted with runOnUiThread.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.course;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment.WBConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment.WBCourseWorkingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;

import unnamed.AlertDialogBuilder;
import unnamed.CanvasUtil;
import unnamed.EventPoster;
import unnamed.LogUtil;
import unnamed.StatisticsManager;
import unnamed.ToastUtil;
import unnamed.WBBoardCallback;
import unnamed.WBConnectManager;
import unnamed.WBMessageCache;
import unnamed.WhiteBoardFailedFragment;

public class WBAuditActivity extends WBBaseCourseActivity implements WBBoardCallback {
	/**
	 * Class time already elapsed at join, set to the server's current_time minus begin_time.
	 * onWhiteBoardEnter later adds the local millisecond gap to it, so it is treated as
	 * milliseconds. For example, begin 1000 and current 61000 give 60000.
	 */
	private long elapsedTime;
	/**
	 * Local wall-clock time of the join ack. It is the base for the gap added to elapsedTime when
	 * the working screen opens.
	 */
	private long joinTimeMillis;
	/**
	 * Wall-clock time at which the working screen was built. It is the other end of the gap
	 * measured from joinTimeMillis.
	 */
	private long resumeTimeMillis;
	/**
	 * Class mode last reported by the server. It starts empty, so the first join ack carrying a
	 * non-empty model counts as a change and is pushed to the working screen.
	 */
	private String model = "";

	@Override
    protected void initSession(Bundle savedInstanceState) {
        // Only a fresh start builds and commits the connecting fragment; state 0 marks it as the
        // screen being shown.
        if (savedInstanceState == null) {
            currentFragment = new WBConnectingFragment(this);
            currentFragment.setBoardType(WBConfig.WhiteBoardType.BookingCourse);
            state = 0;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.wb_layout, currentFragment);
            ft.addToBackStack(null);
            ft.commit();

        }
        // A restored instance reads the connect info from its saved bundle, and a new one reads it
        // from the launching intent under the same key that onConnectInfo writes.
        if (savedInstanceState != null) {
            connectInfo = (WhiteBoardConnectInfo) savedInstanceState.getParcelable("connectInfo");
        } else {
            connectInfo = (WhiteBoardConnectInfo) getIntent().getParcelableExtra("connectInfo");
        }

        // tutorRecordId is left unchanged when either connectInfo or its tutorInfo is null, and
        // the statistics calls below use whatever value it holds.
        if (connectInfo != null && connectInfo.tutorInfo != null) {
            tutorRecordId = connectInfo.tutorInfo.tutorRecordId;
        }

        // The handler has to exist before the two timeout tasks are posted on it a few lines down.
        mainHandler = new Handler();
        connectManager = new WBConnectManager(connectInfo, this, "useragent://parents");
        connectManager.setBoardType(WBConfig.WhiteBoardType.BookingCourse);

        LogUtil.i("SIP", "##TIME##  Whiteboard Activity onCreate ");

        // Two timers: 60 s for the whole connection and 15 s for the invite, both run on
        // mainHandler.
        mainHandler.postDelayed(connectingTimeoutTask, 60000L);
        mainHandler.postDelayed(inviteTimeoutTask, 15000L);

        StatisticsManager.recordEvent("WB_onCreate_" + tutorRecordId);
        StatisticsManager.getInstance().setRecordId(tutorRecordId);
    }

    @Override
    public void onSocketStatusChanged(WBProtocolData.WBSocketDataBase data) {
        LogUtil.e("SIP", "onSocketStatusChanged, action=" + data.action);
        // Everything runs inside one catch, so any exception here is logged and the event is
        // dropped. This includes a null teacherInfo when a leave arrives, or a parse error in
        // handleReady.
        try {
            if (data instanceof WBProtocolData.WBSocketDataMessage) {
                onMessage((WBProtocolData.WBSocketDataMessage) data);
            } else if (data instanceof WBProtocolData.WBSocketDataACKBase) {
                WBProtocolData.WBSocketDataACKBase ack = (WBProtocolData.WBSocketDataACKBase) data;
                // A non-zero code sends every ack subtype to onAckError; the typed handlers below
                // only see successful acks.
                if (ack.code != 0) {
                    onAckError(ack.code, ack.message);
                } else {
                    if (data instanceof WBProtocolData.WBSocketDataConnectACK) {
                        WBProtocolData.WBSocketDataConnectACK connectAck = (WBProtocolData.WBSocketDataConnectACK) data;
                        onConnectAck(connectAck);
                    } else if (data instanceof WBProtocolData.WBSocketDataJoinACK) {
                        WBProtocolData.WBSocketDataJoinACK joinAck = (WBProtocolData.WBSocketDataJoinACK) data;
                        //得到当前课堂的开始时间offset=current_time-begin_time
                        handleJoinAck(joinAck);
                    } else if (data instanceof WBProtocolData.WBSocketDataReadyACK) {
                        WBProtocolData.WBSocketDataReadyACK readyAck = (WBProtocolData.WBSocketDataReadyACK) data;
                        handleReadyAck(readyAck);
                    }
                }
            } else if (data instanceof WBProtocolData.WBSocketDataLeave) {
                WBProtocolData.WBSocketDataLeave socketDataLeave = (WBProtocolData.WBSocketDataLeave) data;
                // The departing user is removed from the shared role list before any screen update
                // reads it.
                CanvasUtil.removeRole(new WBProtocolData.Role(socketDataLeave.from_user_id, socketDataLeave.role));
                String tutorId = Integer.toString(connectInfo.teacherInfo.userId);
                // The leaver is matched against the teacher by comparing user id strings. Only the
                // teacher's exit clears inClass and updates the teacher state on the working
                // screen.
                if (socketDataLeave.from_user_id.compareTo(tutorId) == 0) {
                    inClass = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                                ToastUtil.show("老师退出了课堂");
                                ((WBCourseWorkingFragment) currentFragment).onTeacherStateChanged(inClass);
                            }
                        }
                    });
                } else if ("STUDENT".equalsIgnoreCase(socketDataLeave.role)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("学生退出了课堂");
                        }
                    });
                }
                // The role list on the working screen is refreshed after every leave, whoever
                // left.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                            ((WBCourseWorkingFragment) currentFragment).updateRoles(CanvasUtil.getRoles());
                        }
                    }
                });
                // The connection manager also drops the user, so its own user set matches the role
                // list.
                connectManager.removeUser(socketDataLeave.from_user_id);
            } else if (data instanceof WBProtocolData.WBSocketDataNotify) {
                onNotify((WBProtocolData.WBSocketDataNotify) data);
            } else if (data instanceof WBProtocolData.WBSocketDataReady) {
                WBProtocolData.WBSocketDataReady ready = (WBProtocolData.WBSocketDataReady) data;
                handleReady(ready);
            } else if (data instanceof WBProtocolData.WBClassBeginNotify) {
                WBProtocolData.WBClassBeginNotify classBegin = (WBProtocolData.WBClassBeginNotify) data;
                showClassBeginDialog(classBegin);
            } else if (data instanceof WBProtocolData.WBClassOverNotify) {
                // A class-over notice reuses the reconnect-timeout dialog, which marks the class
                // ended and leaves on confirm.
                onReconnectTimeout();
            } else if (data instanceof WBProtocolData.WBModelChange) {
                WBProtocolData.WBModelChange modelChange = (WBProtocolData.WBModelChange) data;
                handleModelChange(modelChange);
            }
        } catch (Exception e) {
            LogUtil.e("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }

    /**
     * Replaces the role list with the server's and works out whether the teacher is present from
     * user_id_list. For example, teacher id 42 and list ["7","42"] give inClass true. Without
     * teacherInfo, only the roles are set and inClass is left as it was.
     */
    private void handleReadyAck(WBProtocolData.WBSocketDataReadyACK readyAck) {
        CanvasUtil.setRoles(readyAck.roles);
        if (connectInfo != null && connectInfo.teacherInfo != null) {
            boolean isTutorLeft = true;
            String tutorId = Long.toString(connectInfo.teacherInfo.userId);
            for (String userId : readyAck.user_id_list) {
                if (tutorId.compareTo(userId) == 0) {
                    isTutorLeft = false;
                    break;
                }
            }
            inClass = !isTutorLeft;
            // The working screen gets both the teacher state and the new roles in one UI post.
            // Nothing is posted while the connecting screen is up; onWhiteBoardEnter reads inClass
            // and the roles when it builds the working screen.
            if (currentFragment instanceof WBCourseWorkingFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((WBCourseWorkingFragment) currentFragment).onTeacherStateChanged(inClass);
                        ((WBCourseWorkingFragment) currentFragment).updateRoles(CanvasUtil.getRoles());
                    }
                });
            }

        }

    }

    protected void handleReady(final WBProtocolData.WBSocketDataReady ready) {
        // from_user_id must be a numeric string; anything else throws and is caught in
        // onSocketStatusChanged, and then no role update happens.
        long from_userId = Long.parseLong(ready.from_user_id);
        if (connectInfo != null && connectInfo.teacherInfo != null) {
            // Only the teacher's ready triggers onReady; the readiness of other users only affects
            // the role list.
            if (from_userId == connectInfo.teacherInfo.userId) {
                onReady();
            }
        }
        // Users with the recorder user agent are kept out of the role list.
        if (!ready.from_user_agent.equalsIgnoreCase("useragent://recorder")) {
            CanvasUtil.addRole(new WBProtocolData.Role(ready.from_user_id, ready.role));
        }
        if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("STUDENT".equalsIgnoreCase(ready.role)) {
                        ToastUtil.show("学生已进入课堂！");
                    }
                    ((WBCourseWorkingFragment) currentFragment).updateRoles(CanvasUtil.getRoles());
                }
            });
        }
    }

    /**
     * Marks the teacher present. The toast and state push happen only once the working screen is
     * showing; before that, inClass is picked up when the working screen is built.
     */
    @Override
    protected void onReady() {
        inClass = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof WBCourseWorkingFragment) {
                    ToastUtil.show("老师已进入课堂！");
                    ((WBCourseWorkingFragment) currentFragment).onTeacherStateChanged(inClass);
                }
            }
        });
    }

    /**
     * Handles the server's reply to sendJoin. It sets invite acceptance, canvas scale, elapsed
     * time, the data protocol and the optional UDP endpoint, then either starts the data channel
     * or finishes a rejoin.
     */
    private void handleJoinAck(final WBProtocolData.WBSocketDataJoinACK joinAck) {
        inviteAccepted = true;
        // Scale is recomputed only when both canvas dimensions are positive; otherwise the
        // previous WBConfig.scale stays.
        if (joinAck.canvas_width > 0 && joinAck.canvas_height > 0) {
            WBConfig.scale = CanvasUtil.calculateScale((int) joinAck.canvas_width, (int) joinAck.canvas_height);
        }
        // A begin_time of zero or less leaves elapsedTime unchanged, so the working screen starts
        // its timer only if an earlier join had set it.
        if (joinAck.begin_time > 0) {
            elapsedTime = joinAck.current_time - joinAck.begin_time;
            joinTimeMillis = System.currentTimeMillis();
        }
        // State 2 must be set before the working fragment is built, because
        // onWhiteBoardEnter reads it to pick the second drawing mode.
        connectManager.setDataProtocol(2);
        // A UDP endpoint is set only when host, port and token are all present; otherwise the
        // manager keeps whatever server it had.
        if (!TextUtils.isEmpty(joinAck.udp_host) && joinAck.udp_port > 0 && !TextUtils.isEmpty(joinAck.udp_token)) {
            connectManager.setUdpServer(joinAck.udp_host, joinAck.udp_port, joinAck.udp_token);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the call has succeeded, this is the first join and the data channel is
                // opened. After it, the join is a rejoin: the reconnect flag is cleared and the
                // board is re-opened, which resends the canvas size.
                if(!callSucceeded){
                    connectManager.startDataChannel();
                }else{
                    reconnecting = false;
                    onReconnectFinished();
                    onWhiteBoardOpen();
                }
                // Matching ignores case. When the model changes, the working screen is told the
                // new status and refreshes its online display.
                if(!model.equalsIgnoreCase(joinAck.model)){
                    model = joinAck.model;
                    if (currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).setClassStatus(model);
                        ((WBCourseWorkingFragment) currentFragment).refreshOnlineState();
                    }
                }
            }
        });
    }

    @Override
    protected void onAckError(int errorCode, String errorMsg) {
        // Any non-zero code ends a reconnect in progress, including codes with no case below.
        if (errorCode != 0 && reconnecting) {
            reconnecting = false;
            onReconnectFinished();
        }
        // Maps server error codes to failure-page types. -1, -2, -5 and 11 show type 2; -6 and -7
        // show type 1; 10001 shows type 14; 10000 passes the server's message along with type 100.
        // Other codes show nothing.
        switch (errorCode) {
            case -5: {
                showErrorFragment(2);
            }
            break;
            case -1: {
                showErrorFragment(2);
            }
            break;
            case -2: {
                showErrorFragment(2);
            }
            break;
            case -6:
            case -7: {
                showErrorFragment(1);
            }
            break;
            case 10000: {
                showErrorFragmentWithMessage(100, errorMsg);
            }
            break;
            case 10001: {
                showErrorFragment(14);
            }
            break;
            // Code 11 shows the same failure page as -1, plus an error toast about an abnormal
            // tutoring state.
            case 11: {
                showErrorFragment(2);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showError("您的辅导状态异常");
                    }
                });
            }
            break;
        }
    }

    @Override
    protected void onConnectAck(WBProtocolData.WBSocketDataConnectACK ack) {
        // The reconnect window is the server's duration plus 5, times 1000. For example, 30
        // becomes 35000. A missing or zero duration keeps the old limit, which
        // handleStudentDisconnect checks before any reconnect.
        if (ack.re_connect_max_duration > 0) {
            reconnectLimitTime = (ack.re_connect_max_duration + 5) * 1000;
        }
        // A null token keeps the previous connectToken rather than clearing it.
        if (ack.token != null) {
            connectToken = ack.token;
        }
        // Joining right after the connect ack is what leads to the join ack handled in
        // handleJoinAck.
        connectManager.sendJoin("useragent://parents");
    }

    @Override
    protected void checkReadyToStart() {
        if (whiteBoard != null) {
            // With the connecting page's board controller set, the only action taken is handing it
            // the ready check once the call has succeeded and the connecting screen is still showing.
            if (callSucceeded && state == 0) {
                if (currentFragment instanceof WBConnectingFragment) {
                    whiteBoard.checkReadyState();
                }
            }
        } else {
            // Without a board controller, the canvas is marked ready first so that the check below
            // can switch to the working screen in the same pass.
            if (!connected) {
                onWhiteBoardOpen();
            }
            if (callSucceeded && connected) {
                if (state == 0) {
                    if (currentFragment instanceof WBConnectingFragment) {
                        onWhiteBoardEnter();
                    }
                }
            }
        }
    }

    @Override
    protected void onNotify(WBProtocolData.WBSocketDataNotify notify) {
        switch (notify.code) {
            // Code 1 means a user dropped. A student, as judged from the message, goes through the
            // reconnect path instead of the role update below.
            case 1: {//离开辅导格子
                if (isStudent(notify.message)) {
                    handleStudentDisconnect();
                    break;
                }
                //有人离开辅导
                WBProtocolData.Role role = new WBProtocolData.Role(notify.message, notify.role);
                CanvasUtil.removeRole(role);

                // The toast text depends on the role: teacher and student drops get a waiting
                // message, and any other role gets an empty one.
                String message = "";
                if ("TEACHER".equalsIgnoreCase(role.role)) {
                    message = "老师掉线了，请耐心等待~";
                } else if ("STUDENT".equalsIgnoreCase(role.role)) {
                    message =  "学生掉线了，请耐心等待~";
                    inClass = false;
                }
                if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                    final String temp = message;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(temp);
                            ((WBCourseWorkingFragment) currentFragment).updateRoles(CanvasUtil.getRoles());
                        }
                    });
                }
                connectManager.removeUser(notify.message);
                break;
            }
            case 3: {
                // Code 3 ends the course through the end dialog, on the main handler.
                postShowEndDialog(3);
                break;
            }
            case 7: {
                // Code 7 means the same account joined the class from another login. This client
                // disconnects at once and closes after the user confirms the dialog.
                LogUtil.d("--shower--", "学生多点登录发起辅导,nodify code:7");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectManager.disconnect();
                        AlertDialogBuilder builder = new AlertDialogBuilder(WBAuditActivity.this);
                        builder.setTitle("您已退出课堂");
                        builder.setMessage("您的账号已在别处登录，进入了该课堂！");
                        builder.setPositiveButton("知道了", new AlertDialogBuilder.DialogButtonListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                finish();

                            }
                        });
                        builder.create(false).show();
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void handleStudentDisconnect() {
        LogUtil.i("SIP", "WBActivity :: onStudentDisconnect");
        StatisticsManager.recordEvent("WBDisconnect_Begin_" + tutorRecordId);
        // A reconnect window of zero or less means the connect ack gave none, so the drop goes
        // straight to end type 4, the failure page.
        if (reconnectLimitTime <= 0) {
            postShowEndDialog(4);
            StatisticsManager.recordEvent("WBDisconnectFail_NoLimitTime" + tutorRecordId);
        } else if (!reconnecting) {
            reconnecting = true;
            disconnectStartTime = SystemClock.uptimeMillis();
            taskHandler.postDelayed(restartSocketTask, 1000);
        } else {
            StatisticsManager.recordEvent("WBDisconnectFail_Reconnecting" + tutorRecordId);
        }
    }

    @Override
    protected void showEndDialog(final int type) {
        // The connecting screen is cancelled for every type, even one rejected by the range check
        // below.
        if (currentFragment instanceof WBConnectingFragment) {
            ((WBConnectingFragment) currentFragment).cancel();
        }
        if(type < 1 || type > 4){
            return;
        }
        // Type 2 (teacher dropped) only shows a toast and keeps the connection open.
        if(type == 2){
            ToastUtil.show("老师掉线了，请等待老师进入课堂");
            return;
        }
        // Types 1, 3 and 4 all close the current dialog, stop the camera and disconnect. Type 1
        // does nothing more.
        dismissDialog();
        EventPoster.postFinishCameraEvent();
        connectManager.disconnect();
        if (type == 3) {
            markEnded();
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setMessage("该课程已结束!");
            builder.setPositiveButton("知道了", new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create(false).show();
        } else if (type == 4) {
            showErrorFragment(2);
        }
    }

    @Override
    public void onWhiteBoardEnter() {
        // A screen already in state 2 is not rebuilt, so repeated enters are ignored.
        if (state != 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The working screen is set up from the shared state: roles, model, teacher
                    // presence and canvas size. Video is off, and the UDP flag comes from the
                    // protocol set in handleJoinAck.
                    WBCourseWorkingFragment workingFragment = new WBCourseWorkingFragment();
                    workingFragment.setRoles(CanvasUtil.getRoles());
                    workingFragment.setClassStatus(model);
                    workingFragment.setVideoEnabled(false);
                    workingFragment.setDtpMode(connectManager.getDataProtocol() == WBProtocolData.DTP_UDP);
                    workingFragment.setBoardType(WBConfig.WhiteBoardType.BookingCourse);
                    workingFragment.onTeacherStateChanged(inClass);
                    workingFragment.setCanvasSize(CanvasUtil.canvasWidth,CanvasUtil.canvasHeight);
                    // The local gap since the join is added to the server's elapsed time before
                    // the timer starts. For example, 60000 at join and entry 3000 ms later give an
                    // offset of 63000.
                    if(elapsedTime > 0){
                        resumeTimeMillis = System.currentTimeMillis();
                        elapsedTime = elapsedTime + (resumeTimeMillis - joinTimeMillis);
                        workingFragment.setElapsedOffset(elapsedTime);
                        workingFragment.onTimerStart(System.currentTimeMillis(),false);
                    }
                    LogUtil.e("SIP", "switchToWorkingFragment workingfragment()=" + workingFragment);
                    // state moves to 2 before the switch, so a later enter or checkReadyToStart
                    // sees the working screen.
                    state = 2;
                    switchFragment(workingFragment);

                    // The canvas size is sent and the sync listener registered only after the
                    // working screen is in place, so onSyncResult has a screen to update.
                    connectManager.setCanvasSize(canvasSize);
                    CanvasUtil.registerListener(tutorRecordId, WBAuditActivity.this);
                }
            });
        }
    }

    @Override
    public void showErrorFragment(final int errorType) {
        // interrupted is set at once on the calling thread; the disconnect and screen switch
        // follow on the UI thread.
        interrupted = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectManager.disconnect();
                // The connection is closed on every call. Once a failure page is showing, later
                // errors don't replace it, so the first failure type stays on screen.
                if (!(currentFragment instanceof WhiteBoardFailedFragment)) {
                    WhiteBoardFailedFragment errorFragment = new WhiteBoardFailedFragment();
                    errorFragment.setSelectedType(WhiteBoardSocketModel.WhiteBoardType.BookingCourse);
                    errorFragment.setFailType(errorType);
                    state = 1;
                    switchFragment(errorFragment);
                }
            }
        });
    }

    @Override
    public void onConnectInfo(WhiteBoardConnectInfo connectInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connectInfo", connectInfo);
        Intent intent = new Intent();
        intent.setClass(this, WBAuditActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public void handlePackageRemind(int menuItem, WhiteBoardConnectInfo.PackageRemind remind) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(getResources().getString(R.string.connect_dialog_booking_class_quit_tip));
        builder.setPositiveButton(getResources().getString(R.string.connect_dialog_booking_class_quit_submit), new AlertDialogBuilder
                .DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                currentDialog = null;
                dialog.dismiss();
                StatisticsManager.recordEvent("WBBack_connecting_" + tutorRecordId);
                sendLeave("useragent://parents");
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.connect_dialog_booking_class_quit_ok), new AlertDialogBuilder
                .DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                currentDialog = null;
                dialog.dismiss();
            }
        });
        currentDialog = builder.create();
        currentDialog.show();
    }

    @Override
    public void openEvaluation() {
        Intent intent = new Intent(this, EvaluationTeacherActivity.class);
        intent.putExtra("intent_what", 6);
        //从讲师的辅导记录中取数据
        intent.putExtra("tutor_record_id", connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra("teacher_id", connectInfo.teacherInfo.userId);
        startActivity(intent);
        finish();
    }

    protected void showClassBeginDialog(WBProtocolData.WBClassBeginNotify classBegin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The class timer on the working screen starts from the current time before the
                // class-begin dialog is shown.
                if (currentFragment instanceof WBCourseWorkingFragment) {
                    ((WBCourseWorkingFragment) currentFragment).onTimerStart(System.currentTimeMillis(), false);
                }
                AlertDialogBuilder builder = new AlertDialogBuilder(WBAuditActivity.this);
                builder.setTitle(getResources().getString(R.string.dialog_booking_class_parents_class_begin));
                builder.setPositiveButton(getResources().getString(R.string.dialog_booking_class_submit), new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        currentDialog = null;
                        dialog.dismiss();
                    }
                });
                currentDialog = builder.create();
                currentDialog.show();
            }
        });
    }

    /**
     * Marks the class ended and shows a class-over dialog. Confirming clears interrupted, sends
     * the leave and closes the activity.
     */
    protected void onReconnectTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                markEnded();
                AlertDialogBuilder builder = new AlertDialogBuilder(WBAuditActivity.this);
                builder.setTitle(getResources().getString(R.string.dialog_booking_class_parents_class_over));
                builder.setPositiveButton(getResources().getString(R.string.dialog_booking_class_submit), new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        interrupted = false;
                        StatisticsManager.recordEvent("WBBack_connecting_" + tutorRecordId);
                        sendLeave("useragent://parents");
                        finish();
                    }
                });
                builder.create(false).show();
            }
        });
    }

    protected void handleModelChange(WBProtocolData.WBModelChange modelChange) {
        // The model is stored on the calling thread before the UI post, so the runnable reads the
        // new value.
        this.model = modelChange.model;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof WBCourseWorkingFragment) {
                    ((WBCourseWorkingFragment) currentFragment).setClassStatus(model);
                    ((WBCourseWorkingFragment) currentFragment).refreshOnlineState();
                    // Switching to "free" mode also tells the user that voice is available.
                    if("free".equalsIgnoreCase(model)){
                        ToastUtil.show("老师开启自由模式，可进行语音");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The shared canvas roles and the message cache are static state, so they are cleared
        // after the base teardown so that the next session starts empty.
        super.onDestroy();
        CanvasUtil.clear();
        WBMessageCache.clear();
    }

    @Override
    public void onSyncResult(final int synResult) {
        LogUtil.d("TAG","WBAuditActivity synResult:" + synResult);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof WBCourseWorkingFragment) {
                    // 1 reloads the board data, 2 reports a failed sync, and other results are
                    // ignored; nothing happens unless the working screen is showing.
                    if (synResult == 1) {
                        ((WBCourseWorkingFragment) currentFragment).onReloadData();
                    } else if(synResult == 2) {
                        ((WBCourseWorkingFragment) currentFragment).onSyncFailed();
                    }
                }
            }
        });

    }

    @Override
    public void onWhiteBoardOpen() {
        // Marks the board connected, which lets checkReadyToStart move to the working screen.
        connected = true;
        if(canvasSize != null){
            // The pending disconnect type goes out with the canvas-size message and is then reset
            // to zero, so it is reported once.
            connectManager.sendCanvasSize(0, 0, pendingDisconnectType);
        }else {
            connectManager.sendCanvasSize(0, 0, pendingDisconnectType);
        }
        pendingDisconnectType = 0;
    }
}
