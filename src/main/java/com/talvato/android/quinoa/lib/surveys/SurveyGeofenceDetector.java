package com.talvato.android.quinoa.lib.surveys;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.RealTimeSurveysSettings;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.visit.Visit;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches geofence triggers against a visit or location update, flushes visit data and sends the
 * notify call as the matching triggers require, then removes the triggers it acted on from the
 * stored lists.
 */
public class SurveyGeofenceDetector {

    public static final Tracer TRACER = new Tracer(SurveyGeofenceDetector.class.getSimpleName());

    // Trigger actions that decide whether to flush visit data and to send the notify call
    public static final String NOTIFY = "notify";
    public static final String FLUSH = "flush";

    public static final long MIN_LOCATION_UPDATE_TIME_MS = 60000; // 60 seconds
    public static final int GPS_ACCURACY_METERS = 1;
    public static final int ZERO_DWELL_TIME = 0;
    public static final int MILLISECONDS_IN_SECOND = 1000;

    // Limit trigger IDs sent in the notify call to 4 max, taken in the order of the trigger list
    public static final int MAX_TRIGGER_IDS = 4;

    // Trigger lists
    public List<SurveyGeofenceTrigger> surveyGeofenceTriggersLocation;
    public List<SurveyGeofenceTrigger> surveyGeofenceTriggersAtLocation;
    public List<SurveyGeofenceTrigger> surveyGeofenceTriggersDwell;

    public PeriodicServiceScheduler periodicServiceScheduler;
    public SurveyGeofenceNotifySender surveyGeofenceNotifySender;
    public SdkManager sdkManager;
    public SurveyGeofenceStore surveyGeofenceStore;

    public SurveyGeofenceDetector(SurveyGeofenceManager surveyGeofenceManager,
                                  PeriodicServiceScheduler periodicServiceScheduler,
                                  SurveyGeofenceNotifySender surveyGeofenceNotifySender,
                                  SurveyGeofenceStore surveyGeofenceStore,
                                  SdkManager sdkManager){
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.surveyGeofenceNotifySender = surveyGeofenceNotifySender;
        this.surveyGeofenceStore = surveyGeofenceStore;

        // The three lists are fetched once here; removeSurveyGeofenceFromList edits the lists held
        // by surveyGeofenceStore, not these fields.
        surveyGeofenceTriggersLocation = surveyGeofenceManager.getNoDwellNoAtLocationTriggers();
        surveyGeofenceTriggersDwell = surveyGeofenceManager.getDwellTriggers();
        surveyGeofenceTriggersAtLocation = surveyGeofenceManager.getAtLocationTriggers();
        this.sdkManager = sdkManager;
    }

