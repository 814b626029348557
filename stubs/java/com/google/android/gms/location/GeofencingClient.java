// Stand-in for com.google.android.gms.location.GeofencingClient (play-services-location).
// Geofence monitoring runs in the Play services app, which these machines lack. This client
// records what is added and removed and succeeds, answering with completed Tasks from the real
// com.google.android.gms.tasks library; no transition is ever fired by it. Adding fails, as the
// real client's does, without ACCESS_FINE_LOCATION (status 1004) or past 100 fences (status 1001).
// The record is kept per application (weakly keyed by its Context) for the life of the process,
// because the SDK builds a new client for every call.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {

    private static final int STATUS_TOO_MANY_GEOFENCES = 1001;
    private static final int STATUS_INSUFFICIENT_LOCATION_PERMISSION = 1004;
    private static final int MAX_GEOFENCES = 100;

    /** Per application: registered fences by request id, each with the PendingIntent it would fire. */
    private static final Map<Context, Map<String, Registered>> REGISTRIES = new WeakHashMap<>();

    private final Context context;
    private final Map<String, Registered> geofences;

    GeofencingClient(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        synchronized (REGISTRIES) {
            Map<String, Registered> registry = REGISTRIES.get(this.context);
            if (registry == null) {
                registry = new LinkedHashMap<>();
                REGISTRIES.put(this.context, registry);
            }
            this.geofences = registry;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (request == null || pendingIntent == null) {
            throw new NullPointerException("request and pendingIntent must not be null");
        }
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(STATUS_INSUFFICIENT_LOCATION_PERMISSION)));
        }
        synchronized (geofences) {
            int added = 0;
            for (Geofence geofence : request.getGeofences()) {
                if (!geofences.containsKey(geofence.getRequestId())) {
                    added++;
                }
            }
            if (geofences.size() + added > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(new Status(STATUS_TOO_MANY_GEOFENCES)));
            }
            // A fence with a known request id replaces the old one.
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), new Registered(geofence, pendingIntent));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        if (requestIds == null) {
            throw new NullPointerException("requestIds must not be null");
        }
        synchronized (geofences) {
            for (String requestId : requestIds) {
                geofences.remove(requestId);
            }
        }
        return Tasks.forResult(null);
    }

    /** Stand-in only (not in the real API): the fences now registered, oldest first. */
    public List<Geofence> getRegisteredGeofences() {
        List<Geofence> fences = new ArrayList<>();
        synchronized (geofences) {
            for (Registered registered : geofences.values()) {
                fences.add(registered.geofence);
            }
        }
        return fences;
    }

    /** Stand-in only (not in the real API): the PendingIntent a registered fence would fire, or null. */
    public PendingIntent getPendingIntent(String requestId) {
        synchronized (geofences) {
            Registered registered = geofences.get(requestId);
            return registered == null ? null : registered.pendingIntent;
        }
    }

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registered(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }
}
