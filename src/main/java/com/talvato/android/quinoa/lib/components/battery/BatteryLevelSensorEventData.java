/*
 * Immutable record of a single battery level reading, stamped with one date used as both the start
 * and end of a BATTERY_INFO event, and serialized as a single level field.
 */
package com.talvato.android.quinoa.lib.components.battery;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.helpers.MathHelper;

import java.io.IOException;
import java.util.Date;

/**
 * Sensor event data for a battery level reading
 */
public class BatteryLevelSensorEventData extends BaseEventData {
    public static final Tracer TRACER = new Tracer(BatteryLevelSensorEventData.class.getSimpleName());

    /**
     * The unit depends on the creator: the queryable battery component stores a percentage from 0
     * to 100, or -1 when the level is not known.
     */
    public final float level;

    public BatteryLevelSensorEventData(Date startDate, float level) {
        super(startDate, startDate, EventTypes.BATTERY_INFO);
        this.level = level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BatteryLevelSensorEventData)) return false;
        if (!super.equals(o)) return false;

        BatteryLevelSensorEventData that = (BatteryLevelSensorEventData) o;

        // Unlike ==, Float.compare treats NaN as equal to itself and tells 0.0 apart from -0.0.
        return Float.compare(that.level, level) == 0;

    }

    public float getLevel() {
        return level;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Because -0.0f == +0.0f is true, both zeros hash to 0; this stays consistent with equals,
        // which never calls them equal.
        result = 31 * result + (level != +0.0f ? Float.floatToIntBits(level) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BatteryLevelSensorEventData{" +
                "level=" + level +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            writer.name("level").value(MathHelper.toDouble(level));
        } catch (IOException ex) {
            TRACER.traceError(ex);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        // Own fields go first and the visit part's details follow, both written to the same
        // writer.
        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }
}