    /**
     * Checks the geofence triggers against the given location and conditions, then flushes visit data
     * and sends the notify call as required by the matching triggers
     * @param latitude the user's current latitude
     * @param longitude the user's current longitude
     * @param dwellSec the dwell time in seconds
     * @param arrivalTimeSec the arrival time in seconds sent with the notify call
     * @param isAtLocation is the user currently at the location of the visit received
     */
    public void checkSurveyGeofenceTriggers(double latitude, double longitude, long dwellSec, long arrivalTimeSec, boolean isAtLocation) {
        // Copy of the trigger list, so that adding the other trigger lists does not change the stored one
        List<SurveyGeofenceTrigger> triggerList = new ArrayList<>(getSurveyGeofenceTriggersLocation());

        // initialize list of all triggers for which action should be taken, but maximum of 4 to sent in notify call
        ArrayList<String> triggerIdList = new ArrayList<>();
        // initialized list to track which triggers should be removed from list
        ArrayList<SurveyGeofenceTrigger> triggersToRemove = new ArrayList<>();
        // Set by the first trigger that is inside its geofence and has a flush action; once set,
        // no further trigger is checked for flush.
        boolean flushVisitData = false;

        if (dwellSec == ZERO_DWELL_TIME && !isAtLocation){
            TRACER.trace("Checking Survey Geofence Triggers with NO DWELL and NO AT_LOCATION");
        }

        // If dwellSec greater than 0, need to check Dwell triggers
        if (dwellSec > 0){
            // Lists are joined in the order location, dwell, at-location, so under the
            // MAX_TRIGGER_IDS cap earlier lists win. Dwell triggers are only considered when some
            // dwell time exists; a negative dwellSec also excludes them.
            triggerList.addAll(getSurveyGeofenceTriggersDwell());
            TRACER.trace("Checking Survey Geofence Triggers with DWELL");
        }

        // If isAtLocation = true, need to check AtLocation triggers
        if (isAtLocation){
            triggerList.addAll(getSurveyGeofenceTriggersAtLocation());
            TRACER.trace("Checking Survey Geofence Triggers with AT_LOCATION");
        }

        // With an empty list the loop does nothing, so neither flush nor notify happens and
        // nothing is removed.
        if (triggerList.size() == 0){
            TRACER.trace("Error: no geofence triggers available, should already be downloaded");
        }

        // Iterate through triggers, checking for triggers that have action = notify and flush, and prepare for the notify call
        for (SurveyGeofenceTrigger trigger : triggerList){
            String triggerId = trigger.getId();
            // Skip the trigger if the dwell time is below its minimum dwell threshold
            if (trigger.getMinDwellSec() != null && dwellSec < trigger.getMinDwellSec()){
                if (trigger.getMinDwellSec() != null){
                    TRACER.trace("SGT(" + triggerId + "): DWELL time (" + dwellSec + ") less than DWELL threshold (" + trigger.getMinDwellSec() + "), do not trigger actions");
                    continue;
                } else {
                    TRACER.trace("SGT(" + triggerId + "): DWELL time threshold not passed, do not trigger actions");
                    continue;
                }
            }

            // If at location requirement is set, and isAtLocation is passed in as false,
            // then we shouldn't check trigger as user is not currently at location of Visit
            if (trigger.isAtLocationRequired() != null && trigger.isAtLocationRequired()){
                // A null at-location requirement counts as not required.
                if (!isAtLocation){
                    TRACER.trace("SGT(" + triggerId + "): AT_LOCATION requirement not met, do not trigger actions");
                    continue;
                }
            }

            String triggerAction = trigger.getAction();

            // FLUSH
            // Only the first trigger within its geofence area with a flush action is needed
            if (!flushVisitData){
                // The action test is a substring match, so one action string can request both
                // flush and notify. A trigger with both is added to triggersToRemove twice and
                // goes through removal twice.
                boolean withinGeofenceArea = isWithinGeofenceArea(new LatLng(latitude, longitude), new LatLng(trigger.getLatitude(), trigger.getLongitude()), trigger.getRadiusMeters());
                if (withinGeofenceArea){
                    if (triggerAction.contains(FLUSH)){
                        triggersToRemove.add(trigger);
                        flushVisitData = true;
                        TRACER.trace("Set flushVisitData to true from trigger ID: " + triggerId);
                    } else { // Dwell and at location conditions met, but trigger does not have flush action
                        TRACER.trace("Set flushVisitData to false, DWELL validated, AT_LOCATION validated, geofence validated");
                    }
                } else { // Location not within Geofence area of Trigger
                    TRACER.trace("Location is NOT within geofence area of trigger id: " + triggerId);
                }
            } else { // if at any point we have flush=true, we don't need to check flush for more triggers
                TRACER.trace("flushVisitData is already true, no need to check additional triggers");
            }

            // NOTIFY
            // only add trigger Id if the action contains notify
            if (triggerIdList.size() < MAX_TRIGGER_IDS){ // only decide to add approved trigger if we are not already at max
                // Add trigger to notify call if location within radius of trigger and the action contains notify
                // Note: Accuracy of location is not part of check
                boolean withinGeofenceArea = isWithinGeofenceArea(new LatLng(latitude, longitude), new LatLng(trigger.getLatitude(), trigger.getLongitude()), trigger.getRadiusMeters());

                // Notify is decided independently of flush; a trigger outside its area is neither
                // flushed nor notified and stays stored.
                if (withinGeofenceArea){
                    if (triggerAction.contains(NOTIFY)){
                        triggerIdList.add(triggerId);
                        // add trigger to list to remove, since we are going to send notify call
                        triggersToRemove.add(trigger);
                        TRACER.trace("Set notifyWithLocation to true, add trigger id [" + triggerId + "] to list");
                    } else {
                        TRACER.trace("Location is within geofence area: trigger " + triggerId + " MISSING action to notify");
                    }
                } else {
                    TRACER.trace("Location is NOT within geofence area of trigger id: " + triggerId);
                }
            } else {
                TRACER.trace("notifyWithLocation is already true, or triggerIdList is >= 4," +
                        "no need to check additional triggers");
            }

            // If both notifyWithLocation and flushVisitData are true,
            // and we have hit the limit of trigger Ids,
            // stop checking triggers - break loop
            if (flushVisitData && triggerIdList.size() >= MAX_TRIGGER_IDS){
                // With flush set and the cap reached, no later trigger can change the outcome.
                // Triggers after the break are neither acted on nor removed.
                TRACER.trace("If both notifyWithLocation and flushVisitData are true," +
                        "and we have hit the limit of trigger Ids, stop checking triggers - break loop");
                break;
            }
        } // end of for loop

        boolean notifyWithLocation = triggerIdList.size() > 0;

        // Flush runs before notify, and both run before any trigger is removed.
        if (flushVisitData){
            flushVisitData();
        } else {
            TRACER.trace("flushVisitData = false after checking triggers");
        }

        if (notifyWithLocation){
            notifyWithLocation(latitude, longitude, triggerIdList, dwellSec, arrivalTimeSec);
        } else {
            TRACER.trace("notifyWithLocation = false after checking triggers");
        }

        // Remove the triggers that were acted on from the stored trigger lists
        for (SurveyGeofenceTrigger triggerToRemove : triggersToRemove){
            // Removal does not depend on the notify response; the trigger's own dwell and
            // at-location flags decide which stored lists are edited.
            removeSurveyGeofenceFromList(triggerToRemove, triggerToRemove.getMinDwellSec(), triggerToRemove.isAtLocationRequired());
        }
    }

