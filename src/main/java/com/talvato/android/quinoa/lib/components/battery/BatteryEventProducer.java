/*
 * Turns Android power and battery broadcasts into BatterySensorEventData objects and hands each
 * one to every registered IRecordEventData callback. start registers an inner receiver for five
 * power and battery actions, and stop unregisters it. The isStarted flag makes repeated calls to
 * either method do nothing and also drives getStatus. For each delivered intent the receiver
 * computes the battery level once, then runs the action, status and plug checks in that order, so
 * one intent can yield several events that share the same level.
 */
package com.talvato.android.quinoa.lib.components.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talvato.android.quinoa.lib.BaseReceiver;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Responsible for producing battery events (low, okay, charging status, plugged in, etc.) and running them by any callbacks
 */
public class BatteryEventProducer implements IControlComponentSourceEventProducers {
    public static final Tracer TRACER = new Tracer("BatteryEventProducer");
    /**
     * Sentinel reported as the level when an intent carries no positive scale extra.
     */
    public static final float UNKNOWN_BATTERY_LEVEL = -1f;

    /**
     * Callbacks are notified in the order they were added. ArrayList allows duplicates, so a
     * callback added twice receives every event twice, and removeCallback drops only its first
     * occurrence.
     */
    public final List<IRecordEventData> callbacks = new ArrayList<IRecordEventData>();

    public AppContext appContext;

    /**
     * Replaced on every start; stop unregisters whichever instance the last start created.
     */
    public BatteryChangedReceiver batteryChangedReceiver;
    public boolean isStarted = false;

    public BatteryEventProducer(AppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Registers the battery changed receiver to be notified on relevant intents
     * @param context the Quinoa context to use for the registration
     */
    private void registerBatteryChangedReceiver(QuinoaContext context) {
        // All five actions go to the same receiver, which decides what to emit from the intent's
        // action and extras.
        IntentFilter batteryIntentFilter = new IntentFilter();
        batteryIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_OKAY);

        batteryChangedReceiver = new BatteryChangedReceiver();
        context.registerReceiver(batteryChangedReceiver, batteryIntentFilter);
    }

    /**
     * Submits the battery event to all callbacks
     * @param batteryEventType the type of battery event to submit
     * @param batteryLevel the current battery level as a proportion
     */
    private void submitBatteryEventItem(BatteryEventType batteryEventType, float batteryLevel) {
        // One data object is shared by all callbacks for this submission. Each submission takes
        // its own timestamp, so events emitted from one intent may carry different times.
        BatterySensorEventData batteryEvent = new BatterySensorEventData(new Date(), batteryEventType, batteryLevel);
        for (IRecordEventData callback : callbacks) {
            callback.onEventOccured(this, batteryEvent);
        }
    }

