// Stand-in for the Gensee room callback (vendor SDK, not served).
package com.gensee.callback;

import android.content.Context;

import com.gensee.common.ServiceType;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;

public interface IRoomCallBack {
    void onInit(boolean ret);
    void onJoin(boolean joined);
    void onRoomJoin(int reason, UserInfo self, boolean token);
    void onRoomLeave(int reason);
    void onRoomReconnecting();
    void onRoomLock(boolean locked);
    void onRoomPublish(State state);
    void onRoomRecord(State state);
    void onRoomData(String key, long value);
    void onRoomBroadcastMsg(String msg);
    void onRoomUserJoin(UserInfo info);
    void onRoomUserUpdate(UserInfo info);
    void onRoomUserLeave(UserInfo info);
    void onRoomRollcall(int timeLimit);
    void onRoomRollcallAck(long id);
    void onRoomHandup(long id, String extra);
    void onRoomHanddown(long id);
    Context onGetContext();
    ServiceType getServiceType();
    void OnUpgradeNotify(String url);
    void onFreeMode(boolean free);
    void onLottery(byte cmd, String info);
    String onSettingQuery(String key);
    int onSettingQuery(String key, int def);
    void onSettingSet(String key, int value);
    void onSettingSet(String key, String value);
    void onNetworkBandwidth(int up, int down);
    void onNetworkReport(byte level);
    void onRoomPhoneCallingStatus(String number, int duration, int status);
    void onRoomPhoneServiceStatus(boolean on);
}
