// Stand-in for Huawei HMS Agent (HMS 2.x sample source; not served). No Huawei services here:
// payment answers unpaid (a failure code), nothing else runs.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.hwid.SignOutResult;

import unnamed.ConnectCallback;
import unnamed.HuaweiPayCallback;

public final class HMSAgent {
    /** HMS result code: the HMS core service is missing on this device. */
    public static final int RESULT_NO_HMS = -1005;

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        // Always false, so callers see a failed setup; the library returns true once set up.
        return false;
    }

    public static void destroy() {
    }

    public static void checkUpdate(Activity activity) {
    }

    /** HMS is never there: the callback gets the "no HMS" code. */
    public static void connect(Activity activity, ConnectCallback callback) {
        // The callback runs at once on the caller's thread, before connect returns; the library
        // reports later, after its connection attempt.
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

    /** Huawei id sign-in result: return code (0 = success) and the signed-in account. */
    public interface SignInHandler {
        void onResult(int rtnCode, SignInHuaweiId signInHuaweiId);
    }

    /** Huawei id sign-out result: return code (0 = success) and the sign-out result. */
    public interface SignOutHandler {
        void onResult(int rtnCode, SignOutResult signOutResult);
    }

    /** Huawei id sign-in: never signed in here; the handler gets the "no HMS" code and no account. */
    public static void signIn(boolean forceSignIn, SignInHandler handler) {
        if (handler != null) {
            handler.onResult(RESULT_NO_HMS, null);
        }
    }

    /** Huawei id sign-out: the handler gets the "no HMS" code and no result. */
    public static void signOut(SignOutHandler handler) {
        if (handler != null) {
            handler.onResult(RESULT_NO_HMS, null);
        }
    }
}
