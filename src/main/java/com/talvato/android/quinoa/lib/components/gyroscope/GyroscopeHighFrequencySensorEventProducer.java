/*
 * Listens to the gyroscope on a dedicated handler thread and hands every reading to every
 * registered callback as a new gyroscope data event. start registers the listener once, with the
 * configured rate and a handler created on demand. stop unregisters the listener and quits the
 * thread. isStarted makes repeated start or stop calls no-ops. Unlike the gravity producer in this
 * document, it has no interval helper, so no reading is skipped.
 */
package com.talvato.android.quinoa.lib.components.gyroscope;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Callback class for managing notifies of gyroscope events to callbacks for processing collection and
 * storage of tracker events
 */
public class GyroscopeHighFrequencySensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener {

    /**
     * Iterated on each reading; when empty, readings are dropped, and a listener added twice is
     * notified twice per reading.
     */
    public final List<IRecordEventData> eventCallbacks = new ArrayList<>();

    public final AppContext appContext;
    /**
     * Null before the first start and after each stop; getHandler recreates it on the next start.
     */
    public Handler handler;
    public SensorTimestampConverter timestampConverter;
    /**
     * Passed as the rate argument at registration and returned by getSensorInterval.
     */
    public final int rateUs;
    public boolean isStarted;

    public GyroscopeHighFrequencySensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
    }

    private Handler getHandler() {
        if (handler == null) {
            HandlerThread gyroscopeHandlerThread = new HandlerThread("Gyroscope");
            // Started first because getLooper returns null for a thread that is not alive.
            gyroscopeHandlerThread.start();

            handler = new Handler(gyroscopeHandlerThread.getLooper());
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
        return "Gyroscope";
    }

    public int getSensorInterval() {
        return rateUs;
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.GYROSCOPE;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onSensorChanged(SensorEvent event) {
        for (IRecordEventData eventCallback : eventCallbacks) {
            // A new wrapper and data object per callback, so callbacks never share an instance;
            // the wall-clock time is read once per callback.
            final SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
            final GyroscopeHighFrequencySensorEventData gyroscopeEventItem = new GyroscopeHighFrequencySensorEventData(sensorEventWrapper, System.currentTimeMillis());
            eventCallback.onEventOccurred(this, gyroscopeEventItem);
        }
    }

    @Override
    public void removeCallback(IRecordEventData listener) {
        eventCallbacks.remove(listener);
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        // Without this guard a repeated start would register the listener again and create a
        // second handler thread.
        if (isStarted) {
            return;
        }

        isStarted = true;
        final SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // getHandler is evaluated before the call, so the thread exists when the listener is
        // registered.
        sensorHelper.registerListener(this, sensorHelper.getGyroscope(), rateUs, getHandler());
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (!isStarted) {
            return;
        }

        isStarted = false;

        final SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // Unregistered first, so new readings stop before the thread's looper is quit.
        sensorHelper.unregisterListener(this, sensorHelper.getGyroscope());

        // Leaves handler null, so a later start builds a new thread.
        stopHandler();
    }

    @Override
    public String toString() {
        return "GyroscopeHighFrequencySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                '}';
    }
}
