/*
 * Holds one gravity reading as three float axes and writes it out as part of a CSV row. The
 * constructor copies the first three values of a wrapped sensor event and passes the event type
 * and timestamp to the base class. equals and hashCode then depend only on the axes. writeDetails
 * emits the axes, then the event time and the visit's correlation ids.
 */
package com.talvato.android.quinoa.lib.components.gravity;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

/**
 * Data event for a gravity sensor based event
 */
public class GravityHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {

    public final float xAxis;
    public final float yAxis;
    public final float zAxis;

    public GravityHighFrequencySensorEventData(SensorEventWrapper event, long eventTimestamp) {
        super(EventTypes.GRAVITY, eventTimestamp);
        // The array must hold at least three entries; a shorter one makes the indexing below throw
        // ArrayIndexOutOfBoundsException.
        final float[] values = event.getValues();
        this.xAxis = values[0];
        this.yAxis = values[1];
        this.zAxis = values[2];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GravityHighFrequencySensorEventData that = (GravityHighFrequencySensorEventData) o;

        // Float.compare treats 0.0f and -0.0f as different and NaN as equal to itself, unlike ==;
        // the base-class time is not compared.
        if (Float.compare(that.xAxis, xAxis) != 0) return false;
        if (Float.compare(that.yAxis, yAxis) != 0) return false;
        return Float.compare(that.zAxis, zAxis) == 0;

    }

    @Override
    public int hashCode() {
        // -0.0f != +0.0f is false, so either zero hashes to 0; for axes (0, 0, 0) the result is 0.
        int result = (xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0);
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GravityEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(CsvWriter writer, EventVisitDataPart dataPart) {
        // Call order fixes the column order: x, y, z, event time, correlation id, parent
        // correlation id.
        writer.write(xAxis);
        writer.write(yAxis);
        writer.write(zAxis);
        writer.write(getEventTime());
        writer.write(dataPart.getCorrelationId());
        writer.write(dataPart.getParentCorrelationId());
    }
}