    /**
     * Calculates the dwell time between arrival and departure of the visit
     * @param visit the visit received
     * @return value as seconds in 'visit' as dwellSec based on difference between arrival and departure timestamp
     */
    public long calculateDwellTimeInSeconds(Visit visit){
        // Stays 0 if reading either date throws, so a visit without a departure date counts as
        // having no dwell. Integer division truncates: 330,900 ms between arrival and departure
        // gives 330 s.
        long dwellSec = ZERO_DWELL_TIME;
        try{
            long visitArrivalTime = visit.getArrivalDate().getTime();
            long visitDepartureTime = visit.getDepartureDate().getTime();

            TRACER.trace("visitArrivalTimeMs" + visitArrivalTime);
            TRACER.trace("visitDepartureTime" + visitDepartureTime);
            dwellSec = (visitDepartureTime - visitArrivalTime)/MILLISECONDS_IN_SECOND;
            TRACER.trace("DWELL" + dwellSec);
        } catch (Exception e){
            TRACER.traceError(e);
        }
        return dwellSec;
    }


    public void flushVisitData() {
        TRACER.trace("Flushing Visit Data");
        periodicServiceScheduler.triggerInstantEventUploading(false, true);
    }

    public RealTimeSurveysSettings getRealTimeSurveysSettings() {
        return sdkManager.getRealTimeSurveysConfig().getSettings();
    }

    public List<SurveyGeofenceTrigger> getSurveyGeofenceTriggersAtLocation() {
        return surveyGeofenceTriggersAtLocation;
    }

    public List<SurveyGeofenceTrigger> getSurveyGeofenceTriggersDwell() {
        return surveyGeofenceTriggersDwell;
    }

    public List<SurveyGeofenceTrigger> getSurveyGeofenceTriggersLocation() {
        return surveyGeofenceTriggersLocation;
    }

