/*
 * Exercises visit detection under Robolectric. GPS fixes are simulated through the shadow
 * LocationManager, and the stationary JobService and the alarm-driven
 * VisitLocationAlarmIntentService are run by hand. TravelAndArrivalForegroundService is driven
 * with the depart and arrival intents the detector starts. setUp grants fine and background
 * location, writes a config with a BATTERY visit sensor, starts the SDK and posts a sticky battery
 * broadcast at level 80 of 100. The static helpers fix, runJob, runNextAlarm and events are
 * reusable, while the other tests cover the foreground notification's actions,
 * ForegroundNotificationEventReceiver, a departure during the last visit's sensors, and fixes the
 * detector ignores.
 */
package com.talvato.android.quinoa.lib.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dornefen.speedview.free.LauncherActivity;
import com.dornefen.speedview.free.R;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.SdkTestSupport;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VisitDetectionTest {
    private Application app;
    private QuinoaContext quinoaContext;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        quinoaContext = SdkTestSupport.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        configure(app, "BATTERY");
        Sense360.start(app, false);
        // Because the broadcast is sticky, any later registration for ACTION_BATTERY_CHANGED
        // receives it at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
    }

    /**
     * The SDK's clock is the wall clock, so a visit arrives as soon as two fixes agree; the visit's
     * sensor is of this type.
     */
    static void configure(Context app, String sensorType) throws Exception {
        // Both sections go into one downloaded config: VISIT_DETECTOR with a zero arrival dwell,
        // and VISIT_SENSOR_DATA listing a single sensor of the given type.
        SdkTestSupport.write(new File(app.getFilesDir(), "sense-config.json"), "{\"mStatus\":\"DOWNLOADED\",\"mSensorConfigSettings\":{\"mConfigId\":3,"
                + "\"mGeneralSections\":{\"VISIT_DETECTOR\":{\"mConfigSettings\":{\"arrivalDwellMs\":0}}},"
                + "\"mDataCollectionSections\":{\"VISIT_SENSOR_DATA\":{\"mConfigSettings\":{\"sensors\":[{\"type\":\"" + sensorType + "\"}]}}}}}");
        // Reloads the config so the new file applies at once;
        // aDepartureWhileTheLastVisitsSensorsRunKeepsTheTravelGoing calls this again with LIGHT.
        ConfigProvider.INSTANCE.refreshConfig();
    }

    /**
     * Builds a fix with 10 m accuracy and no timestamps; the tests pass it straight to the
     * detector rather than through LocationManager.
     */
    public static Location place(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        return location;
    }

    /** A GPS fix at this place, ten seconds after the last one. */
    public static void fix(Context app, double latitude, double longitude) {
        // Advances the main looper's clock 10 s before stamping the fix, so consecutive fixes are
        // spaced in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = place(latitude, longitude);
        location.setTime(System.currentTimeMillis());
        // The fix is stamped with both the wall clock and the elapsed-realtime clock, so an age
        // check against either one sees a fresh fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated fix to the listeners registered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<JobInfo> pendingJobs(Context app) {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    /** Runs the pending job with this id as JobScheduler does, and waits for its work thread. */
    public static void runJob(Context app, Class<? extends JobService> serviceClass, int jobId) throws InterruptedException {
        // If several pending jobs share the id, the loop keeps the last match; if there is none,
        // the assert below fails with the id in its message.
        JobInfo job = null;
        for (JobInfo pending : pendingJobs(app)) {
            if (pending.getId() == jobId) {
                job = pending;
            }
        }
        assertNotNull("job " + jobId + " pending", job);
        // The job must target the expected service, otherwise a wrong schedule would pass
        // silently.
        assertEquals(serviceClass.getName(), job.getService().getClassName());
        JobService service = Robolectric.buildService(serviceClass).create().get();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Only the pending job's id and extras are carried over; every other argument is null,
        // false or zero.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
                false, false, false, null, null, null));
        // Only new threads named after the service's simple name are joined, and with no timeout.
        awaitNewThreads(before, serviceClass.getSimpleName());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the next alarm and runs the service it starts, as the alarm manager and Android do. */
    public static void runNextAlarm(Context app) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the earliest scheduled alarm. Its pending intent starts a service, which is read
        // back and checked to be VisitLocationAlarmIntentService.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        Intent pull = shadowOf((Application) app).getNextStartedService();
        assertEquals(VisitLocationAlarmIntentService.class.getName(), pull.getComponent().getClassName());
        // The service is built with the alarm's intent and given one start command, as Android
        // would deliver it.
        VisitLocationAlarmIntentService service = Robolectric.buildService(VisitLocationAlarmIntentService.class, pull).create().startCommand(0, 1).get();
        shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle(); // its work thread
    }

    public static int periodicStationaryJobId(int index) {
        // The job id is the hashCode of the prefix string plus the index; for index 0 this is the
        // hash of PERIODIC_JOB_ID_PREFIX followed by "0".
        return (StationaryJobScheduler.PERIODIC_JOB_ID_PREFIX + index).hashCode();
    }

    /**
     * Reads every regular event file and keeps only lines starting with "{" whose event_type
     * matches, returning whole events with their details.
     */
    public static List<JSONObject> events(QuinoaContext quinoaContext, String eventType) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (File file : quinoaContext.getEventDirectory(EventItemTypes.REGULAR).listFiles()) {
            for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("{") && eventType.equals(new JSONObject(line).optString("event_type"))) {
                    found.add(new JSONObject(line));
                }
            }
        }
        return found;
    }

    /** Waits for the threads of this name started since. */
    static void awaitNewThreads(Set<Thread> before, String name) throws InterruptedException {
        // Waits with no timeout, so a thread of that name that never ends blocks the test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().equals(name)) {
                thread.join();
            }
        }
    }

    @Test
    public void aRunOfFixesDepartsTravelsAndArrivesWithTheVisitsSensors() throws Exception {
        Sense360.start(app, true);
        // The immediate stationary pull job runs first, before any fix exists.
        runJob(app, StationaryLocationPullJobService.class, new StationaryJobScheduler(quinoaContext).getImmediateJobId());
        fix(app, 40.7484, -73.9857);
        // After the first fix, the periodic job at index 0 runs; while the device stays in place,
        // no travel service is started.
        runJob(app, StationaryLocationPullJobService.class, periodicStationaryJobId(0));
        assertNull(shadowOf(app).getNextStartedService());
        fix(app, 40.7580, -73.9855); // 1 km away: departed

        // The 1 km move makes the detector start the travel service with DEPART_ACTION.
        Intent depart = shadowOf(app).getNextStartedService();
        assertEquals(TravelAndArrivalForegroundService.DEPART_ACTION, depart.getAction());
        ServiceController<TravelAndArrivalForegroundService> service = Robolectric.buildService(TravelAndArrivalForegroundService.class, depart).create().startCommand(0, 1);
        assertEquals(TravelAndArrivalForegroundService.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        // a notification without a small icon is refused by Android
        assertEquals(R.drawable.ic_launcher, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        // While travelling, no stationary job is left pending; pulls come from alarms instead.
        assertTrue(pendingJobs(app).isEmpty());

        // Each alarm run performs one travel pull before the next fix arrives.
        runNextAlarm(app);
        fix(app, 40.7700, -73.9800); // on the way
        runNextAlarm(app);
        fix(app, 40.7800, -73.9700);
        runNextAlarm(app);
        fix(app, 40.7801, -73.9701); // settled
        Intent arrival = shadowOf(app).getNextStartedService();
        assertEquals(TravelAndArrivalForegroundService.ARRIVAL_ACTION, arrival.getAction());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The arrival goes to the same service controller that handled the departure.
        service.withIntent(arrival).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        awaitNewThreads(before, "EventDataRecorderHandler"); // the visit's recorders end once their files are closed

        List<VisitEvent> visits = new VisitEventsManager(app).getRealVisitEvents();
        assertEquals(1, visits.size());
        // The recorded visit sits at the last, settled fix.
        assertEquals(40.7801, visits.get(0).getLatitude(), 1e-9);
        List<JSONObject> battery = events(quinoaContext, "battery_info");
        assertEquals(1, battery.size());
        // The battery event is tied to the visit: its parent_correlation_id equals the visit's
        // correlation id.
        assertEquals(visits.get(0).getCorrelationId(), battery.get(0).getJSONObject("details").getString("parent_correlation_id"));
        // the sensors are done, the travel service stops and stationary pulling goes on
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // No travel alarm is left, and the single pending job is the periodic stationary job at
        // index 0.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(1, pendingJobs(app).size());
        assertEquals(periodicStationaryJobId(0), pendingJobs(app).get(0).getId());
    }

    @Test
    public void notificationActionsOpenTheAppTheOptOutPageAndTheChannelSettings() throws Exception {
        // The ForegroundServiceConfig is stored as JSON under the key the service reads, giving
        // the notification the title "Trip".
        quinoaContext.getMultiProcessSharedPreferences(SdkManager.STORE_NAME).edit().putString(SdkManager.FOREGROUND_SERVICE_CONFIG_KEY,
                GlobalGson.INSTANCE.toJson(new ForegroundServiceConfig(true, true, "Trip", "Recording your trip"))).apply();
        // A geofence departure starts the travel service without any fixes.
        VisitDetectorBuilder.build(quinoaContext).departureUpdate("geofence");
        TravelAndArrivalForegroundService service = Robolectric.buildService(TravelAndArrivalForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Trip", shadowOf(notification).getContentTitle().toString());

        notification.contentIntent.send();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launched.getComponent().getClassName());
        // The content intent opens LauncherActivity and passes the service's run id as the
        // "run_id" extra.
        assertEquals(service.getTravelAndArrivalForegroundServiceRunId(), launched.getStringExtra("run_id"));

        assertEquals("More Info", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        Intent moreInfo = shadowOf(app).getNextStartedActivity();
        DataOptOutWebViewActivity optOut = Robolectric.buildActivity(DataOptOutWebViewActivity.class, moreInfo).setup().get();
        WebView page = (WebView) ((ViewGroup) optOut.findViewById(android.R.id.content)).getChildAt(0);
        // The opt-out page URL is MORE_INFO_URL followed by user_id, p=2, this package as app_id,
        // and appname.
        assertEquals(TravelAndArrivalForegroundService.MORE_INFO_URL + "?user_id=" + new UserDataManager(quinoaContext).getUserId()
                + "&p=2&app_id=" + app.getPackageName() + "&appname=SpeedView", shadowOf(page).getLastLoadedUrl());

        assertEquals("Hide Notification", notification.actions[1].title.toString());
        // The second action opens the system settings for the foreground notifications channel.
        notification.actions[1].actionIntent.send();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(TravelAndArrivalForegroundService.FOREGROUND_NOTIFICATIONS_CHANNEL_ID, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void notificationEventReceiverHandlesClickDismissMoreInfoAndHide() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The receiver dispatches on the action string: for CLICK it starts the launch intent from
        // the extra and logs a click event carrying the run id.
        send(new Intent("CLICK").putExtra(ForegroundNotificationEventReceiver.FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY, launch).putExtra("run_id", "r1"));
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("r1", events(quinoaContext, "vd_foreground_notification_click").get(0).getJSONObject("details").getString("run_id"));

        // DELETE only logs a cancel event and opens nothing.
        send(new Intent("DELETE").putExtra("run_id", "r1"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, events(quinoaContext, "vd_foreground_notification_cancel").size());

        // MORE_INFO opens DataOptOutWebViewActivity and passes the URL on unchanged.
        send(new Intent("MORE_INFO").putExtra("url", "https://privacy.optout.example/data_optout?user_id=u"));
        Intent moreInfo = shadowOf(app).getNextStartedActivity();
        assertEquals(DataOptOutWebViewActivity.class.getName(), moreInfo.getComponent().getClassName());
        assertEquals("https://privacy.optout.example/data_optout?user_id=u", moreInfo.getStringExtra("url"));

        send(new Intent("HIDE"));
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aDepartureWhileTheLastVisitsSensorsRunKeepsTheTravelGoing() throws Exception {
        configure(app, "LIGHT");
        // Adds a light sensor to the shadow SensorManager so that the configured LIGHT recorder
        // has a sensor to use.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        VisitDetector detector = VisitDetectorBuilder.build(quinoaContext);
        detector.departureUpdate("geofence");
        ServiceController<TravelAndArrivalForegroundService> service = Robolectric.buildService(TravelAndArrivalForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Two identical fixes with a zero dwell make an arrival, which starts the service with the
        // arrival intent.
        detector.locationUpdate(place(40.78, -73.97), DetectType.LOCATION, VisitType.ARRIVAL);
        detector.locationUpdate(place(40.78, -73.97), DetectType.LOCATION, VisitType.ARRIVAL);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        detector.departureUpdate("geofence"); // gone again while the light sensor still runs
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the pulling alarms tagged ALARM_TAG are fired, so other alarms are left scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (JobSchedulerSensorPullingController.ALARM_TAG.equals(alarm.getTag())) {
                shadowOf(alarmManager).fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The service keeps running because a travel started again before the light sensor
        // finished.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size()); // the next travel pull
    }

    @Test
    public void theDetectorIgnoresFixesAndDeparturesThatDoNotFitItsState() throws Exception {
        VisitDetector detector = VisitDetectorBuilder.build(quinoaContext);
        // A departure fix in London is ignored and marks the user as outside the United States.
        detector.locationUpdate(place(51.5074, -0.1278), DetectType.LOCATION, VisitType.DEPARTURE); // London
        assertFalse(new UserDataManager(quinoaContext).getIsInUnitedStates());
        detector.locationUpdate(place(40.7484, -73.9857), DetectType.LOCATION, VisitType.ARRIVAL); // an arrival fix while stationary
        detector.locationUpdate(place(40.7484, -73.9857), DetectType.LOCATION, VisitType.DEPARTURE);
        // This fix is close to the previous one, inside the departure radius, so no departure is
        // detected.
        detector.locationUpdate(place(40.7490, -73.9860), DetectType.LOCATION, VisitType.DEPARTURE); // within the departure radius
        assertNull(shadowOf(app).getNextStartedService());

        // A geofence departure always starts travel from the stationary state.
        detector.departureUpdate("geofence");
        assertNotNull(shadowOf(app).getNextStartedService());
        detector.departureUpdate("geofence"); // already travelling
        detector.locationUpdate(place(40.80, -73.95), DetectType.LOCATION, VisitType.DEPARTURE); // a stationary fix while travelling
        assertNull(shadowOf(app).getNextStartedService());

        // a restart ends the travel and pulls a location at once
        detector.restart();
        // The restart stops the travel service and leaves two jobs pending.
        assertEquals(TravelAndArrivalForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, pendingJobs(app).size());
        // After the restart the detector is no longer travelling, so an arrival fix starts
        // nothing.
        detector.locationUpdate(place(40.80, -73.95), DetectType.LOCATION, VisitType.ARRIVAL);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Setting the class makes the broadcast explicit, so the receiver gets the plain action
     * strings; idling then runs its onReceive.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent.setClass(app, ForegroundNotificationEventReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
