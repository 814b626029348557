package com.talvato.android.quinoa.lib.surveys;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * The geofence trigger item
 */
public class SurveyGeofenceTrigger {
    /**
     * Gson fills these fields from the JSON names in the annotations. All are boxed types, so any
     * of them is null when its key is absent.
     */
    @SerializedName("id")
    public String id;

    @SerializedName("lat")
    public Double latitude;

    @SerializedName("lng")
    public Double longitude;

    /**
     * Dwell time is in seconds, per the JSON name. SurveyGeofenceValidator does not require it.
     */
    @SerializedName("min_dwell_s")
    public Long minDwellSec;

    @SerializedName("at_location")
    public Boolean atLocation;

    @SerializedName("radius_meters")
    public Double radiusMeters;

    @SerializedName("action")
    public String action;

    /**
     * Construct with a list of variables that are used to store in SurveyGeofenceTrigger class
     * @param id id of the survey geofence trigger
     * @param latitude latitude
     * @param longitude longitude
     * @param minDwellSec minimum dwell time in seconds
     * @param atLocation whether being at the location is required
     * @param radiusMeters  radius size in meters
     * @param action action name
     */
    public SurveyGeofenceTrigger(String id,
                                 Double latitude,
                                 Double longitude,
                                 Long minDwellSec,
                                 Boolean atLocation,
                                 Double radiusMeters,
                                 String action) {
        // Values are stored as given, with no range or null checks. SurveyGeofenceValidator
        // decides whether a trigger is usable.
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.minDwellSec = minDwellSec;
        this.atLocation = atLocation;
        this.radiusMeters = radiusMeters;
        this.action = action;
    }

    /**
     * Two triggers are equal only when all seven fields match. hashCode hashes the same seven
     * fields, so equal triggers land in the same hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SurveyGeofenceTrigger)) return false;
        SurveyGeofenceTrigger that = (SurveyGeofenceTrigger) o;
        return atLocation == that.atLocation &&
                Objects.equals(id, that.id) &&
                Objects.equals(latitude, that.latitude) &&
                Objects.equals(longitude, that.longitude) &&
                Objects.equals(minDwellSec, that.minDwellSec) &&
                Objects.equals(radiusMeters, that.radiusMeters) &&
                Objects.equals(action, that.action);
    }

    /**
     * Get action
     * @return return current action
     */
    public String getAction() {
        return action;
    }


    /**
     * Get ID
     * @return return current survey geofence trigger ID
     */
    public String getId() {
        return id;
    }

    /**
     * Get Latitude  
     * @return return current Lat
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Get the Longitude  
     * @return return current longitude
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Get the Min Dwell Sec
     * @return return current minDwellSec
     */
    public Long getMinDwellSec() {
        return minDwellSec;
    }

    /**
     * Get the current radius in meters
     * @return return current radiusMeters
     */
    public Double getRadiusMeters() {
        return radiusMeters;
    }

    /**
     * Generate hash code for SurveyGeofenceTrigger object
     * @return return hash for SurveyGeofenceTrigger Object
     */
    @Override
    public int hashCode() {
        // Objects.hash accepts null fields and counts each as 0.
        return Objects.hash(id, latitude, longitude, minDwellSec, atLocation, radiusMeters, action);
    }

    /**
     * Get the current value of Boolean value of atLocation
     * @return return current atLocation
     */
    public Boolean isAtLocationRequired() {
        // Returns the boxed value, so a caller that unboxes it must handle null.
        return atLocation;
    }

    /**
     * 
     * @return return current SurveyGeofenceTrigger Object to String 
     */
    @Override
    public String toString() {
        return "SurveyGeofenceTrigger{" +
                "id='" + id + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", minDWellSec=" + minDwellSec +
                ", atLocation=" + atLocation +
                ", radiusMeters=" + radiusMeters +
                ", action='" + action + '\'' +
                '}';
    }
}
