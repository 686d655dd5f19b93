package unnamed;

// A simple guard to ensure a task runs only once
// and it support continuation.
public abstract class RunOnceTask implements Runnable {
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_RUNNING = 1;
    private static final byte STATE_DONE = 2;

    private Runnable callback;
    private byte state = STATE_IDLE;

    // Start the runnable with a null callback.
    public void start() {
        this.execute(null);
    }

    // Run the task if and only if it is idle.
    // run() will be only called once, however finish()
    // could be called anywhere, staring the commit
    // phase.
    public void execute(Runnable callback) {
        // A null callback keeps the one already set, so start() does not discard a callback given
        // through setCallback().
        if (callback != null) {
            this.callback = callback;
        }
        // A call while running is ignored. A call after finish() runs the callback again without
        // calling run() a second time.
        switch (state) {
            case STATE_IDLE:
                state = STATE_RUNNING;
                run();
                break;
            case STATE_RUNNING:
                break;
            case STATE_DONE:
                finish();
        }
    }

    // Reset the task. Be resolutely sure to carefully handle
    // this call since it might gets run even before the
    // previous task gets executed.
    public void reset() {
        // Only the state is cleared and the callback is kept, so the next execute() calls run()
        // again.
        state = STATE_IDLE;
    }

    // Enter in committing state, execute resume
    // and mark the task as done.
    public void finish() {
        if (this.callback != null) {
            this.callback.run();
        }
        // The state changes after the callback returns. An execute() made from inside the callback
        // still sees RUNNING and does nothing.
        state = STATE_DONE;
    }

    // A callback executed by finish()
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
