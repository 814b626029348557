/*
 * Holds one proximity reading as an immutable event record: the distance from the first sensor
 * value, the sensor's maximum range, the accuracy and the converted sensor time, on top of the
 * base event fields. equals, hashCode and toString all fold in the base class. The two
 * writeDetails overloads emit the same fields as JSON, and the second one adds the visit data part
 * after them.
 */
package com.talvato.android.quinoa.lib.components.proximity;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

public class ProximitySensorEventData extends BaseEventData {

    public static final Tracer TRACER = new Tracer(ProximitySensorEventData.class.getSimpleName());

    public final float distance;
    public final float maximumRange;
    public final int accuracy;
    public final long sensorTime;

    public ProximitySensorEventData(SensorEventWrapper sensorEventWrapper, Date eventTime, float maximumRange) {
        // The same eventTime is passed as both of the first two base-class arguments.
        super(eventTime, eventTime, EventTypes.PROXIMITY);
        // Only values[0] is read, so the wrapper must carry at least one value or this throws
        // ArrayIndexOutOfBoundsException.
        this.distance = sensorEventWrapper.getValues()[0];
        this.accuracy = sensorEventWrapper.getAccuracy();
        this.sensorTime = sensorEventWrapper.getSensorTimeInMillis();
        this.maximumRange = maximumRange;
    }

    public float getMaximumRange() {
        return maximumRange;
    }

    @Override
    public boolean equals(Object  o) {
        boolean returnValue;

        if (this == o) {
            returnValue = true;

        } else if (o == null || ProximitySensorEventData.class != o.getClass()) {
            returnValue = false;

        } else if (!super.equals(o)) {
            returnValue = false;

        } else {
            ProximitySensorEventData that = (ProximitySensorEventData) o;

            if (Float.compare(that.distance, distance) != 0) {
                returnValue = false;

            } else if (Float.compare(that.maximumRange, maximumRange) != 0) {
                returnValue = false;

            } else if (accuracy != that.accuracy) {
                returnValue = false;

            } else {
                returnValue = sensorTime == that.sensorTime;
            }
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The +0.0f test makes both +0.0f and -0.0f hash to 0, because -0.0f != +0.0f is false.
        // Objects that equals treats as equal therefore always hash alike.
        result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
        result = 31 * result + (maximumRange != +0.0f ? Float.floatToIntBits(maximumRange) : 0);
        result = 31 * result + accuracy;
        result = 31 * result + (int) (sensorTime ^ (sensorTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ProximitySensorEventData{" +
                "distance=" + distance +
                ", maximumRange=" + maximumRange +
                ", accuracy=" + accuracy +
                ", sensorTime=" + sensorTime +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // Field names are written in snake_case. Any exception from the writer is logged
            // through TRACER and not rethrown, so callers see no failure.
            writer.name("distance").value(distance)
                    .name("maximum_range").value(maximumRange)
                    .name("accuracy").value(accuracy)
                    .name("sensor_time").value(sensorTime);

        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart dataPart) {
        // This object's own fields go first and the data part's fields follow on the same writer,
        // so changing this order changes the field order in the output.
        writeDetails(writer);

        dataPart.writeDetails(writer);
    }
}
