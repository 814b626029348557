// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location).
// The fused location provider needs the Play services app, which these machines lack, so the
// whole location package is replaced; this class carries what the SDK sets on a request
// (create, interval, fastest interval, expiration, priority) for
// FusedLocationProviderClient to apply to Android's LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private static final long DEFAULT_INTERVAL_MS = 60L * 60L * 1000L;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long intervalMs = DEFAULT_INTERVAL_MS;
    private long fastestIntervalMs = DEFAULT_INTERVAL_MS / 6;
    private boolean fastestIntervalSet = false;
    private long expirationDurationMs = Long.MAX_VALUE;

    private LocationRequest() {
    }

    /** A request with slow, balanced defaults, to be tuned by the setters. */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("interval must not be negative: " + millis);
        }
        intervalMs = millis;
        // Until the caller picks a fastest interval, it follows the interval.
        if (!fastestIntervalSet) {
            fastestIntervalMs = millis / 6;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("fastest interval must not be negative: " + millis);
        }
        fastestIntervalMs = millis;
        fastestIntervalSet = true;
        return this;
    }

    /** Updates stop by themselves this long after the request is registered. */
    public LocationRequest setExpirationDuration(long millis) {
        if (millis <= 0) {
            throw new IllegalArgumentException("expiration duration must be positive: " + millis);
        }
        expirationDurationMs = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("unknown priority: " + priority);
        }
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return intervalMs;
    }

    public long getFastestInterval() {
        // A fastest interval above the interval would never be reached.
        return Math.min(fastestIntervalMs, intervalMs);
    }

    public long getExpirationDuration() {
        return expirationDurationMs;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + priority
                + ", interval=" + intervalMs + "ms"
                + ", fastest=" + getFastestInterval() + "ms"
                + (expirationDurationMs == Long.MAX_VALUE ? "" : ", expiresIn=" + expirationDurationMs + "ms")
                + "]";
    }
}
