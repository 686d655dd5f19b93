/*
 * Runs as a Robolectric lifecycle plugin before each test's application is set up, keeping one
 * static reference to the previous test's window manager. Each call does the following in order:
 * closes the windows held from the previous call, stores the current window manager, waits up to
 * 20 s for Volley dispatchers to go idle, clears the paused main-looper queue, and nulls the
 * LocalBroadcastManager singleton. The queue is cleared only after the wait, so that anything a
 * finishing dispatcher posts is dropped along with the rest.
 */
package com.obtezo.toptutor;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts each test from a state that no earlier test can leave behind. Robolectric drops the main
 * looper's messages and forgets the windows when a test ends, but the app's singletons and threads
 * outlive the test: a request still on its way (Volley's dispatchers), an image still loading or a
 * screen's timer posts afterwards to screens of the test that has ended, whose windows would then lay
 * out again, and their receivers stay registered with LocalBroadcastManager. Before the next test
 * gets its application, this closes the earlier test's windows (as the system does for a process
 * that is gone), waits for the dispatchers to finish that work, drops what was posted, and starts a
 * fresh LocalBroadcastManager.
 */
public class FreshTestStart implements TestEnvironmentLifecyclePlugin {
    /** The window manager of the test that runs now; the next test closes its windows. */
    private static WindowManagerGlobal windows;

    @Override
    public void onSetupApplicationState() {
        // Null only on the first test, which has no earlier windows to close.
        if (windows != null) {
            // a traversal they had scheduled went with the dropped messages
            for (Object root : ReflectionHelpers.<List<Object>>getField(windows, "mRoots")) {
                ReflectionHelpers.setField(root, "mTraversalScheduled", false);
            }
            // The loop iterates over a copy because removeView takes each view out of mViews while
            // the loop is still walking it.
            for (View view : new ArrayList<View>(ReflectionHelpers.<List<View>>getField(windows, "mViews"))) {
                try {
                    // true asks for immediate removal, so the window is gone now rather than
                    // through a posted message that the queue reset below would drop.
                    windows.removeView(view, true);
                } catch (RuntimeException e) {
                    // a window that can't be closed cleanly is left as it is
                }
            }
        }
        // Stored only after the close loop, so the next call closes this test's windows and never
        // the ones just closed.
        windows = WindowManagerGlobal.getInstance();
        // A 20000 ms cap: if a dispatcher is still busy after that, setup carries on anyway.
        long deadline = System.currentTimeMillis() + 20000;
        while (dispatcherAtWork() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupted wait restores the interrupt flag and returns, which skips both
                // the queue reset and the broadcast-manager reset.
                return;
            }
        }
        if (Looper.getMainLooper() != null) {
            ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        }
        // With the static instance nulled, the next getInstance builds a fresh manager with no
        // registered receivers.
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
