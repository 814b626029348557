/*
 * Starts and stops fused location updates for the library, either through a caller's
 * LocationCallback or through a PendingIntent aimed at VisitLocationIntentService, using one
 * lazily created shared handler. Both start paths first check the fine-location permission; when
 * it is missing they log a LOCATION_PERMISSION_DENIED event and trace a warning instead of
 * requesting anything. When the app's manifest metadata turns on mock-locations-only, the start
 * paths bypass Play Services and hand over the entry of allMockedPositions at the shared static
 * position, which only getNextMockedLocation advances. Request failures surface later as a
 * connection-failed event logged on the main thread.
 */
package com.talvato.android.quinoa.lib.playservices.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.visit.VisitLocationIntentService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClientHandlerV3 implements ILocationClientHandler {

// ------------------------------------------> Static members

    public static final Tracer TRACER = new Tracer(LocationClientHandlerV3.class.getSimpleName());
    public static final Object INSTANCE_LOCK = new Object();
    public static int position = 0;
    /**
     * Thirty fixed points forming a route: six repeats of a start point, six steps toward an end
     * point, six repeats of the end point, six steps back, then six repeats of the start point.
     * Stepping through them simulates staying, moving away, staying and returning. Arrays.asList
     * gives a fixed-size list, so entries can be replaced but not added or removed.
     */
    public static List<Location> allMockedPositions = Arrays.asList(
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.787, -83.74),
            createNewLocation(42.79, -83.75),
            createNewLocation(42.795, -83.76),
            createNewLocation(42.80, -83.77),
            createNewLocation(42.805, -83.78),
            createNewLocation(42.810, -83.785),
            createNewLocation(42.81182861328125, -83.78919219970703),
            createNewLocation(42.81182861328125, -83.78919219970703),
            createNewLocation(42.81182861328125, -83.78919219970703),
            createNewLocation(42.81182861328125, -83.78919219970703),
            createNewLocation(42.81182861328125, -83.78919219970703),
            createNewLocation(42.81182861328125, -83.78919219970703),
            createNewLocation(42.810, -83.785),
            createNewLocation(42.805, -83.78),
            createNewLocation(42.80, -83.77),
            createNewLocation(42.795, -83.76),
            createNewLocation(42.79, -83.75),
            createNewLocation(42.787, -83.74),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289),
            createNewLocation(42.78672409057617, -83.7374038696289)

    );

// ------------------------------------------> Instance member

    public static LocationClientHandlerV3 theInstance;

// ------------------------------------------> Injected members

    public final PermissionUtils permissionUtils;
    public final GeneralEventLogger generalEventLogger;

// ------------------------------------------>

    public LocationClientHandlerV3(PermissionUtils permissionUtils, GeneralEventLogger generalEventLogger) {
        this.permissionUtils = permissionUtils;
        this.generalEventLogger = generalEventLogger;
    }

// ------------------------------------------>

    public static ILocationClientHandler getInstance() {
        // The unlocked check avoids locking once the handler exists; the second check inside the
        // lock stops a thread that waited on the lock from creating a second handler.
        if (theInstance == null) {
            synchronized (INSTANCE_LOCK) {
                if (theInstance == null) {
                    theInstance = new LocationClientHandlerV3(new PermissionUtils(), GeneralEventLogger.INSTANCE);
                }
            }
        }

        return theInstance;
    }

// ------------------------------------------> ILocationClientHandler

    @Override
    public void startMonitoringLocation(QuinoaContext quinoaContext, LocationRequest locationRequest, LocationCallback locationCallback, Looper looper) {
        if (hasLocationPermission(quinoaContext)) {
            TRACER.trace("Start location monitoring via LocationCallback: " + locationRequest);
            // Mock mode answers synchronously on the calling thread with a one-element result and
            // never registers the callback with the fused provider, so each call delivers exactly
            // one result.
            if (hasEnabledMockLocationsOnly(quinoaContext)) {
                TRACER.trace("Sending Fake Location.");
                // Reads the current position without advancing it; repeated starts return the same
                // point until getNextMockedLocation is called.
                final List<Location> locations = Collections.singletonList(allMockedPositions.get(position));
                LocationResult result = LocationResult.create(locations);
                locationCallback.onLocationResult(result);
            } else {
                // With no looper given, callbacks go to the calling thread's looper. A thread
                // without a looper gets an IllegalStateException. Failures only surface through
                // the task's listener.
                Task<Void> task = quinoaContext.getFusedLocationProviderClient().requestLocationUpdates(locationRequest, locationCallback, looper);
                OnFailureListener failureListener = new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        generalEventLogger.log(new GenericEventData(new Date(), EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED), false);
                    }
                };
                task.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureListener);
            }
        } else {
            logLocationDeniedEvent(generalEventLogger, "location_permission_denied");
            TRACER.traceWarning("User has not granted location permission.");
        }
    }

    @Override
    public void stopMonitoringLocation(QuinoaContext quinoaContext, PendingIntent pendingIntent) {
        TRACER.trace("Stop location monitoring via PendingIntent: " + pendingIntent);
        // There is no permission or mock check here; removal is requested even in mock mode, where
        // nothing was registered.
        quinoaContext.getFusedLocationProviderClient().removeLocationUpdates(pendingIntent);
    }

    @Override
    public void stopMonitoringLocation(QuinoaContext quinoaContext, LocationCallback locationCallback) {
        TRACER.trace("Stop location monitoring via LocationCallback: " + locationCallback);
        quinoaContext.getFusedLocationProviderClient().removeLocationUpdates(locationCallback);
    }

