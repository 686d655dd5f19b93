// Stand-in for the Gensee real-time room SDK (vendor SDK with native libraries, not served).
// There are no native libraries to load and no media server: the room holds just this user, who
// joins, chats to the public channel (the message comes back through onChatWithPublic like the
// SDK's echo), raises and lowers a hand, closes the microphone and leaves (onRoomLeave, reason 0:
// a normal leave). Callbacks are posted to the main thread, as the SDK delivers them off the
// caller's stack.
package com.gensee.room;

import android.os.Handler;
import android.os.Looper;

import com.gensee.callback.IAsCallBack;
import com.gensee.callback.IAudioCallBack;
import com.gensee.callback.IChatCallBack;
import com.gensee.callback.IRoomCallBack;
import com.gensee.callback.IVideoCallBack;
import com.gensee.entity.InitParam;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;
import com.gensee.view.GSDocViewGx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtSdk {
    private static final Map<String, InitParam> TOKENS = new HashMap<String, InitParam>();
    private static int nextToken;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IRoomCallBack roomCallBack;
    private IAudioCallBack audioCallBack;
    private IChatCallBack chatCallBack;
    private IVideoCallBack videoCallBack;
    private IAsCallBack asCallBack;
    private GSDocViewGx docView;
    private InitParam param;
    private UserInfo self;

    public static void loadLibrarys() {
    }

    /** Keeps the checked parameters of RtComp under a token (the SDK's downloaded room config). */
    public static synchronized String register(InitParam param) {
        String token = "room-" + (++nextToken);
        TOKENS.put(token, param);
        return token;
    }

    public void setGSDocViewGx(GSDocViewGx view) { this.docView = view; }
    public void setAsCallBack(IAsCallBack cb) { this.asCallBack = cb; }
    public void setAudioCallback(IAudioCallBack cb) { this.audioCallBack = cb; }
    public void setChatCallback(IChatCallBack cb) { this.chatCallBack = cb; }
    public void setVideoCallBack(IVideoCallBack cb) { this.videoCallBack = cb; }

    public void initWithParam(String url, String token, IRoomCallBack cb) {
        this.roomCallBack = cb;
        synchronized (RtSdk.class) {
            this.param = TOKENS.get(token);
        }
        final boolean ok = param != null;
        post(new Runnable() {
            @Override
            public void run() {
                if (roomCallBack != null) roomCallBack.onInit(ok);
            }
        });
    }

    public void join(final OnTaskRet ret) {
        if (param == null) {
            answer(ret, false, "not initialised");
            return;
        }
        final UserInfo user = new UserInfo();
        user.setId(param.getUserId());
        user.setName(param.getNickName());
        answer(ret, true, "");
        post(new Runnable() {
            @Override
            public void run() {
                self = user;
                if (roomCallBack != null) {
                    roomCallBack.onRoomJoin(0, user, false);
                    roomCallBack.onJoin(true);
                }
                if (chatCallBack != null) chatCallBack.onChatJoinConfirm(true);
                if (audioCallBack != null) audioCallBack.onAudioJoinConfirm(true);
                if (videoCallBack != null) videoCallBack.onVideoJoinConfirm(true);
                if (asCallBack != null) asCallBack.onAsJoinConfirm(true);
            }
        });
    }

    public void leave(boolean endRoom, OnTaskRet ret) {
        final boolean joined = self != null;
        self = null;
        answer(ret, true, "");
        if (joined) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (roomCallBack != null) roomCallBack.onRoomLeave(0);
                }
            });
        }
    }

    public void release(OnTaskRet ret) {
        self = null;
        param = null;
        answer(ret, true, "");
    }

    public List<UserInfo> getAllUsers() {
        List<UserInfo> users = new ArrayList<UserInfo>();
        if (self != null) users.add(self);
        return users;
    }

    public void roomHandup(final String extra, OnTaskRet ret) {
        final UserInfo user = self;
        answer(ret, user != null, "");
        if (user != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (roomCallBack != null) roomCallBack.onRoomHandup(user.getId(), extra);
                }
            });
        }
    }

    public void roomHanddown(boolean all, OnTaskRet ret) {
        final UserInfo user = self;
        answer(ret, user != null, "");
        if (user != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (roomCallBack != null) roomCallBack.onRoomHanddown(user.getId());
                }
            });
        }
    }

    public void audioCloseMic(OnTaskRet ret) {
        answer(ret, self != null, "");
        if (self != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (audioCallBack != null) audioCallBack.onAudioMicClosed();
                }
            });
        }
    }

    public void chatWithPublic(final String text, final String rich, OnTaskRet ret) {
        final UserInfo user = self;
        answer(ret, user != null, user != null ? "" : "not joined");
        if (user != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (chatCallBack != null) chatCallBack.onChatWithPublic(user, text, rich);
                }
            });
        }
    }

    public void displayVideo(long userId, OnTaskRet ret) {
        answer(ret, self != null, "");
    }

    public void unDisplayVideo(long userId, OnTaskRet ret) {
        answer(ret, self != null, "");
    }

    public void videoActive(long userId, boolean active, OnTaskRet ret) {
        answer(ret, self != null, "");
    }

    private void answer(final OnTaskRet ret, final boolean ok, final String desc) {
        if (ret == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                ret.onTaskRet(ok, 0, desc);
            }
        });
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
