package com.obtezo.toptutor;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts each test from a state that no earlier test can leave behind. Robolectric drops the main
 * looper's messages when a test ends, but the app's singletons outlive the test: a request that was
 * still on its way (Volley's dispatchers) posts its answer afterwards, to screens of the test that
 * has ended, and their receivers stay registered with LocalBroadcastManager. Before the next test
 * gets its application, this waits for the dispatchers to finish that work, drops what it posted,
 * and starts a fresh LocalBroadcastManager.
 */
public class FreshTestStart implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        long deadline = System.currentTimeMillis() + 20000;
        while (dispatcherAtWork() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (Looper.getMainLooper() != null) {
            ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Whether a Volley dispatcher is handling a request rather than waiting for the next one. */
    private static boolean dispatcherAtWork() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ((thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher)
                    && thread.isAlive() && thread.getState() != Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }
}
