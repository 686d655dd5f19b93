/*
 * Records activity resumes, pauses and named events as comma-separated lines of the form
 * "userId,activity,action,timeMillis" in a shared buffer, and hands that buffer to
 * AnalyticsUploader. A pause submits the buffer at once. A named event submits only once the
 * buffer holds more than BATCH_SIZE entries. The callback it passes empties the buffer on
 * STATE_CLEAR, after the uploader has copied the events into preferences. Nothing is recorded
 * while Preconditions.isMonkeyRunning returns true.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

public class AnalyticsTracker {

    private AnalyticsPrefs.FlushCallback listener;

    /**
     * Guarded by synchronizing on the list itself. The same list object is handed to the uploader,
     * which reads it in its STATE_CLEAR handling.
     */
    private final ArrayList<String> pendingEvents = new ArrayList<String>();

    /**
     * Compared with pauseCount in flushSessionIfIdle to tell whether any tracked activity is still
     * in the foreground.
     */
    private int resumeCount = 0;

    private int pauseCount = 0;

    private int previousPauseCount = 0;

    private int reportedPauseCount = 0;

    private AnalyticsTracker() {
        initialize();
    }

    static class InstanceHolder {

        static AnalyticsTracker instance = new AnalyticsTracker();
    }

    private void initialize() {
    }

    public static AnalyticsTracker getInstance() {
        return InstanceHolder.instance;
    }

    void onResume(AnalyticsNameProvider host) {
        if (Preconditions.isMonkeyRunning()) {
            return;
        }

        this.resumeCount++;

        String activityName = host.getAnalyticsName();
        String event = UserInfo.getInstance().getUserId() + "," + activityName + ",resume," + System.currentTimeMillis();
        Logger.logDebug("analytics", "onResume:" + event);
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
    }

    void onPause(AnalyticsNameProvider host) {
        if (Preconditions.isMonkeyRunning()) {
            return;
        }
        this.pauseCount++;
        String activityName = host.getAnalyticsName();
        String event = UserInfo.getInstance().getUserId() + "," + activityName + ",pause," + System.currentTimeMillis();
        Logger.logDebug("analytics", "onPause:" + event);

        synchronized (pendingEvents) {
            pendingEvents.add(event);
            // Submitted while the list lock is held, so the flush chain that may clear this list
            // runs with no other thread adding events.
            AnalyticsUploader.getInstance().submitEvents(pendingEvents, getListener());
        }
    }

    void onEvent(String name, AnalyticsNameProvider host) {
        if (Preconditions.isMonkeyRunning()) {
            return;
        }
        // The record is comma-separated, so commas in the name become spaces; for example "a,b"
        // becomes "a b".
        name = name.replaceAll(",", " ");

        String event;
        // With no host the activity field is empty, giving "uid,,name,time".
        if (host == null) {
            event = UserInfo.getInstance().getUserId() + "," + "," + name + "," + System.currentTimeMillis();
        } else {
            String activityName = host.getAnalyticsName();
            event = UserInfo.getInstance().getUserId() + "," + activityName + "," + name + "," + System.currentTimeMillis();
        }

        Logger.logDebug("analytics", "onEvent:" + event);

        synchronized (pendingEvents) {
            pendingEvents.add(event);
            // BATCH_SIZE is 5, so the sixth buffered event triggers submission.
            if (pendingEvents.size() > AnalyticsPrefs.FlushCallback.BATCH_SIZE) {
                AnalyticsUploader.getInstance().submitEvents(pendingEvents, getListener());
            }
        }
    }

    private AnalyticsPrefs.FlushCallback getListener() {
        if (listener == null) {
            // Created once and reused. Only STATE_CLEAR does anything: it empties the buffer after
            // the uploader has stored its contents.
            this.listener = new AnalyticsPrefs.FlushCallback() {

                @Override
                public void onFlush(int state) {
                    if (state == STATE_NORMAL) {
                        // nothing to do
                    } else if (state == STATE_CLEAR) {
                        synchronized (pendingEvents) {
                            pendingEvents.clear();
                        }
                    }
                }

                @Override
                public boolean isActive() {
                    return false;
                }

            };
        }

        return listener;
    }

    /**
     * Starts a session only when resumes equal pauses, no pause happened since the last call, and
     * this pause count has not been reported yet. Example: resume 3, pause 3, previous 3, reported
     * 2 starts a session and sets reported to 3; an identical second call does nothing.
     */
    void flushSessionIfIdle() {
        if (this.resumeCount == this.pauseCount && this.previousPauseCount == this.pauseCount && this.reportedPauseCount != this.pauseCount) {
            // nothing in the foreground and no new pause since the last check
            this.reportedPauseCount = this.pauseCount;
            EventTracker.startSession();
        }
        // Updated on every call so the next call can tell whether a pause happened in between.
        this.previousPauseCount = this.pauseCount;
    }

}
