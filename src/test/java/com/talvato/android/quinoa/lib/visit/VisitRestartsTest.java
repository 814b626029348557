/*
 * Robolectric tests checking that three background workers bring visit detection back after it
 * stopped. The charging detector worker re-registers the Home fence that Play services dropped and
 * schedules detection jobs again. The foreground service detector worker stops a travel service
 * that has run past its limit and resets the detector to stationary. The permission checker worker
 * records whether location is granted and schedules detection again once it is. Each test starts
 * from the SDK state built in setUp; pendingJobs, events and place are shared helpers from
 * VisitDetectionTest.
 */
package com.talvato.android.quinoa.lib.visit;

import static com.talvato.android.quinoa.lib.visit.VisitDetectionTest.events;
import static com.talvato.android.quinoa.lib.visit.VisitDetectionTest.pendingJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.SdkTestSupport;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.FeatureConfig;
import com.talvato.android.quinoa.lib.permissions.LocationPermissionCheckerWorker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlace;
import com.talvato.android.quinoa.lib.visit.charging_detector.DeviceChargingDetectorWorker;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorTask;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorWorker;
import com.talvato.android.quinoa.lib.geofences.GeofenceCalculator;
import com.talvato.android.quinoa.lib.geofences.GeofenceHelper;
import com.talvato.android.quinoa.lib.geofences.GeofenceManager;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VisitRestartsTest {
    /**
     * Rebuilt by setUp before each test, so no test sees another's SDK state.
     */
    private Application app;
    private QuinoaContext quinoaContext;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SdkTestSupport.init returns the QuinoaContext that every SDK object in these tests is
        // built from.
        quinoaContext = SdkTestSupport.init(app);
        // Both location permissions are granted before Sense360.start, so the start runs with
        // location access already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Sense360.start(app, false);
    }

    @Test
    public void theChargingDetectorsBroadcastRestartsVisitDetectionAndTheHomeAndWorkFences() throws Exception {
        // Enables the geofences feature with the settings JSON {"generate_number":3}; the manager
        // below reads it when generating fences.
        new SdkManager(quinoaContext).saveFeatures(Collections.singletonList(new FeatureConfig("geofences", 1, "{\"generate_number\":3}", 0, null)));
        GeofencingClient client = LocationServices.getGeofencingClient(app);
        GeofenceManager manager = new GeofenceManager(quinoaContext, new GeofenceHelper(client, GeneralEventLogger.INSTANCE), new GeofenceCalculator());
        // Registers one fence with request id "Home"; the test expects it back after the restart.
        manager.generateHomeWorkLocationGeofence(new PersonalizedPlace("Home", 40.7484, -73.9857));
        manager.generateCurrentLocationGeofence(VisitDetectionTest.place(40.7584, -73.9857));
        // Idling the main looper lets the client's pending registrations complete before they are
        // removed.
        shadowOf(Looper.getMainLooper()).idle();
        client.removeGeofences(Arrays.asList("Home", GeofenceManager.CURRENT_LOCATION_ID)); // Play services drops fences on a reboot

        // runWorker runs the worker in the test and hands back its Result, so success means the
        // restart went through.
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, DeviceChargingDetectorWorker.class, Data.EMPTY));
        shadowOf(Looper.getMainLooper()).idle();
        // Only Home comes back: the worker restores home and work fences, not the current location
        // fence.
        assertEquals(1, client.getRegisteredGeofences().size());
        assertEquals("Home", client.getRegisteredGeofences().get(0).getRequestId());
        // nothing anchored yet: a pull now and the periodic one
        assertEquals(2, pendingJobs(app).size());

        // the stale current location fence was dropped, so the place anchored next is fenced again
        VisitDetectorBuilder.build(quinoaContext).locationUpdate(VisitDetectionTest.place(40.7584, -73.9857), DetectType.LOCATION, VisitType.DEPARTURE);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 because Home keeps index 0 in the registered list.
        assertEquals(GeofenceManager.CURRENT_LOCATION_ID, client.getRegisteredGeofences().get(1).getRequestId());
    }

    @Test
    public void theForegroundServiceDetectorRestartsVisitDetectionWhenTheTravelServiceRanTooLong() throws Exception {
        // A departure from a geofence starts the travel service; getNextStartedService returns
        // that start intent, which is used to create and run the service.
        VisitDetectorBuilder.build(quinoaContext).departureUpdate("geofence");
        Robolectric.buildService(TravelAndArrivalForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The first run sees a fresh start time, so nothing is stopped.
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, ForegroundServiceDetectorWorker.class, Data.EMPTY));
        assertNull(shadowOf(app).getNextStoppedService());

        // as if it had started four hours ago (the timeout is three)
        SharedPreferences store = quinoaContext.getMultiProcessSharedPreferences(ForegroundServiceDetectorTask.ARRIVAL_FOREGROUND_SERVICE_FILES_STORE);
        // 4 × 3,600,000 = 14,400,000 ms before now, so the next run reads a start time four hours
        // old.
        store.edit().putLong(ForegroundServiceDetectorTask.ARRIVAL_FOREGROUND_SERVICE_START_TIME_KEY, System.currentTimeMillis() - 4 * 3600_000L).apply();
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, ForegroundServiceDetectorWorker.class, Data.EMPTY));
        assertEquals(TravelAndArrivalForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Besides stopping the service, the worker writes STATE_STATIONARY under STATE_KEY in the
        // detector's store.
        assertEquals(VisitDetector.STATE_STATIONARY, quinoaContext.getMultiProcessSharedPreferences(VisitDetector.STORE).getString(VisitDetector.STATE_KEY, null));
        assertEquals(2, pendingJobs(app).size());
    }

    @Test
    public void thePermissionCheckerRecordsTheLocationPermission() throws Exception {
        // The store is read after each worker run to see what it recorded.
        SharedPreferences store = quinoaContext.getMultiProcessSharedPreferences(LocationPermissionCheckerWorker.STORE);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, LocationPermissionCheckerWorker.class, Data.EMPTY));
        // The default is true, so this passes only if the worker wrote false.
        assertFalse(store.getBoolean(LocationPermissionCheckerWorker.LOCATION_PERMISSION_GRANTED_KEY, true));
        assertEquals("location_permission_checker", events(quinoaContext, "location_permission_denied").get(0).getJSONObject("details").getString("reason"));
        // With location denied, no detection jobs are scheduled.
        assertTrue(pendingJobs(app).isEmpty());

        // foreground location is enough while the config allows while-in-use (its default); granted again, detection restarts
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only fine location is granted here; background location stays denied.
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, LocationPermissionCheckerWorker.class, Data.EMPTY));
        assertTrue(store.getBoolean(LocationPermissionCheckerWorker.LOCATION_PERMISSION_GRANTED_KEY, false));
        // The same two jobs as after the other restarts: a pull now and the periodic one.
        assertEquals(2, pendingJobs(app).size());
    }
}
