// Stand-in for the Umeng social share SDK 4.x/5.x (not served): the QQ / QZone handler (needs the QQ app, which is never there).
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
    }
}
