/*
 * Listens to the gravity sensor on a dedicated handler thread and turns readings into gravity data
 * events for every registered callback. start registers the listener once, with the configured
 * rate and a handler created on demand. stop unregisters the listener and quits that thread, and
 * isStarted makes repeated start or stop calls no-ops. onSensorChanged drops a reading when the
 * interval helper reports that its interval has not passed. Otherwise it builds a fresh wrapper
 * and data object for each callback, stamped with wall-clock time.
 */
package com.talvato.android.quinoa.lib.components.gravity;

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
import java.util.List;

/**
 * Callback class for managing notifies of gravity events to callbacks for processing collection and
 * storage of tracker events
 */
public class GravityHighFrequencySensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener {

    /**
     * Receivers of each reading, in the order they were added; with an empty list readings are
     * discarded. A listener added twice gets each reading twice, and removeCallback drops only its
     * first occurrence.
     */
    public final List<IRecordEventData> eventCallbacks = new ArrayList<>();

    public final AppContext appContext;
    /**
     * Null until the first start and after each stop; getHandler creates it on demand.
     */
    public Handler handler;
    public SensorTimestampConverter timestampConverter;
    public TimeIntervalHelper timeIntervalHelper;
    /**
     * Passed unchanged as the rate argument when registering the listener, and returned by
     * getSensorInterval.
     */
    public final int rateUs;
    public boolean isStarted;

    public GravityHighFrequencySensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }

    private Handler getHandler() {
        if (handler == null) {
            HandlerThread gravityHandlerThread = new HandlerThread("Gravity");
            // The thread must be started before getLooper, which returns null for a thread that is
            // not alive.
            gravityHandlerThread.start();

            handler = new Handler(gravityHandlerThread.getLooper());
        }

        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            handler.getLooper().quit();
            // a quit looper cannot be reused, so a later start creates a new one
            handler = null;
        }
    }

    @Override
    public void addCallback(IRecordEventData listener) {
        eventCallbacks.add(listener);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Gravity";
    }

    public int getSensorInterval() {
        return rateUs;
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
        return SensorComponentTypes.GRAVITY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading that arrives before the helper's interval has passed is dropped for all
        // callbacks, not just some.
        if (!timeIntervalHelper.hasPassed()) {
            return;
        }

        for (IRecordEventData eventCallback : eventCallbacks) {
            // Built inside the loop so each callback gets its own wrapper and data object; the
            // millisecond timestamp is read once per callback, so two callbacks may see slightly
            // different times.
            final SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
            final GravityHighFrequencySensorEventData gravityEventItem = new GravityHighFrequencySensorEventData(sensorEventWrapper, System.currentTimeMillis());
            eventCallback.onEventOccurred(this, gravityEventItem);
        }
    }

    @Override
    public void removeCallback(IRecordEventData listener) {
        eventCallbacks.remove(listener);
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        // Keeps a second start from registering the listener again and creating another handler
        // thread.
        if (isStarted) {
            return;
        }

        isStarted = true;
        final SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // getHandler runs before the registration call, so the listener is always registered with
        // a live handler thread.
        sensorHelper.registerListener(this, sensorHelper.getGravity(), rateUs, getHandler());
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (!isStarted) {
            return;
        }

        isStarted = false;

        final SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // Unregistering first stops new readings before the handler's looper is quit below.
        sensorHelper.unregisterListener(this, sensorHelper.getGravity());

        stopHandler();
    }

    @Override
    public String toString() {
        return "GravityHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }
}
