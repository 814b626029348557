package com.talvato.android.quinoa.lib.geofences;

import android.app.PendingIntent;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import f.c.a.b.e.m.c;
import f.c.a.b.e.m.k.r;
import f.c.a.b.e.n.q;
import f.c.a.b.i.e.z;
import f.c.a.b.j.c0;
import f.c.a.b.j.d0;
import f.c.a.b.j.i_2;
import f.c.a.b.j.j_2;
import f.c.a.b.j.l;
import f.c.a.b.o.e0;
import f.c.a.b.o.e_2;
import f.c.a.b.o.f_2;
import f.c.a.b.o.k;

import java.util.ArrayList;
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

    public final j_2 geofencingClient;
    public final GeneralEventLogger generalEventLogger;

    public Tracer tracer = new Tracer(GeofenceHelper.class.getSimpleName());

    /**
     * Constructor that creates an instance of the Geofence to set up geofences monitored on the Android devices.
     *
     * @param geofencingClient Geofence client.
     * @param generalEventLogger General event logger.
     */
    public GeofenceHelper(j_2 geofencingClient, GeneralEventLogger generalEventLogger) {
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
    public void addGeofence(GeofenceData geofenceData, PendingIntent geofencePendingIntent, f_2 successListener, e_2 failureListener, String trigger) {
        // Every precondition is checked before anything is sent. If one fails, nothing is logged
        // as an add and the else branch reports the failures instead.
        if (geofenceData != null && geofenceData.getId() != null && !geofenceData.getId().isEmpty() &&
                geofenceData.getCoordinates() != null && geofenceData.getRadius() > 0 &&
                geofencePendingIntent != null) {
            tracer.trace("adding Geofence");

            // log fence add
            generalEventLogger.logNoLoc(EventTypes.GEOFENCE_ADD_FENCE, GeofenceHelper.class, "addGeofences", trigger);
            // build fence and add
            c client = geofencingClient;
            l geofencingRequest = getGeofencingRequest(geofenceData);
            // Copies the first three fields of the built request and replaces the null fourth
            // argument from getGeofencingRequest with client.b.
            String clientTag = client.b;
            l taggedRequest = new l(geofencingRequest.m, geofencingRequest.n, geofencingRequest.o, clientTag);
            // API call that adds the geofences with the pending intent
            r.a apiCall = new r.a<>();
            apiCall.a = new c0(taggedRequest, geofencePendingIntent);
            apiCall.d = 2424;
            e0 task = (e0) client.c(1, apiCall.a());
            // The outcome reaches the caller only through these listeners; this method returns
            // nothing.
            task.c(k.a, successListener);
            task.b(k.a, failureListener);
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
    public l getGeofencingRequest(GeofenceData geofence) {
        List<z> activeList = new ArrayList<>();
        i_2 active = buildGeofence(geofence);
        q.j(active, "geofence can't be null.");
        q.b(active instanceof z, "Geofence must be created using Geofence.Builder.");
        activeList.add((z) active);

        q.b(!activeList.isEmpty(), "No geofence has been added to this request.");
        // Each request built here holds exactly one geofence. Its fourth argument is null until
        // addGeofence fills it in.
        return new l(activeList, 1, "", null);
    }

    /**
     * Geofence builder.
     *
     * @param geofence Geofence's data.
     * @return the built geofence.
     */
    private i_2 buildGeofence(GeofenceData geofence) {
        String preBuild = geofence.getId();
        q.j(preBuild, "Request ID can't be set to null");
        // The value 7 has bit 4 set, which the check below ties to the dwell transition, so
        // loiteringDelay must be non-negative.
        int transitionTypes = 7;
        int loiteringDelay = LOITERING_DELAY;

        // assertions
        double latitude = geofence.getCoordinates().m;
        double longitude = geofence.getCoordinates().n;
        // Widened from int to float. Callers of getGeofencingRequest that skip addGeofence still
        // hit the radius check below.
        float radius = geofence.getRadius();
        // Bounds are inclusive: latitude from -90 to 90 and longitude from -180 to 180. Radius
        // must be strictly above 0.
        q.b(!(latitude < -90.0D) && latitude <= 90.0D, new StringBuilder(42).append("Invalid latitude: ").append(latitude).toString());
        q.b(!(longitude < -180.0D) && longitude <= 180.0D, new StringBuilder(43).append("Invalid longitude: ").append(longitude).toString());
        q.b(radius > 0.0F, new StringBuilder(31).append("Invalid radius: ").append(radius).toString());
        if ((transitionTypes & 4) != 0 && loiteringDelay < 0) {
            throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
        }
        long expirationDuration = -1L;
        if (-1L == Long.MIN_VALUE) {
            throw new IllegalArgumentException("Expiration not set.");
        }
        return new z(preBuild, transitionTypes, (short)1, latitude, longitude, radius, expirationDuration, 0, loiteringDelay);
    }

    /**
     * Method to remove the geofences.
     *
     * @param geofenceIds Geofence's ids.
     * @param successListener Geofence's success listener.
     * @param failureListener Geofence's failure listener.
     * @param trigger The event that trigger the Geofence removal.
     */
    public void removeGeofence(List<String> geofenceIds, f_2 successListener, e_2 failureListener, String trigger) {
        // Only a null or empty list is rejected here; the ids inside it are not checked.
        if (geofenceIds != null && !geofenceIds.isEmpty()) {
            tracer.trace("removing Geofence");

            // log fence remove
            generalEventLogger.logNoLoc(EventTypes.GEOFENCE_REMOVE_FENCE, GeofenceHelper.class, "removeGeofences", trigger);
            // remove fence
            c client = geofencingClient;
            // API call that removes the geofences with the given ids
            r.a apiCall = new r.a<>();
            apiCall.a = new d0(geofenceIds);
            apiCall.d = 2425;
            e0 task = (e0) client.c(1, apiCall.a());
            task.c(k.a, successListener);
            task.b(k.a, failureListener);
        } else {
            tracer.trace("Failed to remove geofence: Geofence IDs list must be not null or empty");
            // log error
            generalEventLogger.logNoLoc(EventTypes.GEOFENCE_REMOVE_FENCE_FAILED, GeofenceHelper.class, "removeGeofences");
        }
    }

}
