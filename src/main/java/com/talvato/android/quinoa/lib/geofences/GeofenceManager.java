package com.talvato.android.quinoa.lib.geofences;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.RestartReceiver;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloaderController;
import com.talvato.android.quinoa.lib.configuration.GeofencesConfig;
import com.talvato.android.quinoa.lib.configuration.GeofencesSettings;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlace;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;
import com.talvato.android.quinoa.lib.visit.VisitDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Generate required geofences when required and manage life cycle
 * Interface to google play geofence API
 */
public class GeofenceManager {
    /**
     * Every geofence built here uses this radius, both for the current location and for Home or
     * Work.
     */
    public static final int DEFAULT_RADIUS = 100;

    /**
     * This is the request id of the current location geofence. Home and Work geofences use the
     * place type as their id, so ids double as preference key prefixes.
     */
    public static final String CURRENT_LOCATION_ID = "QuinoaCurrentLocation";
    public static final String SDK_GEOFENCE_STORE = "QuinoaSdkGeofence";
    /**
     * Stores the comma-separated ids of geofences whose add succeeded. Ids must not contain
     * commas, or they split into separate names when read back.
     */
    public static final String KEY_NAMES = "geofence_key_names";
    /**
     * These three suffixes are appended to a geofence id to form its preference keys, e.g. "Home"
     * + "latitude" gives "Homelatitude".
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String RADIUS = "radius";
    public static final String GF_CURRENT_LOCATION_DISABLED = "Geofence for current location is disabled";
    public static final String GF_HOME_DISABLED = "Geofence for Home is disabled";
    public static final String GF_WORK_DISABLED = "Geofence for Work is disabled";

    public final QuinoaContext quinoaContext;
    public final SdkManager sdkManager;
    public final SharedPreferences preferences;
    public final GeofenceHelper geofenceHelper;
    public final GeofenceCalculator geofenceCalculator;

    public final Tracer tracer = new Tracer(GeofenceManager.class.getSimpleName());

    public GeofenceManager(QuinoaContext quinoaContext, GeofenceHelper geofenceHelper, GeofenceCalculator geofenceCalculator) {
        this(new SdkManager(quinoaContext), quinoaContext, geofenceHelper, geofenceCalculator);
    }

    public GeofenceManager(SdkManager sdkManager, QuinoaContext quinoaContext, GeofenceHelper geofenceHelper, GeofenceCalculator geofenceCalculator) {
        this.quinoaContext = quinoaContext;
        this.sdkManager = sdkManager;
        // This store is the registry of confirmed geofences. Entries are written and deleted only
        // from the add and remove success callbacks.
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(SDK_GEOFENCE_STORE);
        this.geofenceHelper = geofenceHelper;
        this.geofenceCalculator = geofenceCalculator;
    }

    /**
     * Joins ids for KEY_NAMES. An empty set gives "". Otherwise, for example, {"Home", "Work"}
     * gives "Home,Work", in the set's iteration order.
     */
    public static String concatenateWithCommas(Set<String> keyNames) {
        // If no keyNames, return empty string
        if (keyNames.isEmpty()) {
            return "";
        }
        // Else concat with commas
        StringBuilder sb = new StringBuilder();
        for (String keyName : keyNames) {
            sb.append(keyName + ",");
        }
        // Drops the trailing comma. The set is known to be non-empty here, so at least one comma
        // exists.
        sb.deleteCharAt(sb.length()-1);
        return new String(sb);
    }

    /**
     * Is current location geofence enabled
     * @return true if current location geofence should be generated
     */
    private boolean isCurrentLocationEnabled() {
        GeofencesConfig geofencesConfig = getGeofencesConfig();
        // Generate number tiers: 1 or more enables the current location geofence, 2 or more adds
        // Home, and exactly 3 adds Work.
        return geofencesConfig.getGeofencesSettings().getGenerateNumber() >= GeofencesSettings.GENERATE_CURRENT_LOCATION;
    }

    /**
     * Is home geofence location enabled
     * @return true if home geofence location should be generated
     */
    private boolean isHomeLocationEnabled() {
        GeofencesConfig geofencesConfig = getGeofencesConfig();
        return geofencesConfig.getGeofencesSettings().getGenerateNumber() >= GeofencesSettings.GENERATE_EXCLUDE_WORK_LOCATION;
    }