    public void handleArrivalVisit(Visit visit) {
        if (getRealTimeSurveysSettings().getRealTimeSurveysEnabled()) {
            TRACER.trace("handleArrivalVisit has 0 dwell time, isAtLocation = true");
            // Stored so that handleLocationEvent can measure dwell from the last arrival.
            surveyGeofenceStore.setVDLastArrivalTime(visit.getArrivalDate().getTime());

            long dwellSec = ZERO_DWELL_TIME;
            long arrivalTimeSec = visit.getArrivalDate().getTime() / MILLISECONDS_IN_SECOND;
            boolean isAtLocation = true;
            // Zero dwell plus at-location checks the location and at-location lists; dwell
            // triggers are left out.
            checkSurveyGeofenceTriggers(visit.getLatitude(), visit.getLongitude(), dwellSec, arrivalTimeSec, isAtLocation);
        } else {
            TRACER.trace("Discarding location update from VD as Real Time Surveys is disabled.");
        }
    }

    public void handleDepartureVisit(Visit visit) {
        if (getRealTimeSurveysSettings().getRealTimeSurveysEnabled()) {
            long dwellSec = calculateDwellTimeInSeconds(visit);
            TRACER.trace("handleDepartureVisit has " + dwellSec + " dwell seconds, isAtLocation = false");

            long arrivalTimeSec = visit.getArrivalDate().getTime() / MILLISECONDS_IN_SECOND;
            boolean isAtLocation = false;
            // With isAtLocation false, at-location triggers are not added and any trigger
            // requiring at-location is skipped.
            checkSurveyGeofenceTriggers(visit.getLatitude(), visit.getLongitude(), dwellSec, arrivalTimeSec, isAtLocation);
        } else {
            TRACER.trace("Discarding location update from VD as Real Time Surveys is disabled.");
        }
    }

    public void handleLocationEvent(Location location) {
        if (getRealTimeSurveysSettings().getRealTimeSurveysEnabled()) {
            // Updates arriving within MIN_LOCATION_UPDATE_TIME_MS of the last accepted one are
            // dropped entirely.
            if (hasMinLocationUpdateTimePassed(location.getTime())) {
                // Time of the last arrival Visit
                long lastVDArrivalTime = surveyGeofenceStore.getVDLastArrivalTime();

                // Check DwellTriggers whose minimum dwell has passed since the last arrival
                for (SurveyGeofenceTrigger trigger : surveyGeofenceTriggersDwell) {
                    if ((trigger.getMinDwellSec() * MILLISECONDS_IN_SECOND + lastVDArrivalTime) < location.getTime()) {
                        boolean withinGeofenceArea = isWithinGeofenceArea(new LatLng(location.getLatitude(), location.getLongitude()), new LatLng(trigger.getLatitude(), trigger.getLongitude()), trigger.getRadiusMeters());
                        if (withinGeofenceArea) {
                            // Only check once with the full dwell time since the last arrival
                            long dwellSec = (location.getTime() - lastVDArrivalTime) / MILLISECONDS_IN_SECOND;
                            long arrivalTimeSec = lastVDArrivalTime / MILLISECONDS_IN_SECOND;
                            boolean isAtLocation = true;
                            checkSurveyGeofenceTriggers(location.getLatitude(), location.getLongitude(), dwellSec, arrivalTimeSec, isAtLocation);
                            // One full check is enough: with dwellSec above 0 it already includes
                            // every dwell trigger.
                            break;
                        } else { // Location not within Geofence area of Trigger, remove the trigger
                            // A dwell trigger whose time has passed while the user is outside its
                            // area is dropped from the stored lists.
                            removeSurveyGeofenceFromList(trigger, trigger.getMinDwellSec(), trigger.isAtLocationRequired());
                        }
                    }
                }

                // Check the triggers with no dwell for every accepted location update
                long dwellSec = ZERO_DWELL_TIME;
                // Runs on every accepted update, even when the dwell check above already ran.
                long arrivalTimeSec = location.getTime() / MILLISECONDS_IN_SECOND;
                boolean isAtLocation = false;
                checkSurveyGeofenceTriggers(location.getLatitude(), location.getLongitude(), dwellSec, arrivalTimeSec, isAtLocation);
                // Only accepted updates move the time window forward.
                surveyGeofenceStore.setVDLocationUpdateTime(location.getTime());
            } else {
                TRACER.trace("Discarding location update from VD as too recent compared to previous location update");
            }
        } else {
            TRACER.trace("Discarding location update from VD as Real Time Surveys is disabled.");
        }
    }

