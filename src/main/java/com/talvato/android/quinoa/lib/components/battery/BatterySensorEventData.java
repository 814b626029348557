/*
 * Immutable record of one battery event, pairing a BatteryEventType with the battery level at that
 * moment and using one date as both the start and end of a BATTERY_EVENT. equals and hashCode
 * extend the base class's versions with the type and level. writeDetails emits them as
 * battery_event and battery_level, optionally followed by a visit data part.
 */
package com.talvato.android.quinoa.lib.components.battery;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.io.IOException;
import java.util.Date;

public class BatterySensorEventData extends BaseEventData {
    public static final Tracer TRACER = new Tracer("BatterySensorEventData");

    public final BatteryEventType batteryEventType;
    /**
     * A proportion from 0 to 1 when created by BatteryEventProducer, or -1 when the intent had no
     * usable scale.
     */
    public final float batteryLevel;

    public BatterySensorEventData(Date startDate, BatteryEventType batteryEventType, float batteryLevel) {
        super(startDate, startDate, EventTypes.BATTERY_EVENT);
        this.batteryEventType = batteryEventType;
        this.batteryLevel = batteryLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BatterySensorEventData)) return false;
        if (!super.equals(o)) return false;

        BatterySensorEventData that = (BatterySensorEventData) o;

        // Enum identity is enough for the type; Float.compare makes NaN equal to NaN and keeps 0.0
        // and -0.0 apart.
        return batteryEventType == that.batteryEventType && Float.compare(that.batteryLevel, batteryLevel) == 0;

    }

    public BatteryEventType getBatteryEventType() {
        return batteryEventType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (batteryEventType != null ? batteryEventType.hashCode() : 0);
        // Float.hashCode uses the float's bit pattern, which matches the bit-level comparison in
        // equals.
        result = 31 * result + new Float(batteryLevel).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BatterySensorEventData{" +
                "batteryEventType=" + batteryEventType +
                "batteryLevel=" + batteryLevel +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // The type is written by its event name rather than its enum constant name. An
            // IOException from either write is traced and swallowed.
            writer.name("battery_event").value(batteryEventType.getEventName());
            writer.name("battery_level").value(batteryLevel);
        } catch (IOException ex) {
            TRACER.traceError(ex);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }
}
