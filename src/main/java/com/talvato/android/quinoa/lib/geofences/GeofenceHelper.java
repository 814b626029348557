package com.talvato.android.quinoa.lib.geofences;

import android.app.PendingIntent;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.List;

/**
 * Class to register Geofences to monitor on Android devices.
 */
public class GeofenceHelper {
    public static final String ACTION_ADD = "add";
    public static final String ACTION_REMOVE = "remove";
    /**
     * The int cast narrows the millisecond value. buildGeofence requires it to be non-negative
     * because its transition types include the dwell flag.
     */
    public static final int LOITERING_DELAY = (int) TimeConstants.SECOND.numMs(10);

    public final GeofencingClient geofencingClient;
    public final GeneralEventLogger generalEventLogger;

    public Tracer tracer = new Tracer(GeofenceHelper.class.getSimpleName());

    /**
     * Constructor that creates an instance of the Geofence to set up geofences monitored on the Android devices.
     *
     * @param geofencingClient Geofence client.
     * @param generalEventLogger General event logger.
     */
    public GeofenceHelper(GeofencingClient geofencingClient, GeneralEventLogger generalEventLogger) {
        this.geofencingClient = geofencingClient;
        this.generalEventLogger = generalEventLogger;
    }

    /**
     * Method to add the geofences to monitored.
     *
     * @param geofenceData Geofence's data.
     * @param geofencePendingIntent Geofence's pending intent.
     * @param successListener Geofence's success listener.
     * @param failureListener Geofence's failure listener.
     * @param trigger The event that trigger the Geofence creation.
     */
    public void addGeofence(GeofenceData geofenceData, PendingIntent geofencePendingIntent, OnSuccessListener successListener, OnFailureListener failureListener, String trigger) {
        // Every precondition is checked before anything is sent. If one fails, nothing is logged
        // as an add and the else branch reports the failures instead.
        if (geofenceData != null && geofenceData.getId() != null && !geofenceData.getId().isEmpty() &&
                geofenceData.getCoordinates() != null && geofenceData.getRadius() > 0 &&
                geofencePendingIntent != null) {
            tracer.trace("adding Geofence");

            // log fence add
            generalEventLogger.logNoLoc(EventTypes.GEOFENCE_ADD_FENCE, GeofenceHelper.class, "addGeofences", trigger);
            // build fence and add
            // API call that adds the geofences with the pending intent
            Task<Void> task = geofencingClient.addGeofences(getGeofencingRequest(geofenceData), geofencePendingIntent);
            // The outcome reaches the caller only through these listeners; this method returns
            // nothing.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, successListener);
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureListener);
        } else {
            // Messages accumulate so one log entry lists every failed check. A null geofenceData
            // skips the field checks entirely.
            String errorMessage = "";
            if (geofenceData == null) {
                errorMessage = "GeofenceData cannot be null. ";
            } else {
                if (geofenceData.getId() == null || geofenceData.getId().isEmpty()) {
                    errorMessage += "id cannot be empty. ";
                }
                if (geofenceData.getCoordinates() == null) {
                    errorMessage += "coordinates cannot be null. ";
                }
                if (geofenceData.getRadius() <= 0) {
                    errorMessage += "radius must be greater than 0. ";
                }
            }
            if (geofencePendingIntent == null) {
                errorMessage += "PendingIntent cannot be null. ";
            }
            tracer.trace("Adding geofence error: " + errorMessage);

            // log error
            generalEventLogger.logNoLoc(EventTypes.GEOFENCE_ADD_FENCE_FAILED, GeofenceHelper.class, "addGeofences", errorMessage);
        }
    }

    /**
     * Geofences request builder that returns a geofencing request.
     *
     * @param geofence Geofence that just got build.
     * @return the geofence request.
     */
    public GeofencingRequest getGeofencingRequest(GeofenceData geofence) {
        // Each request built here holds exactly one geofence.
        return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(buildGeofence(geofence)).build();
    }

    /**
     * Geofence builder.
     *
     * @param geofence Geofence's data.
     * @return the built geofence.
     */
    private Geofence buildGeofence(GeofenceData geofence) {
        String requestId = geofence.getId();
        // The value 7 has bit 4 set, which Geofence.Builder ties to the dwell transition, so
        // loiteringDelay must be non-negative.
        int transitionTypes = 7;
        int loiteringDelay = LOITERING_DELAY;

        double latitude = geofence.getCoordinates().latitude;
        double longitude = geofence.getCoordinates().longitude;
        // Widened from int to float. Callers of getGeofencingRequest that skip addGeofence still
        // hit the radius check of Geofence.Builder.
        float radius = geofence.getRadius();
        long expirationDuration = -1L;
        return new Geofence.Builder().setRequestId(requestId).setCircularRegion(latitude, longitude, radius).setTransitionTypes(transitionTypes).setLoiteringDelay(loiteringDelay).setExpirationDuration(expirationDuration).build();
    }

    /**
     * Method to remove the geofences.
     *
     * @param geofenceIds Geofence's ids.
     * @param successListener Geofence's success listener.
     * @param failureListener Geofence's failure listener.
     * @param trigger The event that trigger the Geofence removal.
     */
    public void removeGeofence(List<String> geofenceIds, OnSuccessListener successListener, OnFailureListener failureListener, String trigger) {
        // Only a null or empty list is rejected here; the ids inside it are not checked.
        if (geofenceIds != null && !geofenceIds.isEmpty()) {
            tracer.trace("removing Geofence");

            // log fence remove
            generalEventLogger.logNoLoc(EventTypes.GEOFENCE_REMOVE_FENCE, GeofenceHelper.class, "removeGeofences", trigger);
            // remove fence
            // API call that removes the geofences with the given ids
            Task<Void> task = geofencingClient.removeGeofences(geofenceIds);
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, successListener);
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureListener);
        } else {
            tracer.trace("Failed to remove geofence: Geofence IDs list must be not null or empty");
            // log error
            generalEventLogger.logNoLoc(EventTypes.GEOFENCE_REMOVE_FENCE_FAILED, GeofenceHelper.class, "removeGeofences");
        }
    }

}
