/*
 * Bound Android service whose binder hands clients in the same process the service object itself.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class WhiteBoardService extends Service {

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public WhiteBoardService getService() {
            return WhiteBoardService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to restart the service after killing it and to deliver the last Intent
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
