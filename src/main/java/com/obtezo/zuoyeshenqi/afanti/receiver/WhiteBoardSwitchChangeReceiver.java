package com.obtezo.zuoyeshenqi.afanti.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDetailActivity;

/**
 * White board switch change: asks the question detail screen to update its ui
 */
public class WhiteBoardSwitchChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The UI is updated only when the receiving context is a QuestionDetailActivity. Any other
        // context, including null, is ignored.
        if (context != null && (context instanceof QuestionDetailActivity)) {
            ((QuestionDetailActivity) context).updateOptionsVisibility();
        }
    }
}
