// Stand-in for com.google.android.gms.location.GeofencingEvent (play-services-location).
// Geofence transitions are detected by the Play services app, which these machines lack; whoever
// fires a fence's PendingIntent (a test, or a later monitor) describes the event in these Intent
// extras, the keys the SDK's GeofenceReceiver names:
//   "gms_error_code"                                              int, an error status code
//   "com.google.android.location.intent.extra.transition"         int, GEOFENCE_TRANSITION_*
//   "com.google.android.location.intent.extra.geofence_list"      ArrayList of byte[], each a fence
//                                                                 from SafeParcelableSerializer
//                                                                 .serializeToBytes (Geofence
//                                                                 objects are read too)
package com.google.android.gms.location;

import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {

    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** The event in the intent, or null when it holds neither a fence list nor an error code. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
                && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = -1;
        }
        List<Geofence> geofences = null;
        Serializable list = intent.getSerializableExtra(EXTRA_GEOFENCE_LIST);
        if (list instanceof List) {
            geofences = new ArrayList<>();
            for (Object element : (List<?>) list) {
                if (element instanceof byte[]) {
                    geofences.add(SafeParcelableSerializer.deserializeFromBytes((byte[]) element, CircularGeofence.CREATOR));
                } else if (element instanceof Geofence) {
                    geofences.add((Geofence) element);
                }
            }
        }
        if (geofences == null && errorCode == -1) {
            return null;
        }
        return new GeofencingEvent(errorCode, transition,
                geofences == null ? null : Collections.unmodifiableList(geofences));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL, or -1. */
    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
