/*
 * Holds geofence survey triggers together with the distance and the time after which they are
 * refreshed, mapped from JSON through Gson annotations. The chained constructors fill in 1000 m
 * and 4 hours (240 minutes) when values are not given, and equality covers all three fields.
 */
package com.talvato.android.quinoa.lib.surveys;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SurveyGeofenceData {

    public static final double DEFAULT_REFRESH_DISTANCE_M = 1000.0;
    /**
     * TimeUnit turns 4 hours into 240 minutes, matching the minute unit of refresh_time_m.
     */
    public static final long DEFAULT_REFRESH_TIME_MIN = TimeUnit.HOURS.toMinutes(4);

    @SerializedName("refresh_distance_meters")
    public Double refreshDistanceMeters;

    @SerializedName("refresh_time_m")
    public Long refreshTimeMin;

    @SerializedName("triggers")
    public List<SurveyGeofenceTrigger> triggers;

    /**
     * Gson calls this no-argument constructor, so keys absent from the JSON keep these defaults.
     */
    public SurveyGeofenceData() {
        this(DEFAULT_REFRESH_DISTANCE_M, DEFAULT_REFRESH_TIME_MIN, new ArrayList<>());
    }

    public SurveyGeofenceData(List<SurveyGeofenceTrigger> triggers) {
        this(DEFAULT_REFRESH_DISTANCE_M, DEFAULT_REFRESH_TIME_MIN, triggers);
    }

    public SurveyGeofenceData(Double refreshDistanceMeters, Long refreshTimeMin, List<SurveyGeofenceTrigger> triggers) {
        this.refreshDistanceMeters = refreshDistanceMeters;
        this.refreshTimeMin = refreshTimeMin;
        // The list is stored as the same reference, so getTriggers returns the caller's list and
        // later changes to it show here.
        this.triggers = triggers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclasses. List equality depends on order, and triggers are compared
        // by their own equals.
        if (!(o instanceof SurveyGeofenceData)) return false;
        SurveyGeofenceData that = (SurveyGeofenceData) o;
        return Objects.equals(refreshDistanceMeters, that.refreshDistanceMeters) &&
                Objects.equals(refreshTimeMin, that.refreshTimeMin) &&
                Objects.equals(triggers, that.triggers);
    }

    public Double getRefreshDistanceMeters() {
        return refreshDistanceMeters;
    }

    public Long getRefreshTimeMin() {
        return refreshTimeMin;
    }

    public List<SurveyGeofenceTrigger> getTriggers() {
        return triggers;
    }

    @Override
    public int hashCode() {
        return Objects.hash(refreshDistanceMeters, refreshTimeMin, triggers);
    }

    @Override
    public String toString() {
        return "SurveyGeofenceData{" +
                "refreshDistanceMeters=" + refreshDistanceMeters +
                ", refreshTimeMin=" + refreshTimeMin +
                ", triggers=" + triggers +
                '}';
    }
}
