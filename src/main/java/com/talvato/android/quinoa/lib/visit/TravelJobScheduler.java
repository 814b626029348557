/*
 * Schedules pull runs of TravelLocationPullJobService through the Android JobScheduler and cancels
 * them. schedule starts a periodic chain at slot 0; after each periodic run the service hands its
 * job extras to rescheduleSingleJob, which books the next run under the other of two ids and keeps
 * the slot and interval in the extras. scheduleImmediate books a one-off job under a fixed id that
 * the service recognises through getImmediateJobId and does not reschedule.
 */
package com.talvato.android.quinoa.lib.visit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.BundleUtil;

/**
 * Manages the scheduling of the {@link TravelLocationPullJobService}
 */
public class TravelJobScheduler {

    public static final Tracer TRACER = new Tracer(TravelJobScheduler.class.getSimpleName());

    /**
     * Extras key for the periodic slot, 0 or 1, carried from run to run in the job extras.
     */
    public static final String JOB_INDEX_KEY = "travel_job_index_key";

    public static final String PERIODIC_JOB_ID_PREFIX = "PeriodicTravelJob";
    /**
     * Periodic ids alternate between PERIODIC_JOB_ID_PREFIX + "0" and PERIODIC_JOB_ID_PREFIX +
     * "1".
     */
    public static final int MAX_JOB_IDS = 2;

    public static final String IMMEDIATE_JOB_ID = "ImmediateTravelJob";

    public static final long NO_DELAY = 0L;

    public final QuinoaContext quinoaContext;

    public TravelJobScheduler(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * The earliest start is delayMillis and the deadline is latencyMillis after scheduling. The
     * job is not persisted across reboots and needs no charging, idle state or network.
     */
    private JobInfo buildJob(String id, long delayMillis, long latencyMillis, PersistableBundle persistableBundle) {
        return new JobInfo.Builder(convertIdToJobId(id), createComponent())
                .setMinimumLatency(delayMillis)
                .setOverrideDeadline(latencyMillis)
                .setPersisted(false)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setExtras(persistableBundle)
                .build();
    }

    private long calculateWindowEnd(long intervalMillis) {
        // For a 60000 ms interval this yields 90000 ms.
        return intervalMillis + (intervalMillis / 2);
    }

    private long calculateWindowStart(long intervalMillis) {
        // The integer half is subtracted here and added for the end, so an interval of 5 ms gives
        // the window 3 to 7 ms.
        return intervalMillis - (intervalMillis / 2);
    }

    private int convertIdToJobId(String id) {
        // Deterministic string hash, so the same name always yields the same job id and
        // getImmediateJobId matches scheduleImmediate.
        return id.hashCode();
    }

    private ComponentName createComponent() {
        return new ComponentName(quinoaContext.getContext(), TravelLocationPullJobService.class);
    }

    public void cancelAll() {
        JobScheduler jobScheduler = getJobScheduler();
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            // Compares the service class name, so both periodic slots and the immediate job are
            // cancelled while other services' jobs remain.
            if (jobInfo.getService().getClassName().equals(TravelLocationPullJobService.class.getName())) {
                jobScheduler.cancel(jobInfo.getId());
            }
        }
    }

    public int getImmediateJobId() {
        return convertIdToJobId(IMMEDIATE_JOB_ID);
    }

    public JobScheduler getJobScheduler() {
        return quinoaContext.getJobScheduler();
    }

    public void rescheduleSingleJob(PersistableBundle originalPersistableBundle) {
        // Copies the extras, so the caller's bundle is not modified.
        PersistableBundle newPersistableBundle = new PersistableBundle(originalPersistableBundle);
        // Toggles between slots 0 and 1, and an absent key reads as 0. The new job thus has a
        // different id from the run invoking this, since scheduling an id that already exists
        // replaces that job.
        int jobIndex = (newPersistableBundle.getInt(JOB_INDEX_KEY, 0) + 1) % MAX_JOB_IDS;
        newPersistableBundle.putInt(JOB_INDEX_KEY, jobIndex);
        // Reads the interval from the extras and uses
        // VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS when it is missing.
        long alarmInterval = newPersistableBundle.getLong("extra_alarm_interval", VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS);
        long windowStart = calculateWindowStart(alarmInterval);
        long windowEnd = calculateWindowEnd(alarmInterval);
        JobInfo jobInfo = buildJob(PERIODIC_JOB_ID_PREFIX + jobIndex,
                windowStart, windowEnd, newPersistableBundle);
        TRACER.trace("Scheduling job PeriodicTravelJob_" + jobIndex + " to run between "
                + windowStart + "ms and " + windowEnd + "ms from now.");
        getJobScheduler().schedule(jobInfo);
    }

    public void schedule(long alarmInterval, Bundle bundle) {
        Bundle newBundle = new Bundle(bundle);
        // Forces slot 0 so the chain always starts there, and the first reschedule moves to slot
        // 1.
        newBundle.putInt(JOB_INDEX_KEY, 0);
        // The alarmInterval argument shapes only this first window. Later windows come from
        // "extra_alarm_interval" in the extras.
        long windowStart = calculateWindowStart(alarmInterval);
        long windowEnd = calculateWindowEnd(alarmInterval);
        JobInfo jobInfo = buildJob(PERIODIC_JOB_ID_PREFIX + "0", windowStart, windowEnd, BundleUtil.toPersistableBundle(newBundle));
        TRACER.trace("Scheduling job PeriodicTravelJob_0 to run between "
                + windowStart + "ms and " + windowEnd + "ms from now.");
        getJobScheduler().schedule(jobInfo);
    }

    public void scheduleImmediate(Bundle bundle) {
        // With no delay and a zero deadline the job is due at once.
        JobInfo jobInfo = buildJob(IMMEDIATE_JOB_ID, NO_DELAY, NO_DELAY, BundleUtil.toPersistableBundle(bundle));
        getJobScheduler().schedule(jobInfo);
    }
}
