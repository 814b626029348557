/*
 * Exercises the library's local storage and logging paths against a real Robolectric application:
 * multi-process preferences, user and third-party ids, general events written as JSON lines,
 * high-frequency events written as CSV rows, and config lookups. setUp points the shared
 * singletons at the new context and reloads the config, so each test starts from the files that
 * exist in that test's application.
 */
package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import android.hardware.Sensor;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorEventWrapper;
import com.talvato.android.quinoa.lib.components.SensorTimestampConverter;
import com.talvato.android.quinoa.lib.components.gravity.GravityHighFrequencySensorEventData;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.events.EventItemFile;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileManagerPersistent;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemRecorder;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.EventItemWriterCsv;
import com.talvato.android.quinoa.lib.events.GeneralEventItemSource;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.users.external.InvalidThirdPartyUserIdException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SdkLocalJobsTest {
    private Context app;
    private QuinoaContext quinoaContext;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Sense360Internal.init(app);
        quinoaContext = new QuinoaContext(app);
        // the SDK's singletons outlive one test's application
        GeneralEventLogger.INSTANCE.quinoaContext = quinoaContext;
        ConfigProvider.INSTANCE.quinoaContext = quinoaContext;
        // Reloading the config here makes tests that write no config file see the defaults, such
        // as config id -1.
        ConfigProvider.INSTANCE.refreshConfig();
    }

    private void writeConfig(String json) throws IOException {
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "sense-config.json"))) {
            writer.write(json);
        }
        // The config is read from "sense-config.json" in the files directory. The refresh makes
        // the file just written take effect for the next lookups.
        ConfigProvider.INSTANCE.refreshConfig();
    }

    private static String onlyLine(File dir) throws IOException {
        File[] files = dir.listFiles();
        // Fails unless the directory holds exactly one file, so each caller also proves that
        // nothing else was written.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void multiProcessPreferencesStoreAndReadBackThroughTheProvider() {
        SharedPreferences prefs = quinoaContext.getMultiProcessSharedPreferences("test_store");
        prefs.edit().putString("s", "text").putInt("i", 7).putLong("l", 1L << 40)
                .putBoolean("b", true).putFloat("f", 1.5f).apply();
        assertEquals("text", prefs.getString("s", null));
        assertEquals(7, prefs.getInt("i", 0));
        assertEquals(1L << 40, prefs.getLong("l", 0));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(1.5f, prefs.getFloat("f", 0f), 0f);
        assertTrue(prefs.contains("s"));
        // the values lie in the app's own preferences file of that name
        assertEquals("text", app.getSharedPreferences("test_store", Context.MODE_PRIVATE).getString("s", null));

        prefs.edit().remove("s").apply();
        assertFalse(prefs.contains("s"));
        assertEquals("default", prefs.getString("s", "default"));
        prefs.edit().clear().apply();
        // After clear, every key falls back to the caller's default.
        assertEquals(0, prefs.getInt("i", 0));
    }

    @Test
    public void userIdIsMadeAndKeptAndThirdPartyIdsAreChecked() {
        UserDataManager users = new UserDataManager(quinoaContext);
        // A new context has no user id until one is generated. A second UserDataManager on another
        // QuinoaContext then reads the same saved id.
        assertFalse(users.hasUserId());
        String id = new DeviceServices(quinoaContext).generateAndSaveSenseId();
        assertEquals(id, new UserDataManager(new QuinoaContext(app)).getUserId());
        assertTrue(users.getCreationTimestamp() > 0);

        users.saveThirdPartyUserId("partner-42");
        assertEquals("partner-42", users.getThirdPartyUserId());
        assertThrows(InvalidThirdPartyUserIdException.class, () -> users.saveThirdPartyUserId(""));
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 129; i++) tooLong.append('x');
        // An empty id and a 129-character id are both refused, and each leaves the earlier
        // third-party id in place.
        assertThrows(InvalidThirdPartyUserIdException.class, () -> users.saveThirdPartyUserId(tooLong.toString()));
        assertEquals("partner-42", users.getThirdPartyUserId());
        // Generating again gives a new id rather than returning the saved one.
        assertNotEquals(id, new DeviceServices(quinoaContext).generateAndSaveSenseId());
    }

    @Test
    public void generalEventsAreWrittenAsJsonLinesAndLocationDataIsRefused() throws Exception {
        new DeviceServices(quinoaContext).generateAndSaveSenseId();
        assertTrue(GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.HEARTBEAT, getClass(), "test", "hello"));
        File dir = quinoaContext.getEventDirectory(EventItemTypes.REGULAR);
        String line = onlyLine(dir);
        // General events go to one file in the REGULAR directory whose name starts with "edf_" and
        // ends with ".log". Each event is one JSON object per line.
        assertTrue(dir.listFiles()[0].getName().matches("edf_.*\\.log"));
        JSONObject event = new JSONObject(line);
        assertEquals("heartbeat", event.getString("event_type"));
        assertEquals(new UserDataManager(quinoaContext).getUserId(), event.getString("user_id"));
        // The message and the method name passed to logNoLoc come back under "details" as "msg"
        // and "method".
        assertEquals("hello", event.getJSONObject("details").getString("msg"));
        assertEquals("test", event.getJSONObject("details").getString("method"));

        // debug events need debugLoggingEnabled in the config
        assertFalse(GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, getClass(), "test", "dropped"));
        // A log call with the flag set to true throws a RuntimeException. The line-count check
        // after it shows that neither the refused debug event nor this call added a line.
        assertThrows(RuntimeException.class, () -> GeneralEventLogger.INSTANCE.log(
                new GenericEventData(new Date(), EventTypes.HEARTBEAT, Collections.emptyMap()), true));
        assertEquals(1, new String(Files.readAllBytes(dir.listFiles()[0].toPath()), StandardCharsets.UTF_8).trim().split("\n").length);
    }

    @Test
    public void highFrequencyEventsAreWrittenAsCsvRows() throws Exception {
        File dir = quinoaContext.getEventDirectory(EventItemTypes.HIGH_FREQUENCY);
        EventItemRecorder recorder = new EventItemRecorder(new EventItemFile(new EventItemFileDirectory(dir),
                EventItemFileTypes.REGULAR, new EventItemFileManagerPersistent(quinoaContext, "hf"), 100000, 0),
                new EventItemWriterCsv());
        SensorEventWrapper reading = SensorEventWrapper.createSensorEventWrapper(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)).setValues(new float[] {1.5f, -2f, 9.8f})
                .setTimestamp(0).build(), new SensorTimestampConverter());
        recorder.onEventOccurred(new GeneralEventItemSource(quinoaContext, 1), new GravityHighFrequencySensorEventData(reading, 1234L));
        recorder.closeFile();
        // A gravity reading with values 1.5, -2, 9.8 and 1234 as the second argument gives a row
        // that starts "1.5,-2.0,9.8,1234,". Further columns follow, which the test does not pin
        // down.
        assertTrue(onlyLine(dir).startsWith("1.5,-2.0,9.8,1234,"));
    }

    @Test
    public void configValuesComeFromTheConfigFileElseFromTheCallersDefaults() throws Exception {
        assertEquals(Integer.valueOf(1000), ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "maxVisitDetectorFileSizeKb", 1000));
        // Without a config file, the caller's default comes back and the config id is -1.
        assertEquals(-1, ConfigProvider.INSTANCE.getConfigId());

        writeConfig("{\"mStatus\":\"DOWNLOADED\",\"mSensorConfigSettings\":{\"mConfigId\":12,"
                + "\"mGeneralSections\":{\"EVENT_UPLOAD\":{\"mSectionType\":\"EVENT_UPLOAD\",\"mConfigSettings\":{\"maxVisitDetectorFileSizeKb\":200}},"
                + "\"ERROR_UPLOADING\":{\"mSectionType\":\"ERROR_UPLOADING\",\"mConfigSettings\":{\"url\":\"http://127.0.0.1/errors\"}}},"
                + "\"mDataCollectionSections\":{\"VISIT_SENSOR_DATA\":{\"mConfigSettings\":{\"enabled\":true}}}}}");
        // The config id comes from mSensorConfigSettings.mConfigId in the file.
        assertEquals(12, ConfigProvider.INSTANCE.getConfigId());
        // Section values keep their JSON type: 200 comes back as an Integer, the URL as a String,
        // and enabled as a Boolean.
        assertEquals(Integer.valueOf(200), ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "maxVisitDetectorFileSizeKb", 1000));
        assertEquals("http://127.0.0.1/errors", ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.ERROR_UPLOADING, "url", "none"));
        assertEquals(Boolean.TRUE, ConfigProvider.INSTANCE.getDataCollectionConfigValue(DataCollectionConfigType.VISIT_SENSOR_DATA, "enabled", false));
        // a missing key or section gives the default
        assertEquals(Long.valueOf(5L), ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "missing", 5L));
        assertEquals(Integer.valueOf(7), ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.HEARTBEAT, "interval", 7));

        writeConfig("not json");
        // A file that is not JSON leaves no config loaded, so the config id is -1 again.
        assertEquals(-1, ConfigProvider.INSTANCE.getConfigId());
    }
}
