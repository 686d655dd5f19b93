/*
 * Gives subclasses a Handler, created in the constructor, that forwards each message to their
 * handleActivityMessage.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class ActionBarHandlerActivity extends BackActionBarActivity {
    public ActivityHandler handler;

    public ActionBarHandlerActivity() {
        handler = new ActivityHandler(this);
    }


    public abstract void handleActivityMessage(Message message);


    public static class ActivityHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a finished activity alive; once it
         * is collected, messages are dropped.
         */
        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The cast relies on the outer constructor passing this, an ActionBarHandlerActivity.
            ActionBarHandlerActivity activity = (ActionBarHandlerActivity) activityRef.get();
            if (activity != null) {
                activity.handleActivityMessage(msg);
            }
        }
    }
}
