/*
 * Broadcast receiver for the download outcome sent by ConfigDownloadTask. On every broadcast it
 * reloads the config through ConfigProvider, whatever the outcome. When the intent carries a
 * testing feature, it also runs that feature's follow-up. For a survey this is a checker alarm or
 * a failure notification, and for data collection verification it is location pulling or a failure
 * notification. For FCM it logs whether the downloaded FCM settings are valid.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.BaseReceiver;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.testing.SurveyNotificationTesting;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;

public class ConfigDownloadedReceiver extends BaseReceiver {
    public static final String TAG = ConfigDownloadedReceiver.class.getSimpleName();
    /**
     * Key for the success flag; a missing extra is read as failure.
     */
    public static final String EXTRA_SUCCESS = "extra_success";

    public ConfigDownloadedReceiver() {
        super(TAG);
    }

    @Override
    public void receive(Context context, Intent intent) {

        final QuinoaContext quinoaContext = getQuinoaContext();

        boolean success = intent.getBooleanExtra(EXTRA_SUCCESS, false);
        // Runs on failure too, so the provider is reloaded after every download attempt.
        ConfigProvider.INSTANCE.refreshConfig();
        tracer.trace("Config downloading completed with success: " + success);

        // Ordinary downloads send no testing extra, so for them only the refresh and the trace
        // happen.
        if (intent.hasExtra("extra_testing_feature")) {
            TestingFeatureType testingFeatureType = (TestingFeatureType) intent.getSerializableExtra("extra_testing_feature");
            postConfigDownloadAction(quinoaContext, testingFeatureType, success);
        }
    }

    /**
     * Each call builds a new scheduler and SurveyNotificationTesting; nothing is kept between
     * broadcasts.
     */
    public SurveyNotificationTesting getSurveyNotificationTesting(QuinoaContext quinoaContext) {
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(quinoaContext);
        return new SurveyNotificationTesting(quinoaContext, periodicServiceScheduler);
    }

    public DataCollectionVerification getDataCollectionVerification(QuinoaContext quinoaContext) {
        return DataCollectionVerificationBuilder.build(quinoaContext);
    }

    /**
     * Success and failure lead to different actions for each feature. FCM only logs through
     * traceProductionDebugLog: on success it reports whether the FCM settings pass validate, and
     * otherwise it reports that the download failed. Any other TestingFeatureType reaches the
     * default branch, which only traces a warning.
     */
    private void postConfigDownloadAction(QuinoaContext quinoaContext, TestingFeatureType testingFeatureType, boolean success) {
        switch (testingFeatureType) {
            case SURVEY:
                SurveyNotificationTesting surveyNotificationTesting = getSurveyNotificationTesting(quinoaContext);
                if (success) {
                    surveyNotificationTesting.scheduleNewNotificationCheckerAlarm();
                } else {
                    surveyNotificationTesting.showConfigDownloadFailedNotification();
                }
                break;
            case DATA_COLLECTION:
                DataCollectionVerification dataCollectionVerification = getDataCollectionVerification(quinoaContext);
                if (success) {
                    dataCollectionVerification.triggerLocationPulling();
                } else {
                    dataCollectionVerification.showNotification("Failed to download config", false);
                }
                break;
            case FCM:
                if (success) {
                    SdkManager sdkManager = new SdkManager(quinoaContext);
                    if (sdkManager.getFCMConfig().getSettings().validate()) {
                        tracer.traceProductionDebugLog("FCM Verification: Downloaded FCM Settings are valid");
                    } else {
                        tracer.traceProductionDebugLog("FCM Verification: Downloaded FCM Settings are invalid");
                    }
                } else {
                    tracer.traceProductionDebugLog("FCM Verification: Failed to download config");
                }
                break;
            default:
                tracer.traceWarning("Undefined testing feature: " + testingFeatureType);
        }
    }
}
