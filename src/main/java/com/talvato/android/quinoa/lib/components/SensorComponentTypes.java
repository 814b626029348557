package com.talvato.android.quinoa.lib.components;

/**
 * The sources an event producer can read from.
 */
public enum SensorComponentTypes {
    ACTIVITY,
    BAROMETER,
    BATTERY,
    BATTERY_EVENT,
    GRAVITY,
    GYROSCOPE,
    LIGHT,
    PROXIMITY,
    ROTATION_VECTOR,
    SIGNIFICANT_MOTION,
    STEP_COUNTER
}
