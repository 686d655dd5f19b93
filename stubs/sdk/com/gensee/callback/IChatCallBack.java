// Stand-in for the Gensee chat callback (vendor SDK, not served).
package com.gensee.callback;

import com.gensee.routine.UserInfo;

public interface IChatCallBack {
    void onChatJoinConfirm(boolean ret);
    void onChatWithPersion(UserInfo from, String content, String rich);
    void onChatWithPublic(UserInfo from, String content, String rich);
    void onChatToPersion(long toId, String content, String rich);
    void onChatEnable(boolean enable);
    void onChatMode(int mode);
}