    /**
     * Is work geofence location enabled
     * @return true if work geofence location should be generated
     */
    private boolean isWorkLocationEnabled() {
        GeofencesConfig geofencesConfig = getGeofencesConfig();
        // Work requires exactly 3, so a value above 3 enables current location and Home but not
        // Work.
        return geofencesConfig.getGeofencesSettings().getGenerateNumber() == GeofencesSettings.GENERATE_ALL;
    }

    /**
     * Is this the initial cached current location geofence registration required
     * Required on initial start up
     * @param location Current location
     * @return true if geofence to be added
     */
    public boolean addInitialLocationGeofence(Location location) {
        // The result reports whether initial registration was attempted, not whether the add was
        // requested or succeeded.
        boolean initialLocationGeofenceRequired = false;
        if (isCurrentLocationEnabled()) {
            if (isInitialCurrentLocationGeofenceNotRegistered()) {
                // Add geofence for cached location - when a geofence is successfully added returns true
                boolean added = generateCurrentLocationGeofence(location);
                if (added) {
                    tracer.trace("Current Location geofence added");
                } else {
                    tracer.trace("Current Location geofence not added");
                }
                // Set even when the add was not requested, for example when the location is null
                // or lies inside an existing fence.
                initialLocationGeofenceRequired = true;
            } else {
                tracer.trace("Initial location or current location geofence already registered");
            }
        } else {
            tracer.trace(GF_CURRENT_LOCATION_DISABLED);
        }
        return initialLocationGeofenceRequired;
    }

    /**
     * Delete geofence requested to be removed from the registered geofences
     * List which also triggered a successful callback
     * @param geofenceData {@link GeofenceData} Geofence to be removed from the register geofence list
     */
    public void deleteRemovedGeofence(GeofenceData geofenceData) {
        // Runs from the remove success callback. The id list is re-read from preferences, changed
        // and written back together with the coordinate key removals.
        SharedPreferences.Editor editor = preferences.edit();

        String id = geofenceData.getId();
        editor.remove(getGeofenceDataKey(id, LATITUDE));
        editor.remove(getGeofenceDataKey(id, LONGITUDE));
        editor.remove(getGeofenceDataKey(id, RADIUS));

        Set<String> keyNames = getGeofenceKeyNames();
        keyNames.remove(id); // Remove from list

        editor.putString(KEY_NAMES, concatenateWithCommas(keyNames));
        editor.apply();
    }

    /**
     * Generate and register the geofence for the current location
     * @param location Current location
     * @return true if the geofence was requested to be added
     */
    public boolean generateCurrentLocationGeofence(Location location) {
        boolean geofenceGenerated = false;
        if (isCurrentLocationEnabled()) {
            if (location == null) {
                tracer.traceError(new Exception("Location parameter cannot be null"));
            } else {
                GeofenceData geofenceData = getGeofenceDataFromLocation(location);
                PendingIntent geofencePendingIntent = getGeofencePendingIntent(quinoaContext.getContext());

                // False means the current location geofence is checked as well, so a new location
                // inside the previous current location fence is not re-registered.
                if (isNotWithinRegisteredGeofenceAreas(geofenceData, false)) {
                    ArrayList<String> geofencesToRemove = new ArrayList<>();
                    geofencesToRemove.add(geofenceData.getId());
                    // A remove with the same id is requested before the add so the fence is
                    // replaced rather than kept twice. Preferences change only in the success
                    // callbacks of each request.
                    geofenceHelper.removeGeofence(geofencesToRemove, getOnSuccessListener("remove", geofenceData), getOnFailureListener("remove", geofenceData), VisitDetector.class.getSimpleName());
                    geofenceHelper.addGeofence(geofenceData,
                            geofencePendingIntent,
                            getOnSuccessListener("add", geofenceData),
                            getOnFailureListener("add", geofenceData),
                            VisitDetector.class.getSimpleName());
                    // True means the add was requested, not that it was confirmed.
                    geofenceGenerated = true;
                } else {
                    tracer.trace("Not adding geofence as already present within existing fence");
                }
            }
        } else {
            tracer.trace(GF_CURRENT_LOCATION_DISABLED);
        }
        return geofenceGenerated;
    }

