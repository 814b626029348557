package com.talvato.android.quinoa.lib.components.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlQueryableComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.events.IHaveEventData;

import java.util.Date;

/**
 * Pull-based battery source. Nothing stays registered, so it always reports STARTED, and start and
 * stop do nothing.
 */
public class BatteryLevelQueryableComponent implements IControlQueryableComponentSourceEventProducers {
    public static final float ONE_HUNDRED_PERCENT = 100.0f;
    public AppContext appContext;

    public BatteryLevelQueryableComponent(AppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Gets the current battery level in percent (0 to 100) from the BATTERY_CHANGED intent
     * @param context the Quinoa context to use for registering the receiver
     * @return the current battery level in percent, or -1 if it is not known
     */
    private float getBatteryLevel(QuinoaContext context) {
        // Passing a null receiver returns the current sticky BATTERY_CHANGED intent without
        // registering anything, so there is nothing to unregister.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        float batteryLevel = -1;
        // no battery broadcast yet: the level is not known
        if (intent == null) {
            return batteryLevel;
        }
        int levelNum = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scaleNum = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Unlike the event producer, this reports percent: level 45 with scale 100 gives 45.0. If
        // either extra is missing, the result stays -1.
        if (levelNum != -1 && scaleNum != -1) {
            batteryLevel = (((float) levelNum / (float) scaleNum) * ONE_HUNDRED_PERCENT);
        }

        return batteryLevel;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Battery";
    }

    @Override
    public EventComponentStatuses getStatus() {
        return EventComponentStatuses.STARTED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.BATTERY;
    }

    @Override
    public IHaveEventData query(QuinoaContext context) {
        float batteryLevel = getBatteryLevel(context);
        return new BatteryLevelSensorEventData(new Date(), batteryLevel);
    }

    @Override
    public void start(QuinoaContext context) {
        // The level is read on each query, so there is nothing to start
    }

    @Override
    public void stop(QuinoaContext context) {
        // The level is read on each query, so there is nothing to stop
    }

    @Override
    public String toString() {
        return "BatteryLevelQueryableComponent{" +
                "appContext=" + appContext +
                '}';
    }
}
