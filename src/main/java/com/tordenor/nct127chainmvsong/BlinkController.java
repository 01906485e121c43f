package com.tordenor.nct127chainmvsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started. start() restarts the timing.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            task.run();
            // The next tick is queued after the task runs, so each gap is counted from the end of
            // a run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Any pending tick is removed first, so calling start twice never runs two chains. The
        // first run comes half a second after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
