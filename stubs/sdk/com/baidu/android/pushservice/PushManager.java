// Stand-in for the Baidu push service (vendor SDK, not served). No push service here: startWork
// registers nothing, so no bind callback ever arrives.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    /**
     * In the Baidu SDK this call starts the push service and binds the app under apiKey.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
