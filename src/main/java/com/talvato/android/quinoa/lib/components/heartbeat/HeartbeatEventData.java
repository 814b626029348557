/*
 * Holds one heartbeat snapshot of device state: location permission, airplane mode, the GPS and
 * network location switches, a visit-detector location flag, battery power saving, battery level
 * and the current heartbeat interval. The constructor fixes the event type to HEARTBEAT and stamps
 * a second time at construction. equals and hashCode combine these fields with the base class's
 * result. writeDetails serialises the fields into an already open JSON object and can append a
 * visit data part after them.
 */
package com.talvato.android.quinoa.lib.components.heartbeat;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

/**
 * Encapsulates device state captured when a heartbeat is recorded
 */
public class HeartbeatEventData extends BaseEventData {

    /**
     * Shared by every instance; writeDetails reports serialisation errors through it.
     */
    public static final Tracer TRACER = new Tracer("HeartbeatEventData");

    /**
     * All fields are public and mutable, so equals and hashCode change if a caller edits them
     * after the object is placed in a hash-based collection.
     */
    public boolean isPermissionLocation;
    public boolean isAirplaneMode;
    public boolean isLocationGPS;
    public boolean isLocationNetwork;
    public boolean isVistDetectorGettingLocations;
    public boolean isBatteryPowerSaving;
    public float batteryLevel;
    /**
     * Copied from the caller; the builder passes -1 when the heartbeat config has no "interval"
     * value.
     */
    public int currentHeartbeatInterval;


    public HeartbeatEventData(Date eventTime, boolean isPermissionLocation,
                              boolean isAirplaneMode,  boolean isLocationGps,
                              boolean isLocationNetwork, boolean isVisitDetectorGettingLocations,
                              boolean isBatteryPowerSaving, float batteryLevel, int currentHeartbeatInterval) {
        // The caller's eventTime is the first timestamp and the moment of construction is the
        // second, so two snapshots built at different times from the same input can differ in the
        // base class fields.
        super(eventTime, new Date(System.currentTimeMillis()), EventTypes.HEARTBEAT);
        this.isPermissionLocation = isPermissionLocation;
        this.isAirplaneMode = isAirplaneMode;
        this.isLocationGPS = isLocationGps;
        this.isLocationNetwork = isLocationNetwork;
        this.isVistDetectorGettingLocations = isVisitDetectorGettingLocations;
        this.isBatteryPowerSaving = isBatteryPowerSaving;
        this.batteryLevel = batteryLevel;
        this.currentHeartbeatInterval = currentHeartbeatInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // The exact class match means a subclass instance never equals a HeartbeatEventData, which
        // keeps equals symmetric.
        if (o == null || HeartbeatEventData.class != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        HeartbeatEventData that = (HeartbeatEventData) o;

        // True only when every one of the eight fields matches; batteryLevel is compared with !=
        // on the primitive float.
        return !(this.isPermissionLocation != that.isPermissionLocation
                || this.isAirplaneMode != that.isAirplaneMode
                || this.isLocationGPS != that.isLocationGPS
                || this.isLocationNetwork != that.isLocationNetwork
                || this.isVistDetectorGettingLocations != that.isVistDetectorGettingLocations
                || this.isBatteryPowerSaving != that.isBatteryPowerSaving
                || this.batteryLevel != that.batteryLevel
                || this.currentHeartbeatInterval != that.currentHeartbeatInterval);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each shift opens room for the next field before it is added; overflow simply wraps.
        result = (result << 8) + currentHeartbeatInterval;
        result = (result << 5) + new Float(batteryLevel).hashCode();
        // The shift by 6 clears the low six bits, so each flag below sets its own bit. For
        // example, permission and GPS true with the rest false add 1 + 4 = 5.
        result = (result << 6) + (isPermissionLocation ? 1 : 0);
        result = result + (isAirplaneMode ? 2 : 0);
        result = result + (isLocationGPS ? 4 : 0);
        result = result + (isLocationNetwork ? 8 : 0);
        result = result + (isVistDetectorGettingLocations ? 16 : 0);
        result = result + (isBatteryPowerSaving ? 32 : 0) ;
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("GenericEventData{");
        sb.append("isPermissionLocation = ").append(String.valueOf(this.isPermissionLocation));
        sb.append("isAirplaneMode = ").append(String.valueOf(this.isAirplaneMode));
        sb.append("isLocationGPS = ").append(String.valueOf(this.isLocationGPS));
        sb.append("isLocationNetwork = ").append(String.valueOf(this.isLocationNetwork));
        sb.append("isVisitDetectorGettingLocations = ").append(String.valueOf(this.isVistDetectorGettingLocations));
        sb.append("isBatteryPowerSaving = ").append(String.valueOf(this.isBatteryPowerSaving));
        sb.append("batteryLevel = ").append(String.valueOf(this.batteryLevel));
        sb.append("currentHeartbeatInteval = ").append(String.valueOf(this.currentHeartbeatInterval));
        sb.append("} ").append(super.toString());
        return sb.toString();
    }


    /**
     * name() calls are only accepted while the writer is inside an open object, so the caller must
     * have begun the object first. Any exception is traced, not rethrown, and the pairs after the
     * failing one are not written.
     */
    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            writer.name("is_permission_location").value(isPermissionLocation);
            writer.name("is_airplane_mode").value(isAirplaneMode);
            writer.name("is_location_gps").value(isLocationGPS);
            writer.name("is_location_network").value(isLocationNetwork);
            writer.name("is_visit_detector_getting_location").value(isVistDetectorGettingLocations);
            writer.name("is_battery_power_saving").value(isBatteryPowerSaving);
            writer.name("battery_level").value(batteryLevel);
        } catch (Exception e) {
            TRACER.traceError(e);
        }
    }

    /**
     * The heartbeat pairs come first, then the visit part adds its own pairs to the same open
     * object.
     */
    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }
}
