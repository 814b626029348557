package com.talvato.android.quinoa.lib.geofences;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.talvato.android.quinoa.lib.BaseReceiver;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

import f.c.a.b.i.e.z;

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
        // A missing error code or transition stays -1. A transition other than ENTER, EXIT or
        // DWELL is also forced to -1.
        GeofencingEvent geofencingEvent = null;
        if (intent != null) {
            int errorCode = intent.getIntExtra("gms_error_code", -1);
            int transType = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            boolean isTransException = false;

            // Transitions other than ENTER, EXIT or DWELL are treated as no transition
            if (transType != -1) {
                if (transType != Geofence.GEOFENCE_TRANSITION_ENTER &&
                        transType != Geofence.GEOFENCE_TRANSITION_EXIT) {

                    if (transType != Geofence.GEOFENCE_TRANSITION_DWELL) {
                        isTransException = true;
                    }
                }
            }
            // If `transType` is other than 1, 2 or 4 it is reset to -1
            if (isTransException) {
                transType = -1;
            }

            ArrayList list = (ArrayList) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            ArrayList geofenceList = null;

            z geofence;
            if (list != null) {
                geofenceList = new ArrayList(list.size());

                for(int parcel = 0; parcel < list.size(); ++parcel) {
                    // Each list element is a byte array holding a marshalled Parcel.
                    byte[] location = (byte []) list.get(parcel);
                    android.os.Parcel parcel1 = android.os.Parcel.obtain();
                    parcel1.unmarshall(location, 0, location.length);
                    // unmarshall leaves the read position at the end of the data, so it is rewound
                    // before reading.
                    parcel1.setDataPosition(0);
                    geofence = z.CREATOR.createFromParcel(parcel1);
                    // The object is fully read before the Parcel is returned to the pool.
                    parcel1.recycle();
                    geofenceList.add(geofence);
                }
            }

            Location location = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");

            // An event is built only when a geofence list is present or an error code was given. A
            // transition or location alone yields null.
            if (geofenceList != null || errorCode != -1) {
                geofencingEvent = new GeofencingEvent(errorCode, transType, geofenceList, location);
            }
        }
        return geofencingEvent;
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
