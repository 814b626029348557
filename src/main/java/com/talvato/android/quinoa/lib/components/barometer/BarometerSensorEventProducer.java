/*
 * Sensor listener that turns barometer readings into BarometerSensorEventData for every registered
 * callback, dropping readings until the TimeIntervalHelper reports that its interval has passed.
 * start creates a dedicated handler thread if needed and registers the listener with that handler
 * through SensorHelper. stop unregisters the listener and quits the thread. The isStarted flag
 * makes a repeated start or stop do nothing.
 */
package com.talvato.android.quinoa.lib.components.barometer;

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

public class BarometerSensorEventProducer implements IControlComponentSourceEventProducers, SensorEventListener
{
	public final List<IRecordEventData> eventCallbacks = new ArrayList<>();
	public final AppContext appContext;
	/**
	 * Passed unchanged as the rate argument of registerListener.
	 */
	public final int rateUs;
	public boolean isStarted = false;
	public Handler handler;
	public SensorTimestampConverter timestampConverter;
	public TimeIntervalHelper timeIntervalHelper;

	public BarometerSensorEventProducer(AppContext appContext, int rateUs, SensorTimestampConverter timestampConverter, TimeIntervalHelper timeIntervalHelper)
	{
		this.appContext = appContext;
		this.rateUs = rateUs;
		this.timestampConverter = timestampConverter;
		this.timeIntervalHelper = timeIntervalHelper;
	}

	/**
	 * Created lazily, so the thread exists only from the first start until the next stop.
	 */
	private Handler getHandler()
	{
		if (handler == null)
		{
			final HandlerThread thread = new HandlerThread("Barometer");
			thread.start();
			handler = new Handler(thread.getLooper());
		}

		return handler;
	}

	private void stopHandler()
	{
		if (handler != null)
		{
			// Quitting the looper ends the thread without running messages still queued.
			handler.getLooper().quit();
			// A quit looper cannot be reused, so a new thread is created on the next start
			handler = null;
		}
	}

	@Override
	public void addCallback(IRecordEventData callback)
	{
		eventCallbacks.add(callback);
	}

	@Override
	public AppContext getAppContext()
	{
		return appContext;
	}

	@Override
	public String getName()
	{
		return "Barometer";
	}

	public int getSensorInterval()
	{
		return rateUs;
	}

	@Override
	public EventComponentStatuses getStatus()
	{
		return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
	}

	public TimeIntervalHelper getTimeIntervalHelper()
	{
		return timeIntervalHelper;
	}

	@Override
	public SensorComponentTypes getType()
	{
		return SensorComponentTypes.BAROMETER;
	}

	/**
	 * Accuracy changes are ignored here; each reading carries its own accuracy through the
	 * wrapper.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Readings that arrive too early are discarded, not queued for later.
		if (!timeIntervalHelper.hasPassed())
		{
			return;
		}

		// With no callbacks, nothing is built, but hasPassed has still been consulted.
		for (IRecordEventData callback : eventCallbacks)
		{
			// The wrapper and the event data are built inside the loop, so each callback gets its
			// own instance with its own current date.
			SensorEventWrapper sensorEvent = SensorEventWrapper.createSensorEventWrapper(event, timestampConverter);
			BarometerSensorEventData eventData = new BarometerSensorEventData(sensorEvent, new Date());
			callback.onEventOccured(this, eventData);
		}
	}

	@Override
	public void removeCallback(IRecordEventData callback)
	{
		eventCallbacks.remove(callback);
	}

	@Override
	public void start(QuinoaContext quinoaContext)
	{
		if (isStarted)
		{
			return;
		}

		isStarted = true;
		final SensorHelper sensorHelper = quinoaContext.getSensorHelper();
		sensorHelper.registerListener(this, sensorHelper.getBarometer(), rateUs, getHandler());
	}

	@Override
	public void stop(QuinoaContext quinoaContext)
	{
		if (!isStarted)
		{
			return;
		}

		isStarted = false;
		final SensorHelper sensorHelper = quinoaContext.getSensorHelper();
		sensorHelper.unregisterListener(this, sensorHelper.getBarometer());
		// Unregistering first stops new readings before the thread they are delivered on is shut
		// down.
		stopHandler();
	}

	@Override
	public String toString()
	{
		return "BarometerSensorEventProducer{" +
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
