/*
 * WorkManager worker that throttles and runs config downloads. work first reads a last-run
 * timestamp from a multi-process shared-preferences store and skips runs that come within 20
 * seconds of it, unless the input data marks a data collection verification run. When it runs, it
 * saves a new timestamp, reads the testing feature id and the device-info flag from the input,
 * builds a fresh ConfigDownloadTask and maps the task's result onto Success or Failure. Skipped
 * runs also report Success.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.jobs.SenseWorkScheduler;
import com.talvato.android.quinoa.lib.surveys.NotificationChannelCreator;
import com.talvato.android.quinoa.lib.surveys.NotificationHelper;
import com.talvato.android.quinoa.lib.surveys.NotificationPrefsManager;
import com.talvato.android.quinoa.lib.surveys.NotificationSender;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationEventsManager;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationManager;
import com.talvato.android.quinoa.lib.surveys.SurveyValidator;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ConfigDownloadWorker extends BaseSynchronousWorker {

    /**
     * TAG is also the key ConfigDownloadTask passes to
     * ScheduledServiceManager.saveLastExecutionTime.
     */
    public static final String TAG = ConfigDownloadWorker.class.getSimpleName();
    public static final String STORE_NAME = "sense360_config_download_store";
    public static final String LAST_EXECUTION_KEY = "last_execution_key";
    /**
     * Minimum gap between two executed runs, 20 000 ms; runs that arrive sooner are skipped.
     */
    public static final long MIN_EXECUTION_INTERVAL_MS = TimeUnit.SECONDS.toMillis(20);

    public ConfigDownloadWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Verification runs always pass and switch tracing on. Otherwise the time since the stored
     * value must exceed the minimum. Example: last run at 100 000 ms and now 115 000 ms gives a
     * gap of 15 000, which is not above 20 000, so the run is skipped. With nothing stored, the
     * default 0 makes the gap the whole current time, so the first run proceeds.
     */
    private boolean shouldExecuteWork() {
        boolean shouldExecuteWork;
        if (isVerification()) {
            shouldExecuteWork = true;
            Tracer.setEnabled(true);
        } else {
            long lastExecutionTimeMs = getQuinoaContext().getMultiProcessSharedPreferences(STORE_NAME).getLong(LAST_EXECUTION_KEY, 0);
            shouldExecuteWork = System.currentTimeMillis() - lastExecutionTimeMs > MIN_EXECUTION_INTERVAL_MS;
        }
        return shouldExecuteWork;
    }

    /**
     * Reads the workerParameters field rather than the argument passed to work; missing input data
     * counts as not a verification run.
     */
    private boolean isVerification() {
        Data inputData = workerParameters.getInputData();
        return inputData != null && inputData.getBoolean("data_collection_verification_extra", false);
    }

    @Override
    public ListenableWorker.Result work(WorkerParameters workerParameters) {
        ListenableWorker.Result result;
        if (shouldExecuteWork()) {
            logInterval(EventTypes.INTERVAL_CONFIG_DOWNLOAD_WORKER, ConfigDownloadWorker.class.getSimpleName(), "doWork");
            // The timestamp is saved before downloading, so a slow or failing download still
            // blocks another run for the next 20 seconds.
            setLastExecutionTime(System.currentTimeMillis());
            // Get testing feature
            Data inputData = workerParameters.getInputData();
            // A missing feature id is read as 0. Tracing is turned on when fromId returns a
            // feature and off when it returns null, which replaces the setting made for
            // verification runs.
            TestingFeatureType featureType = TestingFeatureType.fromId(inputData.getInt("extra_testing_feature", 0));
            Tracer.setEnabled(featureType != null);
            final boolean logDeviceInfoAndCheckSdkState = inputData.getBoolean("LogDeviceInfoAndCheckSdkState", false);
            boolean downloaded = getConfigDownloadTask().doJob(featureType, logDeviceInfoAndCheckSdkState);

            result = downloaded ? new ListenableWorker.Result.Success() : new ListenableWorker.Result.Failure();
        } else {
            tracer.trace("Skipping ConfigDownloadWorker work, minimum execution interval is set to " + MIN_EXECUTION_INTERVAL_MS + " ms");
            // A skipped run reports Success, so the throttle by itself never marks the work as
            // failed.
            result =  new ListenableWorker.Result.Success();
        }
        return result;
    }

    /**
     * Builds a new object graph on every call. The scheduler, notification, survey and user
     * helpers feed a ConfigDownloaderController, which also receives the files directory, the name
     * sense-config.json and a ConfigFileWriter. The directory is created first when it does not
     * exist, since the controller takes it as a target.
     */
    public ConfigDownloadTask getConfigDownloadTask() {
        QuinoaContext quinoaContext = getQuinoaContext();
        TimeHelper timeHelper = new TimeHelper();
        SdkManager sdkManager = new SdkManager(quinoaContext);
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder
                .build(quinoaContext, scheduledServiceManager, new SurveyNotificationManager(quinoaContext, new SurveyValidator()));
        SurveyValidator surveyValidator = new SurveyValidator();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE, notificationManager, notificationPrefsManager, notificationChannelCreator, sdkManager);
        SurveyNotificationEventsManager surveyNotificationEventsManager = new SurveyNotificationEventsManager(quinoaContext, new TimeHelper());
        File sense360Directory = new File(quinoaContext.getFilesDirectoryPath());
        if (!sense360Directory.exists()) {
            sense360Directory.mkdir();
        }
        ConfigDownloader configDownloader = new ConfigDownloader(quinoaContext, new SdkManager(quinoaContext));
        EventTriggerByIntervalController eventTriggerByIntervalController = new EventTriggerByIntervalController(quinoaContext, timeHelper);
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        ConfigProvider configProvider = ConfigProvider.INSTANCE;
        SurveyNotificationManager surveyNotificationManager = new SurveyNotificationManager(quinoaContext, surveyValidator);
        NotificationHelper notificationHelper = new NotificationHelper(quinoaContext, notificationSender,
                surveyNotificationEventsManager, surveyValidator);
        ConfigDownloaderController configDownloaderController = new ConfigDownloaderController(quinoaContext,
                notificationHelper, sdkManager, periodicServiceScheduler, configProvider, surveyNotificationManager,
                sense360Directory, "sense-config.json", new ConfigFileWriter(), new SenseWorkScheduler(quinoaContext, GeneralEventLogger.INSTANCE));
        return new ConfigDownloadTask(quinoaContext, scheduledServiceManager, userDataManager,
                configDownloader, eventTriggerByIntervalController, configDownloaderController);
    }

    /**
     * Writes to the same store and key that shouldExecuteWork reads, so each call restarts the 20
     * second window.
     */
    public void setLastExecutionTime(long newExecutionTimeMs) {
        QuinoaContext quinoaContext = getQuinoaContext();
        SharedPreferences.Editor editor = quinoaContext.getMultiProcessSharedPreferences(STORE_NAME).edit();
        editor.putLong(LAST_EXECUTION_KEY, newExecutionTimeMs);
        editor.apply();
    }
}
