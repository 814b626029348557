package com.talvato.android.quinoa.lib.components;

import java.util.concurrent.TimeUnit;

/**
 * Converts sensor event timestamps, which are in nanoseconds, to milliseconds.
 */
public class SensorTimestampConverter {

    public long convertNanosTimestampToMillis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }
}
