/*
 * Decides whether to run the weekly device-info and SDK-state check and, if so, queues a one-time
 * ConfigDownloadWorker run through SenseWorkScheduler. The decision is delegated to
 * EventTriggerByIntervalController, keyed by the LogDeviceInfoAndCheckSdkState tag with a
 * seven-day interval. The same tag string also becomes a boolean input key, set to true, in the
 * work data handed to the worker.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.jobs.SenseWorkRequest;
import com.talvato.android.quinoa.lib.jobs.SenseWorkScheduler;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for enqueueing the config download job that logs device info and checks the SDK state.
 */
public class LogDeviceInfoJobEnqueuer {

    public static final Tracer TRACER = new Tracer(LogDeviceInfoJobEnqueuer.class.getSimpleName());

    // once per week
    public static final long LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TRIGGER_INTERVAL_MS = TimeConstants.DAY.numMs(7L);
    public static final String LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG = "LogDeviceInfoAndCheckSdkState";

    public final SenseWorkScheduler senseWorkScheduler;
    public final EventTriggerByIntervalController eventTriggerController;

    public LogDeviceInfoJobEnqueuer(SenseWorkScheduler senseWorkScheduler, EventTriggerByIntervalController eventTriggerController) {
        this.senseWorkScheduler = senseWorkScheduler;
        this.eventTriggerController = eventTriggerController;
    }

    /**
     * If the necessary conditions are met, then this method will schedule a job to fetch the latest config.
     */
    public void enqueueJob() {

        if (shouldLogDeviceInfo()) {
            Map<String, Object> valuesMap = new HashMap<>();
            // The key equals the trigger tag, so renaming the constant changes both the key the
            // trigger check uses and the key the worker finds in its input Data.
            valuesMap.put(LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG, true);
            Data data = new Data.Builder().putAll(valuesMap).build();
            String tag = ConfigDownloadWorker.TAG;
            // Requiring a connected network keeps the queued download from starting while offline.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            SenseWorkRequest request = new SenseWorkRequest(tag, 0L, ConfigDownloadWorker.class, constraints, data, false);
            senseWorkScheduler.scheduleOneTimeWork(request);
        }

        else {
            // Reached when the controller reports that this tag cannot trigger yet for the
            // seven-day interval.
            TRACER.trace("Skipping Log Device Info and Check Sdk State request");
        }
    }

    private boolean shouldLogDeviceInfo() {
        return eventTriggerController.canTrigger(LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG, LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TRIGGER_INTERVAL_MS);
    }

}
