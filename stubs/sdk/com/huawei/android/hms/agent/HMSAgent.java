// Stand-in for Huawei HMS Agent (HMS 2.x sample source; not served). No Huawei services here:
// payment answers unpaid (a failure code), nothing else runs.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.hms.support.api.entity.pay.PayReq;

import unnamed.HuaweiPayCallback;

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
}
