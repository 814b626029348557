/*
 * Turns one activity recognition result into a flat map of confidences for eight fixed activity
 * labels, plus the winning label and its confidence, and writes that map as JSON name/value pairs.
 * The constructor fills the map once, calling addActivityToDetailsMap for each label in a fixed
 * order. Each call also updates the shared mostProbable fields. The two summary entries are added
 * last, so they reflect all eight labels. The two-argument writeDetails writes these pairs and
 * then the part's own pairs to the same writer.
 */
package com.talvato.android.quinoa.lib.components.activity;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import com.google.android.gms.location.DetectedActivity;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ActivityEventData extends BaseEventData
{
	public static final Tracer TRACER = new Tracer(ActivityEventData.class.getSimpleName());

	public final Map<String, Object> details = new HashMap<>();
	public String mostProbableActivity = "";
	/**
	 * Starting at -1 means the first label, "car", is taken even with confidence 0, so after
	 * construction mostProbableActivity always holds one of the eight labels.
	 */
	public int mostProbableConfidence = -1;

	public ActivityEventData(Date receivedDate, ActivityRecognitionResult activityResult)
	{
		// The event time comes from the result's own timestamp in milliseconds, while the received
		// date is supplied separately by the caller.
		super(new Date(activityResult.getTime()), receivedDate, EventTypes.ACTIVITY);
		addActivitiesToDetailsMap(activityResult);
	}

	private void addActivityToDetailsMap(String activityName, int activityType, ActivityRecognitionResult activityResult)
	{
		// An activity type missing from the probable list is recorded with confidence 0 rather
		// than left out of the map.
		int confidence = 0;

		for (DetectedActivity activity : activityResult.getProbableActivities())
		{
			if (activity.getType() == activityType)
			{
				confidence = activity.getConfidence();
				break;
			}
		}

		details.put(activityName, confidence);

		// The strict comparison keeps the earlier label on a tie; for example, car 40 and walk 40
		// give mp_name "car".
		if (confidence > mostProbableConfidence)
		{
			mostProbableConfidence = confidence;
			mostProbableActivity = activityName;
		}
	}

	private void addActivitiesToDetailsMap(ActivityRecognitionResult activityResult)
	{
		addActivityToDetailsMap("car", DetectedActivity.IN_VEHICLE, activityResult);
		addActivityToDetailsMap("bike", DetectedActivity.ON_BICYCLE, activityResult);
		addActivityToDetailsMap("foot", DetectedActivity.ON_FOOT, activityResult);
		addActivityToDetailsMap("run", DetectedActivity.RUNNING, activityResult);
		addActivityToDetailsMap("still", DetectedActivity.STILL, activityResult);
		addActivityToDetailsMap("tilt", DetectedActivity.TILTING, activityResult);
		addActivityToDetailsMap("unknown", DetectedActivity.UNKNOWN, activityResult);
		addActivityToDetailsMap("walk", DetectedActivity.WALKING, activityResult);
		// These two entries go into the same map as the confidences, so they are written out
		// alongside them as ordinary pairs.
		details.put("mp_name", mostProbableActivity);
		details.put("mp_confidence", mostProbableConfidence);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof ActivityEventData))
		{
			return false;
		}
		if (!super.equals(o))
		{
			return false;
		}

		ActivityEventData that = (ActivityEventData) o;

		if (mostProbableConfidence != that.mostProbableConfidence)
		{
			return false;
		}
		if (details != null ? !details.equals(that.details) : that.details != null)
		{
			return false;
		}
		return !(mostProbableActivity != null ? !mostProbableActivity.equals(that.mostProbableActivity) : that.mostProbableActivity != null);

	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (details != null ? details.hashCode() : 0);
		result = 31 * result + (mostProbableActivity != null ? mostProbableActivity.hashCode() : 0);
		result = 31 * result + mostProbableConfidence;
		return result;
	}

	@Override
	public String toString()
	{
		return "ActivityEventData{" +
				"details=" + details +
				", mostProbableActivity='" + mostProbableActivity + '\'' +
				", mostProbableConfidence=" + mostProbableConfidence +
				"} " + super.toString();
	}

	@Override
	public void writeDetails(JsonWriter writer)
	{

		// HashMap iteration order decides the order of the JSON names, not the order in which the
		// entries were added.
		for (Map.Entry<String, Object> entry : details.entrySet())
		{
			try
			{
				// Dispatch is on the boxed type: confidences are Integer and mp_name is a String;
				// any value that is neither Long nor Integer goes through the String cast.
				if (entry.getValue() instanceof Long)
				{
					writer.name(entry.getKey()).value((Long) entry.getValue());
				}
				else if (entry.getValue() instanceof Integer)
				{
					writer.name(entry.getKey()).value((Integer) entry.getValue());
				}
				else
				{
					writer.name(entry.getKey()).value((String) entry.getValue());
				}
			}
			catch (IOException ioe)
			{
				// A failed entry is logged and the loop moves on, so the output can lack some
				// pairs.
				TRACER.traceError(ioe);
			}
		}
	}

	@Override
	public void writeDetails(JsonWriter writer, EventVisitDataPart part)
	{
		writeDetails(writer);
		part.writeDetails(writer);
	}

}
