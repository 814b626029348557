/*
 * Robolectric tests that send geofence registration through the SDK's visit detector, its
 * personalized-place worker and GeofenceManager, then read back what the geofencing client holds.
 * Each test first saves a "geofences" feature whose generate_number decides which places may be
 * fenced, then drives one path and checks the registered fence ids, the logged events and the
 * services that were started. Transitions are simulated by sending a fence's PendingIntent with
 * the extras Play services would attach. The main looper is idled after each step so that queued
 * callbacks and receivers run before the assertions.
 */
package com.talvato.android.quinoa.lib.geofences;

import static com.talvato.android.quinoa.lib.visit.VisitDetectionTest.events;
import static com.talvato.android.quinoa.lib.visit.VisitDetectionTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.SdkTestSupport;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.FeatureConfig;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlace;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierWorker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.TravelAndArrivalForegroundService;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;
import com.talvato.android.quinoa.lib.visit.VisitType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofencesTest {
    private Application app;
    private QuinoaContext quinoaContext;
    /**
     * Fences the SDK registers are read back through this client, so the assertions see the same
     * registrations.
     */
    private GeofencingClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        quinoaContext = SdkTestSupport.init(app);
        // Permissions are granted before start so that adding a fence can succeed; the last test
        // revokes fine location to show what happens when an add is refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Sense360.start(app, false);
        client = LocationServices.getGeofencingClient(app);
    }

    /** The geofences feature as the config download saves it: 1 fences the current location, 2 adds Home, 3 Work. */
    private void fence(int generateNumber) {
        // The settings string is built by concatenation, so fence(3) gives {"generate_number":3}.
        new SdkManager(quinoaContext).saveFeatures(Collections.singletonList(
                new FeatureConfig("geofences", 1, "{\"generate_number\":" + generateNumber + "}", 0, null)));
    }

    private List<String> fenceIds() {
        // Ids come back in the client's registration order, which
        // homeAndWorkAreIdentifiedAndFenced relies on to index the list.
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : client.getRegisteredGeofences()) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }

    /** Fires the fence's PendingIntent as Play services does on a transition. */
    private void transition(Geofence geofence, int transition) throws Exception {
        ArrayList<byte[]> fences = new ArrayList<>();
        // The geofence_list extra holds each fence serialized as SafeParcelable bytes; the cast
        // assumes the client returns Geofence objects that implement SafeParcelable.
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        // Both extra keys are the ones a geofencing event is read from, so the receiver sees a
        // real transition of this single fence.
        client.getPendingIntent(geofence.getRequestId()).send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * clear() zeroes minutes, seconds and milliseconds first, so each result falls on an exact
     * hour in the default time zone; month is the zero-based Calendar constant.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void theStationaryPlaceIsFencedAndItsExitIsADeparture() throws Exception {
        fence(1);
        // A departure update at a place is what creates the current-location fence; idling lets
        // the asynchronous add complete.
        VisitDetectorBuilder.build(quinoaContext).locationUpdate(place(40.7484, -73.9857), DetectType.LOCATION, VisitType.DEPARTURE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(GeofenceManager.CURRENT_LOCATION_ID), fenceIds());
        Geofence fence = client.getRegisteredGeofences().get(0);
        assertEquals(40.7484, fence.getLatitude(), 1e-9);
        // The current-location fence is centred on the update's coordinates and always has a
        // radius of exactly 100 m.
        assertEquals(100f, fence.getRadius(), 0f);

        // An exit starts the foreground service with DEPART_ACTION, logs one geofence_vd_trigger
        // and records a visit_departure whose source is "geofence".
        transition(fence, Geofence.GEOFENCE_TRANSITION_EXIT);
        Intent depart = shadowOf(app).getNextStartedService();
        assertEquals(TravelAndArrivalForegroundService.DEPART_ACTION, depart.getAction());
        assertEquals(1, events(quinoaContext, "geofence_vd_trigger").size());
        assertEquals("geofence", events(quinoaContext, "visit_departure").get(0).getJSONObject("details").getString("source"));
    }

    @Test
    public void enterDwellAndErrorsAreOnlyLogged() throws Exception {
        fence(1);
        VisitDetectorBuilder.build(quinoaContext).locationUpdate(place(40.7484, -73.9857), DetectType.LOCATION, VisitType.DEPARTURE);
        shadowOf(Looper.getMainLooper()).idle();
        Geofence fence = client.getRegisteredGeofences().get(0);
        transition(fence, Geofence.GEOFENCE_TRANSITION_ENTER);
        transition(fence, Geofence.GEOFENCE_TRANSITION_DWELL);
        // An intent that carries only gms_error_code stands in for a failure report from Play
        // services.
        client.getPendingIntent(fence.getRequestId()).send(app, 0, new Intent().putExtra("gms_error_code", 1000));
        shadowOf(Looper.getMainLooper()).idle();

        // None of enter, dwell or the error starts a service; each only leaves an event.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("ID: QuinoaCurrentLocation", events(quinoaContext, "geofence_trigger_enter").get(0).getJSONObject("details").getString("msg"));
        assertEquals(1, events(quinoaContext, "geofence_trigger_dwell").size());
        assertEquals("Error code: 1000", events(quinoaContext, "geofence_receive_error").get(0).getJSONObject("details").getString("msg"));
    }

    @Test
    public void homeAndWorkAreIdentifiedAndFenced() throws Exception {
        fence(3);
        // a verification run with a test home, as PersonalizedPlacesIdentificationVerification asks for it
        PeriodicServiceSchedulerBuilder.build(quinoaContext).triggerInstantPersonalizedPlacesIdentification(true, false, 39.0997, -94.5786, 0, 0);
        // The tag covers both the periodic request and the one-time verification request, so the
        // input is taken from the spec that is not periodic; it stays null if there is none.
        Data testInput = null;
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(PersonalizedPlacesIdentifierWorker.TAG).get()) {
            if (!WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).isPeriodic()) {
                testInput = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).input;
            }
        }
        // The worker is run directly with that input instead of waiting for WorkManager to
        // schedule it.
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, PersonalizedPlacesIdentifierWorker.class, testInput));
        shadowOf(Looper.getMainLooper()).idle();
        // Only Home is fenced, because the verification input supplies only a home location.
        assertEquals(Collections.singletonList("Home"), fenceIds());

        // the periodic run takes them from the visits: nights at home, a working week 800 m east of it
        VisitEventsManager visits = new VisitEventsManager(app);
        for (int day = 1; day <= 5; day++) { // Monday 1 June 2026 to Friday
            visits.addVisitEvent(new VisitEvent("night" + day, day, 39.0997, -94.5786, at(2026, Calendar.JUNE, day, 0), at(2026, Calendar.JUNE, day, 7), VisitType.DEPARTURE));
            // The work longitude is 0.0093 degrees east of home; at latitude 39.1 that is about
            // 0.0093 × 111 320 × cos 39.1° ≈ 800 m. The visit ids run 1–5 for nights and 11–15 for
            // work, so every event is distinct.
            visits.addVisitEvent(new VisitEvent("work" + day, 10 + day, 39.0997, -94.5693, at(2026, Calendar.JUNE, day, 9), at(2026, Calendar.JUNE, day, 17), VisitType.DEPARTURE));
        }
        // Data.EMPTY makes this the periodic run, which derives the places from the stored visits.
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, PersonalizedPlacesIdentifierWorker.class, Data.EMPTY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, new PersonalizedPlacesManager(quinoaContext, null).getPersonalizedPlaces().size());
        assertTrue(fenceIds().contains("Work"));
        // The index from fenceIds() is valid here because both lists come from the same client in
        // the same order.
        Geofence work = client.getRegisteredGeofences().get(fenceIds().indexOf("Work"));
        assertEquals(-94.5693, work.getLongitude(), 1e-9);
    }

    @Test
    public void theConfigDecidesWhichPlacesAreFencedAndOverlappingOnesAreNot() throws Exception {
        // The manager is built directly, which bypasses the visit detector so that each place can
        // be offered on its own.
        GeofenceManager manager = new GeofenceManager(quinoaContext, new GeofenceHelper(client, GeneralEventLogger.INSTANCE), new GeofenceCalculator());
        // With generate_number 0 the current location is not fenced.
        fence(0);
        manager.generateCurrentLocationGeofence(place(40.7484, -73.9857));
        // With 2, Home is fenced but Work is not.
        fence(2);
        manager.generateHomeWorkLocationGeofence(new PersonalizedPlace("Work", 40.7527, -73.9772));
        manager.generateHomeWorkLocationGeofence(new PersonalizedPlace("Home", 40.7484, -73.9857));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Home"), fenceIds());

        fence(3);
        // Work lies 0.0006° north and 0.0007° east of Home, about 67 m and 59 m, which is roughly
        // 90 m apart; it overlaps Home's fence, so it is skipped.
        manager.generateHomeWorkLocationGeofence(new PersonalizedPlace("Work", 40.7490, -73.9850)); // 90 m from Home
        // The current location is about 54 m from Home, so it overlaps as well and is not fenced.
        manager.generateCurrentLocationGeofence(place(40.7487, -73.9852)); // at Home
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Home"), fenceIds());
        // This Work is about 860 m from Home, so it is fenced, which gives two fences.
        manager.generateHomeWorkLocationGeofence(new PersonalizedPlace("Work", 40.7527, -73.9772));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fenceIds().size());
    }

    @Test
    public void badGeofenceDataIsRefusedWithTheHelpersErrors() throws Exception {
        GeofenceHelper helper = new GeofenceHelper(client, GeneralEventLogger.INSTANCE);
        // Each invalid field adds its own message, and the four messages are joined into one event
        // in the order id, coordinates, radius, PendingIntent.
        helper.addGeofence(new GeofenceData("", null, 0), null, null, null, "test");
        helper.addGeofence(null, new GeofenceManager(quinoaContext, helper, new GeofenceCalculator()).getGeofencePendingIntent(app), null, null, "test");
        // An empty id list is refused with one geofence_remove_fence_failed event.
        helper.removeGeofence(Collections.emptyList(), null, null, "test");
        assertEquals("id cannot be empty. coordinates cannot be null. radius must be greater than 0. PendingIntent cannot be null. ",
                events(quinoaContext, "geofence_add_fence_failed").get(0).getJSONObject("details").getString("msg"));
        assertEquals("GeofenceData cannot be null. ", events(quinoaContext, "geofence_add_fence_failed").get(1).getJSONObject("details").getString("msg"));
        assertEquals(1, events(quinoaContext, "geofence_remove_fence_failed").size());
        assertTrue(client.getRegisteredGeofences().isEmpty());

        // a fence Play services refuses (no location permission) is not taken as registered
        fence(1);
        // Only fine location is denied; background location stays granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofenceManager manager = new GeofenceManager(quinoaContext, helper, new GeofenceCalculator());
        manager.generateCurrentLocationGeofence(place(40.7484, -73.9857));
        shadowOf(Looper.getMainLooper()).idle();
        // The manager records a fence only when the client accepts it, so a refused add leaves its
        // list empty.
        assertTrue(manager.getRegisteredGeofenceList().isEmpty());
    }
}
