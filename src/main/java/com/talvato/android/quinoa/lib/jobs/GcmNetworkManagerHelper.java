package com.talvato.android.quinoa.lib.jobs;

import android.app.Service;
import android.app.job.JobInfo;
import android.os.Bundle;

import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

/**
 * A bridge class for GCM Network Manager tasks.
 */
public final class GcmNetworkManagerHelper {

    public static final String ONEOFF_TASK_SUFFIX = ".oneoff";
    public static final boolean REQUIRES_CHARGING = false;
    public static final long MIN_WINDOW_START_SECS = 0;
    public static final long MIN_FIRST_FIRE_SECS = 5;
    public static final boolean PERSISTED = false;

    /**
     * Create a One off task to be optionally scheduled later if the SDK uses GCM Network Manager
     */
    public static OneoffTask buildOneoffTask(Class<? extends Service> jobService,
                                             String tag,
                                             Bundle extras,
                                             long windowStart,
                                             long windowEnd,
                                             boolean replaceCurrent,
                                             int requiredNetwork) {
        // Windows ending at or before 5 s are replaced by the fixed window [0, 5]. Any windowStart
        // passed in is dropped too.
        if (windowEnd <= MIN_FIRST_FIRE_SECS) {
            windowStart = MIN_WINDOW_START_SECS;
            windowEnd = MIN_FIRST_FIRE_SECS;
        }
        OneoffTask.Builder task = new OneoffTask.Builder();
        task.setService(jobService);
        // The suffix keeps one-off tags apart from a periodic task built with the same tag.
        task.setTag(tag + ONEOFF_TASK_SUFFIX);
        task.setPersisted(PERSISTED);
        task.setRequiresCharging(REQUIRES_CHARGING);
        task.setExecutionWindow(windowStart, windowEnd);
        task.setUpdateCurrent(replaceCurrent);
        task.setExtras(extras);
        // Map the caller's network requirement to a GCM network state
        task.setRequiredNetwork((JobInfo.NETWORK_TYPE_ANY != requiredNetwork) ? Task.NETWORK_STATE_ANY : Task.NETWORK_STATE_CONNECTED);
        return task.build();
    }

    /**
     * The period is in seconds. The tag is used as given, with no suffix.
     */
    public static PeriodicTask buildPeriodicTask(Class<? extends Service> jobService, String tag, long periodSeconds, boolean replaceCurrent, int requiredNetwork, Bundle extras) {
        PeriodicTask.Builder task = new PeriodicTask.Builder();
        task.setService(jobService);
        task.setTag(tag);
        task.setPersisted(PERSISTED);
        task.setRequiresCharging(REQUIRES_CHARGING);
        task.setPeriod(periodSeconds);
        task.setUpdateCurrent(replaceCurrent);
        task.setPersisted(true);
        task.setExtras(extras);
        // Map the caller's network requirement to a GCM network state
        task.setRequiredNetwork((JobInfo.NETWORK_TYPE_ANY != requiredNetwork) ? Task.NETWORK_STATE_ANY : Task.NETWORK_STATE_CONNECTED);
        return task.build();
    }

    /**
     * Create a Delayed one off task to be optionally scheduled later if the SDK uses GCM Network Manager
     */
    public static OneoffTask buildDelayedOneoffTask(Class<? extends Service> jobService,
                                                    String tag,
                                                    Bundle extras,
                                                    long windowStart,
                                                    long windowEnd,
                                                    boolean updateCurrent,
                                                    int requiredNetwork) {
        // Same as buildOneoffTask; updateCurrent is passed through as replaceCurrent.
        return buildOneoffTask(
                jobService,
                tag,
                extras,
                windowStart,
                windowEnd,
                updateCurrent,
                requiredNetwork);
    }

    /**
     * Create an immediate one off task to be optionally scheduled later if the SDK uses GCM Network Manager
     */
    public static OneoffTask buildImmediateOneoffTask(Class<? extends Service> jobService,
                                                      String tag,
                                                      Bundle extras) {
        // Uses the [0, 5] window and network requirement 0, which maps like any value other than
        // 1.
        return buildOneoffTask(
                jobService,
                tag,
                extras,
                MIN_WINDOW_START_SECS, // Immediate
                MIN_FIRST_FIRE_SECS,
                false, // updateCurrent
                0);
    }
}
