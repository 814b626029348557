/*
 * Starts the configured visit sensors and keeps them running until stop. start first calls stop to
 * end anything a previous start left running. It then builds, starts and collects each listed
 * producer in the shared producers list, and arms the pulling controller for the configured
 * duration. stop cancels the controller, stops every collected producer and empties the list.
 */
package com.talvato.android.quinoa.lib.visit.sensorpulling;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.BuilderFactory;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.components.battery.BatteryLevelQueryableComponent;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigSection;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.visit.JobSchedulerSensorPullingController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the sensors of a visit for the SENSOR_PULL_INTERVAL "interval" (seconds, default 300). The
 * VISIT_SENSOR_DATA section lists them under "sensors", each an entry with its "type" (a
 * SensorComponentTypes name) and its settings, e.g. {"type": "LIGHT", "intervalMs": 10000}. The
 * BATTERY level is read once, when pulling starts.
 */
public class SensorPullingManager {

    public static final Tracer TRACER = new Tracer(SensorPullingManager.class.getSimpleName());
    public static final String SENSORS_KEY = "sensors";
    public static final String TYPE_KEY = "type";
    /**
     * This value is in seconds and is converted to milliseconds only when the controller is armed.
     */
    public static final long DEFAULT_PULL_DURATION_S = 300L;

    public final BuilderFactory builderFactory;
    public final ConfigProvider configProvider;
    public final JobSchedulerSensorPullingController sensorPullingController;
    /**
     * This holds only the producers started by the latest start. The battery reading is never
     * added, because it is not a running producer.
     */
    public final List<IControlComponentSourceEventProducers> producers = new ArrayList<>();

    public SensorPullingManager(BuilderFactory builderFactory, ConfigProvider configProvider,
                                JobSchedulerSensorPullingController sensorPullingController) {
        this.builderFactory = builderFactory;
        this.configProvider = configProvider;
        this.sensorPullingController = sensorPullingController;
    }

    /**
     * Starts the listed sensors, recording to the callback. A sensor that cannot be built, e.g. one
     * the device lacks, is left out.
     *
     * @return whether any sensor runs; if so, the controller's finish callback ends the pulling
     */
    public boolean start(QuinoaContext quinoaContext, AppContext appContext, SensorConfigSettings sensorConfigSettings, IRecordEventData callback) {
        // Stopping first means calling start twice does not leave the earlier producers running or
        // keep them in the list.
        stop(quinoaContext);
        // A missing sections map and a missing VISIT_SENSOR_DATA entry both end in a false return.
        DataCollectionConfigSection section = sensorConfigSettings.getDataCollectionSections() == null ? null
                : sensorConfigSettings.getDataCollectionSections().get(DataCollectionConfigType.VISIT_SENSOR_DATA.name());
        List<ConfigSection> sensorSections = section == null ? null : section.getConfigSections(SENSORS_KEY);
        // An empty list is not null: it passes this check, starts nothing and returns false at the
        // isEmpty check below.
        if (sensorSections == null) {
            TRACER.trace("No sensors configured");
            return false;
        }
        for (ConfigSection sensorSection : sensorSections) {
            String typeName = sensorSection.getStringValue(TYPE_KEY);
            // The catch covers an unknown type name, where valueOf throws
            // IllegalArgumentException, and a missing one, where it throws NullPointerException.
            // It also covers builder or start failures, so one bad entry leaves out only that
            // sensor.
            try {
                SensorComponentTypes type = SensorComponentTypes.valueOf(typeName);
                // The battery is queried once and recorded at once, without being kept. A list
                // holding only BATTERY records one reading and still returns false.
                if (type == SensorComponentTypes.BATTERY) {
                    BatteryLevelQueryableComponent battery = new BatteryLevelQueryableComponent(appContext);
                    callback.onEventOccured(battery, battery.query(quinoaContext));
                    continue;
                }
                IControlComponentSourceEventProducers producer = builderFactory.getBuilder(type).build(sensorSection, appContext, quinoaContext);
                producer.addCallback(callback);
                producer.start(quinoaContext);
                producers.add(producer);
            } catch (RuntimeException e) {
                TRACER.traceWarning("Sensor " + typeName + " left out: " + e);
            }
        }
        if (producers.isEmpty()) {
            return false;
        }
        // The duration comes from the general config under "interval" and falls back to 300
        // seconds. For example, a value of 120 arms the controller for 120 seconds, converted to
        // milliseconds.
        long durationS = configProvider.getGeneralConfigValue(sensorConfigSettings, GeneralConfigType.SENSOR_PULL_INTERVAL,
                "interval", Long.valueOf(DEFAULT_PULL_DURATION_S)).longValue();
        sensorPullingController.start(TimeConstants.SECOND.numMs(durationS));
        return true;
    }

    public void stop(QuinoaContext quinoaContext) {
        // Clearing the list after stopping makes a second stop call, or the one at the top of
        // start, stop no producer twice.
        sensorPullingController.cancel();
        for (IControlComponentSourceEventProducers producer : producers) {
            producer.stop(quinoaContext);
        }
        producers.clear();
    }
}
