/*
 * Listens to the device proximity sensor and turns each accepted reading into a
 * ProximitySensorEventData that is passed to every registered callback. start registers the
 * listener through the SensorHelper of the given QuinoaContext, using a handler thread that is
 * created on demand. stop unregisters the listener and quits that thread. isStarted makes repeated
 * start or stop calls do nothing, and readings are dropped unless the TimeIntervalHelper reports
 * that its interval has passed.
 */
package com.talvato.android.quinoa.lib.components.proximity;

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

public class ProximitySensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener {

    /**
     * This is a plain ArrayList, so callbacks are notified in the order they were added. A
     * callback added twice receives each event twice.
     */
    public final List<IRecordEventData> eventCallbacks = new ArrayList<>();
    public final AppContext appContext;
    public final int rateUs;

    public boolean isStarted = false;
    public Handler handler;
    public SensorTimestampConverter timestampConverter;
    public TimeIntervalHelper timeIntervalHelper;

    public ProximitySensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter,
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
        // The thread is created lazily and reused until stopHandler clears the field, so each
        // start after a stop gets a fresh thread.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("Proximity");

            thread.start();

            handler = new Handler(thread.getLooper());
        }

        return handler;
    }

    private void stopHandler() {
        if (handler != null) {
            // Quitting the looper ends the HandlerThread. The field is nulled so that getHandler
            // never returns a handler whose looper is gone.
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
        return "Proximity";
    }

    @Override
    public void removeCallback(IRecordEventData callback) {
        // ArrayList.remove drops only the first equal entry, so a callback added twice keeps
        // receiving events once per remaining entry.
        eventCallbacks.remove(callback);
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.PROXIMITY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // When the helper says its interval has not passed, the whole reading is discarded for
        // every callback; it is not queued.
        if (!timeIntervalHelper.hasPassed()) {
            return;
        }

        for (IRecordEventData callback : eventCallbacks) {
            // A new wrapper and event object are built for each callback, so callbacks never share
            // an instance. The event time is the wall-clock time at delivery, while the converted
            // sensor time is kept separately in sensorTime.
            SensorEventWrapper sensorEventWrapper = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
            callback.onEventOccured(this, new ProximitySensorEventData(sensorEventWrapper, new Date(), event.sensor.getMaximumRange()));
        }
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        if (isStarted) {
            return;
        }

        isStarted = true;
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // isStarted is set before registering, so a second start returns early. getHandler creates
        // the thread here on first use.
        sensorHelper.registerListener(this, sensorHelper.getProximity(), rateUs, getHandler());
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (!isStarted) {
            return;
        }

        isStarted = false;
        SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // The listener is unregistered before the handler thread is quit, so the sensor stops
        // delivering before its thread shuts down.
        sensorHelper.unregisterListener(this, sensorHelper.getProximity());
        stopHandler();
    }

    public TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }

    @Override
    public String toString() {
        return "ProximitySensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                '}';
    }

    public int getSensorInterval() {
        // Returns the rateUs value that start hands to registerListener; it is fixed at
        // construction.
        return rateUs;
    }
}
