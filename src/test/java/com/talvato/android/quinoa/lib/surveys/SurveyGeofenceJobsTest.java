/*
 * Tests survey geofence triggers against a local test server: the download worker, firing through
 * real visit detection, and the detector's dwell handling. TRIGGERS defines an at-location trigger
 * and a ten-minute dwell trigger at place A, plus a dwell trigger at a second place to the north.
 * Setup serves the trigger file, turns on real-time surveys with arrivals that need no dwell,
 * downloads that config and creates the store the tests inspect. Signing the survey requests fails
 * with a key error, so a download stores nothing and a notify never reaches the server; both
 * outcomes are checked through the traced errors.
 */
package com.talvato.android.quinoa.lib.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.SdkTestSupport;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.StationaryJobScheduler;
import com.talvato.android.quinoa.lib.visit.StationaryLocationPullJobService;
import com.talvato.android.quinoa.lib.visit.TravelAndArrivalForegroundService;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitDetectionTest;
import com.talvato.android.quinoa.lib.visit.VisitType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quinoa.server.QuinoaServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyGeofenceJobsTest {
    // the trigger place A and a place B about 1.1 km north of it
    static final double LAT = 40.7484, LNG = -73.9857, FAR_LAT = 40.7584;
    /**
     * A fixed epoch time in milliseconds; it serves as the arrival time and as the base of the
     * location times in the dwell test.
     */
    static final long ARRIVAL = 1_700_000_000_000L;
    /**
     * min_dwell_s 600 means ten minutes; "arrive" fires at the location itself and both notifies
     * and flushes the event upload.
     */
    static final String TRIGGERS = "{\"refresh_distance_meters\":1000,\"refresh_time_m\":240,\"triggers\":["
            + "{\"id\":\"arrive\",\"lat\":" + LAT + ",\"lng\":" + LNG + ",\"at_location\":true,\"radius_meters\":100,\"action\":\"notify,flush\"},"
            + "{\"id\":\"dwell\",\"lat\":" + LAT + ",\"lng\":" + LNG + ",\"min_dwell_s\":600,\"radius_meters\":100,\"action\":\"notify\"},"
            + "{\"id\":\"far\",\"lat\":" + FAR_LAT + ",\"lng\":" + LNG + ",\"min_dwell_s\":600,\"radius_meters\":100,\"action\":\"notify\"}]}";

    /**
     * The folder holds the server's data directory and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private QuinoaContext quinoaContext;
    private QuinoaServer server;
    private SurveyGeofenceStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        quinoaContext = SdkTestSupport.init(app);
        File data = folder.newFolder("server");
        // The trigger file is written before the server starts, under the path the download asks
        // for.
        SdkTestSupport.write(new File(data, "surveys/geofences.json"), TRIGGERS);
        server = SdkTestSupport.startServer(app, data);
        Sense360.start(app, false);
        // visits arrive as soon as two fixes agree
        SdkTestSupport.write(new File(data, "config.json"), "{\"is_sdk_active\":true,\"config\":{\"config_id\":2,\"general\":{\"VISIT_DETECTOR\":{\"arrivalDwellMs\":0}}},"
                + "\"features\":[{\"name\":\"" + SdkManager.FEATURE_REAL_TIME_SURVEYS + "\",\"default_settings\":"
                + "\"{\\\"real_time_surveys_enabled\\\":true,\\\"download_surveys_enabled\\\":true}\"}]}");
        SdkTestSupport.downloadConfig(app);
        new UserDataManager(quinoaContext).saveThirdPartyUserId("partner-42");
        store = new SurveyGeofenceStore(quinoaContext, new TimeHelper());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fixes stay on the trigger longitude, so only the latitude and the time change.
     */
    private static Location location(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LNG);
        location.setTime(time);
        return location;
    }

    private List<String> ids(List<SurveyGeofenceTrigger> triggers) {
        List<String> ids = new ArrayList<>();
        for (SurveyGeofenceTrigger trigger : triggers) {
            ids.add(trigger.getId());
        }
        return ids;
    }

    /**
     * The number of queued upload work items shows whether a flush action has run.
     */
    private int eventUploads() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag("EventUploadingWorker").get().size();
    }

    private void storeTriggers() throws Exception {
        // Stores the triggers centred on A exactly as a successful download would, parsed with the
        // SDK's Gson.
        new SurveyGeofenceManager(store).saveSurveyGeofence(LAT, LNG, GlobalGson.INSTANCE.fromJson(TRIGGERS, SurveyGeofenceData.class));
    }

    @Test
    public void downloadFromTheLastLocationStoresNothingWithoutTheSigningKey() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The download worker takes its position from this simulated last known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(LAT, ARRIVAL));

        // A one-element array lets the lambda hand back the result, because a lambda cannot assign
        // a local variable.
        ListenableWorker.Result[] result = new ListenableWorker.Result[1];
        SurveyNotificationJobsTest.runAndJoinThreads(() -> {
            try {
                result[0] = SdkTestSupport.runWorker(app, SurveyGeofenceDownloadWorker.class, Data.EMPTY);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The worker still reports success and records its execution time even though nothing was
        // stored.
        assertEquals(ListenableWorker.Result.success(), result[0]);
        assertTrue(new ScheduledServiceManager(quinoaContext, new TimeHelper()).getLastExecutionTime(SurveyGeofenceDownloadWorker.TAG) > 0);
        List<String> errors = SurveyNotificationJobsTest.tracedErrors(quinoaContext);
        assertTrue(errors.toString(), errors.containsAll(List.of("io.jsonwebtoken.security.WeakKeyException",
                InvalidSurveyGeofenceDataException.class.getName())));
        assertNull(store.getSurveyGeofenceData());
        assertTrue(store.getAtLocationTriggers().isEmpty() && store.getDwellTriggers().isEmpty());
    }

    @Test
    public void theVisitDetectionFiresStoredTriggersOnArrivalAndOnADepartureAfterTheirDwellAndTheNotifyEndsInItsErrorPath() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Starting again with true, running the immediate stationary job and sending a fix 0.02°
        // north of A yields a stationary fix that the survey store records.
        Sense360.start(app, true);
        VisitDetectionTest.runJob(app, StationaryLocationPullJobService.class, new StationaryJobScheduler(quinoaContext).getImmediateJobId());
        VisitDetectionTest.fix(app, FAR_LAT + 0.01, LNG);
        assertTrue(store.getVDLocationUpdateTime() > 0); // stationary fixes reach the detector
        // The periodic job plus a fix at A counts as a departure; the service intent it starts is
        // then built and run by hand.
        VisitDetectionTest.runJob(app, StationaryLocationPullJobService.class, VisitDetectionTest.periodicStationaryJobId(0));
        VisitDetectionTest.fix(app, LAT, LNG); // departed
        Robolectric.buildService(TravelAndArrivalForegroundService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        storeTriggers();
        int uploads = eventUploads();

        // Two alarm-driven fixes at A agree, so an arrival is made; the "arrive" trigger fires,
        // its flush queues exactly one more upload, and it is consumed.
        VisitDetectionTest.runNextAlarm(app);
        VisitDetectionTest.fix(app, LAT, LNG);
        VisitDetectionTest.runNextAlarm(app);
        VisitDetectionTest.fix(app, LAT, LNG); // arrived
        assertEquals(uploads + 1, eventUploads());
        assertTrue(store.getAtLocationTriggers().isEmpty());

        // the SDK's clock is the wall clock: the visit began ten minutes ago
        VisitEventsManager visits = new VisitEventsManager(app);
        VisitEvent visit = visits.getRealVisitEvents().get(0);
        // Moving the stored arrival back by 600 000 ms (ten minutes) meets the 600 s dwell once
        // the visit ends.
        visits.updateVisitEvent(new VisitEvent(visit.getCorrelationId(), visit.getVisitId(), LAT, LNG, visit.getArrivalTime() - 600_000, 0, VisitType.ARRIVAL));
        VisitDetectionTest.runJob(app, StationaryLocationPullJobService.class, VisitDetectionTest.periodicStationaryJobId(0));
        VisitDetectionTest.fix(app, FAR_LAT + 0.01, LNG); // departed
        // Departing fires and removes "dwell" at A; "far" stays because its place was never
        // visited.
        assertEquals(List.of("far"), ids(store.getDwellTriggers()));
        // the notify call needs the signed token: nothing reaches the server and the error is kept
        assertEquals(0, server.getReceived("surveys/geofences/notify").length);
        List<String> errors = SurveyNotificationJobsTest.tracedErrors(quinoaContext);
        // Exactly two key errors are traced, and nothing else.
        assertEquals(List.of("io.jsonwebtoken.security.WeakKeyException", "io.jsonwebtoken.security.WeakKeyException"), errors);
    }

    @Test
    public void aDwellTriggerOutsideItsAreaIsDroppedOnlyOnceItsDwellHasPassedAndUpdatesComeAMinuteApart() throws Exception {
        storeTriggers();
        SurveyGeofenceDetector detector = SurveyGeofenceDetectorBuilder.build(quinoaContext);
        detector.handleArrivalVisit(new Visit(1, LAT, LNG, 10f, ARRIVAL, ARRIVAL, "c1", null, DetectType.LOCATION, false));

        // 570 s after arrival is under the 600 s dwell, so both dwell triggers are kept even
        // though the fix is outside both areas.
        detector.handleLocationEvent(location(FAR_LAT + 0.01, ARRIVAL + 570_000));
        assertEquals(List.of("dwell", "far"), ids(store.getDwellTriggers()));
        // dwell has passed, but this update comes 40 s after the last one and is dropped
        detector.handleLocationEvent(location(FAR_LAT + 0.01, ARRIVAL + 610_000));
        assertEquals(List.of("dwell", "far"), ids(store.getDwellTriggers()));
        // 640 s is 70 s after the last accepted update at 570 s, so the minute gap counts from
        // that update and not from the dropped one at 610 s; both triggers go.
        detector.handleLocationEvent(location(FAR_LAT + 0.01, ARRIVAL + 640_000));
        assertEquals(List.of(), ids(store.getDwellTriggers()));
    }
}
