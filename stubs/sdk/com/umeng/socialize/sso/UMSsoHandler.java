// Stand-in for the Umeng social share SDK 4.x/5.x (not served): single-sign-on handler base. No client app signs in here.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    public void addToSocialSDK() {
        com.umeng.socialize.controller.SocializeConfig.register(this);
    }
}
