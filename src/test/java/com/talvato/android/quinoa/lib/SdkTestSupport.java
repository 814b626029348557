package com.talvato.android.quinoa.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.talvato.android.quinoa.lib.configuration.ConfigDownloadWorker;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;

import quinoa.server.QuinoaServer;

/**
 * Joins the SDK to a test's application: its singletons, the stand-in server and workers run the
 * way WorkManager runs them.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /**
     * Points the SDK's singletons at this test's application. WorkManager keeps what is enqueued
     * in an in-memory database and runs none of it: tests run workers themselves.
     */
    public static QuinoaContext init(Context app) {
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        WorkManagerTaskExecutor taskExecutor = new WorkManagerTaskExecutor(direct);
        WorkDatabase database = WorkDatabase.create(app, direct, true);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, taskExecutor, database, Collections.emptyList(),
                new Processor(app, configuration, taskExecutor, database, Collections.emptyList())));
        Sense360Internal.init(app);
        QuinoaContext quinoaContext = new QuinoaContext(app);
        GeneralEventLogger.INSTANCE.quinoaContext = quinoaContext;
        ConfigProvider.INSTANCE.quinoaContext = quinoaContext;
        ConfigProvider.INSTANCE.refreshConfig();
        return quinoaContext;
    }

    /** Starts the stand-in server on a free loopback port and points the SDK's setting at it. */
    public static QuinoaServer startServer(Context app, File dataDir) throws IOException {
        QuinoaServer server = new QuinoaServer(dataDir, 0);
        server.start();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(QuinoaSettingsManager.SERVER_URL_META_DATA, server.getUrl());
        return server;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the config download against what the stand-in server's data folder holds at config.json. */
    public static ListenableWorker.Result downloadConfig(Context app) throws Exception {
        // the worker skips runs less than 20 s apart
        new QuinoaContext(app).getMultiProcessSharedPreferences(ConfigDownloadWorker.STORE_NAME).edit().clear().commit();
        ListenableWorker.Result result = runWorker(app, ConfigDownloadWorker.class, Data.EMPTY);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Builds the worker with its parameters and runs it to its result on this thread. */
    public static ListenableWorker.Result runWorker(Context app, Class<? extends ListenableWorker> workerClass, Data input) throws Exception {
        Executor direct = Runnable::run;
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return workerClass.getConstructor(Context.class, WorkerParameters.class).newInstance(app, parameters).startWork().get();
    }
}