    /**
     * Generate GeofenceLocation for Home or Work location type
     * @param personalizedPlace {@link PersonalizedPlace} determined
     */
    public boolean generateHomeWorkLocationGeofence(PersonalizedPlace personalizedPlace) {
        boolean geofenceGenerated = false;
        if (personalizedPlace == null) {
            tracer.trace("PersonalizedPlace parameter cannot be null");
            return geofenceGenerated;
        }

        // The type string is also used as the geofence id, so only "Work" and "Home" are handled.
        // Any other type returns false without a trace.
        if ("Work".equals(personalizedPlace.getType())) {
            if (isWorkLocationEnabled()) {
                // Generate the new work geofence
                geofenceGenerated = generatePersonalizedPlaceGeofence(personalizedPlace);
            } else {
                tracer.trace(GF_WORK_DISABLED);
            }
        }

        if ("Home".equals(personalizedPlace.getType())) {
            if (isHomeLocationEnabled()) {
                // Generate the new home geofence
                geofenceGenerated = generatePersonalizedPlaceGeofence(personalizedPlace);
            } else {
                tracer.trace(GF_HOME_DISABLED);
            }
        }

        return geofenceGenerated;
    }


    /**
     * Generate required geofences for Personalized Place
     * @param personalizedPlace {@link PersonalizedPlace} Home or Work geofence to be generated
     */
    private boolean generatePersonalizedPlaceGeofence(PersonalizedPlace personalizedPlace) {
        boolean geofenceGenerated = false;
        GeofenceData geofenceData = getGeofenceDataFromPersonalizedPlace(personalizedPlace);
        // True skips the current location fence in the containment check, so Home or Work is not
        // suppressed just because the user is standing there.
        if (isNotWithinRegisteredGeofenceAreas(geofenceData, true)) {
            ArrayList<String> geofencesToRemove = new ArrayList<>();
            geofencesToRemove.add(geofenceData.getId());
            geofenceHelper.removeGeofence(geofencesToRemove, getOnSuccessListener("remove", geofenceData), getOnFailureListener("remove", geofenceData), PersonalizedPlacesManager.class.getSimpleName());
            geofenceHelper.addGeofence(geofenceData,
                    getGeofencePendingIntent(quinoaContext.getContext()),
                    getOnSuccessListener("add", geofenceData),
                    getOnFailureListener("add", geofenceData),
                    PersonalizedPlacesManager.class.getSimpleName());
            geofenceGenerated = true;
        } else {
            tracer.trace("Not adding geofence as already present within existing fence");
        }
        return geofenceGenerated;
    }

    /**
     * Remove registered geofences - depending on geofence configuration generate all, home/work or no geofences
     */
    public void notifyConfigurationUpdated() {
        // This method only removes geofences. A value of 3, or any value not listed, leaves
        // everything registered, and nothing new is added here.
        GeofencesConfig geofencesConfig = getGeofencesConfig();
        int generateNumber = geofencesConfig.getGeofencesSettings().getGenerateNumber();
        if (generateNumber == GeofencesSettings.GENERATE_NONE) {
            removeAllGeofences();
        } else if (generateNumber == GeofencesSettings.GENERATE_CURRENT_LOCATION) {
            removeHomeWorkGeofences();
        } else if (generateNumber == GeofencesSettings.GENERATE_EXCLUDE_WORK_LOCATION) {
            removeWorkGeofences();
        }
    }

    /**
     * Remove all geofences - required if all geofences have been disabled in config
     */
    public void removeAllGeofences() {
        // One remove request is issued per stored id. A persisted entry disappears only if its own
        // removal succeeds.
        List<GeofenceData> geofenceDataList = getRegisteredGeofenceList();
        for (GeofenceData geofenceData: geofenceDataList) {
            ArrayList<String> geofencesToRemove = new ArrayList<>();
            geofencesToRemove.add(geofenceData.getId());
            geofenceHelper.removeGeofence(geofencesToRemove, getOnSuccessListener("remove", geofenceData), getOnFailureListener("remove", geofenceData), ConfigDownloaderController.class.getSimpleName());
        }
    }