    @Override
    public void addCallback(IRecordEventData recordEventCallback) {
        callbacks.add(recordEventCallback);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    /**
     * Gets the battery level from an intent
     * @param intent the intent to use the battery level from
     * @return the current battery level as given by the intent, a value from 0 to 1 inclusive,
     *         or UNKNOWN_BATTERY_LEVEL if the scale is missing
     */
    public float getLevelFromIntent(Intent intent) {
        // battery level
        int levelNum = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scaleNum = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Division only happens for a positive scale, which avoids a zero or missing scale. For
        // example, level 45 and scale 100 give 0.45, while a missing scale (-1) leaves the -1
        // sentinel.
        float batteryLevel = UNKNOWN_BATTERY_LEVEL;
        if (scaleNum > 0) {
            batteryLevel = (float) levelNum / (float) scaleNum;
        }

        return batteryLevel;
    }

    @Override
    public String getName() {
        return "Battery Events";
    }

    @Override
    public EventComponentStatuses getStatus() {
        if (isStarted) {
            return EventComponentStatuses.STARTED;
        } else {
            return EventComponentStatuses.STOPPED;
        }
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.BATTERY_EVENT;
    }

    @Override
    public void removeCallback(IRecordEventData recordEventCallback) {
        callbacks.remove(recordEventCallback);
    }

    @Override
    public void start(QuinoaContext context) {
        // Keeps the receiver from being registered twice; a second start without a stop returns
        // here.
        if (isStarted) {
            return;
        }

        TRACER.trace("start");
        isStarted = true;
        registerBatteryChangedReceiver(context);
    }

    @Override
    public void stop(QuinoaContext context) {
        // Without this guard, a stop before any start would pass a null or already unregistered
        // receiver to unregisterReceiver.
        if (!isStarted) {
            return;
        }

        TRACER.trace("stop");
        isStarted = false;
        context.unregisterReceiver(batteryChangedReceiver);
    }

    @Override
    public String toString() {
        return "BatteryEventProducer{" +
                "appContext=" + appContext +
                ", callbacks=" + callbacks +
                ", batteryChangedReceiver=" + batteryChangedReceiver +
                ", isStarted=" + isStarted +
                '}';
    }

    public class BatteryChangedReceiver extends BaseReceiver {
        public BatteryChangedReceiver() {
            super("BatteryChangedReceiver");
        }

        @Override
        public void receive(Context context, Intent intent) {
            // An exception while processing one intent is traced instead of leaving the receiver,
            // and the steps after the failing one are skipped for that intent. For example, a null
            // action makes the string switch throw before status and plug are checked.
            try {
                processIntent(intent);
            }
            catch (Exception ex) {
                tracer.traceError(ex);
            }

        }

        private void processActionName(Intent intent, float batteryLevel) {
            // Only the okay and low actions produce an event here. Power connected, power
            // disconnected and battery changed reach the default branch and are traced as a
            // warning, while their status and plug extras are still handled by the later steps.
            switch (intent.getAction()) {
                case Intent.ACTION_BATTERY_OKAY:
                    submitBatteryEventItem(BatteryEventType.ACTION_BATTERY_OKAY, batteryLevel);
                    break;
                case Intent.ACTION_BATTERY_LOW:
                    submitBatteryEventItem(BatteryEventType.ACTION_BATTERY_LOW, batteryLevel);
                    break;
                default:
                    tracer.traceWarning("Unknown intent action: " + intent.getAction());
                    break;
            }
        }

        private void processBatteryPlugged(Intent intent, float batteryLevel) {
            // EXTRA_PLUGGED is read as a bit mask that defaults to 0, so an unplugged or
            // extra-less intent emits nothing. Each bit is tested separately, so a value with both
            // the AC and USB bits set yields two events.
            final int batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            if ((batteryPlugged & BatteryManager.BATTERY_PLUGGED_AC) > 0) {
                submitBatteryEventItem(BatteryEventType.BATTERY_PLUGGED_AC, batteryLevel);
            }
            if ((batteryPlugged & BatteryManager.BATTERY_PLUGGED_USB) > 0) {
                submitBatteryEventItem(BatteryEventType.BATTERY_PLUGGED_USB, batteryLevel);
            }
        }

        private void processBatteryStatus(Intent intent, float batteryLevel) {
            // A missing status extra defaults to -1, which matches no case and only traces a
            // warning.
            final int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (batteryStatus) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_CHARGING, batteryLevel);
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_DISCHARGING, batteryLevel);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_FULL, batteryLevel);
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_NOT_CHARGING, batteryLevel);
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_UNKNOWN, batteryLevel);
                    break;
                default:
                    tracer.traceWarning("Unknown battery status: " + batteryStatus);
                    break;
            }
        }

        public void processIntent(Intent intent) {
            // The level is read once and reused, so every event for this intent carries the same
            // level. Across the three steps one intent can produce up to four events: one for the
            // action, one for the status and two for the plug bits.
            float batteryLevel = getLevelFromIntent(intent);

            processActionName(intent, batteryLevel);
            processBatteryStatus(intent, batteryLevel);
            processBatteryPlugged(intent, batteryLevel);
        }
    }
}
