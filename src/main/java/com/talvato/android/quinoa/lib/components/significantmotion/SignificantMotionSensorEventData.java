/*
 * Holds one significant-motion reading as an event record: a sensor timestamp plus the event date,
 * which the constructor hands to the base class as both of its dates with the SIGNIFICANT_MOTION
 * type. equals and hashCode extend the base class's versions with sensorTime, and writeDetails
 * emits it as a JSON field, optionally followed by the visit data part's own fields.
 */
package com.talvato.android.quinoa.lib.components.significantmotion;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

public class SignificantMotionSensorEventData extends BaseEventData {

    public static final Tracer TRACER = new Tracer(SignificantMotionSensorEventData.class.getSimpleName());

    /**
     * Taken as given; the producer in this package passes a value already converted from
     * nanoseconds to milliseconds.
     */
    public final long sensorTime;

    public SignificantMotionSensorEventData(long sensorTime, Date eventDate) {
        super(eventDate, eventDate, EventTypes.SIGNIFICANT_MOTION);
        this.sensorTime = sensorTime;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        if (!super.equals(other)) return false;

        SignificantMotionSensorEventData that = (SignificantMotionSensorEventData) other;

        return sensorTime == that.sensorTime;
    }

    public long getSensorTime() {
        return sensorTime;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit sensorTime into 32 bits by XORing its high and low halves, so both
        // halves affect the hash; e.g. 0x1_00000002 gives 1 ^ 2 = 3.
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "SignificantMotionSensorEventData{"
                + "sensorTime=" + sensorTime
                + "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            writer.name("sensor_time").value(sensorTime);
        }
        catch (Exception e) {
            // Any exception from the writer is traced and swallowed, so this method never throws
            // and the field may simply be absent.
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart visitDataPart) {
        // Writes this event's field first, then lets the visit part append its fields to the same
        // JSON object.
        writeDetails(writer);
        visitDataPart.writeDetails(writer);
    }
}
