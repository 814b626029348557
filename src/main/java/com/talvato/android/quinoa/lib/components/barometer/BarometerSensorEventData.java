/*
 * Holds one barometer reading: the pressure from the first sensor value, the accuracy and the
 * sensor time in milliseconds. The same date serves as both the occurred and the received date.
 * writeDetails emits these three values as JSON fields.
 */
package com.talvato.android.quinoa.lib.components.barometer;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

public class BarometerSensorEventData extends BaseEventData
{
	public static final Tracer TRACER = new Tracer(BarometerSensorEventData.class.getSimpleName());

	public final float pressure;
	public final int accuracy;
	public final long sensorTime;

	public BarometerSensorEventData(SensorEventWrapper sensorEvent, Date eventOccuredTime)
	{
		super(eventOccuredTime, eventOccuredTime, EventTypes.BAROMETER);
		// The values array must have at least one element, or this line throws.
		this.pressure = sensorEvent.getValues()[0];
		this.accuracy = sensorEvent.getAccuracy();
		this.sensorTime = sensorEvent.getSensorTimeInMillis();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof BarometerSensorEventData))
		{
			return false;
		}
		if (!super.equals(o))
		{
			return false;
		}

		BarometerSensorEventData that = (BarometerSensorEventData) o;

		// Float.compare treats NaN as equal to itself and tells 0.0 apart from -0.0. sensorTime
		// takes no part in equals or hashCode, so readings that differ only in sensor time count
		// as equal.
		if (Float.compare(that.pressure, pressure) != 0)
		{
			return false;
		}
		return accuracy == that.accuracy;

	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// -0.0f compares equal to +0.0f with !=, so both zeros hash to 0, which still agrees with
		// equals.
		result = 31 * result + (pressure != +0.0f ? Float.floatToIntBits(pressure) : 0);
		result = 31 * result + accuracy;
		return result;
	}

	@Override
	public String toString()
	{
		return "BarometerSensorEventData{" +
		       "pressure=" + pressure +
		       ", accuracy=" + accuracy +
		       ", sensorTime=" + sensorTime +
		       "} " + super.toString();
	}

	@Override
	public void writeDetails(JsonWriter writer)
	{
		// If any write fails, the fields already written stay in the output and the error is only
		// logged.
		try
		{
			writer.name("pressure").value(pressure)
					.name("accuracy").value(accuracy)
					.name("sensor_time").value(sensorTime);
		}
		catch (Exception ex)
		{
			TRACER.traceError(ex);
		}
	}

	@Override
	public void writeDetails(JsonWriter writer, EventVisitDataPart part)
	{
		writeDetails(writer);
		part.writeDetails(writer);
	}
}
