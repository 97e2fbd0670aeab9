/*
 * Repeats a task on a Handler. The wrapped runnable runs the task and then posts itself again
 * after delay, so one post starts a cycle that ends only when cancel removes the pending callback
 * and clears scheduled.
 */
package com.velsafen.sira.nabawiya;

import android.os.Handler;

/**
 * Runs a task after a delay and again after each delay until cancel is called. Callers post
 * {@link #runnable} themselves and set {@link #scheduled}, which keeps a second post from being
 * queued.
 */
public class DelayedRunnableHandler {

    /**
     * new Handler() binds to the Looper of the constructing thread, so the task runs on that
     * thread.
     */
    public final Handler handler = new Handler();
    public final long delay;
    public final Runnable runnable;
    public boolean scheduled;

    public DelayedRunnableHandler(final Runnable task) {
        // The default period is 500 milliseconds.
        this(task, 500L);
    }

    public DelayedRunnableHandler(final Runnable task, long delay) {
        this.delay = delay;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // reschedules itself, so the task repeats until cancelled
                handler.postDelayed(this, DelayedRunnableHandler.this.delay);
            }
        };
    }

    public final void cancel() {
        handler.removeCallbacks(runnable);
        scheduled = false;
    }
}
