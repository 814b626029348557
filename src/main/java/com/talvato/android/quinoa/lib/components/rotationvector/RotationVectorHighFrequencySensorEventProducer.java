/*
 * Streams rotation-vector readings from the device sensor to registered callbacks, wrapping each
 * accepted reading in a RotationVectorHighFrequencySensorEventData stamped with the current
 * wall-clock time. start registers through the QuinoaContext's SensorHelper using rateUs and a
 * lazily created handler thread, so readings are handled off the caller's thread. stop unregisters
 * the listener and quits that thread. isStarted guards both calls so repeats do nothing, and a
 * TimeIntervalHelper decides which readings are passed on.
 */
package com.talvato.android.quinoa.lib.components.rotationvector;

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

public class RotationVectorHighFrequencySensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener {

    /**
     * Callbacks are notified in insertion order. Duplicates are allowed, and each copy is
     * notified.
     */
    public final List<IRecordEventData> eventCallbacks = new ArrayList<>();
    public final AppContext appContext;
    public final int rateUs;

    public boolean isStarted = false;
    public Handler handler;
    public SensorTimestampConverter timestampConverter;

    /**
     * This is the one gate for all callbacks: a single hasPassed check per reading decides whether
     * any callback sees it.
     */
    public TimeIntervalHelper timeIntervalHelper;

    public RotationVectorHighFrequencySensorEventProducer(AppContext appContext,
                                                   int rateUs,
                                                   SensorTimestampConverter timestampConverter,
                                                   TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }

    /**
     * This returns a handler in which to process the data
     *
     * @return A Handle that will process the events.
     */
    private Handler getHandler() {
        // Created on first use and replaced only after stopHandler has cleared the field, so each
        // started period has one HandlerThread.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("RotationVector");

            thread.start();

            handler = new Handler(thread.getLooper());
        }

        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            // Quitting stops the thread's loop. Clearing the field makes the next start build a
            // new thread instead of reusing a dead looper.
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
        return "RotationVector";
    }

    public int getSensorInterval() {
        // Returns the same value that start gives to registerListener; it is fixed at
        // construction.
        return rateUs;
    }

    @Override
    public void removeCallback(IRecordEventData callback) {
        // ArrayList.remove drops only the first equal entry, so a callback added twice keeps one
        // registration.
        eventCallbacks.remove(callback);
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.ROTATION_VECTOR;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A rejected reading is dropped, not buffered.
        if (!timeIntervalHelper.hasPassed()) {
            return;
        }

        for (IRecordEventData callback : eventCallbacks) {
            // Each callback gets its own wrapper and event instance. System.currentTimeMillis() is
            // read once per callback, so callbacks later in the list can see a slightly later
            // record time than earlier ones.
            SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(sensorEvent, timestampConverter);
            callback.onEventOccurred(this, new RotationVectorHighFrequencySensorEventData(sensorEventWrapper,
                    System.currentTimeMillis()));
        }
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        if (isStarted) {
            return;
        }

        isStarted = true;
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // The flag is set before registration, and getHandler starts the thread here the first
        // time.
        sensorHelper.registerListener(this, sensorHelper.getRotationVector(), rateUs, getHandler());
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (!isStarted) {
            return;
        }

        isStarted = false;
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // The sensor is unregistered first and the handler thread is quit afterwards, so delivery
        // stops before its thread does.
        sensorHelper.unregisterListener(this, sensorHelper.getRotationVector());
        stopHandler();
    }

    public TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }

    @Override
    public String toString() {
        return "RotationVectorHighFrequencySensorEventProducer{" +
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
