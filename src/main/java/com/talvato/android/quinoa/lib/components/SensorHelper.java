/*
 * Wraps SensorManager so that event producers can fetch the device's default sensor of each kind
 * and start or stop listening on it. Every getter returns a new SensorWrapper. The register,
 * unregister, request and cancel methods check isAvailable() before calling SensorManager. As a
 * result, a sensor the device lacks, or a missing SensorManager, leads to false or no action
 * rather than an exception.
 */
package com.talvato.android.quinoa.lib.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.os.Handler;

/**
 * Looks up the device's default sensors and (un)registers listeners on them. A sensor the device
 * lacks is returned as an unavailable SensorWrapper, and listening on it does nothing.
 */
public class SensorHelper {

    /**
     * This can be null if the system service is not returned. getSensor allows for that by handing
     * back an unavailable wrapper.
     */
    public final SensorManager sensorManager;

    public SensorHelper(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Without a manager, the wrapper holds null, so isAvailable() is false and the availability
     * guards below never reach sensorManager.
     */
    private SensorWrapper getSensor(int type) {
        return new SensorWrapper(sensorManager == null ? null : sensorManager.getDefaultSensor(type));
    }

    public SensorWrapper getBarometer() {
        return getSensor(Sensor.TYPE_PRESSURE);
    }

    public SensorWrapper getGravity() {
        return getSensor(Sensor.TYPE_GRAVITY);
    }

    public SensorWrapper getGyroscope() {
        return getSensor(Sensor.TYPE_GYROSCOPE);
    }

    public SensorWrapper getLight() {
        return getSensor(Sensor.TYPE_LIGHT);
    }

    public SensorWrapper getProximity() {
        return getSensor(Sensor.TYPE_PROXIMITY);
    }

    public SensorWrapper getRotationVector() {
        return getSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public SensorWrapper getSignificantMotion() {
        return getSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    public SensorWrapper getStepCounter() {
        return getSensor(Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * @param rateUs sampling period in microseconds
     * @return whether the listener was registered
     */
    public boolean registerListener(SensorEventListener listener, SensorWrapper sensor, int rateUs, Handler handler) {
        // An unavailable sensor is reported as false, the same result SensorManager gives when
        // registration fails. The caller cannot tell the two cases apart.
        if (!sensor.isAvailable()) {
            return false;
        }
        return sensorManager.registerListener(listener, sensor.getSensor(), rateUs, handler);
    }

    /**
     * An unavailable sensor was never registered, so doing nothing here keeps unregistering
     * balanced with registerListener.
     */
    public void unregisterListener(SensorEventListener listener, SensorWrapper sensor) {
        if (sensor.isAvailable()) {
            sensorManager.unregisterListener(listener, sensor.getSensor());
        }
    }

    /**
     * @return whether the one-shot trigger was requested
     */
    public boolean requestTriggerSensor(TriggerEventListener listener, SensorWrapper sensor) {
        // One-shot trigger sensors, such as significant motion, go through this method rather than
        // registerListener.
        if (!sensor.isAvailable()) {
            return false;
        }
        return sensorManager.requestTriggerSensor(listener, sensor.getSensor());
    }

    public boolean cancelTriggerSensor(TriggerEventListener listener, SensorWrapper sensor) {
        if (!sensor.isAvailable()) {
            return false;
        }
        return sensorManager.cancelTriggerSensor(listener, sensor.getSensor());
    }

    /**
     * A sensor of the device, or none if the device lacks it.
     */
    public static class SensorWrapper {
        public final Sensor sensor;

        public SensorWrapper(Sensor sensor) {
            this.sensor = sensor;
        }

        public Sensor getSensor() {
            return sensor;
        }

        /**
         * Availability depends only on whether a Sensor was found, so null is the sole marker of a
         * missing sensor.
         */
        public boolean isAvailable() {
            return sensor != null;
        }

        @Override
        public String toString() {
            return "SensorWrapper{" +
                    "sensor=" + sensor +
                    '}';
        }
    }
}
