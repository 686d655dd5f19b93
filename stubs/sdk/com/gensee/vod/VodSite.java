// Stand-in for the Gensee VOD site (vendor SDK, not served). No Gensee service here: init reports
// failure to its callback.
package com.gensee.vod;

import android.content.Context;

import com.gensee.taskret.OnTaskRet;

public class VodSite {
    public static void init(Context context, OnTaskRet callback) {
        if (callback != null) {
            callback.onTaskRet(false, -1, "gensee sdk not available");
        }
    }

    public static void release() {
    }
}
