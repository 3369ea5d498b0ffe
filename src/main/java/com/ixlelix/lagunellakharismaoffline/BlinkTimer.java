package com.ixlelix.lagunellakharismaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every intervalMillis while running is true. The owner posts
 * task to start it and removes it from handler to stop it.
 */
public class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    boolean running;
    long intervalMillis = 500;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    // running is re-checked after each tick, so clearing it ends the cycle after
                    // the current run even if task is never removed.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
