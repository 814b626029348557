/*
 * Captures one step-counter reading as an event record: the first value of the wrapped sensor
 * event as the step count, its accuracy, and the wrapper's sensor time. The event date goes to the
 * base class as both of its dates with the STEP_COUNTER type. equals and hashCode add these three
 * fields to the base class's versions, and writeDetails writes them as JSON fields, optionally
 * followed by the visit data part.
 */
package com.talvato.android.quinoa.lib.components.stepcounter;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

public class StepCounterSensorEventData extends BaseEventData {

    public static final Tracer TRACER = new Tracer(StepCounterSensorEventData.class.getSimpleName());

    public final float steps;
    public final int accuracy;
    public final long sensorTime;

    public StepCounterSensorEventData(SensorEventWrapper sensorEvent, Date eventDate) {
        super(eventDate, eventDate, EventTypes.STEP_COUNTER);
        // Only the first element of the values array is read; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        this.steps = sensorEvent.getValues()[0];
        this.accuracy = sensorEvent.getAccuracy();
        this.sensorTime = sensorEvent.getSensorTimeInMillis();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        if (!super.equals(other)) return false;

        StepCounterSensorEventData that = (StepCounterSensorEventData) other;

        // Float.compare is used instead of == so NaN equals NaN and 0.0f differs from -0.0f.
        if (Float.compare(that.steps, steps) != 0) return false;
        if (accuracy != that.accuracy) return false;
        return sensorTime == that.sensorTime;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Both +0.0f and -0.0f test equal to +0.0f here and hash to 0; any other value, NaN
        // included, uses floatToIntBits' canonical bits, so equal objects always hash alike.
        result = 31 * result + (steps != +0.0f ? Float.floatToIntBits(steps) : 0);
        result = 31 * result + accuracy;
        // Same fold of sensorTime as the significant-motion event: high 32 bits XORed with low 32
        // bits.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "StepCounterSensorEventData{"
                + "steps=" + steps
                + ", accuracy=" + accuracy
                + ", sensorTime=" + sensorTime
                + "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            writer.name("steps").value(steps)
                .name("accuracy").value(accuracy)
                .name("sensor_time").value(sensorTime);
        }
        catch (Exception e) {
            // Exceptions from the writer are traced and swallowed; fields written before a failure
            // stay in the output.
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart visitDataPart) {
        writeDetails(writer);
        visitDataPart.writeDetails(writer);
    }
}
