package com.talvato.android.quinoa.lib.visit;

/**
 * Whether and how the sensor data of a visit is collected.
 */
public enum DataCollectionStatus {
    /**
     * Collected, and annotated with the visit's departure before it is uploaded.
     */
    COLLECT,
    /**
     * Collected and uploaded as it is; the departure is not waited for.
     */
    SKIP_ON_DEPARTURE,
    /**
     * Not collected.
     */
    SKIP
}
