/*
 * Holds one nullable Long read from the JSON key refresh_survey_availability_in_seconds, with
 * equals, hashCode and toString all based on that single field.
 */
package com.talvato.android.quinoa.lib.surveys;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class NotifyTriggerResponse {

    @SerializedName("refresh_survey_availability_in_seconds")
    public Long refreshSurveyAvailabilityInSeconds;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires exactly the same class, so a subclass instance is never equal to this one,
        // unlike the instanceof test in SurveyGeofenceData.
        if (obj == null || NotifyTriggerResponse.class != obj.getClass()) return false;
        NotifyTriggerResponse that = (NotifyTriggerResponse) obj;
        return Objects.equals(refreshSurveyAvailabilityInSeconds, that.refreshSurveyAvailabilityInSeconds);
    }

    public Long getRefreshSurveyAvailabilityInSeconds() {
        return refreshSurveyAvailabilityInSeconds;
    }

    @Override
    public int hashCode() {
        return Objects.hash(refreshSurveyAvailabilityInSeconds);
    }

    @Override
    public String toString() {
        return "NotifyTriggerResponse{" +
                "refreshSurveyAvailabilityInSeconds=" + refreshSurveyAvailabilityInSeconds +
                '}';
    }
}