    /**
     * Remove Home and work geofences - required if they have been disabled in config
     */
    public void removeHomeWorkGeofences() {
        List<GeofenceData> geofenceDataList = getRegisteredGeofenceList();
        for (GeofenceData geofenceData: geofenceDataList) {
            if ("Work".equals(geofenceData.getId()) || // Is it a work geofence
                    "Home".equals(geofenceData.getId())) { // Is it a home geofence
                // This is Home or Work geofence - so remove
                ArrayList<String> geofencesToRemove = new ArrayList<>();
                geofencesToRemove.add(geofenceData.getId());
                geofenceHelper.removeGeofence(geofencesToRemove, getOnSuccessListener("remove", geofenceData), getOnFailureListener("remove", geofenceData), ConfigDownloaderController.class.getSimpleName());
            }
        }
    }

    /**
     * Remove work geofence - if they have been disabled in config
     */
    public void removeWorkGeofences() {
        List<GeofenceData> geofenceDataList = getRegisteredGeofenceList();
        for (GeofenceData geofenceData: geofenceDataList) {
            if ("Work".equals(geofenceData.getId())) {
                // Is it a work geofence
                ArrayList<String> geofencesToRemove = new ArrayList<>();
                geofencesToRemove.add(geofenceData.getId());
                geofenceHelper.removeGeofence(geofencesToRemove, getOnSuccessListener("remove", geofenceData), getOnFailureListener("remove", geofenceData), ConfigDownloaderController.class.getSimpleName());
            }
        }
    }

    /**
     * Get the registered geofences after Quinoa restart and re-add the enabled home and work geofences
     */
    public void restoreHomeWorkGeofencesAfterRestart() {
        // Home and Work are re-registered from the persisted coordinates. The current location entry
        // is dropped, as the platform no longer holds it; a Home or Work whose tier is now disabled
        // is left untouched in preferences.
        List<GeofenceData> geofenceDataList = getRegisteredGeofenceList();
        Iterator<GeofenceData> iterator = geofenceDataList.listIterator();

        while (iterator.hasNext()) {
            GeofenceData geofenceData = iterator.next();
            if (("Work".equals(geofenceData.getId()) && isWorkLocationEnabled()) ||  // Geofence Data is home or work location
                    ("Home".equals(geofenceData.getId()) && isHomeLocationEnabled())) {
                ArrayList<String> geofencesToRemove = new ArrayList<>();
                geofencesToRemove.add(geofenceData.getId());
                // Remove the previous geofence before adding it again
                geofenceHelper.removeGeofence(geofencesToRemove,
                        getOnSuccessListener("remove", geofenceData),
                        getOnFailureListener("remove", geofenceData),
                        RestartReceiver.class.getSimpleName());
                geofenceHelper.addGeofence(geofenceData,
                        getGeofencePendingIntent(quinoaContext.getContext()),
                        getOnSuccessListener("add", geofenceData),
                        getOnFailureListener("add", geofenceData),
                        RestartReceiver.class.getSimpleName());
            } else {
                // This branch is also reached by Home or Work entries whose tier is disabled, not
                // only by the current location entry.
                tracer.trace("Not adding current location geofence as likely stale, and will be regenerated by the VD");
                if (CURRENT_LOCATION_ID.equals(geofenceData.getId())) {
                    deleteRemovedGeofence(geofenceData);
                }
            }
        }
    }

    /**
     * Add {@link GeofenceData} geofence to list of registered geofences which also triggered a successful callback
     * @param geofenceData {@link GeofenceData} Geofence to be added to the register geofence list
     */
    public void saveAddedGeofence(GeofenceData geofenceData) {
        SharedPreferences.Editor editor = preferences.edit();

            String id = geofenceData.getId();
            // Coordinates are stored as strings and read back with Double.parseDouble in
            // getRegisteredGeofenceList.
            editor.putString(getGeofenceDataKey(id, LATITUDE), geofenceData.getCoordinates().latitude + "");
            editor.putString(getGeofenceDataKey(id, LONGITUDE), geofenceData.getCoordinates().longitude + "");
            editor.putInt(getGeofenceDataKey(id, RADIUS), geofenceData.getRadius());

            Set<String> keyNames = getGeofenceKeyNames();
            keyNames.add(id); // Add to list

            editor.putString(KEY_NAMES, concatenateWithCommas(keyNames));
            editor.apply();
    }

