// Stand-in for the Gensee VOD site (vendor SDK, not served). No Gensee service here: init reports
// failure to its callback, and a recorded class is never found (error 15, "no such VOD").
package com.gensee.vod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.entity.VodObject;
import com.gensee.taskret.OnTaskRet;

import java.util.List;

public class VodSite {
    public interface OnVodListener {
        void onChat(List<ChatMsg> list);
        void onChatHistory(String vodId, List<ChatMsg> list, int page, boolean more);
        void onQaHistory(String vodId, List<QAMsg> list, int page, boolean more);
        void onVodDetail(VodObject vodObject);
        void onVodErr(int errCode);
        void onVodObject(String vodId);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnVodListener listener;

    public VodSite(Context context) {
    }

    public static void init(Context context, OnTaskRet callback) {
        if (callback != null) {
            callback.onTaskRet(false, -1, "gensee sdk not available");
        }
    }

    public static void release() {
    }

    public void setVodListener(OnVodListener listener) {
        this.listener = listener;
    }

    public void getVodObject(InitParam param) {
        final int err = param == null ? -107 : 15;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onVodErr(err);
            }
        });
    }

    public void getChatHistory(String vodId, int page) {
        // Reached only after onVodObject, which this stand-in never reports.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onVodErr(-201);
            }
        });
    }
}
