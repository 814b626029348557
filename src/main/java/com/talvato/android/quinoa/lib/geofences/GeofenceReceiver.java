package com.talvato.android.quinoa.lib.geofences;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.talvato.android.quinoa.lib.BaseReceiver;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles enter, dwell and exit notifications from Geofence's
 */
public class GeofenceReceiver extends BaseReceiver {
    public GeofenceReceiver() {
        super(GeofenceReceiver.class.getSimpleName());
    }

    @Override
    public void receive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = null;

        this.tracer.trace("received geofence intent");

        // Rebuild the geofencing event from the intent extras
        geofencingEvent = getGeofencingEventFromIntent(intent);

        if (geofencingEvent == null) {
            this.tracer.trace("received: geofencing event null.");
            return;
        }

        boolean hasError = geofencingEvent.hasError();

        // An error event is only traced and logged, and no transition handling runs.
        if (hasError) {
            String errorMessage = new StringBuilder().append("Error: ").append(geofencingEvent.getErrorCode()).toString();
            this.tracer.trace(errorMessage);

            // Log receive error to diagnostics logs
            errorMessage = new StringBuilder().append("Error code: ").append(geofencingEvent.getErrorCode()).toString();
            logEvent(EventTypes.GEOFENCE_RECEIVE_ERROR, GeofenceReceiver.class, "receive", errorMessage);
        } else {
            handleTransition(geofencingEvent);
        }

    }

    /**
     * Handle Enter/Exit/Dwell transitions
     * @param geofencingEvent {@link GeofencingEvent}
     */
    public void handleTransition(GeofencingEvent geofencingEvent) {
        // Only EXIT triggers further action, a departure update on the Visit Detector. ENTER,
        // DWELL and unknown transitions are only logged and traced.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        String triggeringId = "";
        ArrayList<String> triggeringIds = new ArrayList<>();

        // Processing geofence events
        if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
            this.tracer.trace("received: getTriggeringGeofences() null or empty.");
        } else { // We are triggering
            // A single id is used as it is. Several ids are joined with ", " and the trailing
            // separator is cut, e.g. Home and Work give "Home, Work".
            if (triggeringGeofences.size() == 1) { // A single geofence event
                Geofence geofence = triggeringGeofences.get(0);
                triggeringId = geofence.getRequestId();
            } else if (triggeringGeofences.size() > 1) { // Multiple geofence events
                for (Geofence geofence: triggeringGeofences) {
                    String geofenceId = geofence.getRequestId();
                    triggeringIds.add(geofenceId);
                    triggeringId = new StringBuilder().append(triggeringId).append(geofenceId).append(", ").toString();
                }
                triggeringId = triggeringId.substring(0, triggeringId.length() - 2);
            }

            // We should have some triggering Ids here
            String geofenceTransitionRec = "Geofence ID: " +triggeringId + " ";
            switch (geofenceTransition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    geofenceTransitionRec = new StringBuilder().append(geofenceTransitionRec).append("received: ENTER").toString();
                    logEvent(EventTypes.GEOFENCE_TRIGGER_ENTER, GeofenceReceiver.class, "receive", new StringBuilder().append("ID: ").append(triggeringId).toString());
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    geofenceTransitionRec = new StringBuilder().append(geofenceTransitionRec).append("received: EXIT").toString();
                    logEvent(EventTypes.GEOFENCE_TRIGGER_EXIT, GeofenceReceiver.class, "receive", new StringBuilder().append("ID: ").append(triggeringId).toString());
                    String geofenceTransitionDepartureMessage = "Geofence ID: " +triggeringId + " received: EXIT";

                    // Trigger Visit Detector for departure
                    triggerVisitDetectorDeparture(geofenceTransitionDepartureMessage);

                    // Returns before the common trace, because triggerVisitDetectorDeparture
                    // traces the departure message itself.
                    return;

                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    geofenceTransitionRec = new StringBuilder().append(geofenceTransitionRec).append("received: DWELL").toString();
                    logEvent(EventTypes.GEOFENCE_TRIGGER_DWELL, GeofenceReceiver.class, "receive", new StringBuilder().append("ID: ").append(triggeringId).toString());
                    break;
                default:
                    geofenceTransitionRec = new StringBuilder().append(geofenceTransitionRec).append("received: Unrecognized event").toString();
                    break;
            }

            this.tracer.trace(geofenceTransitionRec);
        }
    }

    /**
     * Rebuild a geofencing event from the intent extras
     * @param intent Intent to be parsed into Geofence event
     * @return {@link GeofencingEvent} or null
     */
    public GeofencingEvent getGeofencingEventFromIntent(Intent intent) {
        return GeofencingEvent.fromIntent(intent);
    }

    /**
     * @return {@link GeneralEventLogger}
     */
    public GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    /**
     * @return {@link VisitDetector}
     */
    public VisitDetector getVisitDetector() {
        // Builds a new VisitDetector on every call.
        return VisitDetectorBuilder.build(getQuinoaContext());
    }

    /**
     * Forwards details on to the event logger
     * @param eventType - Type of event to log
     * @param className - Class creating the log
     * @param methodName - Method creating the log
     * @param details - Details to be logged
     */
    public boolean logEvent(EventTypes eventType, Class<?> className, String methodName, String details) {
        return getGeneralEventLogger().logNoLoc(eventType, className, methodName, details);
    }

    /**
     * Trigger a departure update on the Visit Detector
     */
    public void triggerVisitDetectorDeparture(String geofenceTransitionDepartureMessage) {
        VisitDetector visitDetector = getVisitDetector();
        // The departure is logged before the Visit Detector is notified with the "geofence"
        // source.
        getGeneralEventLogger().logNoLoc(EventTypes.GEOFENCE_VD_TRIGGER, GeofenceReceiver.class, "triggerVisitDetectorDeparture", geofenceTransitionDepartureMessage);
        visitDetector.departureUpdate("geofence");
        this.tracer.trace(geofenceTransitionDepartureMessage);
    }
}