    /**
     * The current location always uses the same id, so only one such geofence is tracked at a
     * time.
     */
    public GeofenceData getGeofenceDataFromLocation(Location location) {
        return new GeofenceData(CURRENT_LOCATION_ID, new LatLng(location.getLatitude(), location.getLongitude()), DEFAULT_RADIUS);
    }

    public GeofenceData getGeofenceDataFromPersonalizedPlace(PersonalizedPlace personalizedPlace) {
        return new GeofenceData(personalizedPlace.getType(), new LatLng(personalizedPlace.getLatitude(), personalizedPlace.getLongitude()), DEFAULT_RADIUS);
    }

    /**
     * Builds keys like ("Work", "radius") giving "Workradius". The reads in
     * getRegisteredGeofenceList build the same form by plain concatenation, so the two must stay
     * in step.
     */
    public String getGeofenceDataKey(String id, String value) {
        return new StringBuilder().append(id).append(value).toString();
    }

    /**
     * Returns a fresh mutable set on each call, so callers may add or remove without touching
     * stored state until they write it back.
     */
    public Set<String> getGeofenceKeyNames() {
        Set<String> geofenceKeyNames;

        // Retrieve keys of registered geofences from shared preferences
        String geofenceKeyNamesStr = preferences.getString(KEY_NAMES, "");
        if (!geofenceKeyNamesStr.isEmpty()) {
            geofenceKeyNames = new HashSet<>(Arrays.asList(geofenceKeyNamesStr.split(",")));
        } else {
            geofenceKeyNames = new HashSet<>();
        }
        return geofenceKeyNames;
    }

    /**
     * Falls back to a default config when there is no SdkManager or it has no config, so callers
     * never receive null.
     */
    private GeofencesConfig getGeofencesConfig() {
        GeofencesConfig geofencesConfig = null;
        if (sdkManager != null) {
            geofencesConfig = sdkManager.getGeofencesConfig();
        }

        if (geofencesConfig == null) {
            geofencesConfig = new GeofencesConfig();
        }

        return geofencesConfig;
    }

