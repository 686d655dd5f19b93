// Stand-in for the Baidu location client (vendor SDK, not served). No location service here: it
// starts and stops, but a request never delivers a fix.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Only returns 0 or 1 and never calls the listeners, unlike the Baidu SDK, which delivers a
     * fix to them.
     */
    public int requestLocation() {
        return started ? 0 : 1;
    }
}
