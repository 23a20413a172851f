/*
 * Runs a toggle on the main thread every 500 ms. start drops any pending run and posts repeat at
 * once. repeat reposts itself after each toggle until stop removes it. Calling start twice never
 * doubles the blink rate.
 */
package com.bribera.nadadering.arenaofvalor;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle every half second between start and stop, to blink a view. */
class VisibilityBlinker {
    private static final int INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    VisibilityBlinker(Runnable toggle) {
        this.toggle = toggle;
    }

    void start() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
