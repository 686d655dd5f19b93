/*
 * Runs the student side of a subject-tutoring whiteboard session: initContent shows a connecting
 * fragment, loads the connect info, builds the socket client and arms two timeouts. Socket traffic
 * enters through onSocketData, which dispatches by message type: a connect ack triggers a join, a
 * join ack starts or resumes the call, and ready messages track whether the teacher is present.
 * The shared connectState field follows the screen being shown: 0 while connecting, 2 once the
 * working fragment is up, 1 after a failure fragment, and 3 when leaving for evaluation.
 * Disconnects and server errors end in the failure fragment, an end-of-course dialog, or a
 * reconnect attempt.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.fragment.TutorWhiteBoardWorkingFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardConnectingFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;

import unnamed.DialogBuilder;
import unnamed.EventTracker;
import unnamed.ToastUtils;
import unnamed.EventPoster;
import unnamed.WhiteBoardFailedFragment;
import unnamed.Logger;
import unnamed.ToastUtil;
import unnamed.AgoraRtcManager;
import unnamed.SocketConnector;
import unnamed.OrderRegistry;

public class WhiteBoardSubjectTutorActivity extends TutorWhiteBoardBaseActivity{
    /**
     * Whether the teacher is known to be in class. onTutorReady sets it and handleReadyAck
     * recomputes it, and it is copied into each new working fragment, so a fragment created after
     * the teacher arrived still starts with the right state.
     */
    private boolean tutorEntered = false;

    @Override
    protected void initContent(Bundle savedInstanceState){
        // A static flag on WhiteBoardSocketData, set before the socket client is built, so it
        // applies to every user of that class, not just this activity.
        WhiteBoardSocketData.isTcp = true;
        // A connecting fragment is added only on a fresh start; on a restored instance the
        // fragment back stack is restored instead of being rebuilt.
        if(savedInstanceState == null){
            currentFragment = new WhiteBoardConnectingFragment(this);
            currentFragment.setSelectedType(WhiteBoardSocketModel.WhiteBoardType.SubjectTutor);
            // 0 marks the connecting phase, which checkStartConditions and onWhiteBoardEnter test
            // before moving on.
            connectState = 0;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.wb_layout, currentFragment);
            ft.addToBackStack(null);
            ft.commit();
        }

        // Saved state takes priority over the launch intent. Both use the key "connectInfo", which
        // is also the key onConnectInfo uses when it relaunches this activity.
        if (savedInstanceState != null) {
            connectInfo = savedInstanceState.getParcelable("connectInfo");
        } else {
            connectInfo = getIntent().getParcelableExtra("connectInfo");
        }
        // recordId keeps its previous value when tutorInfo is missing. It is appended to every
        // reported event name below.
        if (connectInfo != null && connectInfo.tutorInfo != null) {
            recordId = connectInfo.tutorInfo.tutorRecordId;
        }

        timeoutHandler = new Handler();
        socketClient = new SocketConnector(this, connectInfo, this, "useragent://obtezo");
        socketClient.setWhiteBoardType(WhiteBoardSocketModel.WhiteBoardType.SubjectTutor);
        Logger.logInfo("SIP", "##TIME##  Whiteboard Activity onCreate ");
        // The handler was created on the UI thread, so both tasks run there: the connect timeout
        // after 60 s and the invite timeout after 15 s.
        timeoutHandler.postDelayed(connectTimeoutTask, 60000L);
        timeoutHandler.postDelayed(inviteTimeoutTask, 15000L);
        OrderRegistry.reportEvent("WB_onCreate_" + recordId);

        OrderRegistry.getInstance().markPending(String.valueOf(recordId));
    }

    @Override
    public void onSocketData(WhiteBoardSocketData.WBSocketDataBase dataBase) {
        String messageString;
        messageString = "onSocketStatusChanged, action=" + dataBase.action;
        Logger.logError("SIP", messageString);
        try {
            if (dataBase instanceof WhiteBoardSocketData.WBSocketDataMessage) {
                WhiteBoardSocketData.WBSocketDataMessage message = (WhiteBoardSocketData.WBSocketDataMessage)dataBase;
                onMessage(message);
            } else if (dataBase instanceof WhiteBoardSocketData.WBSocketDataACKBase) {
                WhiteBoardSocketData.WBSocketDataACKBase ack = (WhiteBoardSocketData.WBSocketDataACKBase)dataBase;
                if (ack.code != 0) {
                    onErrorCode(ack.code, ack.message);
                }
                else {
                    if(dataBase instanceof WhiteBoardSocketData.WBSocketDataConnectACK){
                        onConnectAck((WhiteBoardSocketData.WBSocketDataConnectACK)dataBase);
                    } else if(dataBase instanceof WhiteBoardSocketData.WBSocketDataJoinACK){
                        WhiteBoardSocketData.WBSocketDataJoinACK join_ack = (WhiteBoardSocketData.WBSocketDataJoinACK)dataBase;
                        handleJoinAck(join_ack);
                    } else if(dataBase instanceof WhiteBoardSocketData.WBSocketDataReadyACK){
                    	WhiteBoardSocketData.WBSocketDataReadyACK ready_ack = (WhiteBoardSocketData.WBSocketDataReadyACK)dataBase;
                        handleReadyAck(ready_ack);
                    }
                }
            } else if (dataBase instanceof WhiteBoardSocketData.WBSocketDataLeave) {
                WhiteBoardSocketData.WBSocketDataLeave leaveReq = (WhiteBoardSocketData.WBSocketDataLeave)dataBase;
                // A leave message ends the session only when its sender is the teacher. For
                // example, teacher userId 1234 matches from_user_id "1234"; a leave from anyone
                // else is ignored.
                String teacherId = Integer.toString(connectInfo.teacherInfo.userId);
                if (leaveReq.from_user_id.compareTo(teacherId) == 0) {
                    runDisconnectOnUi(1);
                }
            } else if (dataBase instanceof WhiteBoardSocketData.WBSocketDataNotify) {
                onNotify((WhiteBoardSocketData.WBSocketDataNotify) dataBase);
            } else if (dataBase instanceof WhiteBoardSocketData.WBSocketDataReady) {
            	onTutorReady();

            } 
        } catch (Exception e) {
            Logger.logError("SIP", "onSocketStatusChanged, exception=" + e);
        }
    }


    @Override
    protected void checkStartConditions() {
        if (null != whiteBoard) {
            if (callConnected && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                whiteBoard.checkReadyState();
            }
        } else {
            if (!connected) {
                onWhiteBoardOpen();
            }

            if (callConnected && connected && connectState == 0 && currentFragment instanceof WhiteBoardConnectingFragment) {
                onWhiteBoardEnter();
            }
        }
    }


    @Override
    protected void onNotify(WhiteBoardSocketData.WBSocketDataNotify notifyData) {
        switch (notifyData.code)
        {
            case 1:
                if (isTutorId(notifyData.message)) {
                    runDisconnectOnUi(2);
                } else {

                    // Repeats the case-1 test; the deciding part is whether the message carries
                    // this user's own id.
                    if (notifyData.code == 1
                            && isSelfId(notifyData.message )) {
                        // Reports whether the drop happened in the foreground or background, plus
                        // an extra event in image mode. Any tracking failure is ignored so the
                        // reconnect below still runs.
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
                        } catch (Exception e) {
                        }

                        onStudentDisconnect();
                    }
                }
                break;

            case 3:
                runDisconnectOnUi(3);
                break;

            case 7:
                Logger.logVerbose("--shower--","学生多点登录发起辅导,nodify code:7");

                // Runs on the UI thread because it shows a dialog. The socket is cleaned up first
                // so no further messages arrive while the user reads it, and closing the dialog
                // finishes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	socketClient.cleanUp();
                        DialogBuilder builder = new DialogBuilder(WhiteBoardSubjectTutorActivity.this);
                        builder.setTitle("您已退出课程");
                        builder.setMessage("您的账号在另一处发起了辅导");
                        builder.setPositiveButton("知道了", new DialogBuilder.DialogClickListener() {
                            @Override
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
    protected void onTutorReady(){
    	// Set before posting, so a working fragment created later still sees the teacher as
    	// present. The toast is shown for 5000 ms.
    	tutorEntered = true;
    	runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	ToastUtils.showToast("老师已进入课堂，课程马上开始", 5000, 0);
            	if (currentFragment instanceof TutorWhiteBoardWorkingFragment) {
                	((TutorWhiteBoardWorkingFragment)currentFragment).setTeacherPresent(tutorEntered);
                }


            }
        });
    }
    

    @Override
    protected void onStudentDisconnect() {
        Logger.logInfo("SIP", "WBActivity :: onStudentDisconnect");
        OrderRegistry.reportEvent("WBDisconnect_Begin_" + recordId);

        if (reconnectLimitTime <= 0){
            runDisconnectOnUi(4);
            OrderRegistry.reportEvent("WBDisconnectFail_NoLimitTime" + recordId);
        } else if (reconnecting) {
            OrderRegistry.reportEvent("WBDisconnectFail_Reconnecting" + recordId);
        } else {
            reconnecting = true;
            reconnectStartTime = SystemClock.uptimeMillis();
            reconnectHandler.postDelayed(reconnectTask, 1000L);
        }
    }

    @Override
    protected void showDisconnectDialog(int action) {
        if (currentFragment instanceof WhiteBoardConnectingFragment) {
            ((WhiteBoardConnectingFragment)currentFragment).markFinished();
        }
        if (action >= 1 && action <= 4) {
            dismissDialog();
            EventPoster.postFinishCameraEvent();
            if (action == 2) {
                ToastUtils.showToast("老师掉线，请耐心等待", 5000, 0);
            } else {
                socketClient.cleanUp();

                DialogBuilder builder = new DialogBuilder(this);
                if (action == 1 || action == 3) {
                    builder.setTitle("课程已结束");
                    builder.setMessage("结束后请对老师进行评价哦");
                    builder.setPositiveButton("去评价", new DialogBuilder.DialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            fragmentPaused = false;
                            gotoEvaluation();
                        }
                    });
                } else if (action == 4) {
                    disconnectWithReason(2);
                    return;
                }
                builder.createDialog(false).show();
                // Stays true while the course-ended dialog is up; the evaluate button clears it
                // before leaving.
                fragmentPaused = true;
            }
        }
    }

    @Override
    public void onWhiteBoardEnter() {
        // Runs only when the working screen is not yet shown. Audio is unmuted right away, while
        // the fragment swap and the move to state 2 happen on the UI thread.
        if (connectState != 2) {
            //第一次进课堂
            AgoraRtcManager.getInstance().muteAllAudio(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TutorWhiteBoardWorkingFragment working = new TutorWhiteBoardWorkingFragment();
                    working.setSelectedType(WhiteBoardSocketModel.WhiteBoardType.SubjectTutor);
                    working.setTeacherPresent(tutorEntered);
                    Logger.logError("SIP", "switchToWorkingFragment workingfragment()=" + working);
                    connectState = 2;
                    replaceFragment(working);
                }
            });
        }
    }
    

    @Override
    public void disconnectWithReason(final int reason){
        errorShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	socketClient.cleanUp();
            	WhiteBoardFailedFragment failed = null;
            	if (!(currentFragment instanceof WhiteBoardFailedFragment)) {
            		failed = new WhiteBoardFailedFragment();
                    failed.setSelectedType(WhiteBoardSocketModel.WhiteBoardType.SubjectTutor);
                    failed.setFailType(reason);
            		connectState = 1;
            		replaceFragment(failed);
            	}
            }
        });
    }

    @Override
    public void onConnectInfo(WhiteBoardConnectInfo info){

        Bundle extras = new Bundle();
        extras.putParcelable("connectInfo", info);
        Intent intent = new Intent();
        intent.setClass(this, WhiteBoardSubjectTutorActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    @Override
    public void handlePackageRemind(int status, WhiteBoardConnectInfo.PackageRemind packageRemind){
        switch (status) {
            case 1:
                finish();
                break;
            case 2:
                DialogBuilder builder = new DialogBuilder(this);
                builder.setTitle("确定退出辅导？");
                builder.setMessage("课程还未结束，确定要退出课堂吗？");
                builder.setPositiveButton("确定", new DialogBuilder.DialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        WhiteBoardSubjectTutorActivity.this.dialog = null;
                        dialog.dismiss();
                        OrderRegistry.reportEvent("WBBack_working_" + recordId);
                        sendLeave("useragent://obtezo");
                        finish();
                    }
                });
                builder.setNegativeButton("取消", new DialogBuilder.DialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        WhiteBoardSubjectTutorActivity.this.dialog = null;
                        dialog.dismiss();
                    }
                });
                dialog = builder.createDialog();
                dialog.show();
                break;
            case 3:
                finish();
                break;
            case 0:
                // Reuses the builder variable declared under case 2, which is legal because a
                // switch shares one scope.
                builder = new DialogBuilder(this);
                builder.setTitle(getResources().getString(R.string.connect_dialog_quit_tip));
                builder.setPositiveButton(getResources().getString(R.string.connect_dialog_quit_submit), new DialogBuilder.DialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        WhiteBoardSubjectTutorActivity.this.dialog = null;
                        dialog.dismiss();
                        OrderRegistry.reportEvent("WBBack_connecting_" + recordId);
                        sendLeave("useragent://obtezo");
                        finish();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.connect_dialog_quit_ok), new DialogBuilder.DialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        WhiteBoardSubjectTutorActivity.this.dialog = null;
                        dialog.dismiss();
                    }
                });
                dialog = builder.createDialog();
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void gotoEvaluation(){
        dialogShown = true;
        socketClient.cleanUp();
        connectState = 3;
        Intent intent = new Intent(this, EvaluationTeacherActivity.class);
        intent.putExtra("intent_what", 5);
        intent.putExtra("tutor_record_id", connectInfo.tutorInfo.tutorRecordId);
        intent.putExtra("teacher_id", connectInfo.teacherInfo.userId);
        startActivity(intent);
        finish();
    }
    
    /**
     * A join ack marks the invite as sent and switches the client to mode 1. If the call is not
     * yet connected this is the first join, so the socket connects; otherwise it is a rejoin after
     * reconnecting, which ends the reconnect and reopens the whiteboard.
     */
    private void handleJoinAck(WhiteBoardSocketData.WBSocketDataJoinACK ack) {
        inviteSent = true;
        if (whiteBoard != null) {
            whiteBoard.showWaitingTeacher();
        }

        socketClient.setMode(1);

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
            }
        });
    }
    
    /**
     * Looks for the teacher's id, as decimal text, in the ready list. For example, userId 57 with
     * list ["12","57"] means present, and a list without "57" means absent. The result is pushed
     * to the working fragment if it is showing. Without teacher info it returns early and leaves
     * tutorEntered unchanged.
     */
    private void handleReadyAck(WhiteBoardSocketData.WBSocketDataReadyACK ready_ack) {
       
    	if(connectInfo == null||connectInfo.teacherInfo == null){
    		return;
    	}
        
    	String teacherId = Long.toString(connectInfo.teacherInfo.userId);
        boolean notExist = true;
        for (String s : ready_ack.user_id_list) {
            if (teacherId.compareTo(s) == 0) {
                notExist = false;
                break;
            }
        }
        if(notExist) tutorEntered = false;
        else{ tutorEntered = true;  };
        if (currentFragment instanceof  TutorWhiteBoardWorkingFragment) {
        	((TutorWhiteBoardWorkingFragment)currentFragment).setTeacherPresent(tutorEntered);
        }
    }
    
    @Override
    protected void onErrorCode(final int code, final String message) {
        if (code != 0 && reconnecting) {
            reconnecting = false;
            onReconnectEnd();
        }
        switch (code) {
            case -2:
                disconnectWithReason(2);
                break;
            case 10000:
                showErrorFragment(100, message);
                break;
            case 10001:
                disconnectWithReason(14);
                break;
            case -5:
                disconnectWithReason(2);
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
            case -1:
                disconnectWithReason(2);
                break;
            case -6:
            case -7:
                disconnectWithReason(1);
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onConnectAck(WhiteBoardSocketData.WBSocketDataConnectACK connectACK) {
        if (connectACK.re_connect_max_duration > 0) {
            reconnectLimitTime = (connectACK.re_connect_max_duration + 5) * 1000;
        }
        if (connectACK.token != null) {
        	token = connectACK.token;
        }
        socketClient.sendJoin("useragent://obtezo");
    }
}
