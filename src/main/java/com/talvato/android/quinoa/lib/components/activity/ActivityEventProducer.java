/*
 * Broadcast receiver that drives activity recognition updates. start registers this receiver for
 * the configured intent action and asks the activity client handler to deliver results to a
 * broadcast PendingIntent for that action at the configured interval. stop undoes both steps. Each
 * received intent that carries a result becomes an ActivityEventData and is passed to every
 * registered callback. The isStarted flag makes a repeated start or stop do nothing.
 */
package com.talvato.android.quinoa.lib.components.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.talvato.android.quinoa.lib.BaseReceiver;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.playservices.activity.IActivityClientHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityEventProducer extends BaseReceiver implements IControlComponentSourceEventProducers
{
	public static final String ACTION_SENSOR_PULLING = "com.talvato.android.quinoa.lib.action.SENSOR_PULLING_ACTIVITY_UPDATES";

	/**
	 * Plain list: a callback added twice is called twice per update, and removeCallback drops only
	 * one occurrence.
	 */
	public final List<IRecordEventData> callbacks = new ArrayList<>();
	public QuinoaContext quinoaContext;
	public AppContext appContext;
	public IActivityClientHandler activityClientHandler;
	public long detectionIntervalMs;
	public String receiveUpdatesIntentAction;
	public boolean isStarted = false;

	public ActivityEventProducer(QuinoaContext quinoaContext, AppContext appContext, IActivityClientHandler activityClientHandler, long detectionIntervalMs, String receiveUpdatesIntentAction)
	{
		super("ActivityEventProducer");
		this.quinoaContext = quinoaContext;
		this.appContext = appContext;
		this.activityClientHandler = activityClientHandler;
		this.detectionIntervalMs = detectionIntervalMs;
		this.receiveUpdatesIntentAction = receiveUpdatesIntentAction;
	}

	@Override
	public void addCallback(IRecordEventData callback)
	{
		callbacks.add(callback);
	}

	/**
	 * A new PendingIntent is built on each call. start and stop both build it from the same
	 * action, so stop hands the handler an intent made the same way as the one given at start.
	 */
	private PendingIntent buildPendingIntent()
	{
		Intent intent = quinoaContext.createIntent(receiveUpdatesIntentAction);
		return quinoaContext.createBroadcastPendingIntent(intent);
	}

	@Override
	public AppContext getAppContext()
	{
		return appContext;
	}

	public long getDetectionIntervalMs()
	{
		return detectionIntervalMs;
	}

	@Override
	public String getName()
	{
		return "Activity";
	}

	public String getReceiveUpdatesIntentAction()
	{
		return receiveUpdatesIntentAction;
	}

	@Override
	public EventComponentStatuses getStatus()
	{
		return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
	}

	@Override
	public SensorComponentTypes getType()
	{
		return SensorComponentTypes.ACTIVITY;
	}

	@Override
	public void receive(Context context, Intent intent)
	{
		// Intents without a recognition result are dropped without logging.
		if (!ActivityRecognitionResult.hasResult(intent))
		{
			return;
		}

		ActivityRecognitionResult latestResult = ActivityRecognitionResult.extractResult(intent);

		tracer.trace("Received update [" + intent.getAction() + "]: " + latestResult);

		onActivityUpdated(latestResult);
	}

	private void onActivityUpdated(ActivityRecognitionResult activityResult)
	{
		// One try block wraps the whole loop, so an exception from one callback is logged and the
		// callbacks after it miss this update.
		try
		{
			// The received date is the moment the broadcast is handled; the event date comes from
			// the result.
			ActivityEventData eventData = new ActivityEventData(new Date(), activityResult);
			for (IRecordEventData callback : callbacks)
			{
				callback.onEventOccured(this, eventData);
			}
		}
		catch (Exception e)
		{
			tracer.traceError(e);
		}
	}

	@Override
	public void removeCallback(IRecordEventData callback)
	{
		callbacks.remove(callback);
	}

	@Override
	public void start(QuinoaContext context)
	{
		// Both start and stop use the stored quinoaContext, not their argument.
		if (isStarted)
		{
			return;
		}

		isStarted = true;
		tracer.trace("Start");
		// The receiver is registered before monitoring is requested, so it is already listening
		// when the first result broadcast arrives.
		quinoaContext.registerReceiver(this, new IntentFilter(receiveUpdatesIntentAction));
		activityClientHandler.startMonitoringActivity(quinoaContext, detectionIntervalMs, buildPendingIntent());
	}

	@Override
	public void stop(QuinoaContext context)
	{
		if (!isStarted)
		{
			return;
		}

		isStarted = false;
		tracer.trace("Stop");
		// Monitoring is stopped before the receiver is unregistered, which reverses the order used
		// in start.
		activityClientHandler.stopMonitoringActivity(quinoaContext, buildPendingIntent());
		quinoaContext.unregisterReceiver(this);
	}

	@Override
	public String toString()
	{
		return "ActivityEventProducer{" +
				"callbacks=" + callbacks +
				", quinoaContext=" + quinoaContext +
				", appContext=" + appContext +
				", activityClientHandler=" + activityClientHandler +
				", detectionIntervalMs=" + detectionIntervalMs +
				", receiveUpdatesIntentAction='" + receiveUpdatesIntentAction + '\'' +
				", isStarted=" + isStarted +
				"} " + super.toString();
	}
}
