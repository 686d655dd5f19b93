package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.fragment.TutorWhiteBoardWorkingFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.Role;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBClassBeginNotify;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBClassOverNotify;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBModelChange;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataACKBase;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataBase;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataConnectACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataJoinACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataLeave;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataMessage;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataNotify;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataReady;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBSocketDataReadyACK;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel.WhiteBoardType;

import unnamed.DialogBuilder;
import unnamed.Logger;
import unnamed.WhiteBoardStateEvent;
import unnamed.OrderRegistry;
import unnamed.Subscribe;
import unnamed.ToastUtil;
import unnamed.EventPoster;
import unnamed.WhiteBoardCache;
import unnamed.WhiteBoardDataManager;
import unnamed.WhiteBoardFailedFragment;
import unnamed.SocketConnector;

public class WhiteBoardAuditActivity extends TutorWhiteBoardBaseActivity {

    /**
     * Wall-clock time at which a join ACK with a positive begin_time arrived; onWhiteBoardEnter
     * uses it to add the time that passed between join and entry.
     */
    private long joinTimeMillis;
    /**
     * Written only in onWhiteBoardEnter, as the wall-clock moment the working fragment's timer is
     * set up.
     */
    private long resumeTimeMillis;
    /**
     * Class time already elapsed in ms, from the server's current_time minus begin_time. Example:
     * begin 1,000,000 and current 1,090,000 give 90,000; if entry follows the join by 2,000 ms it
     * becomes 92,000. It stays 0 when begin_time is not positive, and then no timer is started on
     * entry.
     */
    private long classElapsedMs;
    /**
     * Starts empty, so the first join ACK carrying a non-empty model counts as a change and is
     * pushed to the working fragment.
     */
    private String model = "";

