/*
 * Listens to the step counter and turns its readings into StepCounterSensorEventData records for
 * each registered callback, at most once per configured interval. start registers with a sampling
 * period derived from that interval and with a handler on a dedicated background thread; stop
 * unregisters and quits that thread's looper. isStarted makes repeated start or stop calls no-ops,
 * and the handler is created lazily on start and dropped on stop, so a later start gets a new
 * thread.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.HandlerThread;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.components.SensorHelper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.helpers.TimeIntervalHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StepCounterSensorEventProducer
        implements IControlComponentSourceEventProducers, SensorEventListener {

    public final List<IRecordEventData> eventCallbacks = new ArrayList<>();
    public SensorTimestampConverter timestampConverter;
    /**
     * Set before registration in start and cleared before unregistration in stop.
     */
    public boolean isStarted = false;
    /**
     * Used twice: its interval sets the requested sampling period, and hasPassed drops readings
     * that arrive sooner, since the platform may deliver events faster than requested.
     */
    public TimeIntervalHelper timeIntervalHelper;
    public final AppContext appContext;
    /**
     * Null until the first start and again after stop; this producer owns it and quits its looper.
     */
    public Handler handler;

    public StepCounterSensorEventProducer(AppContext appContext, SensorTimestampConverter timestampConverter,
                                   TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }

    /**
     * Lazily creates a handler running on a dedicated background thread for sensor callbacks.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("StepCounter");
            // The thread has to be started before getLooper can return a looper for the Handler.
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            // Quitting the looper ends the background thread; clearing the field makes the next
            // getHandler build a fresh one.
            handler.getLooper().quit();
            handler = null;
        }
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
        return "StepCounter";
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    public TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.STEP_COUNTER;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing to do here
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Throttles delivery: when the interval has not passed, the reading is dropped for all
        // callbacks at once.
        if (!timeIntervalHelper.hasPassed()) {
            return;
        }

        for (IRecordEventData callback : eventCallbacks) {
            // A wrapper and data object are built per callback from the same event, so each
            // callback gets its own instance; the Date is taken at delivery, not from the sensor
            // timestamp.
            SensorEventWrapper sensorEvent = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
            callback.onEventOccured(this, new StepCounterSensorEventData(sensorEvent, new Date()));
        }
    }

    @Override
    public void removeCallback(IRecordEventData callback) {
        eventCallbacks.remove(callback);
    }

    @Override
    public void start(QuinoaContext context) {
        if (isStarted) {
            return;
        }

        isStarted = true;
        final SensorHelper sensorHelper = context.getSensorHelper();
        // Converts the interval from milliseconds to microseconds, e.g. 10000 ms becomes 10000000;
        // the int cast wraps for intervals above 2147483 ms.
        final int microseconds = (int) (timeIntervalHelper.getIntervalInMillis() * 1000);
        // getHandler starts the background thread here, so it exists before the listener is
        // registered with it.
        sensorHelper.registerListener(this, sensorHelper.getStepCounter(), microseconds, getHandler());
    }

    @Override
    public void stop(QuinoaContext context) {
        if (!isStarted) {
            return;
        }

        isStarted = false;
        final SensorHelper sensorHelper = context.getSensorHelper();
        // Unregisters before quitting the looper, so the listener is detached before its thread
        // ends.
        sensorHelper.unregisterListener(this, sensorHelper.getStepCounter());
        stopHandler();
    }

    @Override
    public String toString() {
        return "StepCounterSensorEventProducer{"
                + "eventCallbacks=" + eventCallbacks
                + ", appContext=" + appContext
                + ", handler=" + handler
                + ", timestampConverter=" + timestampConverter
                + ", timeIntervalHelper=" + timeIntervalHelper
                + ", isStarted=" + isStarted
                + '}';
    }
}
