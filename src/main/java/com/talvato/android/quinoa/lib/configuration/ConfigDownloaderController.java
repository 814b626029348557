package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.SenseWorkScheduler;
import com.talvato.android.quinoa.lib.surveys.NotificationHelper;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationManager;
import com.talvato.android.quinoa_fcm.Sense360Messaging;

import java.io.File;

/**
 * Downloads the config and hands it on: writes the config file, keeps the features and subscribes
 * to the FCM topics they list, reschedules the SDK's work for the new intervals and keeps the
 * survey notification. When the server marks the SDK inactive, its work is cancelled until a later
 * download activates it again.
 */
public class ConfigDownloaderController {
    public static final Tracer TRACER = new Tracer(ConfigDownloaderController.class.getSimpleName());

    public final QuinoaContext quinoaContext;
    public final NotificationHelper notificationHelper;
    public final SdkManager sdkManager;
    public final PeriodicServiceScheduler periodicServiceScheduler;
    public final ConfigProvider configProvider;
    public final SurveyNotificationManager surveyNotificationManager;
    public final File directory;
    public final String fileName;
    public final ConfigFileWriter configFileWriter;

    public ConfigDownloaderController(QuinoaContext quinoaContext, NotificationHelper notificationHelper, SdkManager sdkManager,
                                      PeriodicServiceScheduler periodicServiceScheduler, ConfigProvider configProvider,
                                      SurveyNotificationManager surveyNotificationManager, File directory, String fileName,
                                      ConfigFileWriter configFileWriter, SenseWorkScheduler senseWorkScheduler) {
        this.quinoaContext = quinoaContext;
        this.notificationHelper = notificationHelper;
        this.sdkManager = sdkManager;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.configProvider = configProvider;
        this.surveyNotificationManager = surveyNotificationManager;
        this.directory = directory;
        this.fileName = fileName;
        this.configFileWriter = configFileWriter;
    }

    public boolean download(String userId, int testingFeatureId, ConfigDownloader configDownloader, boolean logDeviceInfoAndCheckSdkState) {
        ConfigDownloadResponse response;
        try {
            response = configDownloader.download(new ConfigDownloadRequest(userId, testingFeatureId, logDeviceInfoAndCheckSdkState));
        } catch (Exception e) {
            TRACER.traceWarning("Config download failed: " + e);
            return false;
        }
        if (response == null) {
            return false;
        }

        ConfigSettingsStatusResult previous = configProvider.getConfigSettingsStatusResult();
        boolean wasActive = previous == null || !previous.hasSdkActiveValue() || previous.isSdkActive();
        ConfigSettingsStatusResult result = new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOADED,
                response.getSensorConfigDownloadResponse() != null ? response.getSensorConfigDownloadResponse().toSensorConfigSettings() : null,
                response.getIsSdkActive());
        ConfigUpdate update = new ConfigUpdate(result, response.getNotification());
        boolean inactive = update.hasSdkActiveValue() && !update.isSdkActive();
        // compared with the config in force, so before the new file is written: with none in force
        // yet, the provider would read the new file and find no interval changed
        if (wasActive && !inactive && !update.loggingDeviceInfoOnly()) {
            periodicServiceScheduler.updateAlarms(update);
        }

        // a log-device-info answer carries no config: the file keeps the one in force
        if (!update.loggingDeviceInfoOnly()) {
            try {
                configFileWriter.write(new File(directory, fileName), result);
            } catch (Exception e) {
                TRACER.traceError(e);
                return false;
            }
        }
        if (response.getFeaturesConfig() != null) {
            sdkManager.saveFeatures(response.getFeaturesConfig());
            new Sense360Messaging().subscribeToTopics(quinoaContext.getContext());
        }

        if (inactive) {
            TRACER.trace("The server marked the SDK inactive");
            periodicServiceScheduler.cancelAll();
            return true;
        }
        if (!wasActive) {
            periodicServiceScheduler.enableAll();
            if (!update.loggingDeviceInfoOnly()) {
                periodicServiceScheduler.updateAlarms(update);
            }
        }
        if (update.getNotification() != null) {
            surveyNotificationManager.saveNotification(update.getNotification());
            notificationHelper.removeOldNotificationIfNeeded(surveyNotificationManager.loadNotification());
        }
        return true;
    }
}
