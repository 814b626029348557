/*
 * Holds three real time survey switches, for overall enablement, survey notifications and survey
 * downloads, each read from its own JSON key.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

/**
 * The class contains the setting and whether Real Time Surveys are enabled
 *
 */

public class RealTimeSurveysSettings {

    @SerializedName("real_time_surveys_enabled")
    public boolean realTimeSurveysEnabled;

    @SerializedName("survey_notifications_enabled")
    public boolean surveyNotificationsEnabled;

    @SerializedName("download_surveys_enabled")
    public boolean downloadSurveysEnabled;

    /**
     * All flags start false, which is also what RealTimeSurveysConfig returns when it has no
     * config or cannot parse one.
     */
    public RealTimeSurveysSettings() {
        this(false, false, false);
    }

    /**
     * Arguments are stored in the same order as the fields, so swapping two booleans at a call
     * site compiles silently.
     */
    public RealTimeSurveysSettings(boolean realTimeSurveysEnabled, boolean surveyNotificationsEnabled, boolean downloadSurveysEnabled) {
        this.realTimeSurveysEnabled = realTimeSurveysEnabled;
        this.surveyNotificationsEnabled = surveyNotificationsEnabled;
        this.downloadSurveysEnabled = downloadSurveysEnabled;
    }

    public boolean getDownloadSurveysEnabled() {
        return downloadSurveysEnabled;
    }

    public boolean getRealTimeSurveysEnabled() {
        return realTimeSurveysEnabled;
    }

    public boolean getSurveyNotificationsEnabled() {
        return surveyNotificationsEnabled;
    }

    /**
     * Each flag is wrapped in single quotes, for example
     * RealTimeSurveysSettings{realTimeSurveysEnabled='true', surveyNotificationsEnabled='false',
     * downloadSurveysEnabled='false'}.
     */
    @Override public String toString() {
        return "RealTimeSurveysSettings{" +
                "realTimeSurveysEnabled='" + realTimeSurveysEnabled + '\'' +
                ", surveyNotificationsEnabled='" + surveyNotificationsEnabled + '\'' +
                ", downloadSurveysEnabled='" + downloadSurveysEnabled + '\'' +
                '}';
    }
}
