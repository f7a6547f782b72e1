package com.RalteZa.suarajangkrikmp3;

import android.os.Handler;

/**
 * Runs the given action every interval milliseconds while running is set. The caller posts
 * runnable once and sets running; clearing running and removing the callbacks stops it.
 */
public final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500;
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
