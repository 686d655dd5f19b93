/*
 * Drives a student's booked-course whiteboard session: it shows a connecting fragment, opens a
 * socket client of the booking-course type and arms two timeout tasks. Socket messages enter
 * through onSocketData, which dispatches by runtime type to handlers for connect, join and ready
 * acknowledgements, leave and notify messages, class begin and over, and model changes. The
 * connect ack sends a join, and the join ack sets the mode, an optional UDP link and the class
 * clock, then connects or ends a reconnect. Handlers update the shared roles in
 * WhiteBoardDataManager and fields such as inClass and model, then post fragment updates to the UI
 * thread. Errors end in a failed fragment; the end of class ends in an evaluation dialog.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.fragment.TutorWhiteBoardWorkingFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;

import unnamed.AppLog;
import unnamed.EventPoster;
import unnamed.SimpleDialog;
import unnamed.StatisticsReporter;
import unnamed.ToastUtils2;
import unnamed.WhiteBoardCache;
import unnamed.WhiteBoardDataManager;
import unnamed.SocketConnector;
import unnamed.OrderRegistry;
import unnamed.WhiteBoardFailedFragment;
import unnamed.WhiteBoardStateEvent;
import unnamed.Subscribe;

public class WhiteBoardBookingCourseActivity extends TutorWhiteBoardBaseActivity {
    /**
     * Milliseconds the class had already run when the join ack arrived, as current_time minus
     * begin_time. onWhiteBoardEnter adds the local delay before the working fragment is shown. It
     * stays 0 when no begin time was sent, and then the timer is not started there.
     */
    private long classTimeOffset;
    /**
     * Local wall-clock time at which classTimeOffset was captured, used as the base for measuring
     * the delay until the working fragment is built.
     */
    private long resumeTimeMillis;
    /**
     * Local time at which the working fragment was built; only used to compute that delay.
     */
    private long pauseTimeMillis;

    /**
     * Last classroom model reported by the server. It starts empty, so the first non-empty model
     * from a join ack counts as a change.
     */
    private String model = "";

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Only a fresh start installs the connecting fragment and sets connectState to 0, the
        // state that checkStartConditions waits for.
        if (savedInstanceState == null) {
            currentFragment = new WhiteBoardConnectingFragment(this);
            currentFragment.setSelectedType(WhiteBoardSocketModel.WhiteBoardType.BookingCourse);
            connectState = 0;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.wb_layout, currentFragment);
            ft.addToBackStack(null);
            ft.commit();
        }

        // Connection info comes from the saved state after recreation and from the launching
        // intent otherwise. recordId keeps its prior value when the info or its tutor info is
        // missing.
        if (savedInstanceState != null) {
            connectInfo = savedInstanceState.getParcelable("connectInfo");
        } else {
            connectInfo = getIntent().getParcelableExtra("connectInfo");
        }
        if (connectInfo != null && connectInfo.tutorInfo != null) {
            recordId = connectInfo.tutorInfo.tutorRecordId;
        }

        timeoutHandler = new Handler();
        socketClient = new SocketConnector(this, connectInfo, this, "useragent://viper");
        socketClient.setWhiteBoardType(WhiteBoardSocketModel.WhiteBoardType.BookingCourse);

        AppLog.logInfo("SIP", "##TIME##  Whiteboard Activity onCreate ");
        // Both timeouts share one handler: 60 000 ms for the whole connection and 15 000 ms for
        // the invite.
        timeoutHandler.postDelayed(connectTimeoutTask, 60000L);
        timeoutHandler.postDelayed(inviteTimeoutTask, 15000L);

        OrderRegistry.reportEvent("WB_onCreate_" + recordId);
        OrderRegistry.getInstance().markPending(String.valueOf(recordId));
    }

    @Override
    public void onSocketData(WhiteBoardSocketData.WBSocketDataBase data) {
        AppLog.logError("SIP", "onSocketStatusChanged, action=" + data.action);
        try {
            if (data instanceof WhiteBoardSocketData.WBSocketDataMessage) {
                onMessage((WhiteBoardSocketData.WBSocketDataMessage) data);
            } else if (data instanceof WhiteBoardSocketData.WBSocketDataACKBase) {
                WhiteBoardSocketData.WBSocketDataACKBase d = (WhiteBoardSocketData.WBSocketDataACKBase) data;
                if (d.code != 0) {
                    onErrorCode(d.code, d.message);
                } else {
                    if (data instanceof WhiteBoardSocketData.WBSocketDataConnectACK) {
                        onConnectAck((WhiteBoardSocketData.WBSocketDataConnectACK) data);
                    } else if (data instanceof WhiteBoardSocketData.WBSocketDataJoinACK) {
                        handleJoinAck((WhiteBoardSocketData.WBSocketDataJoinACK) data);
                    } else if (data instanceof WhiteBoardSocketData.WBSocketDataReadyACK) {
                        handleReadyAck((WhiteBoardSocketData.WBSocketDataReadyACK) data);
                    }
                }
            } else if (data instanceof WhiteBoardSocketData.WBSocketDataLeave) {
                final WhiteBoardSocketData.WBSocketDataLeave d = (WhiteBoardSocketData.WBSocketDataLeave) data;

                // The leaving user is removed from the shared roles before any posted refresh
                // reads them.
                WhiteBoardDataManager.removeRole(new WhiteBoardSocketData.Role(d.from_user_id, d.role));

                // A leave whose sender id equals the teacher's id, as an exact decimal string,
                // marks the teacher absent. Otherwise a STUDENT role only gets a toast.
                String userId = Integer.toString(connectInfo.teacherInfo.userId);
                if (d.from_user_id.compareTo(userId) == 0) {
                    inClass = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                                ToastUtils2.showShort("老师退出了课堂");
                                ((TutorWhiteBoardWorkingFragment) currentFragment).setTeacherPresent(inClass);
                            }
                        }
                    });
                } else if ("STUDENT".equalsIgnoreCase(d.role)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils2.showShort("学生退出了课堂");
                        }
                    });
                }
                // The member list is refreshed for every leave, whoever left.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                            ((TutorWhiteBoardWorkingFragment) currentFragment).updateOnlineMembers(WhiteBoardDataManager.getRoles());
                        }
                    }
                });
                // Drops the socket client's sender groups for the departed user.
                socketClient.removeSenderGroups(d.from_user_id);
            } else if (data instanceof WhiteBoardSocketData.WBSocketDataNotify) {
                onNotify((WhiteBoardSocketData.WBSocketDataNotify) data);
            } else if (data instanceof WhiteBoardSocketData.WBSocketDataReady) {
                handleReady((WhiteBoardSocketData.WBSocketDataReady) data);
            } else if (data instanceof WhiteBoardSocketData.WBClassBeginNotify) {
                handleClassBegin((WhiteBoardSocketData.WBClassBeginNotify) data);
            } else if (data instanceof WhiteBoardSocketData.WBClassOverNotify) {
                showReconnectingState();
            } else if (data instanceof WhiteBoardSocketData.WBModelChange) {
                handleModelChange((WhiteBoardSocketData.WBModelChange) data);
            }
        } catch (Exception e) {
            AppLog.logError("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }

    /**
     * Sets inClass to true only when the ready ack's user list contains the teacher's id, compared
     * as strings ignoring case. It returns early, leaving inClass unchanged, when the connection
     * or teacher info is missing.
     */
    private void handleReadyAck(WhiteBoardSocketData.WBSocketDataReadyACK data) {
        if (connectInfo == null || connectInfo.teacherInfo == null) {
            return;
        }
        String teacherUserId = Long.toString(connectInfo.teacherInfo.userId);
        boolean inClassroom = false;
        for (String userId : data.user_id_list) {
            if (teacherUserId.equalsIgnoreCase(userId)) {
                inClassroom = true;
                break;
            }
        }

        inClass = inClassroom;
        // The fragment type is checked again inside the runnable because currentFragment may
        // change before the UI thread runs it.
        if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).setTeacherPresent(inClass);
                        ((TutorWhiteBoardWorkingFragment) currentFragment).updateOnlineMembers(WhiteBoardDataManager.getRoles());
                    }
                }
            });
        }
    }

    /**
     * A ready message from the teacher triggers onTutorReady. Every sender except the recorder
     * user agent is added to the shared roles before the member list refresh. Long.parseLong
     * throws on a non-numeric from_user_id; onSocketData catches that, so no role is added.
     */
    protected void handleReady(WhiteBoardSocketData.WBSocketDataReady data) {
        long id = Long.parseLong(data.from_user_id);
        if (connectInfo != null && connectInfo.teacherInfo != null && id == connectInfo.teacherInfo.userId) {
            onTutorReady();
        }

        if (!data.from_user_agent.equalsIgnoreCase("useragent://recorder")) {
            WhiteBoardSocketData.Role role = new WhiteBoardSocketData.Role(data.from_user_id, data.role);
            WhiteBoardDataManager.addRole(role);
        }

        if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).updateOnlineMembers(WhiteBoardDataManager.getRoles());
                    }
                }
            });
        }
    }

    @Override
    protected void onTutorReady() {
        inClass = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ToastUtils2.showShort("老师进入了课堂");
                    ((TutorWhiteBoardWorkingFragment) currentFragment).setTeacherPresent(inClass);
                }
            }
        });
    }

    /**
     * Handles a successful join. It records that the invite went through and derives the drawing
     * scale from the server canvas only when both sides are positive. It then captures the class
     * clock, switches to mode 2 and starts UDP only when host, port and token are all present.
     */
    private void handleJoinAck(final WhiteBoardSocketData.WBSocketDataJoinACK data) {
        inviteSent = true;
        if (data.canvas_width > 0 && data.canvas_height > 0) {
            WhiteBoardDataManager.scale = WhiteBoardDataManager.computeScale((int) data.canvas_width, (int) data.canvas_height);
        }

        if (data.begin_time > 0) {
            // For example, current_time 1 000 000 and begin_time 940 000 give an offset of 60 000.
            classTimeOffset = data.current_time - data.begin_time;
            resumeTimeMillis = System.currentTimeMillis();
        }

        // The mode must be set before the working fragment is built, because it reads getMode() ==
        // 2 for setDtpMode.
        socketClient.setMode(2);

        if (!TextUtils.isEmpty(data.udp_host) && data.udp_port > 0 && !TextUtils.isEmpty(data.udp_token)) {
            socketClient.startUdpConnection(data.udp_host, data.udp_port, data.udp_token);
        }

        // While callConnected is false, the socket client is told to connect. Otherwise this join
        // ends a reconnect: the flag is cleared, onReconnectEnd runs and the whiteboard is
        // reopened.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!callConnected) {
                    socketClient.connect();
                } else {
                    reconnecting = false;
                    onReconnectEnd();
                    onWhiteBoardOpen();
                }
                // Classroom status and role layout are refreshed only when the model differs,
                // ignoring case, from the last one stored.
                if (!model.equalsIgnoreCase(data.model)) {
                    model = data.model;
                    if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).setClassroomStatus(model);
                        ((TutorWhiteBoardWorkingFragment) currentFragment).refreshRoleLayout();
                    }
                }
            }
        });
    }

    @Override
    protected void onErrorCode(int code, String messageInfo) {
        if (code != 0) {
            if (reconnecting) {
                reconnecting = false;
                onReconnectEnd();
            }
        }

        switch (code) {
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
                    @Override
                    public void run() {
                        ToastUtils2.showLong("您的辅导状态异常");
                    }
                });
                break;
            case 10000:
                showErrorFragment(100, messageInfo);
                break;
            case 10001:
                disconnectWithReason(14);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onConnectAck(WhiteBoardSocketData.WBSocketDataConnectACK data) {
        if (data.re_connect_max_duration > 0) {
            // Converts the server's seconds plus a 5-second margin to milliseconds, so 30 gives 35
            // 000. A zero or negative duration leaves the previous limit in place.
            reconnectLimitTime = (data.re_connect_max_duration + 5) * 1000;
        }

        // A null token keeps the existing one.
        if (data.token != null) {
            token = data.token;
        }

        socketClient.sendJoin("useragent://viper");
    }

    @Override
    protected void checkStartConditions() {
        if (whiteBoard != null) {
            if (callConnected && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                whiteBoard.checkReadyState();
            }
        } else {
            if (!this.connected) {
                onWhiteBoardOpen();
            }
            if (callConnected && connected && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                onWhiteBoardEnter();
            }
        }
    }

    @Override
    protected void onNotify(WhiteBoardSocketData.WBSocketDataNotify data) {
        switch (data.code) {
            case 1:
                // If the dropped user is this client, the reconnect path runs. Otherwise that
                // user's role is removed, and for a teacher inClass is cleared.
                if (isSelfId(data.message)) {
                    onStudentDisconnect();
                } else {
                    final String leftUserId = data.message;
                    final WhiteBoardSocketData.Role role = new WhiteBoardSocketData.Role(leftUserId, data.role);
                    WhiteBoardDataManager.removeRole(role);
                    String toastInfo = "";

                    if ("TEACHER".equalsIgnoreCase(role.role)) {
                        inClass = false;
                        toastInfo = "老师掉线了，请耐心等待~";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                                    ((TutorWhiteBoardWorkingFragment) currentFragment).setTeacherPresent(inClass);
                                }
                            }
                        });
                    }

                    if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                        final String tip = toastInfo;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils2.showShort(tip);
                                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                                    ((TutorWhiteBoardWorkingFragment) currentFragment).updateOnlineMembers(WhiteBoardDataManager.getRoles());
                                }
                            }
                        });
                    }

                    socketClient.removeSenderGroups(leftUserId);
                }
                break;
            case 3:
                runDisconnectOnUi(3);
                break;
            case 7:
                AppLog.logVerbose("--shower--", "学生多点登录发起辅导,nodify code:7");
                // The socket is cleaned up before the dialog is shown, and the dialog's only
                // button dismisses it and finishes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        socketClient.cleanUp();
                        SimpleDialog simpleDialog = new SimpleDialog(WhiteBoardBookingCourseActivity.this);
                        simpleDialog.setTitle("您已退出课堂");
                        simpleDialog.setMessage("您的账号已在别处登录，进入了该课堂！");
                        simpleDialog.setPositiveButton("知道了", new SimpleDialog.DialogButtonListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                WhiteBoardBookingCourseActivity.this.finish();
                            }
                        });
                        simpleDialog.createDialog(false).show();
                    }
                });
                break;
        }
    }

    @Override
    protected void onStudentDisconnect() {
        AppLog.logInfo("SIP", "WBActivity :: onStudentDisconnect");
        OrderRegistry.reportEvent("WBDisconnect_Begin_" + recordId);
        if (reconnectLimitTime <= 0) {
            runDisconnectOnUi(4);
            OrderRegistry.reportEvent("WBDisconnectFail_NoLimitTime" + recordId);
            return;
        }

        if (reconnecting) {
            OrderRegistry.reportEvent("WBDisconnectFail_Reconnecting" + recordId);
            return;
        }

        reconnecting = true;
        reconnectStartTime = SystemClock.uptimeMillis();
        reconnectHandler.postDelayed(reconnectTask, 1000L);
    }

    @Override
    protected void showDisconnectDialog(int reason) {
        if (currentFragment instanceof WhiteBoardConnectingFragment) {
            ((WhiteBoardConnectingFragment) currentFragment).markFinished();
        }
        if (reason < 1 || reason > 4) {
            return;
        }

        if (reason == 2) {
            ToastUtils2.showShort("老师掉线了，请等待老师进入课堂");
            inClass = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null && currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).setTeacherPresent(inClass);
                    }
                }
            });
            return;
        }

        dismissDialog();

        EventPoster.postFinishCameraEvent();
        socketClient.cleanUp();

        if (reason == 3) {
            markEnded();

            SimpleDialog simpleDialog = new SimpleDialog(WhiteBoardBookingCourseActivity.this);
            simpleDialog.setTitle("课程已结束");
            simpleDialog.setMessage("结束后请对老师进行评价哦");
            simpleDialog.setPositiveButton("去评价", new SimpleDialog.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    fragmentPaused = false;
                    gotoEvaluation();
                }
            });
            simpleDialog.createDialog(false).show();
            // fragmentPaused stays true while the end-of-class dialog is open and is cleared when
            // the user goes to evaluation.
            fragmentPaused = true;
        } else if (reason == 4) {
            disconnectWithReason(2);
        }
    }

    @Override
    public void onWhiteBoardEnter() {
        if (connectState != 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TutorWhiteBoardWorkingFragment workingFragment = new TutorWhiteBoardWorkingFragment();
                    workingFragment.setRoles(WhiteBoardDataManager.getRoles());
                    workingFragment.setClassroomStatus(model);
                    workingFragment.setDtpMode(socketClient.getMode() == 2);
                    workingFragment.setSelectedType(WhiteBoardSocketModel.WhiteBoardType.BookingCourse);
                    workingFragment.setTeacherPresent(inClass);
                    workingFragment.setCanvasSize(WhiteBoardDataManager.screenWidth, WhiteBoardDataManager.screenHeight);

                    // Brings the join-time offset up to now. If the join ack captured 60 000 and
                    // this runs 2 500 ms after resumeTimeMillis, the timer starts from 62 500.
                    // With no begin time the offset is 0, and the timer waits for
                    // handleClassBegin.
                    if (classTimeOffset > 0) {
                        pauseTimeMillis = System.currentTimeMillis();
                        long elapsedMillis = pauseTimeMillis - resumeTimeMillis;
                        classTimeOffset += elapsedMillis;

                        workingFragment.setTimeOffset(classTimeOffset);
                        workingFragment.startTiming(System.currentTimeMillis(), false);
                    }

                    AppLog.logError("SIP", "switchToWorkingFragment workingfragment()=" + workingFragment);
                    connectState = 2;
                    replaceFragment(workingFragment);
                    // After the swap, the canvas size goes to the socket and the saved board for
                    // recordId is loaded.
                    socketClient.updateCanvasSize(canvasSize);
                    WhiteBoardDataManager.loadWhiteBoard(recordId);

                    StatisticsReporter.log("wb_connect_class_in");
                }
            });
        }
    }


    @Override
    public void disconnectWithReason(final int reason) {
        errorShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socketClient.cleanUp();
                if (!(currentFragment instanceof WhiteBoardFailedFragment)) {
                    WhiteBoardFailedFragment failedFragment = new WhiteBoardFailedFragment();
                    failedFragment.setSelectedType(WhiteBoardSocketModel.WhiteBoardType.BookingCourse);
                    failedFragment.setFailType(reason);
                    connectState = 1;
                    replaceFragment(failedFragment);
                }
            }
        });
    }

    @Override
    public void onConnectInfo(final WhiteBoardConnectInfo connectInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connectInfo", connectInfo);
        Intent intent = new Intent();
        intent.setClass(WhiteBoardBookingCourseActivity.this, WhiteBoardBookingCourseActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public void handlePackageRemind(int buttonId, WhiteBoardConnectInfo.PackageRemind packageRemind) {
        SimpleDialog simpleDialog = new SimpleDialog(this);
        simpleDialog.setTitle(getResources().getString(R.string.connect_dialog_booking_class_quit_tip));
        simpleDialog.setPositiveButton(getResources().getString(R.string.connect_dialog_booking_class_quit_submit), new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                WhiteBoardBookingCourseActivity.this.dialog = null;
                dialog.dismiss();
                OrderRegistry.reportEvent("WBBack_connecting_" + recordId);
                sendLeave("useragent://viper");
                WhiteBoardBookingCourseActivity.this.finish();
            }
        });
        simpleDialog.setNegativeButton(getResources().getString(R.string.connect_dialog_booking_class_quit_ok), new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                WhiteBoardBookingCourseActivity.this.dialog = null;
                dialog.dismiss();
            }
        });
        dialog = simpleDialog.createDialog();
        dialog.show();
    }



    @Override
    public void gotoEvaluation() {
        final Intent intent = new Intent(this, EvaluationTeacherActivity.class);
        intent.putExtra("intent_what", 6);
        intent.putExtra("tutor_record_id", this.connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra("teacher_id", this.connectInfo.teacherInfo.userId);

        startActivity(intent);
        finish();
    }

    /**
     * Starts the working fragment's class timer from now. Before the working fragment exists, only
     * the toast appears.
     */
    protected void handleClassBegin(WhiteBoardSocketData.WBClassBeginNotify data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils2.showShort("叮叮叮上课啦!竖起耳朵认真听~");
                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).startTiming(System.currentTimeMillis(), false);
                }
            }
        });
    }

    /**
     * Runs on a class-over notice: marks the session ended and shows the evaluation dialog, whose
     * button leads to gotoEvaluation.
     */
    protected void showReconnectingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                markEnded();
                SimpleDialog simpleDialog = new SimpleDialog(WhiteBoardBookingCourseActivity.this);
                simpleDialog.setTitle("叮叮叮,下课了");
                simpleDialog.setMessage("课程结束后,记得给老师评价哟");
                simpleDialog.setPositiveButton("去评价", new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        fragmentPaused = false;
                        gotoEvaluation();
                    }
                });
                simpleDialog.createDialog(false).show();
            }
        });
    }

    /**
     * Stores the new model at once, so a working fragment built later picks it up, then refreshes
     * the current one on the UI thread.
     */
    protected void handleModelChange(WhiteBoardSocketData.WBModelChange data) {
        model = data.model;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    ((TutorWhiteBoardWorkingFragment) currentFragment).setClassroomStatus(model);
                    ((TutorWhiteBoardWorkingFragment) currentFragment).refreshRoleLayout();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WhiteBoardDataManager.reset();
        WhiteBoardCache.reset();
    }

    @Subscribe
    public void onEvent(final WhiteBoardStateEvent event) {
        AppLog.logVerbose("TAG","11111");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                    AppLog.logVerbose("TAG", "onEvent");
                    if (event.getMode() == 1) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).onSyncDataSuccess();
                    } else if (event.getMode() == 2) {
                        ((TutorWhiteBoardWorkingFragment) currentFragment).onSyncDataError();
                    }
                }
            }
        });
    }
}
