/*
 * Listens to the light sensor and turns its readings into LightSensorEventData for registered
 * callbacks. start registers the listener through the context's SensorHelper at rateUs, passing a
 * Handler on a dedicated "Light" thread that is created on first use. stop unregisters the
 * listener and quits that thread. Readings that arrive before timeIntervalHelper reports its
 * interval as passed are dropped. The isStarted flag makes repeated start or stop calls do
 * nothing.
 */
package com.talvato.android.quinoa.lib.components.light;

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

/**
 * The EventProducer that provides the data of light sensor provided by the mobile devices api
 */
public class LightSensorEventProducer implements IControlComponentSourceEventProducers,
        SensorEventListener {

    /**
     * Every reading goes to all receivers in this list; duplicates are allowed, and each copy gets
     * its own event.
     */
    public final List<IRecordEventData> eventCallbacks = new ArrayList<>();
    public final AppContext appContext;
    /**
     * Sampling rate forwarded unchanged to registerListener and reported by getSensorInterval.
     */
    public final int rateUs;
    public boolean isStarted = false;
    public Handler handler;
    public SensorTimestampConverter timestampConverter;
    public TimeIntervalHelper timeIntervalHelper;

    public LightSensorEventProducer(AppContext appContext,
                                    int rateUs,
                                    SensorTimestampConverter timestampConverter,
                                    TimeIntervalHelper timeIntervalHelper) {
        this.appContext = appContext;
        this.rateUs = rateUs;
        this.timestampConverter = timestampConverter;
        this.timeIntervalHelper = timeIntervalHelper;
    }

    /**
     * Lazily starts a HandlerThread named "Light" and binds a Handler to its looper. The field is
     * reused until stopHandler clears it.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("Light");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        return handler;
    }

    /**
     * Quitting the looper ends the thread. The field is nulled so the next start builds a new
     * thread instead of reusing the dead looper.
     */
    private void stopHandler() {
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public void addCallback(IRecordEventData eventCallback) {
        this.eventCallbacks.add(eventCallback);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Light";
    }

    public int getSensorInterval()
    {
        return rateUs;
    }

    @Override
    public EventComponentStatuses getStatus()
    {
        // Reflects only the local flag, not whether the sensor is actually delivering readings.
        return (isStarted) ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    public TimeIntervalHelper getTimeIntervalHelper() {
        return timeIntervalHelper;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.LIGHT;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are ignored
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Whole readings are discarded while the interval has not elapsed, so the effective event
        // rate can be lower than rateUs.
        if(!timeIntervalHelper.hasPassed()) {
            return;
        }

        for (IRecordEventData rec : eventCallbacks) {

            // A new wrapper and data object are built inside the loop, so no two receivers share
            // an instance; the event time is the wall clock at delivery.
            rec.onEventOccured(this,
                    new LightSensorEventData(
                            SensorEventWrapper.createSensorEventWrapper(event, timestampConverter),
                            new Date())
            );
        }
    }

    @Override
    public void removeCallback(IRecordEventData eventCallback) {
        this.eventCallbacks.remove(eventCallback);
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        if (isStarted) {
            return;
        }

        // The flag is set before registering, so a second start returns early even if registration
        // is still in progress.
        isStarted = true;

        final SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // The handler is passed along so sensor callbacks can be dispatched on the "Light" thread.
        sensorHelper.registerListener(this, sensorHelper.getLight(), rateUs, getHandler());
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (!isStarted) {
            return;
        }

        isStarted = false;

        final SensorHelper sensorHelper = quinoaContext.getSensorHelper();
        // Unregistering comes before stopHandler, so no new readings are posted to a looper that
        // is about to quit.
        sensorHelper.unregisterListener(this, sensorHelper.getLight());

        stopHandler();
    }

    @Override
    public String toString() {
        return "LightSensorEventProducer{" +
                "eventCallbacks=" + eventCallbacks +
                ", appContext=" + appContext +
                ", rateUs=" + rateUs +
                ", isStarted=" + isStarted +
                ", handler=" + handler +
                ", timestampConverter=" + timestampConverter +
                ", timeIntervalHelper=" + timeIntervalHelper +
                '}';
    }
}