    /**
     * An add failure is only traced, while a remove failure is also reported as an error. Any
     * other action traces and returns null.
     */
    public OnFailureListener getOnFailureListener(final String action, final GeofenceData geofenceData) {
        OnFailureListener failureListener = null;

        if ("add".equals(action)) {
            failureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (geofenceData != null) {
                        tracer.trace(new StringBuilder().append("Geofence ID: ").append(geofenceData.getId()).append(" add failed!").toString());
                    }
                    tracer.trace("Geofence add failed!");
                }
            };
        } else if ("remove".equals(action)) {
            failureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (geofenceData != null) {
                        tracer.trace(new StringBuilder().append("Geofence ID: ").append(geofenceData.getId()).append(" remove failed!").toString());
                    }
                    tracer.traceError(new Exception("Geofence removal failed!"));
                }
            };
        } else {
            if (geofenceData.getId() != null) {
                tracer.trace(new StringBuilder().append("Geofence ID: ").append(geofenceData.getId()).append(" unknown action - must be add or remove.").toString());
            }
            tracer.traceError(new Exception("Geofence unknown action - must be add or remove"));
        }
        return failureListener;
    }

    /**
     * The add success listener persists the geofence and the remove success listener deletes it.
     * An action other than "add" or "remove" returns null.
     */
    public OnSuccessListener getOnSuccessListener(final String action, final GeofenceData geofenceData) {
        OnSuccessListener successListener = null;

        if ("add".equals(action)) {
            successListener = new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    if (geofenceData != null) {
                        // Save geofence to shared prefs
                        saveAddedGeofence(geofenceData);
                        tracer.trace(new StringBuilder().append("Geofence ID: ").append(geofenceData.getId()).append(" added.").toString());
                    } else {
                        tracer.traceError(new Exception("Geofence improperly added."));
                    }
                }
            };
        } else if ("remove".equals(action)) {
            successListener = new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    if (geofenceData != null) {
                        // Remove geofence from shared prefs
                        deleteRemovedGeofence(geofenceData);
                        tracer.trace(new StringBuilder().append("Geofence ID: ").append(geofenceData.getId()).append(" removed.").toString());
                    } else {
                        tracer.traceError(new Exception("Geofence improperly removed."));
                    }
                }
            };
        } else if (geofenceData.getId() != null) {
            tracer.trace(new StringBuilder().append("Geofence ID: ").append(geofenceData.getId()).append(" unknown action - must be add or remove.").toString());
        } else {
            tracer.traceError(new Exception("unknown action - must be add or remove."));
        }
        return successListener;
    }

    public PendingIntent getGeofencePendingIntent(Context context) {
        Intent geofenceIntent = new Intent(context, GeofenceReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call yields the same PendingIntent
        // for GeofenceReceiver, so all geofences share one broadcast target. It is mutable, since
        // Play services fills in the transition.
        return PendingIntent.getBroadcast(context, 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Get list of {@link GeofenceData} which have been added as a registered geofence.
     * which also triggered a successful callback
     * @return list of registered geofences
     */
    public List<GeofenceData> getRegisteredGeofenceList() {
        List<GeofenceData> registeredGeofenceList = new ArrayList<>();
        double latitude;
        double longitude;
        int radius;
        GeofenceData geofenceData;

        // Retrieve keys of registered geofences from shared preferences
        Set<String> geofenceKeyNames = getGeofenceKeyNames();

        // A single try wraps the whole loop, so one unparsable value ends reading and returns only
        // the entries collected before it.
        try {
            // Get registered geofences
            for (String id: geofenceKeyNames) {
                // Missing keys default to 0, giving a fence at 0,0 with radius 0.
                latitude = Double.parseDouble(preferences.getString(id + LATITUDE, "0"));
                longitude = Double.parseDouble(preferences.getString(id + LONGITUDE, "0"));
                radius = preferences.getInt(id + RADIUS, 0);

                // Generate geofence data object and add to list
                geofenceData = new GeofenceData(id, new LatLng(latitude, longitude), radius);
                registeredGeofenceList.add(geofenceData);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }

        return registeredGeofenceList;
    }

    /**
     * Has the current location geofence been registered?
     * @return true if the current location geofence has not been registered
     */
    public boolean isInitialCurrentLocationGeofenceNotRegistered() {
        // True when no persisted entry has CURRENT_LOCATION_ID.
        boolean initialLocationGeofenceNotRegistered = true;

        List<GeofenceData> geofenceDataList = getRegisteredGeofenceList();
        Iterator<GeofenceData> iterator = geofenceDataList.listIterator();

        while (iterator.hasNext()) {
            GeofenceData geofence = iterator.next();
            if (CURRENT_LOCATION_ID.equals(geofence.getId())) {
                initialLocationGeofenceNotRegistered = false;
            }
        }
        return initialLocationGeofenceNotRegistered;
    }

    /**
     * Returns true when nothing is registered or no checked fence contains the new one. A single
     * containing fence makes the result false. Containment is decided by geofenceCalculator.
     */
    public boolean isNotWithinRegisteredGeofenceAreas(GeofenceData newGeofenceData, boolean isProcessingHomeWorkLocation) {
        boolean notWithinRegisteredGeofence = true;
        List<GeofenceData> geofenceDataList = getRegisteredGeofenceList();
        // If no location geofences, then not within registered areas
        if (!geofenceDataList.isEmpty()) {
            Iterator<GeofenceData> iterator = geofenceDataList.listIterator();
            while (iterator.hasNext()) {
                GeofenceData registeredGeofence = iterator.next();

                // If we are adding a home or work geofence to generate or update
                // Check equality with only home or work geofences and not the "current location" geofence
                if (isProcessingHomeWorkLocation && CURRENT_LOCATION_ID.equals(registeredGeofence.getId())) {
                    tracer.trace("Not checking current location geofence when registering homeor work location geofences");
                } else {
                    boolean isWithin = geofenceCalculator.isWithinGeofenceArea(newGeofenceData, registeredGeofence);
                    if (isWithin) {
                        notWithinRegisteredGeofence = false;
                        tracer.trace(new StringBuilder().append("Geofence (").append(newGeofenceData.getId()).append(") IS within Geofence (").append(registeredGeofence.getId()).append(")").toString());
                    } else {
                        tracer.trace(new StringBuilder().append("Geofence (").append(newGeofenceData.getId()).append(") is NOT within Geofence (").append(registeredGeofence.getId()).append(")").toString());
                    }
                }
            }
        } else {
            tracer.trace("No geofences registered");
        }
        return notWithinRegisteredGeofence;
    }
}
