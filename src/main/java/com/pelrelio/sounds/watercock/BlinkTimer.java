/*
 * Repeats a caller's runnable on the main looper every 500 ms while the running flag is set; stop
 * clears the flag and drops any pending post.
 */
package com.pelrelio.sounds.watercock;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running is set.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    // Reposts itself, so the chain goes on until running turns false.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
