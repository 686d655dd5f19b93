// Stand-in for the Gensee room configuration fetch (vendor SDK, not served). There is no Gensee
// site: the parameters are checked here and, when complete, handed back as the init token for
// RtSdk.initWithParam; callbacks come on the main thread like the SDK's posted callbacks.
package com.gensee.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.gensee.room.RtSdk;

public class RtComp {
    public interface Callback {
        void onInited(String param);

        void onErr(int error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    public RtComp(Context context, Callback callback) {
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void initWithGensee(final InitParam param) {
        final int error;
        if (param == null) {
            error = -107;
        } else if (TextUtils.isEmpty(param.getDomain())) {
            error = -100;
        } else if (param.getServiceType() != ServiceType.TRAINING) {
            error = -106;
        } else if (TextUtils.isEmpty(param.getNumber()) && TextUtils.isEmpty(param.getLiveId())) {
            error = 0;
        } else {
            error = 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Callback cb = callback;
                if (cb == null) {
                    return;
                }
                if (error == 1) {
                    cb.onInited(RtSdk.register(param));
                } else {
                    cb.onErr(error);
                }
            }
        });
    }
}
