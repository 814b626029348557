/*
 * getBuilder maps each SensorComponentTypes value to a builder. All but STEP_COUNTER are lambdas
 * implementing IBuildSensorEventComponents, called later with the config section, the AppContext
 * and the context. Config keys are read and sensor support is checked only when such a lambda
 * runs, not when getBuilder returns it, so an unsupported sensor fails at build time, while an
 * unknown type fails in getBuilder itself. Each lambda that checks a sensor also creates its own
 * SensorTimestampConverter, so converters are not shared between producers.
 */
package com.talvato.android.quinoa.lib.components;

import android.hardware.SensorManager;

import com.talvato.android.quinoa.lib.components.activity.ActivityEventProducer;
import com.talvato.android.quinoa.lib.components.barometer.BarometerSensorEventProducer;
import com.talvato.android.quinoa.lib.components.battery.BatteryEventProducer;
import com.talvato.android.quinoa.lib.components.gravity.GravityHighFrequencySensorEventProducer;
import com.talvato.android.quinoa.lib.components.gyroscope.GyroscopeHighFrequencySensorEventProducer;
import com.talvato.android.quinoa.lib.components.light.LightSensorEventProducer;
import com.talvato.android.quinoa.lib.components.proximity.ProximitySensorEventProducer;
import com.talvato.android.quinoa.lib.components.rotationvector.RotationVectorHighFrequencySensorEventProducer;
import com.talvato.android.quinoa.lib.components.significantmotion.SignificantMotionSensorEventProducer;
import com.talvato.android.quinoa.lib.components.stepcounter.StepCounterSensorEventBuilder;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;
import com.talvato.android.quinoa.lib.playservices.activity.ActivityClientHandlerV3;

/**
 * Gives the builder of each producer type. Builders read from the producer's config section
 * "intervalMs" (the least time between recorded events, or the activity detection interval;
 * default 10 s, none for the high-frequency sensors) and "rateUs" (the sensor sampling period;
 * default SENSOR_DELAY_NORMAL, SENSOR_DELAY_GAME for the high-frequency sensors), and fail with
 * UnableToBuildEventProducerException when the device lacks the sensor. BATTERY is queried, not
 * built.
 */
public class BuilderFactory {

    public static final String INTERVAL_MS_KEY = "intervalMs";
    public static final String RATE_US_KEY = "rateUs";

    public IBuildSensorEventComponents getBuilder(SensorComponentTypes type) {
        // Switching on a null type throws NullPointerException before any case is chosen.
        switch (type) {
            case ACTIVITY:
                // ACTIVITY checks no sensor and passes the interval as the activity detection
                // interval, with the same default constant the step counter builder uses.
                return (section, appContext, context) -> new ActivityEventProducer(context, appContext, ActivityClientHandlerV3.getInstance(),
                        getIntervalMs(section, StepCounterSensorEventBuilder.DEFAULT_INTERVAL), ActivityEventProducer.ACTION_SENSOR_PULLING);
            case BAROMETER:
                return (section, appContext, context) -> {
                    // The check runs before construction, so an unsupported device throws before
                    // any producer exists.
                    requireAvailable(context.getSensorHelper().getBarometer(), type);
                    return new BarometerSensorEventProducer(appContext, getRateUs(section, SensorManager.SENSOR_DELAY_NORMAL),
                            new SensorTimestampConverter(), new TimeIntervalHelper(getIntervalMs(section, StepCounterSensorEventBuilder.DEFAULT_INTERVAL)));
                };
            case BATTERY_EVENT:
                // Battery needs neither a sensor check nor config; the section is ignored.
                return (section, appContext, context) -> new BatteryEventProducer(appContext);
            case GRAVITY:
                return (section, appContext, context) -> {
                    requireAvailable(context.getSensorHelper().getGravity(), type);
                    // With no intervalMs, gravity gets an interval helper built with 0 rather than
                    // the shared default.
                    return new GravityHighFrequencySensorEventProducer(appContext, getRateUs(section, SensorManager.SENSOR_DELAY_GAME),
                            new SensorTimestampConverter(), new TimeIntervalHelper(getIntervalMs(section, 0)));
                };
            case GYROSCOPE:
                return (section, appContext, context) -> {
                    requireAvailable(context.getSensorHelper().getGyroscope(), type);
                    // Gyroscope gets no interval helper, so an intervalMs in its section has no
                    // effect; only rateUs is read.
                    return new GyroscopeHighFrequencySensorEventProducer(appContext, getRateUs(section, SensorManager.SENSOR_DELAY_GAME),
                            new SensorTimestampConverter());
                };
            case LIGHT:
                return (section, appContext, context) -> {
                    requireAvailable(context.getSensorHelper().getLight(), type);
                    return new LightSensorEventProducer(appContext, getRateUs(section, SensorManager.SENSOR_DELAY_NORMAL),
                            new SensorTimestampConverter(), new TimeIntervalHelper(getIntervalMs(section, StepCounterSensorEventBuilder.DEFAULT_INTERVAL)));
                };
            case PROXIMITY:
                return (section, appContext, context) -> {
                    requireAvailable(context.getSensorHelper().getProximity(), type);
                    return new ProximitySensorEventProducer(appContext, getRateUs(section, SensorManager.SENSOR_DELAY_NORMAL),
                            new SensorTimestampConverter(), new TimeIntervalHelper(getIntervalMs(section, StepCounterSensorEventBuilder.DEFAULT_INTERVAL)));
                };
            case ROTATION_VECTOR:
                return (section, appContext, context) -> {
                    requireAvailable(context.getSensorHelper().getRotationVector(), type);
                    // Rotation vector also falls back to 0 ms, like gravity.
                    return new RotationVectorHighFrequencySensorEventProducer(appContext, getRateUs(section, SensorManager.SENSOR_DELAY_GAME),
                            new SensorTimestampConverter(), new TimeIntervalHelper(getIntervalMs(section, 0)));
                };
            case SIGNIFICANT_MOTION:
                return (section, appContext, context) -> {
                    requireAvailable(context.getSensorHelper().getSignificantMotion(), type);
                    // Reads neither config key; the producer receives the sensor helper itself.
                    return new SignificantMotionSensorEventProducer(context.getSensorHelper(), appContext, new SensorTimestampConverter());
                };
            case STEP_COUNTER:
                // A separate builder class, so its config handling lives in that class rather than
                // here.
                return new StepCounterSensorEventBuilder();
            default:
                // Reached by a type with no case; this throws from getBuilder, before any build
                // call.
                throw new UnableToBuildEventProducerException("No builder for " + type);
        }
    }

    private static void requireAvailable(SensorHelper.SensorWrapper sensor, SensorComponentTypes type) {
        // The exception text starts with the type's string form.
        if (!sensor.isAvailable()) {
            throw new UnableToBuildEventProducerException(type + " sensor is not supported by the device");
        }
    }

    private static long getIntervalMs(ConfigSection section, long defaultValue) {
        // An absent key gives null and therefore the default; otherwise the boxed value is
        // unboxed. Example: intervalMs 5000 gives 5000 ms, and no key gives the caller's default.
        Long value = section.getLongValue(INTERVAL_MS_KEY);
        return value != null ? value : defaultValue;
    }

    private static int getRateUs(ConfigSection section, int defaultValue) {
        // Same lookup for rateUs: a configured integer replaces the SensorManager delay constant
        // the caller passes as its default.
        Integer value = section.getIntegerValue(RATE_US_KEY);
        return value != null ? value : defaultValue;
    }
}
