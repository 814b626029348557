/*
 * Wraps a single light sensor reading as an event of type LIGHT. It keeps the first sensor value,
 * the accuracy and the sensor time, all taken from a SensorEventWrapper. equals, hashCode and
 * toString build on the base class's versions, and writeDetails emits the three values as JSON
 * pairs, optionally followed by a visit data part.
 */
package com.talvato.android.quinoa.lib.components.light;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * Encapsulates data value of light sensor type of event type
 */
public class LightSensorEventData extends BaseEventData {

    public static final Tracer TRACER = new Tracer(LightSensorEventData.class.getSimpleName());

    public final float illuminance;
    public final int accuracy;
    public final long sensorTime;


    public LightSensorEventData(SensorEventWrapper sensorEventWrapper, Date eventTime)
    {
        // The same Date serves as both base timestamps.
        super(eventTime, eventTime, EventTypes.LIGHT);
        // Only the first value is kept; an empty values array throws
        // ArrayIndexOutOfBoundsException here.
        this.illuminance = sensorEventWrapper.getValues()[0];
        this.accuracy = sensorEventWrapper.getAccuracy();
        this.sensorTime = sensorEventWrapper.getSensorTimeInMillis();
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (object == null || LightSensorEventData.class != object.getClass())
        {
            return false;
        }

        if (!super.equals(object))
        {
            return false;
        }

        LightSensorEventData that = (LightSensorEventData) object;

        // Float.compare treats NaN as equal to NaN and +0.0 as different from -0.0, unlike ==.
        if (Float.compare(that.illuminance, illuminance) != 0)
        {
            return false;
        }

        if (accuracy != that.accuracy)
        {
            return false;
        }

        return sensorTime == that.sensorTime;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Both +0.0f and -0.0f hash to 0, since -0.0f != +0.0f is false.
        result = result * 31 + (illuminance != +0.0f ? Float.floatToIntBits(illuminance) : 0);
        result = result * 31 + accuracy;
        // Folds the 64-bit time into 32 bits by XOR-ing its high half into its low half.
        result = result * 31 + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "LightSensorEventData{" +
                "illuminance=" + illuminance +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                '}' + ' ' + super.toString();
    }

    /**
     * Must be called with an open JSON object; errors are traced and the remaining pairs are
     * skipped.
     */
    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            writer
                    .name("illuminance").value(illuminance)
                    .name("accuracy").value(accuracy)
                    .name("sensor_time").value(sensorTime);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {

        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }
}
