/*
 * Robolectric tests for turning recorded visit sensor data into an annotated, zipped event file.
 * recordVisit runs TravelAndArrivalForegroundService on a visit intent, feeds it one light
 * reading, fires its next alarm and waits for the recorder thread, leaving exactly one file to be
 * annotated. VisitAnnotatorWorker, VisitAnnotatorJobService and VisitAnnotatorGcmService then gzip
 * that file together with a visit_annotation event. They do this either once the parent VisitEvent
 * has departed, or once the file is older than maxWaitForDepartureMs from the VISIT_ANNOTATION
 * config. The config lives in sense-config.json and only takes effect after ConfigProvider reloads
 * it.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkTestSupport;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.TravelAndArrivalForegroundService;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitIntentMarshaller;
import com.talvato.android.quinoa.lib.visit.VisitType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class VisitAnnotationTest {
    private Application app;
    private QuinoaContext quinoaContext;
    /**
     * The REGULAR event directory, where both the visit file and the zipped result are written.
     */
    private File events;
    /**
     * Registered with the shadow sensor manager so the LIGHT sensor named in the config exists on
     * the device.
     */
    private Sensor light;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        quinoaContext = SdkTestSupport.init(app);
        Sense360.start(app, false);
        events = quinoaContext.getEventDirectory(EventItemTypes.REGULAR);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        // Empty general sections mean no VISIT_ANNOTATION section, so no max wait for departure is
        // set.
        writeConfig("");
    }

    private void writeConfig(String general) throws Exception {
        // The general argument is spliced between the braces of mGeneralSections, so it must be
        // empty or comma-separated "name":{...} entries. VISIT_SENSOR_DATA asks for the light
        // sensor only.
        SdkTestSupport.write(new File(app.getFilesDir(), "sense-config.json"), "{\"mStatus\":\"DOWNLOADED\",\"mSensorConfigSettings\":{\"mConfigId\":9,"
                + "\"mGeneralSections\":{" + general + "},\"mDataCollectionSections\":{\"VISIT_SENSOR_DATA\":{\"mConfigSettings\":{\"sensors\":[{\"type\":\"LIGHT\"}]}}}}}");
        // Reloads the file, so code run afterwards reads the config just written.
        ConfigProvider.INSTANCE.refreshConfig();
    }

    /** Records a light reading for a visit as the travel service does after the arrival, to its end. */
    private File recordVisit(String parentCorrelationId, long arrival) throws Exception {
        // Visit id 3 appears as visit_id "3" in the annotation; the arrival time fills both time
        // arguments.
        Visit visit = new Visit(3, 52.5, 13.4, 10f, arrival, arrival, "corr-1", parentCorrelationId, DetectType.LOCATION, true);
        Robolectric.buildService(TravelAndArrivalForegroundService.class, new VisitIntentMarshaller(quinoaContext).createIntent(visit)).create().startCommand(0, 1);
        // One reading of 80, which shows up as "illuminance":80.0 on the first line of the zip.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[] {80f}).setTimestamp(0).build(), light);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm ends the recording.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 s on each thread named EventDataRecorderHandler, so the visit file is
        // written before the directory is listed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("EventDataRecorderHandler")) {
                thread.join(5000);
            }
        }
        File[] files = events.listFiles((dir, name) -> EventItemFileTypes.TO_BE_ANNOTATED.is(name));
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Asserts exactly one zip, so a test checking a second zip must delete the first.
     */
    private String zippedName() {
        String[] zips = events.list((dir, name) -> EventItemFileTypes.ZIPPED.is(name));
        assertEquals(1, zips.length);
        return zips[0];
    }

    private String zipped() throws Exception {
        // Decompresses the whole zip and returns it as UTF-8 text, one event per line.
        try (InputStream in = new GZIPInputStream(new FileInputStream(new File(events, zippedName())))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private int eventUploads() throws Exception {
        // Counts all work tagged EventUploadingWorker, so an upload request made by the annotator
        // raises the count by one.
        return WorkManager.getInstance(app).getWorkInfosByTag("EventUploadingWorker").get().size();
    }

    private void setMaxWaitForDeparture() throws Exception {
        // 60,000 ms = one minute.
        writeConfig("\"VISIT_ANNOTATION\":{\"mSectionType\":\"VISIT_ANNOTATION\",\"mConfigSettings\":{\"maxWaitForDepartureMs\":60000}}");
    }

    /** A visit file last written two minutes ago. */
    private File recordOldVisit(String parentCorrelationId) throws Exception {
        File file = recordVisit(parentCorrelationId, System.currentTimeMillis());
        // 120,000 ms ago is twice the one-minute max wait, so the file is due without any
        // departure.
        file.setLastModified(System.currentTimeMillis() - 120_000);
        return file;
    }

    @Test
    public void theWorkerAnnotatesAVisitFileOnceTheVisitDeparted() throws Exception {
        // 600,000 ms = ten minutes before now.
        long arrival = System.currentTimeMillis() - 600_000;
        VisitEventsManager visitEvents = new VisitEventsManager(app);
        visitEvents.addVisitEvent(new VisitEvent("parent-1", 3, 52.5, 13.4, arrival, 0, VisitType.ARRIVAL));
        File file = recordVisit("parent-1", arrival);
        int uploads = eventUploads();

        // The parent visit has not departed yet, so the run succeeds but leaves the file in place.
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, VisitAnnotatorWorker.class, Data.EMPTY));
        assertTrue(file.exists());

        // Departing at arrival + 500,000 gives the duration_ms of "500000" checked below.
        visitEvents.updateVisitEvent(visitEvents.getVisitEventByCorrelationId("parent-1").depart(arrival + 500_000));
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, VisitAnnotatorWorker.class, Data.EMPTY));
        assertFalse(file.exists());
        String[] lines = zipped().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains("\"illuminance\":80.0"));
        JSONObject annotation = new JSONObject(lines[1]);
        assertEquals("visit_annotation", annotation.getString("event_type"));
        // This JSONObject constructor copies only the five named keys, so any other details fields
        // do not affect the comparison.
        assertEquals("{\"parent_correlation_id\":\"parent-1\",\"visit_id\":\"3\",\"arrival_time\":\"" + arrival
                + "\",\"departure_time\":\"" + (arrival + 500_000) + "\",\"duration_ms\":\"500000\"}",
                new JSONObject(annotation.getJSONObject("details"), new String[] {"parent_correlation_id", "visit_id", "arrival_time",
                        "departure_time", "duration_ms"}).toString());
        // and the upload is asked for at once
        assertEquals(uploads + 1, eventUploads());
    }

    /**
     * Builds JobParameters through reflection from the public constructor whose first parameter is
     * an IBinder. PersistableBundle arguments get an empty bundle, ints 0, booleans false and
     * everything else null; it throws if no such constructor exists.
     */
    private static JobParameters jobParameters() throws Exception {
        for (Constructor<?> constructor : JobParameters.class.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length > 1 && types[0] == android.os.IBinder.class) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == PersistableBundle.class ? new PersistableBundle()
                            : types[i] == int.class ? 0 : types[i] == boolean.class ? false : null;
                }
                return (JobParameters) constructor.newInstance(args);
            }
        }
        throw new AssertionError("no JobParameters constructor");
    }

    @Test
    public void theJobAndTaskServicesAnnotateAVisitThatNeverDepartsAfterTheMaxWait() throws Exception {
        setMaxWaitForDeparture();
        File file = recordOldVisit("parent-2");

        VisitAnnotatorJobService service = Robolectric.setupService(VisitAnnotatorJobService.class);
        // true means the job goes on in a thread named after the service, which is joined for up
        // to 10 s below.
        assertTrue(service.onStartJob(jobParameters()));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(VisitAnnotatorJobService.class.getSimpleName())) {
                thread.join(10000);
            }
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(file.exists());
        // Without a departure, the details hold only the parent id and demographic_data "{}", with
        // no times or duration.
        assertTrue(zipped().contains("\"details\":{\"parent_correlation_id\":\"parent-2\",\"demographic_data\":\"{}\"}"));
        // Deleted so the next zippedName call again finds exactly one zip.
        new File(events, zippedName()).delete();

        file = recordOldVisit("parent-3");
        // onRunTask is called directly on the test thread; 0 is GcmNetworkManager.RESULT_SUCCESS.
        assertEquals(0, Robolectric.setupService(VisitAnnotatorGcmService.class).onRunTask(new TaskParams(VisitAnnotatorGcmService.TAG)));
        assertFalse(file.exists());
        assertTrue(zipped().contains("\"parent_correlation_id\":\"parent-3\""));
    }

    @Test
    public void aFileThatCannotBeAnnotatedMakesTheWorkerRetryAndWithoutAConfigItFails() throws Exception {
        setMaxWaitForDeparture();
        File file = recordOldVisit("parent-4");
        // A directory with a log name and the same age as the visit file; the worker cannot
        // annotate it.
        File broken = new File(events, "vedf_broken.log");
        broken.mkdir();
        broken.setLastModified(file.lastModified());

        // The broken entry makes the run return retry, while the good visit file below is still
        // zipped and removed.
        assertEquals(ListenableWorker.Result.retry(), SdkTestSupport.runWorker(app, VisitAnnotatorWorker.class, Data.EMPTY));
        assertFalse(file.exists());
        assertTrue(zipped().contains("\"parent_correlation_id\":\"parent-4\""));

        // With the config file gone and reloaded, the worker fails instead of retrying.
        new File(app.getFilesDir(), "sense-config.json").delete();
        ConfigProvider.INSTANCE.refreshConfig();
        assertEquals(ListenableWorker.Result.failure(), SdkTestSupport.runWorker(app, VisitAnnotatorWorker.class, Data.EMPTY));
    }
}
