// Stand-in for Huawei HMS Agent (HMS 2.x sample source; not served). No Huawei services here:
// payment answers unpaid (a failure code), nothing else runs.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.hms.support.api.entity.pay.PayReq;

import unnamed.ConnectCallback;
import unnamed.HuaweiPayCallback;
import unnamed.vk;
import unnamed.vl;

public final class HMSAgent {
    /** HMS result code: the HMS core service is missing on this device. */
    public static final int RESULT_NO_HMS = -1005;

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        return false;
    }

    public static void destroy() {
    }

    public static void checkUpdate(Activity activity) {
    }

    /** HMS is never there: the callback gets the "no HMS" code. */
    public static void connect(Activity activity, ConnectCallback callback) {
        if (callback != null) {
            callback.onConnect(RESULT_NO_HMS);
        }
    }

    public static final class Pay {
        private Pay() {
        }

        /** Always unpaid: the callback gets the "no HMS" failure and no result. */
        public static void pay(PayReq request, HuaweiPayCallback callback) {
            if (callback != null) {
                callback.onResult(RESULT_NO_HMS, null);
            }
        }
    }

    /** Huawei id sign-in: never signed in here; sign-in gets the "no HMS" code and no account. */
    public static final class c {
        private c() {
        }

        public static void a(boolean forceSignIn, vk handler) {
            if (handler != null) {
                handler.a(RESULT_NO_HMS, null);
            }
        }

        public static void a(vl handler) {
            if (handler != null) {
                handler.a(RESULT_NO_HMS, null);
            }
        }
    }
}
