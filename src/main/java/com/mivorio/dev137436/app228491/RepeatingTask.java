/*
 * Runs a task repeatedly on a Handler every intervalMillis (500 ms by default), from start until
 * stop.
 */
package com.mivorio.dev137436.app228491;

import android.os.Handler;

public final class RepeatingTask {
    Runnable task;
    Runnable tick;
    private boolean running;
    Handler handler;
    int intervalMillis = 500;

    public RepeatingTask(Runnable task) {
        this.task = task;
        tick = new Runnable() {
            @Override
            public void run() {
                // A null task ends the loop, because nothing is reposted.
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    // The repost comes after the task runs, so each interval counts from the end
                    // of the previous run.
                    handler.postDelayed(tick, intervalMillis);
                }
            }
        };
        handler = new Handler();
    }

    public void start() {
        // The guard keeps a second start from posting a parallel tick chain.
        if (!running) {
            handler.postDelayed(tick, intervalMillis);
            running = true;
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