    //初始化数据，UI和连接信息
    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Only on a fresh start is the connecting fragment added and connectState reset to 0; a
        // restored activity skips this block.
        if (savedInstanceState == null) {
            currentFragment = new WhiteBoardConnectingFragment(this);
            currentFragment.setSelectedType(WhiteBoardType.BookingCourse);
            connectState = 0;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.wb_layout, currentFragment);
            // The transaction goes on the back stack, so a back press can pop it.
            ft.addToBackStack(null);
            ft.commit();
        }
        // On restore the connect info comes from the saved state, otherwise from the launching
        // intent; onConnectInfo stores it under the same "connectInfo" key when it relaunches this
        // activity.
        if (savedInstanceState != null) {
            connectInfo = savedInstanceState.getParcelable("connectInfo");
        } else {
            connectInfo = getIntent().getParcelableExtra("connectInfo");
        }
        // recordId keeps its previous value when tutor info is missing; it names reported events
        // and selects the board in loadWhiteBoard.
        if (connectInfo != null && connectInfo.tutorInfo != null)
            recordId = connectInfo.tutorInfo.tutorRecordId;

        // The Handler is bound to the thread running initContent, so both timeout tasks run there.
        timeoutHandler = new Handler();
        // The same user agent string is sent in sendJoin and sendLeave.
        socketClient = new SocketConnector(this, connectInfo, this, "useragent://parents");
        socketClient.setWhiteBoardType(WhiteBoardType.BookingCourse);

        Logger.logInfo("SIP", "##TIME##  Whiteboard Activity onCreate ");
        // Both timeouts are measured from creation: the connect timeout after 60 s and the invite
        // timeout after 15 s.
        timeoutHandler.postDelayed(connectTimeoutTask, 60000L);
        timeoutHandler.postDelayed(inviteTimeoutTask, 15000L);

        OrderRegistry.reportEvent("WB_onCreate_" + recordId);
        // The record is marked pending under its id as a string, while the event above embeds the
        // same id in its name.
        OrderRegistry.getInstance().markPending(String.valueOf(recordId));
    }

    //socket data的数据解析，对不同的Action传递给相对应的接口
    @Override
    public void onSocketData(WBSocketDataBase socketData) {
        Logger.logError("SIP", "onSocketStatusChanged, action=" + socketData.action);
        // Any exception thrown by a handler below is caught and logged here, so one bad packet
        // does not reach the connector that delivered it.
        try {
            // Order matters: messages are checked first, then every ACK. A nonzero ACK code goes
            // to onErrorCode whatever the ACK kind, and only code 0 reaches the typed handlers.
            if (socketData instanceof WBSocketDataMessage) {
                onMessage((WBSocketDataMessage) socketData);
            } else if (socketData instanceof WBSocketDataACKBase) {
                WBSocketDataACKBase ackBase = (WBSocketDataACKBase) socketData;
                if (ackBase.code != 0) {
                    onErrorCode(ackBase.code, ackBase.message);
                } else {
                    if (socketData instanceof WBSocketDataConnectACK) {
                        onConnectAck((WBSocketDataConnectACK) socketData);
                    } else if (socketData instanceof WBSocketDataJoinACK) {
                        handleJoinAck((WBSocketDataJoinACK) socketData);
                    } else if (socketData instanceof WBSocketDataReadyACK) {
                        // A code-0 ACK of any other type is ignored.
                        handleReadyAck((WBSocketDataReadyACK) socketData);
                    }
                }
            } else if (socketData instanceof WBSocketDataLeave) {
                WBSocketDataLeave socketDataLeave = (WBSocketDataLeave) socketData;
                // The leaving member is removed by id and role before the teacher check, so the
                // refreshed list below no longer shows it.
                WhiteBoardDataManager.removeRole(
                        new Role(socketDataLeave.from_user_id, socketDataLeave.role)
                );
                // 老师掉线
                String teacherId = Integer.toString(connectInfo.teacherInfo.userId);
                // compareTo returning 0 means exact string equality, so ids differing only in
                // formatting, such as a leading zero, do not match.
                if (socketDataLeave.from_user_id.compareTo(teacherId) == 0) {
                    // inClass is cleared before the runnable is posted, so the posted code reads
                    // the new value.
                    inClass = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (currentFragment != null && (currentFragment instanceof TutorWhiteBoardWorkingFragment)) {
                                ToastUtil.showShort("老师退出了课堂");
                                ((TutorWhiteBoardWorkingFragment) currentFragment).setTeacherPresent(inClass);
                            }

                        }
                    });
                } else if ("STUDENT".equalsIgnoreCase(socketDataLeave.role)) {//学生掉线
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ToastUtil.showShort("学生退出了课堂");
                        }
                    });
                }
                // The member list is refreshed for every leave, whatever the role.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (currentFragment != null && (currentFragment instanceof TutorWhiteBoardWorkingFragment))
                            ((TutorWhiteBoardWorkingFragment) currentFragment).updateOnlineMembers(WhiteBoardDataManager.getRoles());
                    }
                });
                // The leaving user's id is also dropped from the connector's sender groups.
                socketClient.removeSenderGroups(socketDataLeave.from_user_id);
            } else if (socketData instanceof WBSocketDataNotify) {
                // A class-over notification reaches showReconnectingState, which shows the
                // class-over dialog and ends the session.
                onNotify((WBSocketDataNotify) socketData);
            } else if (socketData instanceof WBSocketDataReady)
                handleReady((WBSocketDataReady) socketData);
            else if (socketData instanceof WBClassBeginNotify)
                handleClassBegin((WBClassBeginNotify) socketData);
            else if (socketData instanceof WBClassOverNotify)
                showReconnectingState();
            else if (socketData instanceof WBModelChange) {
                handleModelChange((WBModelChange) socketData);
            }
        } catch (Exception e) {
            Logger.logError("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }

    //解析ReadyAction 的ACK回包，判断老师是否在线
    private void handleReadyAck(WBSocketDataReadyACK readyAck) {
        // The role list is replaced wholesale from the ACK before the teacher check.
        WhiteBoardDataManager.setRoles(readyAck.roles);
        // Without teacher info, inClass is left as it was and the fragment is not refreshed.
        if (connectInfo != null && connectInfo.teacherInfo != null) {
            String teacherId = Long.toString(connectInfo.teacherInfo.userId);
            boolean isNoTeacher = true;
            // Linear scan over the present user ids; a null list throws here, and the catch in
            // onSocketData logs it.
            for (String userId : readyAck.user_id_list) {
                if (teacherId.compareTo(userId) == 0) {
                    isNoTeacher = false;
                    break;
                }
            }

            // Example: teacher id 42 and list ["7", "42"] give inClass true; ["7"] gives false.
            inClass = !isNoTeacher;
            if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).setTeacherPresent(inClass);
                        ((TutorWhiteBoardWorkingFragment) currentFragment).updateOnlineMembers(WhiteBoardDataManager.getRoles());
                    }
                });
            }
        }
    }

    protected void handleReady(WBSocketDataReady socketDataReady) {
        // A non-numeric sender id throws NumberFormatException; onSocketData catches it, so the
        // role below is not added either.
        long userId = Long.parseLong(socketDataReady.from_user_id);
        if (connectInfo != null && connectInfo.teacherInfo != null && (userId == connectInfo.teacherInfo.userId))
            onTutorReady();
        // A recorder client is kept out of the role list; the teacher check above runs before this
        // filter.
        if (!socketDataReady.from_user_agent.equalsIgnoreCase("useragent://recorder"))
            WhiteBoardDataManager.addRole(new Role(socketDataReady.from_user_id, socketDataReady.role));
        if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The toast is only for the student role, but the member list is refreshed for
                    // every ready that gets this far.
                    if ("STUDENT".equalsIgnoreCase(socketDataReady.role))
                        ToastUtil.showShort("学生已进入课堂！");
                    ((TutorWhiteBoardWorkingFragment) currentFragment).updateOnlineMembers(WhiteBoardDataManager.getRoles());
                }
            });
        }
    }

    @Override
    protected void onTutorReady() {
        // inClass is set at once; the toast and the presence update happen only if the working
        // fragment is current when the runnable runs.
        inClass = true;
        runOnUiThread(new Runnable() {
            public void run() {
                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ToastUtil.showShort("老师已进入课堂！");
                    ((TutorWhiteBoardWorkingFragment) currentFragment).setTeacherPresent(inClass);
                }
            }
        });
    }

    //加入课堂的ACK回包，设置画布、计时和UDP连接
    private void handleJoinAck(final WBSocketDataJoinACK socketDataJoinACK) {
        // Set on every successful join ACK, including those after a reconnect.
        inviteSent = true;
        //CanvasSize
        if (socketDataJoinACK.canvas_width > 0 && socketDataJoinACK.canvas_height > 0) {
            WhiteBoardDataManager.scale = WhiteBoardDataManager.computeScale(
                    (int) socketDataJoinACK.canvas_width, (int) socketDataJoinACK.canvas_height
            );
        }
        //TimeStamp
        if (socketDataJoinACK.begin_time > 0) {
            classElapsedMs = socketDataJoinACK.current_time - socketDataJoinACK.begin_time;
            joinTimeMillis = System.currentTimeMillis();
        }
        //UDP
        socketClient.setMode(2);
        // UDP starts only when host, a positive port and token are all present; otherwise the
        // session goes on without it.
        if (!TextUtils.isEmpty(socketDataJoinACK.udp_host) && socketDataJoinACK.udp_port > 0 &&
                !TextUtils.isEmpty(socketDataJoinACK.udp_token))
            socketClient.startUdpConnection(socketDataJoinACK.udp_host, socketDataJoinACK.udp_port, socketDataJoinACK.udp_token);
        runOnUiThread(new Runnable() {
            public void run() {
                // On the first join the socket client connects; a join while the call is already
                // connected ends the reconnect state and sends ready again through
                // onWhiteBoardOpen.
                if (!callConnected)
                    socketClient.connect();
                else {
                    reconnecting = false;
                    onReconnectEnd();
                    onWhiteBoardOpen(); //发送一个空点
                }
                // The fragment is updated only when the model changes, compared
                // case-insensitively.
                if (!model.equalsIgnoreCase(socketDataJoinACK.model)) {
                    model = socketDataJoinACK.model;
                    if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).setClassroomStatus(model);
                        ((TutorWhiteBoardWorkingFragment) currentFragment).refreshRoleLayout();
                    }
                }
            }
        });
    }

    @Override
    protected void onErrorCode(int respCode, String message) {
        // Any nonzero code first ends a reconnect in progress, so the reconnect state does not
        // remain set alongside the failure screen.
        if (respCode != 0 && reconnecting) {
            reconnecting = false;
            onReconnectEnd();
        }
        // Codes -7 and -6 map to reason 1; -5, -2 and -1 to reason 2; 11 to reason 2 plus a long
        // toast; 10000 shows error fragment 100 with the server message; 10001 maps to reason 14;
        // any other code is ignored.
        switch (respCode) {
            case -7:
            case -6:
                disconnectWithReason(1);
                break;
            case -5:
                disconnectWithReason(2);
                break;
            case -2:
                disconnectWithReason(2);
                break;
            case -1:
                disconnectWithReason(2);
                break;
            case 11:
                disconnectWithReason(2);
                runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtil.showLong("您的辅导状态异常");
                    }
                });
                break;
            case 10000:
                showErrorFragment(100, message);
                break;
            case 10001:
                disconnectWithReason(14);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onConnectAck(WBSocketDataConnectACK connectACK) {
        // Seconds plus a 5 s margin, in ms: 30 gives 35,000. A value of 0 or less leaves
        // reconnectLimitTime unchanged, and onStudentDisconnect treats 0 or less as no reconnect
        // allowed.
        if (connectACK.re_connect_max_duration > 0)
            reconnectLimitTime = ((connectACK.re_connect_max_duration) + 5) * 1000; //多5秒
        // A missing token keeps the previous one.
        if (connectACK.token != null)
            token = connectACK.token;
        // Joining is sent right after the connect ACK; its ACK continues in handleJoinAck.
        socketClient.sendJoin("useragent://parents");
    }

    @Override
    protected void checkStartConditions() {
        // With a whiteBoard object the check is delegated to checkReadyState. Otherwise ready is
        // sent once until connected, and entry happens only while the call is connected,
        // connectState is 0 and the connecting fragment is shown; onWhiteBoardEnter sets state 2,
        // so this enters once.
        if (whiteBoard != null) {
            if (callConnected && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment)
                whiteBoard.checkReadyState();
        } else {
            if (!connected)
                onWhiteBoardOpen();
            if (callConnected && connected && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment)
                onWhiteBoardEnter();
        }
    }

    @Override
    protected void onNotify(WBSocketDataNotify socketDataNotify) {
        // Code 1 is a member dropping: for this user it starts a reconnect, for others it removes
        // the role and toasts. Code 3 runs disconnect reason 3, and code 7 cleans up the socket
        // and shows a dialog that finishes on confirm.
        switch (socketDataNotify.code) {
            case 1:
                if (isSelfId(socketDataNotify.message)) {
                    onStudentDisconnect();
                } else {
                    Role role = new Role(socketDataNotify.message, socketDataNotify.role);
                    WhiteBoardDataManager.removeRole(role);

                    // The text stays empty for roles other than teacher and student, and the empty
                    // toast is still shown.
                    String roleString = "";
                    if ("TEACHER".equalsIgnoreCase(role.role)) {
                        roleString = "老师掉线了，请耐心等待~";
                    } else if ("STUDENT".equalsIgnoreCase(role.role)) {
                        roleString = "学生掉线了，请耐心等待~";
                        // Only a student drop clears inClass here; a teacher drop only changes the
                        // toast.
                        inClass = false;
                    }

                    if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                        final String message = roleString;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ToastUtil.showShort(message);
                                ((TutorWhiteBoardWorkingFragment) currentFragment).updateOnlineMembers(WhiteBoardDataManager.getRoles());
                            }
                        });
                    }
                    // The departed member's id is passed to removeSenderGroups, as in the leave handler.
                    socketClient.removeSenderGroups(socketDataNotify.message);
                }
                break;
            case 3:
                runDisconnectOnUi(3);
                break;
            case 7:
                Logger.logVerbose("--shower--", "学生多点登录发起辅导,nodify code:7");
                runOnUiThread(new Runnable() {
                    public void run() {
                        socketClient.cleanUp();
                        DialogBuilder builder = new DialogBuilder(WhiteBoardAuditActivity.this);
                        builder.setTitle("您已退出课堂");
                        builder.setMessage("您的账号已在别处登录，进入了该课堂！");
                        builder.setPositiveButton("知道了", new DialogBuilder.DialogClickListener() {
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.createDialog(false).show();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStudentDisconnect() {
        Logger.logInfo("SIP", "WBActivity :: onStudentDisconnect");
        OrderRegistry.reportEvent("WBDisconnect_Begin_" + recordId);
        // There are three outcomes: with no reconnect window, reason 4 ends the session; if a
        // reconnect is already running, only an event is reported; otherwise a reconnect is marked
        // and reconnectTask is scheduled 1 s later.
        if (reconnectLimitTime <= 0) {
            runDisconnectOnUi(4);
            OrderRegistry.reportEvent("WBDisconnectFail_NoLimitTime" + recordId);
        } else if (reconnecting) {
            OrderRegistry.reportEvent("WBDisconnectFail_Reconnecting" + recordId);
        } else {
            reconnecting = true;
            // Uptime is used as the start time, so wall-clock changes do not shift the reconnect
            // window.
            reconnectStartTime = SystemClock.uptimeMillis();
            reconnectHandler.postDelayed(reconnectTask, 1000);
        }
    }

    @Override
    protected void showDisconnectDialog(int reason) {
        // The connecting fragment is marked finished for any reason, including those ignored
        // below.
        if (currentFragment instanceof WhiteBoardConnectingFragment) {
            ((WhiteBoardConnectingFragment) currentFragment).markFinished();
        }
        // Only reasons 1 to 4 act.
        if (reason < 1 || reason > 4) {
            return;
        }
        // Reason 2 only toasts and keeps the session. Reasons 1, 3 and 4 close the dialog, post
        // the finish-camera event and clean up the socket; 3 then shows the class-ended dialog and
        // 4 opens the failure fragment with reason 2.
        if (reason == 2) {
            ToastUtil.showShort("老师掉线了，请等待老师进入课堂");
        } else {
            dismissDialog();
            EventPoster.postFinishCameraEvent();
            socketClient.cleanUp();
            if (reason == 3) {
                markEnded();
                DialogBuilder builder = new DialogBuilder(this);
                builder.setMessage("该课程已结束!");
                builder.setPositiveButton("知道了", new DialogBuilder.DialogClickListener() {
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.createDialog(false).show();
            } else if (reason == 4) { //课堂异常：失败
                disconnectWithReason(2);
            }
        }
    }

    @Override
    public void onWhiteBoardEnter() {
        // State 2 means the working fragment is already shown. The check runs on the calling
        // thread, while the state is set inside the runnable.
        if (connectState == 2)
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                TutorWhiteBoardWorkingFragment workingFragment = new TutorWhiteBoardWorkingFragment();
                workingFragment.setRoles(WhiteBoardDataManager.getRoles());
                workingFragment.setClassroomStatus(model);
                workingFragment.setInteractive(false);
                // The working fragment learns the connector mode once, at creation.
                workingFragment.setDtpMode(socketClient.getMode() == 2);
                workingFragment.setSelectedType(WhiteBoardType.BookingCourse);
                workingFragment.setTeacherPresent(inClass);
                workingFragment.setCanvasSize(WhiteBoardDataManager.screenWidth, WhiteBoardDataManager.screenHeight);
                // The timer starts only when elapsed time is known: with 90,000 ms at join and
                // entry 2,000 ms later, the offset is 92,000 and timing starts now.
                if(classElapsedMs > 0){
                    resumeTimeMillis = System.currentTimeMillis();
                    classElapsedMs += (resumeTimeMillis - joinTimeMillis);
                    workingFragment.setTimeOffset(classElapsedMs);
                    workingFragment.startTiming(System.currentTimeMillis(), false);
                }
                // State 2 is set before the swap, so a repeated entry request returns early.
                connectState = 2;
                Logger.logError("SIP", "switchToWorkingFragment workingfragment()=" + workingFragment);
                replaceFragment(workingFragment);
                socketClient.updateCanvasSize(canvasSize);
                // The stored board for this record is loaded after the fragment swap and the
                // canvas size update.
                WhiteBoardDataManager.loadWhiteBoard(recordId);
            }
        });
    }

    @Override
    public void disconnectWithReason(final int reason) {
        // errorShown is set at once. The failure fragment is added only if one is not already
        // current, so repeated calls clean up the socket without stacking fragments.
        errorShown = true;
        runOnUiThread(new Runnable() {
            public void run() {
                socketClient.cleanUp();
                if (!(currentFragment instanceof WhiteBoardFailedFragment)) {
                    WhiteBoardFailedFragment failFragment = new WhiteBoardFailedFragment();
                    failFragment.setSelectedType(WhiteBoardType.BookingCourse);
                    failFragment.setFailType(reason);
                    connectState = 1;
                    replaceFragment(failFragment);
                }
            }
        });
    }

    //跳转到新的教室
    @Override
    public void onConnectInfo(WhiteBoardConnectInfo connectInfo) {
        // The same activity is relaunched with the new connect info under the key initContent
        // reads, and this instance finishes.
        Bundle data = new Bundle();
        data.putParcelable("connectInfo", connectInfo);
        Intent intent = new Intent();
        intent.setClass(this, WhiteBoardAuditActivity.class);
        intent.putExtras(data);
        startActivity(intent);
        finish();
    }

    @Override
    public void handlePackageRemind(int what, WhiteBoardConnectInfo.PackageRemind remindInfo) {
        // what and remindInfo are not used. The positive button sends leave and finishes; the
        // negative one only dismisses; both clear the dialog field.
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(getResources().getString(R.string.connect_dialog_booking_class_quit_tip));
        builder.setPositiveButton(getResources().getString(R.string.connect_dialog_booking_class_quit_submit), new DialogBuilder.DialogClickListener() {
            public void onClick(Dialog sender) {
                dialog = null;
                sender.dismiss();
                OrderRegistry.reportEvent("WBBack_connecting_" + recordId);
                sendLeave("useragent://parents");
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.connect_dialog_booking_class_quit_ok), new DialogBuilder.DialogClickListener() {
            public void onClick(Dialog sender) {
                dialog = null;
                sender.dismiss();
            }
        });
        dialog = builder.createDialog();
        dialog.show();
    }

    @Override
    public void gotoEvaluation() {
        Intent evaluationIntent = new Intent(WhiteBoardAuditActivity.this, EvaluationTeacherActivity.class);
        evaluationIntent.putExtra("intent_what", 6);
        // The evaluation screen receives the record and teacher ids from connectInfo, and this
        // activity finishes.
        evaluationIntent.putExtra("tutor_record_id", connectInfo.tutorInfo.tutorRecordId);
        evaluationIntent.putExtra("teacher_id", connectInfo.teacherInfo.userId);
        startActivity(evaluationIntent);
        finish();
    }

    protected void handleClassBegin(WBClassBeginNotify classBeginNotify) {
        // A class-begin notification restarts the working fragment's timer from now and shows a
        // dialog, which is kept in the dialog field until it is dismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).startTiming(System.currentTimeMillis(), false);
                }

                DialogBuilder builder = new DialogBuilder(WhiteBoardAuditActivity.this);
                builder.setTitle(getResources().getString(R.string.dialog_booking_class_parents_class_begin));
                builder.setPositiveButton(getResources().getString(R.string.dialog_booking_class_submit), new DialogBuilder.DialogClickListener() {
                    public void onClick(Dialog sender) {
                        dialog = null;
                        sender.dismiss();
                    }
                });
                dialog = builder.createDialog();
                dialog.show();
            }
        });

    }

    protected void showReconnectingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The session is marked ended before the dialog; confirming clears fragmentPaused,
                // sends leave and finishes.
                markEnded();
                DialogBuilder builder = new DialogBuilder(WhiteBoardAuditActivity.this);
                builder.setTitle(getResources().getString(R.string.dialog_booking_class_parents_class_over));
                builder.setPositiveButton(getResources().getString(R.string.dialog_booking_class_submit), new DialogBuilder.DialogClickListener() {
                    public void onClick(Dialog sender) {
                        sender.dismiss();
                        fragmentPaused = false;
                        OrderRegistry.reportEvent("WBBack_connecting_" + recordId);
                        sendLeave("useragent://parents");
                        finish();
                    }
                });
                builder.createDialog(false).show();
            }
        });
    }

    protected void handleModelChange(final WBModelChange socketModelChange) {
        // The model is stored at once, so a working fragment created later also gets it through
        // setClassroomStatus.
        model = socketModelChange.model;
        runOnUiThread(new Runnable() {
            public void run() {
                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).setClassroomStatus(model);
                    ((TutorWhiteBoardWorkingFragment) currentFragment).refreshRoleLayout();
                    // The toast appears only for the "free" model, compared case-insensitively.
                    if ("free".equalsIgnoreCase(model))
                        ToastUtil.showShort("老师开启自由模式，可进行语音");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shared whiteboard state is reset after the base teardown, so the next session starts
        // with no roles or cached board.
        WhiteBoardDataManager.reset();
        WhiteBoardCache.reset();
    }

    @Subscribe
    public void onEvent(final WhiteBoardStateEvent event) {
        Logger.logVerbose("TAG", "22222");
        runOnUiThread(new Runnable() {
            public void run() {
                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    Logger.logVerbose("TAG", "onEvent");
                    if (event.getMode() == 1) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).onSyncDataSuccess();
                    } else if (event.getMode() == 2) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).onSyncDataError();
                    }
                }
            }
        });
    }

    @Override
    public void onWhiteBoardOpen() {
        // connected is set before ready is sent; the pending disconnect reason goes out with this
        // ready and is then zeroed, so it is reported once.
        connected = true;
        if (canvasSize != null) {
            socketClient.sendReady(0, 0, disconnectReason);
        } else {
            socketClient.sendReady(0, 0, disconnectReason);
        }
        disconnectReason = 0;
    }

}
