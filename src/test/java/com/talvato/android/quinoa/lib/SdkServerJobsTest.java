/*
 * Drives the SDK's server-facing workers end to end: the config download, the error upload and the
 * event upload. They run against a local QuinoaServer whose data folder each test fills. setUp
 * binds the SDK singletons to the Robolectric application, starts the server on a new temporary
 * folder and then starts the SDK. tearDown stops the server. Tests set what the server serves by
 * writing or deleting config.json in that folder. They run a worker directly, then check the
 * config values, the files the server received and the files left on the device.
 */
package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.errors.upload.ErrorUploadingWorker;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import quinoa.server.QuinoaServer;

@RunWith(RobolectricTestRunner.class)
public class SdkServerJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private QuinoaContext quinoaContext;
    private QuinoaServer server;
    /**
     * Folder the server serves from. A config.json written here is what the next config download
     * receives.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        quinoaContext = SdkTestSupport.init(app);
        data = folder.newFolder("server");
        // startServer also writes the server URL into the application metadata, so the setting is
        // in place before Sense360.start runs.
        server = SdkTestSupport.startServer(app, data);
        Sense360.start(app, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a config with id 5. Its EVENT_UPLOAD section holds the given
     * maxVisitDetectorFileSizeKb, and its ERROR_UPLOADING url points at this server's errors path.
     * Nothing changes on the device until a config download runs.
     */
    private void serveConfig(int maxFileSizeKb) throws Exception {
        SdkTestSupport.write(new File(data, "config.json"), "{\"is_sdk_active\":true,\"config\":{\"config_id\":5,\"general\":{"
                + "\"EVENT_UPLOAD\":{\"maxVisitDetectorFileSizeKb\":" + maxFileSizeKb + "},"
                + "\"ERROR_UPLOADING\":{\"url\":\"" + server.getUrl() + "errors\"}}}}");
    }

    /**
     * 1000 is the default passed in for when the loaded config has no such key.
     */
    private int maxFileSize() {
        return ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "maxVisitDetectorFileSizeKb", 1000);
    }

    @Test
    public void configDownloadReplacesTheConfigAndAServerErrorKeepsIt() throws Exception {
        serveConfig(300);
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.downloadConfig(app));
        assertEquals(300, maxFileSize());
        assertEquals(5, ConfigProvider.INSTANCE.getConfigId());

        // A second download with 400 must replace the earlier 300 rather than keep it.
        serveConfig(400);
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.downloadConfig(app));
        assertEquals(400, maxFileSize());

        // With config.json gone the download reports failure, and the value from the last good
        // download, 400, is kept.
        new File(data, "config.json").delete();
        assertEquals(ListenableWorker.Result.failure(), SdkTestSupport.downloadConfig(app));
        assertEquals(400, maxFileSize());
    }

    @Test
    public void recordedErrorsArePostedToTheConfiguredUrl() throws Exception {
        // The error is stored on the device before any config names an upload url.
        new ErrorManager(quinoaContext).addError(new IllegalStateException("sensor broke"));
        // a config with no error uploading section keeps the errors
        SdkTestSupport.write(new File(data, "config.json"), "{\"is_sdk_active\":true,\"config\":{\"config_id\":4,\"general\":{}}}");
        // The download result is not checked here; what matters is a config whose general section
        // is empty.
        SdkTestSupport.downloadConfig(app);
        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, ErrorUploadingWorker.class, Data.EMPTY));
        // The worker succeeds but posts nothing, and the stored error is still there for the later
        // upload.
        assertEquals(0, server.getReceived("errors").length);

        serveConfig(300);
        SdkTestSupport.downloadConfig(app);

        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, ErrorUploadingWorker.class, Data.EMPTY));
        File[] received = server.getReceived("errors");
        // Exactly one post; its body names both the exception class and its message.
        assertEquals(1, received.length);
        String payload = SdkTestSupport.read(received[0]);
        assertTrue(payload, payload.contains("java.lang.IllegalStateException") && payload.contains("sensor broke"));
        // A successful upload clears the stored errors, so a fresh ErrorManager reads none.
        assertEquals(0, new ErrorManager(quinoaContext).getErrorsAndClear().length);
    }

    /**
     * Uploaded event files are gzip-compressed. This inflates a whole file and decodes it as
     * UTF-8; InputStream.transferTo needs Java 9 or later.
     */
    private static String gunzip(File file) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    @Test
    public void eventFilesReachTheServerAndStayWhenTheUploadFails() throws Exception {
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.HEARTBEAT, getClass(), "test", "first");
        // Both upload runs get the same input, with data_collection_force_upload_extra set to
        // true.
        Data force = new Data.Builder().putBoolean("data_collection_force_upload_extra", true).build();

        assertEquals(ListenableWorker.Result.success(), SdkTestSupport.runWorker(app, EventUploadingWorker.class, force));
        File[] received = server.getReceived("events/events_raw");
        assertEquals(1, received.length);
        assertTrue(gunzip(received[0]).contains("\"msg\":\"first\""));
        File events = quinoaContext.getEventDirectory(EventItemTypes.REGULAR);
        // Any file still in the regular directory must be a regular event file without the
        // uploaded event, so uploaded data does not stay on the device.
        for (File left : events.listFiles()) {
            assertTrue(EventItemFileTypes.REGULAR.is(left) && !SdkTestSupport.read(left).contains("\"msg\":\"first\""));
        }

        // With the server stopped, the next upload cannot reach it.
        server.stop();
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.HEARTBEAT, getClass(), "test", "second");
        // A failed upload gives retry rather than failure, so WorkManager would run it again
        // later.
        assertEquals(ListenableWorker.Result.retry(), SdkTestSupport.runWorker(app, EventUploadingWorker.class, force));
        // The unsent event stays on the device as a single zipped file that holds it.
        File[] kept = events.listFiles((dir, name) -> EventItemFileTypes.ZIPPED.is(name));
        assertEquals(1, kept.length);
        assertTrue(gunzip(kept[0]).contains("\"msg\":\"second\""));
    }
}
