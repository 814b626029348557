package com.talvato.android.quinoa.lib.surveys;

/**
 * Thrown when survey geofence data is invalid.
 */
public class InvalidSurveyGeofenceDataException extends Exception {

    /**
     * A checked exception, so callers must handle invalid geofence data explicitly.
     */
    public InvalidSurveyGeofenceDataException(String message) {
        super(message);
    }
}
