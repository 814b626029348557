/*
 * Persists one downloaded survey geofence data set and its related state in a single preferences
 * file opened for multi-process use. The data object and the trigger lists are stored as Gson JSON
 * strings, the coordinates as raw long bits and the times as milliseconds from the TimeHelper.
 * Every write goes through apply.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the downloaded survey geofence data, where and when it was downloaded, the three trigger
 * lists and the visit detector times in multi-process shared preferences.
 */
public class SurveyGeofenceStore {
    /**
     * Name of the preferences file; the other constants are keys inside it, so renaming any of
     * them orphans values already saved under the old name.
     */
    public static final String SURVEY_GEOFENCE_STORE = "SurveyGeofenceStore";
    public static final String SURVEY_GEOFENCE_DATA_KEY = "survey_geofence_data";
    public static final String DOWNLOAD_LATITUDE_KEY = "download_latitude";
    public static final String DOWNLOAD_LONGITUDE_KEY = "download_longitude";
    public static final String DOWNLOAD_TIME_KEY = "download_time";
    /**
     * Holds the list read by getNoDwellNoAtLocationTriggers and written by
     * updateTriggersListLocation, as the stored key name shows.
     */
    public static final String TRIGGERS_LOCATION_KEY = "triggers_no_dwell_no_at_location";
    public static final String TRIGGERS_DWELL_KEY = "triggers_dwell";
    public static final String TRIGGERS_AT_LOCATION_KEY = "triggers_at_location";
    public static final String VD_LAST_ARRIVAL_TIME_KEY = "vd_last_arrival_time";
    public static final String VD_LOCATION_UPDATE_TIME_KEY = "vd_location_update_time";

    /**
     * The anonymous TypeToken subclass keeps the generic element type that erasure would drop, so
     * Gson builds SurveyGeofenceTrigger elements rather than generic maps.
     */
    public static final Type TRIGGER_LIST_TYPE = new TypeToken<ArrayList<SurveyGeofenceTrigger>>() {
    }.getType();

    public SharedPreferences preferences;
    public TimeHelper timeHelper;

    public SurveyGeofenceStore(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(SURVEY_GEOFENCE_STORE);
        this.timeHelper = timeHelper;
    }

    /**
     * @return the last saved data, or null when nothing was saved yet
     */
    public SurveyGeofenceData getSurveyGeofenceData() {
        String json = preferences.getString(SURVEY_GEOFENCE_DATA_KEY, null);
        return json == null ? null : GlobalGson.INSTANCE.fromJson(json, SurveyGeofenceData.class);
    }

    /**
     * Saves the data with the coordinates it was downloaded for and the current time.
     */
    public void saveSurveyGeofence(double latitude, double longitude, SurveyGeofenceData surveyGeofenceData) {
        // One editor carries all four values, so they are applied together.
        preferences.edit()
                .putString(SURVEY_GEOFENCE_DATA_KEY, GlobalGson.INSTANCE.toJson(surveyGeofenceData))
                .putLong(DOWNLOAD_LATITUDE_KEY, Double.doubleToRawLongBits(latitude))
                .putLong(DOWNLOAD_LONGITUDE_KEY, Double.doubleToRawLongBits(longitude))
                .putLong(DOWNLOAD_TIME_KEY, timeHelper.getCurrentTimeInMills())
                .apply();
    }

    public double getDownloadLatitude() {
        // With nothing saved, the default 0 decodes to 0.0, the same as a real coordinate of 0.0.
        return Double.longBitsToDouble(preferences.getLong(DOWNLOAD_LATITUDE_KEY, 0));
    }

    public double getDownloadLongitude() {
        return Double.longBitsToDouble(preferences.getLong(DOWNLOAD_LONGITUDE_KEY, 0));
    }

    public long getMsSinceDownload() {
        // Example: saved at 400000 and now 1000000 gives 600000; with no download saved, the
        // default 0 makes the result the current TimeHelper value itself.
        return timeHelper.getCurrentTimeInMills() - preferences.getLong(DOWNLOAD_TIME_KEY, 0);
    }

    public long getVDLastArrivalTime() {
        return preferences.getLong(VD_LAST_ARRIVAL_TIME_KEY, 0);
    }

    public void setVDLastArrivalTime(long arrivalTime) {
        preferences.edit().putLong(VD_LAST_ARRIVAL_TIME_KEY, arrivalTime).apply();
    }

    public long getVDLocationUpdateTime() {
        return preferences.getLong(VD_LOCATION_UPDATE_TIME_KEY, 0);
    }

    public void setVDLocationUpdateTime(long locationUpdateTime) {
        preferences.edit().putLong(VD_LOCATION_UPDATE_TIME_KEY, locationUpdateTime).apply();
    }

    /**
     * Each getter returns a new list read from storage, which the caller may change and write back
     * with the matching update method.
     */
    public List<SurveyGeofenceTrigger> getNoDwellNoAtLocationTriggers() {
        return loadList(TRIGGERS_LOCATION_KEY);
    }

    public List<SurveyGeofenceTrigger> getDwellTriggers() {
        return loadList(TRIGGERS_DWELL_KEY);
    }

    public List<SurveyGeofenceTrigger> getAtLocationTriggers() {
        return loadList(TRIGGERS_AT_LOCATION_KEY);
    }

    public void updateTriggersListLocation(List<SurveyGeofenceTrigger> triggers) {
        saveList(TRIGGERS_LOCATION_KEY, triggers);
    }

    public void updateTriggersListVisitDwell(List<SurveyGeofenceTrigger> triggers) {
        saveList(TRIGGERS_DWELL_KEY, triggers);
    }

    public void updateTriggersListVisitAtLocation(List<SurveyGeofenceTrigger> triggers) {
        saveList(TRIGGERS_AT_LOCATION_KEY, triggers);
    }

    private List<SurveyGeofenceTrigger> loadList(String key) {
        String json = preferences.getString(key, null);
        // A missing key yields a new empty ArrayList, so callers can add to it and save it back
        // without a null check.
        return json == null ? new ArrayList<>() : GlobalGson.INSTANCE.fromJson(json, TRIGGER_LIST_TYPE);
    }

    private void saveList(String key, List<SurveyGeofenceTrigger> triggers) {
        // Replaces the whole stored list; an empty list is written as an empty JSON array and
        // loads back empty.
        preferences.edit().putString(key, GlobalGson.INSTANCE.toJson(triggers)).apply();
    }
}
