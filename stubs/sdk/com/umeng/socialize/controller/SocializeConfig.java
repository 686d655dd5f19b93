// Stand-in for the Umeng social share SDK 4.x/5.x (not served): the share configuration (listeners, toasts, registered sign-on handlers).
package com.umeng.socialize.controller;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    private static boolean anyHandler;

    public static void register(UMSsoHandler handler) {
        anyHandler = true;
    }

    public void cleanListeners() {
    }

    public void closeToast() {
    }

    /** No sign-on is ever under way here, so there is no handler to hand a result to. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