    public boolean hasMinLocationUpdateTimePassed(long locationUpdateTime) {
        // Strictly greater: with the last update at 0, an update at 60,000 ms is rejected and one
        // at 60,001 ms accepted.
        boolean minLocationUpdateTimePassed = locationUpdateTime - surveyGeofenceStore.getVDLocationUpdateTime() > MIN_LOCATION_UPDATE_TIME_MS;
        if (!minLocationUpdateTimePassed) {
            TRACER.trace("Visit Detector location update received before 60 seconds have passed.");
        }
        return minLocationUpdateTimePassed;
    }

    public boolean isWithinGeofenceArea(LatLng location, LatLng triggerLocation, Double triggerRadiusMeters) {
        // distanceTo returns meters; a point exactly on the radius counts as inside.
        Location currentLocation = new Location("");
        currentLocation.setLongitude(location.longitude);
        currentLocation.setLatitude(location.latitude);

        Location triggerCenter = new Location("");
        triggerCenter.setLongitude(triggerLocation.longitude);
        triggerCenter.setLatitude(triggerLocation.latitude);

        // triggerRadius is in meters
        return currentLocation.distanceTo(triggerCenter) <= triggerRadiusMeters;
    }

    public void notifyWithLocation(double latitude, double longitude, List<String> triggerIdList, long dwellSec, long arrivalTimeSec){
        // The notify call is always sent; the download setting only controls whether availability
        // checking is scheduled from the response.
        NotifyTriggerResponse result = surveyGeofenceNotifySender.notify(latitude, longitude,
                triggerIdList, dwellSec, arrivalTimeSec);

        if (getRealTimeSurveysSettings().getDownloadSurveysEnabled()) {
            if (result != null) {
                Long refreshAvailabilityTimeSec = result.getRefreshSurveyAvailabilityInSeconds();
                if (refreshAvailabilityTimeSec != null){
                    TRACER.trace("triggerInstantNotificationAvailabilityChecking(" +
                            refreshAvailabilityTimeSec + "), true");
                    // Scheduling only happens when the response exists and carries a refresh
                    // value.
                    periodicServiceScheduler.triggerInstantNotificationAvailabilityChecking(refreshAvailabilityTimeSec, true);
                }
            }
        } else {
            TRACER.trace("Real Time Surveys not configured to download surveys after notifying");
        }
    }

    /**
     * Always removes from the no-dwell list, from the dwell list only when dwellMin is above 0,
     * and from the at-location list only when isAtLocation is true. Each list is read from the
     * store, changed and written back; remove drops only the first equal element.
     */
    public void removeSurveyGeofenceFromList(SurveyGeofenceTrigger trigger, Long dwellMin, Boolean isAtLocation) {
        // Remove matching item from noDwellList if it exists and update storage

        List<SurveyGeofenceTrigger> triggerListLocation = surveyGeofenceStore.getNoDwellNoAtLocationTriggers();
        triggerListLocation.remove(trigger);
        // Update list
        surveyGeofenceStore.updateTriggersListLocation(triggerListLocation);
        TRACER.trace("Removed survey geofence trigger ID: " + trigger.getId() + " from NoDwellNoAtLocationTriggers list");

        // Remove matching item from Dwell list if it exists and update storage
        if (dwellMin != null && dwellMin > 0){
            List<SurveyGeofenceTrigger> triggerListVisitDwell = surveyGeofenceStore.getDwellTriggers();
            triggerListVisitDwell.remove(trigger);
            // Update list
            surveyGeofenceStore.updateTriggersListVisitDwell(triggerListVisitDwell);
            TRACER.trace("Removed survey geofence trigger ID: " + trigger.getId() + " from DwellTriggers list");
        }

        // Remove matching item from AtLocation list if it exists and update storage
        if (isAtLocation != null && isAtLocation){
            List<SurveyGeofenceTrigger> triggerListVisitAtLocation = surveyGeofenceStore.getAtLocationTriggers();
            triggerListVisitAtLocation.remove(trigger);
            // Update list
            surveyGeofenceStore.updateTriggersListVisitAtLocation(triggerListVisitAtLocation);
            TRACER.trace("Removed survey geofence trigger ID: " + trigger.getId() + " from AtLocationTriggers list");
        }
    }
}
