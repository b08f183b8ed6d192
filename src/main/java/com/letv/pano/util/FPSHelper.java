/*
 * Samples frame rate in batches: one call per frame, and only every interval-th call divides the
 * frames counted by the time elapsed, then restarts both the count and the clock.
 */
package com.letv.pano.util;

import android.os.SystemClock;

/**
 * Counts frames. Every interval-th call of testFPS returns the frames per second measured since
 * the previous report (or since construction); the calls between return 0.
 */
public class FPSHelper {
    private final int interval;
    private int count;
    private long startTime = SystemClock.elapsedRealtime();

    public FPSHelper(int interval) {
        this.interval = interval;
    }

    public float testFPS() {
        // count is raised before the check, so an interval of 1 or less reports on every call.
        if (++count < interval) {
            return 0;
        }
        long now = SystemClock.elapsedRealtime();
        // The 1 ms floor keeps two reports in the same millisecond from dividing by zero. For
        // example, 30 calls over 500 ms give 30 * 1000 / 500 = 60.
        float fps = count * 1000f / Math.max(1, now - startTime);
        count = 0;
        startTime = now;
        return fps;
    }
}
