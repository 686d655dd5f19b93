/*
 * Actions collect in one shared list guarded by its own lock. A batch is copied out and cleared
 * under the lock, then sent outside it, so the network call never blocks other loggers. The
 * actions are joined with commas into a single request.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects tracked user actions and sends them in batches to the event-tracking path
 * (WBNetWorkManager.trackEvent). The batch size comes from the student configuration
 * (event_tracking.count).
 */
public class ReportUploader {
    private static final String TAG = "ReportUploader";
    /**
     * Public and mutable, so the configured count can replace the default of 10; with 10, the
     * tenth log call sends all ten actions.
     */
    public static int uploadThreshold = 10;
    private static final List<String> pending = new ArrayList<>();

    /**
     * Queues the action; the queue is sent once it holds uploadThreshold actions.
     */
    public static void log(String action) {
        List<String> batch = null;
        synchronized (pending) {
            pending.add(action);
            if (pending.size() >= uploadThreshold) {
                batch = new ArrayList<>(pending);
                pending.clear();
            }
        }
        if (batch != null) {
            upload(batch);
        }
    }

    /**
     * Sends the action at once, with whatever is queued.
     */
    public static void report(String action) {
        List<String> batch;
        synchronized (pending) {
            pending.add(action);
            // Unlike log, this sends even when nothing else was queued, as a batch of one.
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        upload(batch);
    }

    private static void upload(List<String> actions) {
        WBNetWorkManager.getInstance().trackEvent(TextUtils.join(",", actions), "",
                new GenericVolleyListener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A failed batch is only logged; its actions were already cleared and are
                        // not queued again.
                        AppLog.error(TAG, "event upload failed: " + error);
                    }
                });
    }
}
