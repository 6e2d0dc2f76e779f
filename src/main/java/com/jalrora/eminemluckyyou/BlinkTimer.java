/*
 * Calls a Runnable every 500 ms on the main looper by letting tick repost itself. The running flag
 * both blocks a second start() and ends the chain, and the first call comes one interval after
 * start(), not at once.
 */
package com.jalrora.eminemluckyyou;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while started. start() while running does
 * nothing.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // The queued tick is removed as well, so it does not simply wait to see the flag; a later
        // start() begins a fresh chain.
        handler.removeCallbacks(tick);
    }
}
