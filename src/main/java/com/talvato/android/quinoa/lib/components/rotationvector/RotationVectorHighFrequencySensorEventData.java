/*
 * Captures one rotation-vector reading as the first three sensor values, together with a record
 * time handed to the base class, and writes it as one CSV row. equals and hashCode use only the
 * three axes.
 */
package com.talvato.android.quinoa.lib.components.rotationvector;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.events.BaseHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;

public class RotationVectorHighFrequencySensorEventData extends BaseHighFrequencySensorEventData {

    public final float xAxis;
    public final float yAxis;
    public final float zAxis;

    public RotationVectorHighFrequencySensorEventData(SensorEventWrapper sensorEventWrapper, long minRecordDateTime) {
        // minRecordDateTime goes to the base class; the producer passes System.currentTimeMillis()
        // at delivery time.
        super(EventTypes.ROTATION_VECTOR, minRecordDateTime);

        // The wrapper must supply at least three values, because indices 0 to 2 are read without a
        // length check.
        final float[] values = sensorEventWrapper.getValues();

        this.xAxis = values[0];
        this.yAxis = values[1];
        this.zAxis = values[2];
    }

    @Override
    public boolean equals(Object o) {
        boolean returnValue;

        if (this == o) {
            returnValue = true;

        } else if (o == null || RotationVectorHighFrequencySensorEventData.class != o.getClass()) {
            returnValue = false;

        } else {
            RotationVectorHighFrequencySensorEventData that = (RotationVectorHighFrequencySensorEventData) o;

            if (Float.compare(that.xAxis, xAxis) != 0) {
                returnValue = false;

            } else if (Float.compare(that.yAxis, yAxis) != 0) {
                returnValue = false;

            } else {
                returnValue = Float.compare(that.zAxis, zAxis) == 0;
            }
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        // -0.0f and +0.0f both contribute 0. For example, with x = 1.0f and y = z = 0, the result
        // is floatToIntBits(1.0f) multiplied by 961, wrapping on int overflow.
        int result = (xAxis != +0.0f ? Float.floatToIntBits(xAxis) : 0);
        result = 31 * result + (yAxis != +0.0f ? Float.floatToIntBits(yAxis) : 0);
        result = 31 * result + (zAxis != +0.0f ? Float.floatToIntBits(zAxis) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RotationVectorEventItem{" +
                "xAxis=" + xAxis +
                ", yAxis=" + yAxis +
                ", zAxis=" + zAxis +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(CsvWriter csvWriter, EventVisitDataPart visitEvent) {
        // The column order is x, y, z, event time, correlation id, then parent correlation id.
        // Changing this order changes the column layout of every row.
        csvWriter.write(xAxis);
        csvWriter.write(yAxis);
        csvWriter.write(zAxis);
        csvWriter.write(getEventTime());
        csvWriter.write(visitEvent.getCorrelationId());
        csvWriter.write(visitEvent.getParentCorrelationId());
    }
}
