/*
 * Builds a StepCounterSensorEventProducer from a config section, reading an optional intervalMs
 * that otherwise takes DEFAULT_INTERVAL. An explicit value must be positive, and the device's step
 * counter must be available, or the build throws instead of returning a producer. The interval
 * becomes a TimeIntervalHelper that the producer uses both to throttle events and to set the
 * sensor sampling period.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.UnableToBuildEventProducerException;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

public class StepCounterSensorEventBuilder implements IBuildSensorEventComponents {

    /**
     * Interval used when the config section has no intervalMs value.
     */
    public static final long DEFAULT_INTERVAL = TimeConstants.SECOND.numMs(10L);

    @Override
    public IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext context) {
        Long intervalValue = configSection.getLongValue("intervalMs");
        long intervalMs = DEFAULT_INTERVAL;
        if (intervalValue != null) {
            intervalMs = intervalValue;
            // A missing value keeps the default; an explicit 0 or negative value fails with a
            // RuntimeException.
            if (intervalMs <= 0) {
                throw new RuntimeException("intervalMs must be greater than zero");
            }
        }
        // Checked after the interval, so an invalid interval is reported even on a device without
        // the sensor.
        if (!context.getSensorHelper().getStepCounter().isAvailable()) {
            throw new UnableToBuildEventProducerException("Step Counter sensor is not supported by the device");
        }
        final TimeIntervalHelper intervalHelper = new TimeIntervalHelper(intervalMs);
        // Each build call gives the producer its own new SensorTimestampConverter.
        return new StepCounterSensorEventProducer(appContext, new SensorTimestampConverter(), intervalHelper);
    }
}
