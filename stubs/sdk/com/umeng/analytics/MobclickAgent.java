// Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK (its common module is
// not served on Maven Central): counting events does nothing here.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
    }
}
