/*
 * Runs one config download. It records the run time for plain scheduled downloads, asks
 * ConfigDownloaderController to fetch using the stored user id, and then broadcasts the outcome to
 * ConfigDownloadedReceiver. Every collaborator is injected through the constructor;
 * ConfigDownloadWorker builds them and calls doJob. A successful device-info run with no testing
 * feature also marks the LogDeviceInfoAndCheckSdkState interval trigger as fired.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class ConfigDownloadTask {
    public static final Tracer TRACER = new Tracer(ConfigDownloadTask.class.getSimpleName());
    public final ScheduledServiceManager scheduledServiceManager;
    public final UserDataManager userDataManager;
    public final ConfigDownloader configDownloader;
    public final EventTriggerByIntervalController eventTriggerByIntervalController;
    public final QuinoaContext quinoaContext;
    public final ConfigDownloaderController configDownloaderController;

    public ConfigDownloadTask(QuinoaContext quinoaContext,
                              ScheduledServiceManager scheduledServiceManager,
                              UserDataManager userDataManager, ConfigDownloader configDownloader,
                              EventTriggerByIntervalController eventTriggerByIntervalController,
                              ConfigDownloaderController configDownloaderController) {
        this.scheduledServiceManager = scheduledServiceManager;
        this.userDataManager = userDataManager;
        this.configDownloader = configDownloader;
        this.eventTriggerByIntervalController = eventTriggerByIntervalController;
        this.quinoaContext = quinoaContext;
        this.configDownloaderController = configDownloaderController;
    }

    /**
     * Sends an explicit broadcast to ConfigDownloadedReceiver with the success flag. The testing
     * feature extra is added only when a feature is present, because the receiver runs its testing
     * follow-up only when that extra exists.
     */
    private void notifyDownloadCompleted(TestingFeatureType testingFeatureType, boolean success) {
        Context context = quinoaContext.getContext();
        Intent intent = new Intent(context, ConfigDownloadedReceiver.class);
        intent.putExtra(ConfigDownloadedReceiver.EXTRA_SUCCESS, success);
        if (testingFeatureType != null) {
            intent.putExtra("extra_testing_feature", testingFeatureType);
        }
        context.sendBroadcast(intent);
    }

    /**
     * True only for an ordinary download, meaning no testing feature and no device-info run. For
     * example, a SURVEY testing run or a device-info run leaves the saved execution time
     * untouched.
     */
    private boolean shouldLogExecutionTime(TestingFeatureType testingFeatureType, final boolean logDeviceInfoAndCheckSdkState) {
        return testingFeatureType == null && !logDeviceInfoAndCheckSdkState;
    }

    /**
     * Call to download the config, execute this method as part of a task.
     * Notifies any listeners once the download has completed.
     */
    public boolean doJob(TestingFeatureType testingFeatureType, final boolean logDeviceInfoAndCheckSdkState) {

        TRACER.trace(logDeviceInfoAndCheckSdkState ? "Starting Logging Device Info" : "Starting Downloading Config");
        if (shouldLogExecutionTime(testingFeatureType, logDeviceInfoAndCheckSdkState)) {
            scheduledServiceManager.saveLastExecutionTime(ConfigDownloadWorker.TAG);
        }
        // A missing testing feature is sent as id 0. The returned success value drives both the
        // broadcast and the trigger below.
        boolean success = configDownloaderController.download(userDataManager.getUserId(),
                testingFeatureType != null ? testingFeatureType.getId() : 0, configDownloader,
                logDeviceInfoAndCheckSdkState);


        // The broadcast goes out whether the download succeeded or failed, and it is sent before
        // the trigger is set.
        notifyDownloadCompleted(testingFeatureType, success);
        if (testingFeatureType == null && logDeviceInfoAndCheckSdkState && success) {
            eventTriggerByIntervalController.setTriggered("LogDeviceInfoAndCheckSdkState");
        }
        return success;
    }
}
