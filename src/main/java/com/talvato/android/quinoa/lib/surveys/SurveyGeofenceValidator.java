package com.talvato.android.quinoa.lib.surveys;

import android.text.TextUtils;

import java.util.List;

/**
 * The Geo fencing validation library
 */
public class SurveyGeofenceValidator {

    /**
     * Performs a verification of the distance
     * @param refreshDistanceMeters Current refresh distance in meters
     * @return the returned result saying the distance is valid
     */
    private boolean isRefreshDistanceMetersValid(Double refreshDistanceMeters) {
        return (refreshDistanceMeters != null);
    }

    /**
     * Performs a verification of the Minimum refresh time
     * @param refreshTimeMin Current Minimum refresh time
     * @return the returned result saying the Minimum refresh time is valid
     */
    private boolean isRefreshTimeMinValid(Long refreshTimeMin) {
        return (refreshTimeMin != null);
    }

    /**
     * A trigger needs a usable id and action, plus latitude, longitude and radius. minDwellSec and
     * atLocation may be null.
     */
    private boolean isSurveyGeofenceTriggerValid(SurveyGeofenceTrigger triggerItem) {
        return stringIsValid(triggerItem.getId()) &&
                (triggerItem.getLatitude() != null) &&
                (triggerItem.getLongitude() != null) &&
                (triggerItem.getRadiusMeters() != null) &&
                stringIsValid(triggerItem.getAction());

    }

    /**
     * A null list fails, but an empty list passes because the loop has nothing to reject.
     */
    private boolean isSurveyGeofenceTriggerValid(List<SurveyGeofenceTrigger> triggers) {
        if (triggers == null) {
            return false;
        }
        for (SurveyGeofenceTrigger trigger : triggers) {
            if (!isSurveyGeofenceTriggerValid(trigger)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check the validity of the geofence data
     * @param surveyGeofenceData geofence data to validate
     * @return return true or false
     */
    public boolean isValid(SurveyGeofenceData surveyGeofenceData) {
        // Checks stop at the first failure. Null data fails before any getter is called.
        return (surveyGeofenceData != null) &&
                isRefreshDistanceMetersValid(surveyGeofenceData.getRefreshDistanceMeters()) &&
                isRefreshTimeMinValid(surveyGeofenceData.getRefreshTimeMin()) &&
                isSurveyGeofenceTriggerValid(surveyGeofenceData.getTriggers());
    }

    /**
     * Performs a verification of a String
     * @param value String input for validation
     * @return return true or false
     */
    public boolean stringIsValid(String value) {
        // Rejects null, the empty string, and the literal four-letter text "null".
        return !TextUtils.isEmpty(value) && !("null").equals(value);
    }
}
