/*
 * Snapshot of a single sensor reading: a copy of its values, its accuracy and its timestamp in
 * milliseconds. It is built by createSensorEventWrapper while the listener still holds the event.
 */
package com.talvato.android.quinoa.lib.components;

import android.hardware.SensorEvent;

import java.util.Arrays;

/**
 * A copy of one sensor reading. Android reuses SensorEvent objects, so the values are copied out
 * before the listener returns.
 */
public class SensorEventWrapper {

    public final float[] values;
    public final int accuracy;
    public final long sensorTimeInMillis;

    public SensorEventWrapper(float[] values, int accuracy, long sensorTimeInMillis) {
        this.values = values;
        this.accuracy = accuracy;
        this.sensorTimeInMillis = sensorTimeInMillis;
    }

    /**
     * The values array is cloned because the event may be reused after the listener returns. The
     * timestamp is converted by truncation, so 1,500,999,999 ns becomes 1500 ms.
     */
    public static SensorEventWrapper createSensorEventWrapper(SensorEvent event, SensorTimestampConverter timestampConverter) {
        return new SensorEventWrapper(event.values.clone(), event.accuracy,
                timestampConverter.convertNanosTimestampToMillis(event.timestamp));
    }

    /**
     * This returns the stored array itself, so a caller that changes it changes this wrapper.
     */
    public float[] getValues() {
        return values;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long getSensorTimeInMillis() {
        return sensorTimeInMillis;
    }

    @Override
    public String toString() {
        return "SensorEventWrapper{" +
                "values=" + Arrays.toString(values) +
                ", accuracy=" + accuracy +
                ", sensorTimeInMillis=" + sensorTimeInMillis +
                '}';
    }
}
