// Stand-in for the Umeng social share SDK 4.x/5.x (not served): the share service. No share app is installed and no network share
// happens: every share reports onStart and then onComplete with a non-200 status (not shared).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
    /** The status reported for a share that did not happen (no client app). */
    public static final int NOT_SHARED = 40000;

    private final SocializeConfig config = new SocializeConfig();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseShareContent media;

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(BaseShareContent media) {
        this.media = media;
    }

    public void directShare(Activity activity, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        report(platform, listener);
    }

    public void postShare(Activity activity, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        report(platform, listener);
    }

    /**
     * onStart runs at once on the caller's thread and onComplete later on the main looper, always
     * with NOT_SHARED; the Umeng SDK instead opens the chosen platform's share flow.
     */
    private void report(final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
        if (listener == null) return;
        listener.onStart();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, NOT_SHARED, new SocializeEntity());
            }
        });
    }
}
