/*
 * Runs the student side of a booked-course whiteboard session. It shows a connecting page and
 * builds a connection manager from the parcelled connect info, then reacts to protocol messages
 * that arrive through onSocketStatusChanged. A connect ACK triggers the join request. The join ACK
 * sets the canvas scale, the elapsed class time and the data protocol, then either starts the data
 * channel or finishes a reconnect, and checkReadyToStart with onWhiteBoardEnter swaps in the
 * working fragment. The fields state (0 connecting, 1 failed, 2 working), inClass and model, plus
 * the role list in CanvasUtil, are written in socket callbacks and read inside runnables posted
 * with runOnUiThread.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.course;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment.WBConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.fragment.WBCourseWorkingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig.WhiteBoardType;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBClassBeginNotify;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBClassOverNotify;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBModelChange;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBSocketDataConnectACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBSocketDataJoinACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBSocketDataLeave;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBSocketDataMessage;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBSocketDataNotify;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBSocketDataReady;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData.WBSocketDataReadyACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;

import unnamed.AlertDialogBuilder;
import unnamed.CourseCallback;
import unnamed.CanvasUtil;
import unnamed.EventPoster;
import unnamed.EventTracker;
import unnamed.LogUtil;
import unnamed.StatisticsManager;
import unnamed.ToastUtil;
import unnamed.WBConnectManager;
import unnamed.WBMessageCache;
import unnamed.WhiteBoardFailedFragment;

/**
 * Specialises the base course activity for the BookingCourse board type and serves as its
 * CourseCallback. Most of the fields it touches, such as connectInfo, state, inClass,
 * reconnecting, callSucceeded and connectManager, are inherited.
 */
public class WBBookingCourseActivity extends WBBaseCourseActivity implements CourseCallback {
    /**
     * Holds the class status last applied. It starts empty, so any non-empty model in the first
     * join ACK counts as a change and is pushed to a shown working fragment.
     */
    private String model = "";
    /**
     * Local wall-clock stamp taken when a join ACK carries a begin time. onWhiteBoardEnter
     * subtracts it from its own stamp to measure the delay before the working fragment appears.
     */
    private long segmentStartMillis;
    private long segmentEndMillis;
    /**
     * Class time already passed, in milliseconds. It stays 0 until a join ACK has a positive
     * begin_time, and while it is 0 the working fragment's timer is not started on entry.
     */
    private long elapsedMillis;

    /**
     * A fresh start (no saved bundle) installs the connecting fragment and sets state 0. On a
     * restore no fragment is replaced here, and connectInfo is read from the saved bundle instead
     * of the intent, under the same "connectInfo" key.
     */
    @Override
    protected void initSession(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            currentFragment = new WBConnectingFragment(this);
            currentFragment.setWhiteBoardType(WhiteBoardType.BookingCourse);
            state = 0;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.wb_layout, currentFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        if (savedInstanceState != null) {
            connectInfo = savedInstanceState.getParcelable("connectInfo");
        } else {
            connectInfo = getIntent().getParcelableExtra("connectInfo");
        }

        // tutorRecordId keeps its previous value when the connect info or its tutorInfo is
        // missing, and the statistics keys built below then use that value.
        if (connectInfo != null && connectInfo.tutorInfo != null) {
            tutorRecordId = connectInfo.tutorInfo.tutorRecordId;
        }

        mainHandler = new Handler();
        connectManager = new WBConnectManager(connectInfo, this, "useragent://viper");
        connectManager.setBoardType(WhiteBoardType.BookingCourse);

        LogUtil.debug("SIP", "##TIME##  Whiteboard Activity onCreate ");


        // Both timeout runnables come from the base class. The invite timeout is due first at
        // 15000 ms and the overall connecting timeout at 60000 ms, both on mainHandler.
        mainHandler.postDelayed(connectingTimeoutTask, 60000L);
        mainHandler.postDelayed(inviteTimeoutTask, 15000L);

        StatisticsManager.record("WB_onCreate_" + tutorRecordId);
        StatisticsManager.getInstance().setTutorRecordId(tutorRecordId);
    }

