/*
 * Gives subclass activities a Handler whose messages are passed to the abstract onMessage method.
 * The handler holds the activity only through a weak reference, so a message that arrives after
 * the activity has been collected is dropped instead of delivered.
 */
package com.obtezo.zuoyeshenqi.afanti.activity.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;

import java.lang.ref.WeakReference;

public abstract  class BackActionBarHandlerActivity extends BackActionBarActivity {
    public ActivityHandler messageHandler = new ActivityHandler(this);
    public static class ActivityHandler extends Handler{
        private WeakReference<Activity> activityRef;
        public ActivityHandler(Activity activity){
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // The cast holds because the field initializer constructs the handler with this, which
            // is always a BackActionBarHandlerActivity.
            BackActionBarHandlerActivity backActionBarHandlerActivity = (BackActionBarHandlerActivity) activityRef.get();
            if(backActionBarHandlerActivity!=null){
                backActionBarHandlerActivity.onMessage(msg);
            }
        }
    }
    public abstract void onMessage(Message msg);

}