// ------------------------------------------>

    @Override
    public void startMonitoringLocation(QuinoaContext quinoaContext, String visitDetectType, String visitTypeString, long minLocationUpdatesInterval, long maxLocationUpdatesInterval) {
        if (hasLocationPermission(quinoaContext)) {
            LocationRequest locationRequest = getLocationRequest(minLocationUpdatesInterval, maxLocationUpdatesInterval);
            TRACER.trace("Start location monitoring via PendingIntent: " + locationRequest);

            Intent intent = new Intent(quinoaContext.getContext(), VisitLocationIntentService.class);
            Uri.Builder builder = new Uri.Builder();
            // The visit types travel in the intent's data URI rather than in extras.
            // Intent.filterEquals compares data but not extras, so PendingIntents built for
            // different type pairs stay distinct. For example, detect type a and visit type b give
            // the query ?extra_detect_type=a&extra_visit_type=b, and the same pair always yields a
            // matching intent.
            builder.authority(null).appendQueryParameter("extra_detect_type", visitDetectType)
                    .appendQueryParameter("extra_visit_type", visitTypeString);
            intent.setData(builder.build());
            // In mock mode the service is started once, directly, with the current mocked point
            // stored under the extra key used for fused location deliveries, instead of through a
            // recurring PendingIntent registration.
            if(LocationClientHandlerV3.this.hasEnabledMockLocationsOnly(quinoaContext)) {
                intent.putExtra("com.google.android.location.LOCATION", allMockedPositions.get(position));
                quinoaContext.startService(intent);
            } else {
                PendingIntent pendingIntent = quinoaContext.createPendingIntent(intent, 0);
                // Updates keep arriving at the service through this PendingIntent until
                // stopMonitoringLocation is called with a matching PendingIntent.
                Task<Void> startTask = quinoaContext.getFusedLocationProviderClient().requestLocationUpdates(locationRequest, pendingIntent);
                OnFailureListener failureListener = new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        generalEventLogger.log(new GenericEventData(new Date(), EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED), false);
                    }
                };
                // On failure, only a GOOGLE_CLIENT_CONNECTION_FAILED event is logged on the main
                // thread; the caller is not told.
                startTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureListener);
            }
        } else {
            logLocationDeniedEvent(generalEventLogger, "location_permission_denied");
            TRACER.traceWarning("User has not granted location permission.");
        }
    }

// ------------------------------------------>

    private LocationRequest getLocationRequest(long minLocationUpdatesInterval, long maxLocationUpdatesInterval) {
        // The request uses balanced power accuracy. The max interval sets both the normal and the
        // fastest interval, and the min interval is used as the expiration duration.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setExpirationDuration(minLocationUpdatesInterval);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setFastestInterval(maxLocationUpdatesInterval);
        locationRequest.setInterval(maxLocationUpdatesInterval);
        return locationRequest;
    }

    private boolean hasLocationPermission(QuinoaContext quinoaContext) {
        // Only the fine-location permission is checked; no other location permission is consulted.
        return permissionUtils.isPermissionGranted(quinoaContext.getContext(), "android.permission.ACCESS_FINE_LOCATION");
    }

    public static void logLocationDeniedEvent(GeneralEventLogger generalEventLogger, String reason) {
        // The metadata holds the single key reason; both start paths pass
        // location_permission_denied.
        Map<String, String> metaData = new HashMap<>();
        metaData.put("reason", reason);

        GenericEventData genericEventData = new GenericEventData(new Date(), EventTypes.LOCATION_PERMISSION_DENIED, metaData);
        generalEventLogger.log(genericEventData, false);
    }

    public static Location createNewLocation(double latitude, double longitude) {
        // Only the provider, latitude and longitude are set; time, accuracy and the other fields
        // keep Location's defaults.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    private boolean hasEnabledMockLocationsOnly(QuinoaContext quinoaContext) {
        final Bundle bundle = quinoaContext.getApplicationMetaData();
        // Missing metadata counts as off, and so does a missing key, since Bundle.getBoolean
        // returns false for an absent key.
        if(bundle != null) {
            return bundle.getBoolean("com.talvato.enable_mock_locations_only");
        }
        return false;
    }

    public static Location getNextMockedLocation() {
        // The method advances first, then wraps. With 30 entries, position 29 becomes 30, which is
        // out of range, so it resets to 0 and the start point is returned. A first call from 0
        // returns index 1, so index 0 is not served before it.
        position += 1;
        if(position >= allMockedPositions.size()) {
            position = 0;
        }
        return allMockedPositions.get(position);
    }
}
