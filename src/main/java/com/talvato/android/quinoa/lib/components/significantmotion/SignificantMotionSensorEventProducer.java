/*
 * Turns significant-motion trigger events into SignificantMotionSensorEventData records delivered
 * to every registered callback. start asks the SensorHelper to request a trigger on the
 * significant-motion sensor and stop cancels it; both check isStarted, so repeated calls do
 * nothing. A trigger listener fires once per request, so onTrigger requests the trigger again
 * after notifying callbacks, keeping it armed until stop cancels it.
 */
package com.talvato.android.quinoa.lib.components.significantmotion;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignificantMotionSensorEventProducer extends TriggerEventListener
        implements IControlComponentSourceEventProducers {

    /**
     * Callbacks notified on each trigger, in insertion order; the list allows duplicates, and each
     * copy is notified.
     */
    public final List<IRecordEventData> eventCallbacks = new ArrayList<>();
    public final SensorHelper sensorHelper;
    public final AppContext appContext;
    public SensorTimestampConverter timestampConverter;
    /**
     * Lets start and stop each request or cancel the trigger at most once per change of state.
     */
    public boolean isStarted = false;

    public SignificantMotionSensorEventProducer(SensorHelper sensorHelper, AppContext appContext,
                                         SensorTimestampConverter timestampConverter) {
        this.sensorHelper = sensorHelper;
        this.appContext = appContext;
        this.timestampConverter = timestampConverter;
    }

    @Override
    public void addCallback(IRecordEventData callback) {
        eventCallbacks.add(callback);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "SignificantMotion";
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.SIGNIFICANT_MOTION;
    }

    @Override
    public void onTrigger(TriggerEvent event) {
        // Each callback gets its own data object, all carrying the same converted timestamp but a
        // Date taken when that callback is notified. Callbacks run before the re-request below;
        // without it no further motion would be reported.
        for (IRecordEventData callback : eventCallbacks) {
            final long timestamp = timestampConverter.convertNanosTimestampToMillis(event.timestamp);
            callback.onEventOccured(this, new SignificantMotionSensorEventData(timestamp, new Date()));
        }

        // Re-register Significant motion events
        sensorHelper.requestTriggerSensor(this, sensorHelper.getSignificantMotion());
    }

    @Override
    public void removeCallback(IRecordEventData callback) {
        // If the callback was added more than once, only its first entry is removed.
        eventCallbacks.remove(callback);
    }

    @Override
    public void start(QuinoaContext context) {
        // Already started: return without issuing a second trigger request.
        if (isStarted) {
            return;
        }

        isStarted = true;
        sensorHelper.requestTriggerSensor(this, sensorHelper.getSignificantMotion());
    }

    @Override
    public void stop(QuinoaContext context) {
        // Not started: there is no pending request to cancel.
        if (!isStarted) {
            return;
        }

        isStarted = false;
        sensorHelper.cancelTriggerSensor(this, sensorHelper.getSignificantMotion());
    }

    @Override
    public String toString() {
        return "SignificantMotionSensorEventProducer{"
                + "eventCallbacks=" + eventCallbacks
                + ", sensorHelper=" + sensorHelper
                + ", appContext=" + appContext
                + ", timestampConverter=" + timestampConverter
                + ", isStarted=" + isStarted
                + "} " + super.toString();
    }
}
