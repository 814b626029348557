/*
 * Decides whether a repeated action may run now, based on the monotonic time of the last call that
 * passed.
 */
package com.talvato.android.quinoa.lib.helpers;

import android.os.SystemClock;

/**
 * Throttles a repeating action: hasPassed() is true on its first call and then at most once per
 * interval.
 */
public class TimeIntervalHelper {

    public final long intervalInMillis;
    /**
     * -1 means no call has passed yet, so the first hasPassed returns true.
     */
    public long lastPassedTime = -1;

    public TimeIntervalHelper(long intervalInMillis) {
        this.intervalInMillis = intervalInMillis;
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public synchronized boolean hasPassed() {
        // elapsedRealtime counts deep sleep and ignores wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        // With an interval of 1000 and a last pass at 5000, a call at 5999 fails, and a call at
        // 6000 passes and stores 6000.
        if (lastPassedTime == -1 || now - lastPassedTime >= intervalInMillis) {
            lastPassedTime = now;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "TimeIntervalHelper{" +
                "intervalInMillis=" + intervalInMillis +
                ", lastPassedTime=" + lastPassedTime +
                '}';
    }
}