    /**
     * Dispatches on the runtime type of the message. An ACK with a non-zero code goes to
     * onAckError before its subtype is checked, so a join ACK with code -2 never reaches
     * handleJoinAck. Any exception thrown while handling is logged and swallowed, so one bad
     * message does not reach the caller.
     */
    @Override
    public void onSocketStatusChanged(WBProtocolData.WBSocketDataBase data) {
        LogUtil.error("SIP", "onSocketStatusChanged, action=" + data.action);

        try {

            if (data instanceof WBSocketDataMessage) {
                onMessage((WBSocketDataMessage) data);
            } else if (data instanceof WBProtocolData.WBSocketDataACKBase) {

                WBProtocolData.WBSocketDataACKBase ack = (WBProtocolData.WBSocketDataACKBase) data;
                if (ack.code != 0) {
                    onAckError(ack.code, ack.message);
                } else if (data instanceof WBSocketDataConnectACK) {

                    onConnectAck((WBSocketDataConnectACK) data);
                } else if (data instanceof WBSocketDataJoinACK) {

                    WBSocketDataJoinACK joinACK = (WBSocketDataJoinACK) data;
                    handleJoinAck(joinACK);
                } else if (data instanceof WBSocketDataReadyACK) {

                    WBSocketDataReadyACK ready = (WBSocketDataReadyACK) data;
                    handleReadyAck(ready);
                }
            } else if (data instanceof WBSocketDataLeave) {
                WBSocketDataLeave leave = (WBSocketDataLeave) data;
                // The leaving user's role is removed before any runnable is posted, so the
                // updateRoles refresh below already reflects the departure.
                CanvasUtil.removeRole(new WBProtocolData.Role(leave.from_user_id, leave.role));
                // The user id in connectInfo.teacherInfo is taken as the teacher. A leave from that id marks
                // the teacher out of class whatever role the message carries.
                String userId = Integer.toString(connectInfo.teacherInfo.userId);
                // compareTo returning 0 means the two strings are equal. The student branch is
                // taken only when the leaving id is not the teacher's.
                if (leave.from_user_id.compareTo(userId) == 0) {
                    //老师退出课堂,无论角色是什么，都进行此处理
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
                } else if ("STUDENT".equalsIgnoreCase(leave.role)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("学生退出了课堂");
                        }
                    });
                }
                // The role list refresh is posted for every leave, whoever left, and it only
                // applies when the working fragment is showing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                            ((WBCourseWorkingFragment) currentFragment).updateRoles(CanvasUtil.getRoles());
                        }
                    }
                });
                // The connection manager drops the user after the UI updates are queued. The
                // runnables read CanvasUtil, not the manager.
                connectManager.removeUser(leave.from_user_id);
            } else if (data instanceof WBSocketDataNotify) {
                onNotify((WBSocketDataNotify) data);
            } else if (data instanceof WBSocketDataReady) {
                handleReady((WBSocketDataReady) data);
            } else if (data instanceof WBClassBeginNotify) {
                handleClassBegin((WBClassBeginNotify) data);
            } else if (data instanceof WBClassOverNotify) {
                //下课时间到
                onReconnectTimeout();
            } else if (data instanceof WBModelChange) {
                // A model change is applied even before the working fragment exists, because
                // handleModelChange stores it in the field first.
                handleModelChange((WBModelChange) data);
            }
        } catch (Exception e) {
            LogUtil.error("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }

    /**
     * Recomputes inClass from the ready ACK: it becomes true only if the teacher's id, as a
     * string, appears in user_id_list under a case-insensitive match. For example, teacher 42 with
     * list ["7","42"] gives true, and an empty list gives false. It returns with inClass unchanged
     * when teacher info is missing.
     */
    private void handleReadyAck(WBSocketDataReadyACK ready) {
        if (connectInfo == null || connectInfo.teacherInfo == null) {
            return;
        }
        String uid = Long.toString(connectInfo.teacherInfo.userId);
        boolean found = false;
        //检查老师是否在用户列表中
        for (String userId : ready.user_id_list) {
            if (uid.equalsIgnoreCase(userId)) {
                found = true;
                break;
            }
        }
        //确定是否是准备就绪
        inClass = found;

        // The fragment is refreshed only if the working page is already shown. Otherwise
        // onWhiteBoardEnter passes the stored inClass to the fragment when it is created.
        if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WBCourseWorkingFragment) currentFragment).onTeacherStateChanged(inClass);
                    ((WBCourseWorkingFragment) currentFragment).updateRoles(CanvasUtil.getRoles());
                }
            });
        }
    }

    /**
     * Long.parseLong throws on a non-numeric from_user_id. When called from onSocketStatusChanged,
     * that exception is caught and logged, and the role add and refresh below are skipped.
     */
    protected void handleReady(WBSocketDataReady data) {
        long userId = Long.parseLong(data.from_user_id);
        if (connectInfo != null && connectInfo.teacherInfo != null && userId == connectInfo.teacherInfo.userId) {
            onReady();
        }
        //recorder发来的ready消息不更改角色
        if (!data.from_user_agent.equalsIgnoreCase("useragent://recorder")) {
            // The role is added before the refresh is posted, so updateRoles sees the new
            // participant.
            CanvasUtil.addRole(new WBProtocolData.Role(data.from_user_id, data.role));
        }
        if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WBCourseWorkingFragment) currentFragment).updateRoles(CanvasUtil.getRoles());
                }
            });
        }
    }

    /**
     * inClass is set synchronously. A working fragment created later still starts with the teacher
     * present, even though the toast runnable here finds no working fragment.
     */
    @Override
    protected void onReady() {
        inClass = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof WBCourseWorkingFragment) {
                    ToastUtil.show("老师进入了课堂");
                    ((WBCourseWorkingFragment) currentFragment).onTeacherStateChanged(inClass);
                }
            }
        });
    }

    private void handleJoinAck(WBSocketDataJoinACK joinACK) {
        // Marks the invitation as answered once any successful join ACK arrives.
        inviteAccepted = true;
        // The scale is recomputed only for positive canvas dimensions. Otherwise WBConfig.scale
        // keeps whatever value it already had.
        if (joinACK.canvas_width > 0 && joinACK.canvas_height > 0) {
            WBConfig.scale = CanvasUtil.calculateScale((int) joinACK.canvas_width, (int) joinACK.canvas_height);
        }
        if (joinACK.begin_time > 0) {
            // Elapsed class time is measured on the server's clock as current_time minus
            // begin_time, for example 120000 minus 60000 gives 60000 ms. The local start stamp
            // lets onWhiteBoardEnter add the local delay before the working fragment
            // appears.
            elapsedMillis = joinACK.current_time - joinACK.begin_time;
            segmentStartMillis = System.currentTimeMillis();
        }
        // DTP mode 2 is set before the optional UDP link. onWhiteBoardEnter reads this mode
        // to configure the fragment.
        connectManager.setDataProtocol(2);
        // UDP is configured only when host, token and a positive port are all present. Without
        // them only the protocol mode set above applies.
        if (!TextUtils.isEmpty(joinACK.udp_host) && joinACK.udp_port > 0 && !TextUtils.isEmpty(joinACK.udp_token)) {
            connectManager.setUdpServer(joinACK.udp_host, joinACK.udp_port, joinACK.udp_token);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the call has succeeded, this join starts the data channel. A later join,
                // after a reconnect, instead clears the reconnecting flag, ends the reconnect and
                // reopens the board.
                if (!callSucceeded) {
                    connectManager.startDataChannel();
                } else {
                    reconnecting = false;
                    onReconnectFinished();
                    onWhiteBoardOpen();
                }

                // The comparison ignores case, so a model differing only in letter case is not
                // treated as a change and does not refresh the fragment.
                if (!model.equalsIgnoreCase(joinACK.model)) {
                    model = joinACK.model;

                    if (currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).setClassStatus(model);
                        ((WBCourseWorkingFragment) currentFragment).refreshOnlineState();
                    }
                }
            }
        });
    }

    /**
     * Ends any reconnect in progress for every non-zero code, then maps the code to a failure
     * page. Codes -7 and -6 give type 1; -5, -2, -1 and 11 give type 2, with 11 also showing a
     * long toast. Code 10000 gives type 100 carrying the server message, and 10001 gives type 14.
     * Any other code changes nothing further.
     */
    @Override
    protected void onAckError(int code, String message) {
        if (code != 0) {
            if (reconnecting) {
                reconnecting = false;
                onReconnectFinished();
            }
        }
        switch (code) {
            case -7:
            case -6:
                showErrorFragment(1);
                break;
            case -5:
            case -2:
            case -1:
                showErrorFragment(2);
                break;
            case 11:
                showErrorFragment(2);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLong("您的辅导状态异常");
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
    }

    /**
     * The reconnect limit is the server's duration in seconds plus a 5 second margin, in
     * milliseconds: 30 becomes 35000. A zero or negative duration leaves the earlier limit, and a
     * null token keeps the earlier token.
     */
    @Override
    protected void onConnectAck(WBSocketDataConnectACK data) {
        if (data.re_connect_max_duration > 0) {
            reconnectLimitTime = (data.re_connect_max_duration + 5) * 1000;
        }
        if (data.token != null) {
            connectToken = data.token;
        }

        // A join request is sent after every successful connect ACK, so its join ACK drives the
        // rest of the startup.
        connectManager.sendJoin("useragent://viper");
    }

    @Override
    protected void checkReadyToStart() {
        // With the connecting page's board controller set, starting is left to its ready check,
        // and only while the connecting fragment is still shown in state 0.
        if (whiteBoard != null) {
            if (callSucceeded && state == 0) {
                if (currentFragment instanceof WBConnectingFragment) {
                    whiteBoard.checkReadyState();
                }
            }
        } else {
            // Without a board controller, a session not yet marked connected is opened first, and
            // that open may change the connected flag read on the next line.
            if (!connected) {
                onWhiteBoardOpen();
            }
            // Entry needs both callSucceeded and connected, plus state 0 with the connecting
            // fragment shown. Repeated calls after entering (state 2) or after a failure (state 1)
            // therefore do nothing.
            if (callSucceeded && connected) {
                if (state == 0) {
                    if (currentFragment instanceof WBConnectingFragment) {
                        onWhiteBoardEnter();
                    }
                }
            }
        }
    }

    /**
     * Handles code 1 (a user left), code 3 (the board closed) and code 7 (the same account entered
     * elsewhere). Other codes are ignored.
     */
    @Override
    protected void onNotify(WBSocketDataNotify notify) {
        // 信令层Notify通知消息
        switch (notify.code) {
            case 1://用户离开白板
            {
                // notify.message carries the leaving user's id here; the same value builds the
                // Role and is passed to removeUser.
                if (isStudent(notify.message)) {
                    handleStudentDisconnect();
                } else {
                    WBProtocolData.Role role = new WBProtocolData.Role(notify.message, notify.role);
                    CanvasUtil.removeRole(role);
                    //老师退出
                    String toastString = "";
                    // Only the TEACHER role clears inClass. For any other role toastString stays
                    // empty, and that empty string is still passed to ToastUtil.show below.
                    if ("TEACHER".equalsIgnoreCase(role.role)) {
                        toastString = "老师掉线了，请耐心等待~";
                        inClass = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                                    ((WBCourseWorkingFragment) currentFragment).onTeacherStateChanged(inClass);
                                }
                            }
                        });
                    }

                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        final String finalToastString = toastString;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(finalToastString);
                                ((WBCourseWorkingFragment) currentFragment).updateRoles(CanvasUtil.getRoles());
                            }
                        });
                    }
                    connectManager.removeUser(notify.message);
                }
            }
            break;
            case 3: //白板关闭
            {
                // End type 3 is the value that showEndDialog answers with the course-ended dialog
                // and its evaluation prompt.
                postShowEndDialog(3);
            }
            break;
            case 7://本用户登录
            {
                LogUtil.verbose("--shower--", "学生多点登录发起辅导,nodify code:7");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The connection is dropped before the dialog is shown. Pressing its only
                        // button dismisses the dialog and finishes the activity.
                        connectManager.disconnect();
                        AlertDialogBuilder builder = new AlertDialogBuilder(WBBookingCourseActivity.this);
                        builder.setTitle((CharSequence) "您已退出课堂");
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

            }
            break;
            default:
                break;
        }
    }

    /**
     * Starts one reconnect cycle. With no positive limit from the connect ACK, end type 4 is
     * posted, which showEndDialog turns into failure page type 2. A second call while already
     * reconnecting only records a statistic, so just one socket restart is pending at a time.
     */
    @Override
    protected void handleStudentDisconnect() {
        //学生断线
        LogUtil.debug("SIP", "WBActivity :: onStudentDisconnect");

        StatisticsManager.record("WBDisconnect_Begin_" + tutorRecordId);
        if (reconnectLimitTime <= 0) {
            postShowEndDialog(4);
            StatisticsManager.record("WBDisconnectFail_NoLimitTime" + tutorRecordId);
            return;
        }

        if (reconnecting) {
            StatisticsManager.record("WBDisconnectFail_Reconnecting" + tutorRecordId);
            return;
        }
        reconnecting = true;
        // The start time uses the uptime clock, so wall-clock changes do not distort the reconnect
        // duration measured against reconnectLimitTime.
        disconnectStartTime = SystemClock.uptimeMillis();
        taskHandler.postDelayed(restartSocketTask, 1000);
    }

    /**
     * Cancels a showing connecting fragment for every end type, even out of range. Type 2 only
     * marks the teacher out and keeps the connection. Types 1, 3 and 4 dismiss dialogs, post the
     * finish-camera event and disconnect. After that, 3 shows the evaluation dialog, 4 shows
     * failure type 2, and 1 does nothing further.
     */
    @Override
    protected void showEndDialog(int endType) {
        if (currentFragment instanceof WBConnectingFragment) {
            ((WBConnectingFragment) currentFragment).cancel();
        }
        if (endType < 1 || endType > 4) {
            return;
        }
        if (endType == 2) {
            ToastUtil.show("老师掉线了，请等待老师进入课堂");
            inClass = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof WBCourseWorkingFragment) {
                        ((WBCourseWorkingFragment) currentFragment).onTeacherStateChanged(inClass);
                    }
                }
            });
        } else {
            dismissDialog();
            EventPoster.postFinishCameraEvent();
            connectManager.disconnect();

            if (endType == 3) {
                markEnded();
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setTitle("课程已结束");
                builder.setMessage("结束后请对老师进行评价哦");
                builder.setPositiveButton("去评价", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        interrupted = false;
                        openEvaluation();
                    }
                });
                builder.create(false).show();
                // interrupted is set true once the dialog is up and cleared only when its button
                // is tapped, just before evaluation opens.
                interrupted = true;
            } else if (endType == 4) {
                showErrorFragment(2);
            }
        }

    }

    @Override
    public void onWhiteBoardEnter() {
        // The state 2 guard stops a second working fragment from being built when several paths
        // call this method.
        if (state == 2) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WBCourseWorkingFragment workingFragment = new WBCourseWorkingFragment();
                workingFragment.setRoles(CanvasUtil.getRoles());
                workingFragment.setClassStatus(model);
                workingFragment.setDtpMode(connectManager.getDataProtocol() == WBProtocolData.DTP_UDP);
                workingFragment.setWhiteBoardType(WhiteBoardType.BookingCourse);
                workingFragment.onTeacherStateChanged(inClass);
                workingFragment.setCanvasSize(CanvasUtil.canvasWidth, CanvasUtil.canvasHeight);
                // Adds the local delay to the server's elapsed time. For example, 60000 ms elapsed
                // at local 1000000 with the fragment built at local 1003000 gives 63000 ms. The
                // field itself is updated, so it now holds the total. When no begin time arrived,
                // the timer waits for handleClassBegin.
                if (elapsedMillis > 0) {
                    segmentEndMillis = System.currentTimeMillis();
                    elapsedMillis = elapsedMillis + (segmentEndMillis - segmentStartMillis);
                    workingFragment.setElapsedOffset(elapsedMillis);
                    workingFragment.onTimerStart(System.currentTimeMillis(), false);
                }

                LogUtil.error("SIP", "switchToWorkingFragment workingfragment()=" + workingFragment);
                // state is set before the fragment switch, so calls that arrive later see 2 and
                // return early.
                state = 2;
                switchFragment(workingFragment);

                connectManager.setCanvasSize(canvasSize);
                // Passing this activity as the callback routes sync outcomes to onSyncResult.
                CanvasUtil.startSync(tutorRecordId, WBBookingCourseActivity.this);
                EventTracker.onEvent("wb_connect_class_in");
            }
        });
    }

    /**
     * errorShown is set at once on the calling thread, while the disconnect and page switch run on
     * the UI thread. If a failure page is already showing it is kept, so the first error type
     * wins.
     */
    @Override
    public void showErrorFragment(final int errorType) {
        errorShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectManager.disconnect();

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

    /**
     * Restarts this same activity with the new connect info under the "connectInfo" extra, the key
     * initSession reads, and finishes the current instance.
     */
    @Override
    public void onConnectInfo(WhiteBoardConnectInfo info) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connectInfo", info);
        Intent intent = new Intent();
        intent.setClass(WBBookingCourseActivity.this, WBBookingCourseActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Asks whether to quit. The positive button records a statistic, sends a leave with the viper
     * user agent and finishes the activity. The negative button only closes the dialog. Both
     * buttons clear currentDialog before dismissing.
     */
    @Override
    public void handlePackageRemind(int actionId, WhiteBoardConnectInfo.PackageRemind remind) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(getResources().getString(R.string.connect_dialog_booking_class_quit_tip));
        builder.setPositiveButton(getResources().getString(R.string.connect_dialog_booking_class_quit_submit),
                new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        currentDialog = null;
                        dialog.dismiss();
                        StatisticsManager.record("WBBack_connecting_" + tutorRecordId);
                        sendLeave("useragent://viper");
                        finish();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.connect_dialog_booking_class_quit_ok),
                new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        currentDialog = null;
                        dialog.dismiss();
                    }
                });
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Opens the teacher evaluation with intent_what 6, the tutor record id and the teacher's user
     * id, then finishes, so back navigation does not return to the board.
     */
    @Override
    public void openEvaluation() {
        Intent intent = new Intent(this, EvaluationTeacherActivity.class);
        intent.putExtra("intent_what", 6);
        // This assumes connectInfo and its tutorInfo and teacherInfo parts are present, unlike the null checks
        // elsewhere.
        intent.putExtra("tutor_record_id", connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra("teacher_id", connectInfo.teacherInfo.userId);
        startActivity(intent);
        finish();
    }

    /**
     * On the class-begin notice, restarts the working fragment's timer from the current time. The
     * toast is shown whichever fragment is current.
     */
    protected void handleClassBegin(WBClassBeginNotify data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show("叮叮叮上课啦!竖起耳朵认真听~");
                if (currentFragment instanceof WBCourseWorkingFragment) {
                    ((WBCourseWorkingFragment) currentFragment).onTimerStart(System.currentTimeMillis(), false);
                }
            }
        });
    }

    /**
     * Reached from WBClassOverNotify in this code. It marks the session ended and shows the
     * class-over dialog, whose button clears interrupted and opens evaluation. Unlike end type 3
     * in showEndDialog, it neither disconnects nor sets interrupted before showing the dialog.
     */
    protected void onReconnectTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                markEnded();
                AlertDialogBuilder builder = new AlertDialogBuilder(WBBookingCourseActivity.this);
                builder.setTitle((CharSequence) "叮叮叮,下课了");
                builder.setMessage("课程结束后,记得给老师评价哟");
                builder.setPositiveButton("去评价", new AlertDialogBuilder.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        interrupted = false;
                        openEvaluation();
                    }
                });
                builder.create(false).show();
            }
        });
    }

    protected void handleModelChange(WBModelChange data) {
        // The model is stored at once, so a working fragment created later picks it up in
        // onWhiteBoardEnter.
        model = data.model;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof WBCourseWorkingFragment) {
                    ((WBCourseWorkingFragment) currentFragment).setClassStatus(model);
                    ((WBCourseWorkingFragment) currentFragment).refreshOnlineState();
                }
            }
        });
    }

    /**
     * After the base teardown, clears the statically accessed role and canvas state in CanvasUtil
     * and the message cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CanvasUtil.clear();
        WBMessageCache.clear();
    }

    /**
     * A result of 1 reloads board data and 2 reports a failed sync. Other values, or any result
     * while the working fragment is not showing, are ignored.
     */
    @Override
    public void onSyncResult(final int synResult) {
        LogUtil.verbose("TAG", "wbbooking course synResult:" + synResult);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof WBCourseWorkingFragment) {
                    if (synResult == 1) {
                        ((WBCourseWorkingFragment) currentFragment).onReloadData();
                    } else if (synResult == 2) {
                        ((WBCourseWorkingFragment) currentFragment).onSyncFailed();
                    }
                }
            }
        });

    }
}
