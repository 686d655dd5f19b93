/*
 * One Runnable, posted on the main looper every stepMillis, does all the counting. paused and
 * cancelled are flags it checks on each run, so pausing keeps the chain alive without counting.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts ticks of stepMillis on the main thread from 0 up to size, reporting each tick, then
 * reports the end. While paused the count holds; cancel stops it without the end report.
 */
public class TickTimer {
    private final int size;
    private final int stepMillis;
    private final TickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int progress = 0;
    private boolean paused = false;
    private boolean cancelled = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // Example: with size 3 and a 1000 ms step, progress 1, 2 and 3 arrive about 1 s, 2 s
            // and 3 s after start, then onFinished comes right after the third and nothing more is
            // posted.
            if (!paused) {
                progress++;
                listener.onProgress(progress);
                if (progress >= size) {
                    listener.onFinished();
                    return;
                }
            }
            handler.postDelayed(this, stepMillis);
        }
    };

    public TickTimer(int size, int stepMillis, TickListener listener) {
        this.size = size;
        this.stepMillis = stepMillis;
        this.listener = listener;
    }

    /**
     * The first tick comes one step after start, not at once.
     */
    public void start() {
        handler.postDelayed(tick, stepMillis);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Cancelling is final: no method clears cancelled, so a later start only posts a tick that
     * returns at once.
     */
    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(tick);
    }
}
