/*
 * Checks what the travel and arrival service records during a visit: which sensors, battery
 * broadcasts and activity results it listens to, what it writes, and when it stops. Each test
 * writes sense-config.json into the app files folder and refreshes ConfigProvider. It hands a
 * Visit to TravelAndArrivalForegroundService through the intent VisitIntentMarshaller builds. It
 * feeds readings through Robolectric's sensor, broadcast and PendingIntent shadows, then fires the
 * next scheduled alarm to end the pulling. events and details wait for the recorder thread and
 * read back the JSON lines of the regular event directory, filtered by file type and event type.
 */
package com.talvato.android.quinoa.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkTestSupport;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatWorker;
import com.talvato.android.quinoa.lib.playservices.activity.ActivityClientHandlerV3;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.TravelAndArrivalForegroundService;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitIntentMarshaller;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SensorCollectionTest {
    private Application app;
    private QuinoaContext quinoaContext;
    /**
     * Shadow of the system sensor manager. Sensors added here are the ones the service can find,
     * and its listener list shows what the service registered.
     */
    private ShadowSensorManager sensorManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        quinoaContext = SdkTestSupport.init(app);
        Sense360.start(app, false);
        sensorManager = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Writes the config in its stored form with mStatus DOWNLOADED, so refreshConfig loads it from
     * the file. sensors becomes the VISIT_SENSOR_DATA settings; general is inserted as extra
     * general sections, and an empty string adds none.
     */
    private void writeConfig(String sensors, String general) throws Exception {
        SdkTestSupport.write(new File(app.getFilesDir(), "sense-config.json"), "{\"mStatus\":\"DOWNLOADED\",\"mSensorConfigSettings\":{\"mConfigId\":9,"
                + "\"mGeneralSections\":{" + general + "},\"mDataCollectionSections\":{\"VISIT_SENSOR_DATA\":{\"mConfigSettings\":" + sensors + "}}}}");
        ConfigProvider.INSTANCE.refreshConfig();
    }

    private Sensor addSensor(int type) {
        // Neither these sensors nor the events sent carry a range or accuracy, which is why
        // maximum_range and accuracy are recorded as 0.
        Sensor sensor = ShadowSensor.newInstance(type);
        sensorManager.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(7_000_000L).build(), sensor);
    }

    /** Hands the visit to the travel service as the visit detector does on arrival. */
    private ServiceController<TravelAndArrivalForegroundService> arrive(double latitude) {
        long now = System.currentTimeMillis();
        // Visit id 3, longitude 13.4 and the ids corr-1 and parent-1 reappear in every recorded
        // event. Both time arguments are the current time.
        Visit visit = new Visit(3, latitude, 13.4, 10f, now, now, "corr-1", "parent-1", DetectType.LOCATION, true);
        Intent intent = new VisitIntentMarshaller(quinoaContext).createIntent(visit);
        // startCommand delivers the visit intent the way the system starts the service, which
        // begins the pulling.
        return Robolectric.buildService(TravelAndArrivalForegroundService.class, intent).create().startCommand(0, 1);
    }

    /** Fires the alarm that ends the sensor pulling. */
    private void endPulling() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the earliest scheduled alarm is fired, so this relies on the pulling-end alarm
        // being the next one due.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper lets the service handle the alarm before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events in the files of that type, in the event directory, once the recorders are done. */
    private List<JSONObject> events(EventItemFileTypes fileType) throws Exception {
        // Events are written on the EventDataRecorderHandler thread. Waiting up to 5 s for it lets
        // queued writes reach the files before they are read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("EventDataRecorderHandler")) {
                thread.join(5000);
            }
        }
        List<JSONObject> events = new ArrayList<>();
        for (File file : quinoaContext.getEventDirectory(EventItemTypes.REGULAR).listFiles()) {
            if (fileType.is(file)) {
                // Each event file holds one JSON event per line.
                for (String line : SdkTestSupport.read(file).split("\n")) {
                    events.add(new JSONObject(line));
                }
            }
        }
        return events;
    }

    /**
     * Returns the details objects as strings in file order, so assertions can compare exact JSON
     * text, key order included.
     */
    private List<String> details(EventItemFileTypes fileType, String eventType) throws Exception {
        List<String> details = new ArrayList<>();
        for (JSONObject event : events(fileType)) {
            if (event.getString("event_type").equals(eventType)) {
                details.add(event.getJSONObject("details").toString());
            }
        }
        return details;
    }

    @Test
    public void configuredSensorsAreRecordedIntoTheVisitFilesUntilThePullingEnds() throws Exception {
        // A LinkedHashMap keeps insertion order, which fixes the order the readings are sent and
        // so the order of the high-frequency rows.
        Map<Sensor, float[]> readings = new LinkedHashMap<>();
        readings.put(addSensor(Sensor.TYPE_LIGHT), new float[] {120f});
        readings.put(addSensor(Sensor.TYPE_PROXIMITY), new float[] {3f});
        readings.put(addSensor(Sensor.TYPE_PRESSURE), new float[] {1013.5f});
        readings.put(addSensor(Sensor.TYPE_STEP_COUNTER), new float[] {42f});
        readings.put(addSensor(Sensor.TYPE_GRAVITY), new float[] {0.5f, 1f, 9.5f});
        readings.put(addSensor(Sensor.TYPE_GYROSCOPE), new float[] {0.25f, 0.5f, 0.75f});
        readings.put(addSensor(Sensor.TYPE_ROTATION_VECTOR), new float[] {0.125f, 0.375f, 0.625f});
        // The config calls the pressure sensor BAROMETER. The 60 s SENSOR_PULL_INTERVAL sets when
        // the pulling ends.
        writeConfig("{\"sensors\":[{\"type\":\"LIGHT\"},{\"type\":\"PROXIMITY\"},{\"type\":\"BAROMETER\"},{\"type\":\"STEP_COUNTER\"},"
                + "{\"type\":\"GRAVITY\"},{\"type\":\"GYROSCOPE\"},{\"type\":\"ROTATION_VECTOR\"}]}",
                "\"SENSOR_PULL_INTERVAL\":{\"mSectionType\":\"SENSOR_PULL_INTERVAL\",\"mConfigSettings\":{\"interval\":60}}");

        ServiceController<TravelAndArrivalForegroundService> service = arrive(52.5);
        // One listener per configured sensor, seven in all.
        assertEquals(7, sensorManager.getListeners().size());
        for (Map.Entry<Sensor, float[]> reading : readings.entrySet()) {
            send(reading.getKey(), reading.getValue());
        }
        ShadowAlarmManager.ScheduledAlarm end = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The end alarm is 60,000 ms ahead, allowing 5 s of slack.
        assertEquals(60_000, end.getTriggerAtMs() - System.currentTimeMillis(), 5000);
        endPulling();
        assertTrue(sensorManager.getListeners().isEmpty());
        // Ending the pulling unregisters every listener, and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        String visit = "\"sensor_time\":7,\"correlation_id\":\"corr-1\",\"parent_correlation_id\":\"parent-1\",\"visit_id\":3}";
        // Single-value sensors go to the to-be-annotated files, with the visit fields appended
        // after the reading.
        assertEquals("[{\"illuminance\":120,\"accuracy\":0," + visit + "]", details(EventItemFileTypes.TO_BE_ANNOTATED, "light").toString());
        assertEquals("[{\"distance\":3,\"maximum_range\":0,\"accuracy\":0," + visit + "]", details(EventItemFileTypes.TO_BE_ANNOTATED, "proximity").toString());
        assertEquals("[{\"pressure\":1013.5,\"accuracy\":0," + visit + "]", details(EventItemFileTypes.TO_BE_ANNOTATED, "barometer").toString());
        assertEquals("[{\"steps\":42,\"accuracy\":0," + visit + "]", details(EventItemFileTypes.TO_BE_ANNOTATED, "step_counter").toString());
        // The three-axis sensors go instead to one high-frequency file as CSV rows.
        File[] highFrequency = quinoaContext.getEventDirectory(EventItemTypes.HIGH_FREQUENCY).listFiles();
        assertEquals(1, highFrequency.length);
        // The 13-digit millisecond timestamp in each row changes from run to run, so it is
        // replaced with T before comparing.
        String rows = SdkTestSupport.read(highFrequency[0]).replaceAll(",\\d{13},", ",T,");
        assertEquals("0.5,1.0,9.5,T,corr-1,parent-1\n0.25,0.5,0.75,T,corr-1,parent-1\n0.125,0.375,0.625,T,corr-1,parent-1\n", rows);
    }

    @Test
    public void batteryBroadcastsBecomeBatteryEventsAndTheLevelIsQueriedAtTheStart() throws Exception {
        // BATTERY_EVENT records battery broadcasts and BATTERY records the level; the general part
        // is left empty.
        writeConfig("{\"sensors\":[{\"type\":\"BATTERY_EVENT\"},{\"type\":\"BATTERY\"}]}", "");
        // The sticky battery state exists before arrival. Level 45 of scale 100 shows up as 0.45
        // in the battery events.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        arrive(52.5);
        shadowOf(Looper.getMainLooper()).idle();
        // Level 4 of 100 is recorded as 0.04.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW).putExtra(BatteryManager.EXTRA_LEVEL, 4).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        endPulling();
        // Sent after the pulling ended, so it must not be recorded.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        shadowOf(Looper.getMainLooper()).idle();

        String visit = ",\"correlation_id\":\"corr-1\",\"parent_correlation_id\":\"parent-1\",\"visit_id\":3}";
        // the sticky state on registration, then the broadcast; none after the end
        assertEquals("[{\"battery_event\":\"battery_status_charging\",\"battery_level\":0.45" + visit
                + ", {\"battery_event\":\"battery_plugged_ac\",\"battery_level\":0.45" + visit
                + ", {\"battery_event\":\"action_battery_low\",\"battery_level\":0.04" + visit + "]",
                details(EventItemFileTypes.TO_BE_ANNOTATED, "battery_event").toString());
        // battery_info keeps the raw level, 45, not the 0.45 fraction.
        assertEquals("[{\"level\":45" + visit + "]", details(EventItemFileTypes.TO_BE_ANNOTATED, "battery_info").toString());
    }

    @Test
    public void anActivityResultBecomesAnActivityEvent() throws Exception {
        // intervalMs 30000 becomes the interval of the activity update request.
        writeConfig("{\"sensors\":[{\"type\":\"ACTIVITY\",\"intervalMs\":30000}]}", "");
        shadowOf(app).grantPermissions(ActivityClientHandlerV3.ACTIVITY_PERMISSION);
        arrive(52.5);
        // A single request, keyed by the PendingIntent that results are sent through.
        Map<PendingIntent, Long> requests = ActivityRecognition.getClient(app).getActivityUpdateRequests();
        assertEquals(List.of(30000L), new ArrayList<>(requests.values()));
        ActivityRecognitionResult result = new ActivityRecognitionResult(List.of(new DetectedActivity(DetectedActivity.WALKING, 70),
                new DetectedActivity(DetectedActivity.STILL, 20)), 1_700_000_000_000L, 5000L);
        // The result travels in the extra that the Play services activity library reads, as a
        // delivered update would.
        requests.keySet().iterator().next().send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
        shadowOf(Looper.getMainLooper()).idle();
        endPulling();
        assertTrue(ActivityRecognition.getClient(app).getActivityUpdateRequests().isEmpty());

        List<JSONObject> events = events(EventItemFileTypes.TO_BE_ANNOTATED);
        assertEquals(1, events.size());
        // The event time is the result's own time, 1,700,000,000,000 ms, not the time it was
        // received.
        assertEquals(1_700_000_000_000L, events.get(0).getLong("event_time"));
        // Only the listed keys are compared. WALKING at 70 becomes walk 70 and the most probable
        // activity, STILL gives still 20, and car is 0 because no vehicle activity was reported.
        assertEquals("{\"walk\":70,\"still\":20,\"car\":0,\"mp_name\":\"walk\",\"mp_confidence\":70}",
                new JSONObject(events.get(0).getJSONObject("details"), new String[] {"walk", "still", "car", "mp_name", "mp_confidence"}).toString());
    }

    @Test
    public void theHeartbeatRecordsTheDeviceState() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Airplane mode and power saving are on, and the battery is at 80 of 100, which should be
        // recorded as 0.8.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);

        // The heartbeat event goes to the regular files, not the to-be-annotated ones.
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, HeartbeatWorker.class, Data.EMPTY));
        JSONObject heartbeat = new JSONObject(details(EventItemFileTypes.REGULAR, "heartbeat").get(0));
        assertTrue(heartbeat.getBoolean("is_airplane_mode"));
        assertTrue(heartbeat.getBoolean("is_battery_power_saving"));
        assertEquals(0.8, heartbeat.getDouble("battery_level"), 1e-6);
        // location is on, its permission not granted
        assertTrue(heartbeat.getBoolean("is_visit_detector_getting_location"));
        assertFalse(heartbeat.getBoolean("is_permission_location"));
    }

    @Test
    public void sensorsThatCannotRunAreLeftOutAndWithNoneLeftTheVisitFinishesAtOnce() throws Exception {
        // Only proximity and step counter exist on this device.
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        addSensor(Sensor.TYPE_STEP_COUNTER);
        // the device has no light sensor, there is no such type and a step interval must be positive
        writeConfig("{\"sensors\":[{\"type\":\"LIGHT\"},{\"type\":\"NOPE\"},{\"type\":\"STEP_COUNTER\",\"intervalMs\":0},{\"type\":\"PROXIMITY\"}]}", "");
        ServiceController<TravelAndArrivalForegroundService> service = arrive(52.5);
        shadowOf(Looper.getMainLooper()).idle();
        // Of the four configured entries only proximity gets a listener, and the service keeps
        // running with it.
        assertEquals(1, sensorManager.getListeners().size());
        assertTrue(sensorManager.hasListener(sensorManager.getListeners().get(0), proximity));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        endPulling();

        // Once proximity is removed, the same config leaves no sensor that can run, so the next
        // visit's service stops itself at once.
        sensorManager.removeSensor(proximity);
        service = arrive(52.5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensorManager.getListeners().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void readingsWithinTheConfiguredIntervalAreDropped() throws Exception {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        // A reading less than 10,000 ms after the last recorded one is dropped.
        writeConfig("{\"sensors\":[{\"type\":\"LIGHT\",\"intervalMs\":10000}]}", "");
        arrive(52.5);
        send(light, 1f);
        send(light, 2f);
        // Readings 1 and 2 arrive at the same clock time, so 2 is dropped. After the clock moves
        // on 10 s, 3 is kept.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        send(light, 3f);
        endPulling();
        List<String> recorded = details(EventItemFileTypes.TO_BE_ANNOTATED, "light");
        assertEquals(2, recorded.size());
        assertTrue(recorded.get(0).startsWith("{\"illuminance\":1,") && recorded.get(1).startsWith("{\"illuminance\":3,"));
    }

    @Test
    public void nothingIsRecordedAtHomeAndAShareOfVisitsIsRecordedWithoutAwaitingTheDeparture() throws Exception {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        // skipOnDeparturePercent 100 puts every visit in the share that is recorded without
        // waiting for departure.
        writeConfig("{\"sensors\":[{\"type\":\"LIGHT\"}],\"skipOnDeparturePercent\":100}", "");
        // A saved home place at the visit's own coordinates, 52.5 and 13.4.
        quinoaContext.getMultiProcessSharedPreferences("PersonalizedPlacesManager").edit()
                .putString("personalized_places", "[{\"type\":\"home\",\"latitude\":52.5,\"longitude\":13.4}]").commit();
        // A visit at home records nothing: no listener is registered and the service stops itself.
        ServiceController<TravelAndArrivalForegroundService> service = arrive(52.5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensorManager.getListeners().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // At latitude 52.6 the visit is away from home. Its reading goes to the regular files
        // rather than the to-be-annotated ones.
        arrive(52.6);
        send(light, 5f);
        endPulling();
        assertEquals(1, details(EventItemFileTypes.REGULAR, "light").size());
        assertTrue(details(EventItemFileTypes.TO_BE_ANNOTATED, "light").isEmpty());
    }

    @Test
    public void unknownBatteryLevelsAreRecordedAsMinusOne() throws Exception {
        writeConfig("{\"sensors\":[{\"type\":\"BATTERY_EVENT\"},{\"type\":\"BATTERY\"}]}", "");
        arrive(52.5);
        // The broadcast carries no level or scale extras, and no sticky battery state was sent in
        // this test.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        endPulling();
        // The unknown level is recorded as -1 in both event types.
        assertTrue(details(EventItemFileTypes.TO_BE_ANNOTATED, "battery_event").get(0).startsWith("{\"battery_event\":\"action_battery_low\",\"battery_level\":-1,"));
        assertTrue(details(EventItemFileTypes.TO_BE_ANNOTATED, "battery_info").get(0).startsWith("{\"level\":-1,"));
    }
}
