/*
 * Schedules background work on one of three back ends, picked by comparing the running SDK level
 * with two thresholds fixed at construction: delayed JobScheduler jobs, periodic JobScheduler
 * jobs, or GCM Network Manager tasks. scheduleJob routes a SenseJobRequest. On the GCM route it
 * asks ScheduledServiceManager for the first-fire delay, then queues a one-off task for that delay
 * plus a periodic task. Both JobScheduler routes first inspect the pending jobs and return early
 * when an equal job is already queued. triggerInstantly uses JobScheduler at or above the lower
 * threshold and otherwise starts the GCM service directly; cancelJob clears the GCM tasks and,
 * where JobScheduler applies, both job ids.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.BundleUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.List;

import com.google.android.gms.gcm.GcmNetworkManager;

/**
 * Unifying job scheduler for JobScheduler / GcmTaskService
 */
@TargetApi(Build.VERSION_CODES.N)
public class SenseJobScheduler {

    public static final Tracer TRACER = new Tracer(SenseJobScheduler.class.getSimpleName());
    public final QuinoaContext quinoaContext;
    public final GcmNetworkManager gcmNetworkManager;
    public final ScheduledServiceManager scheduledServiceManager;
    /**
     * SDK_INT at or above which JobScheduler is used; scheduleJob sends requests from devices
     * below both thresholds to GCM.
     */
    public final int minSdkVersionToUseJobScheduler;
    /**
     * SDK_INT at or above which scheduleJob uses periodic jobs; between the two thresholds it uses
     * delayed jobs, and when both are equal the delayed route is never taken.
     */
    public final int minSdkVersionToUsePeriodicJobScheduler;

    /**
     * Used in two ways: as the smallest first-fire delay in seconds that gets a one-off GCM task,
     * and as the divisor that sets the width of that task's start window.
     */
    public static final int GCM_TASK_START_WINDOW_MULTIPLIER = 5;

    public SenseJobScheduler(QuinoaContext quinoaContext,
                             GcmNetworkManager gcmNetworkManager,
                             ScheduledServiceManager scheduledServiceManager,
                             int minSdkVersionToUseJobScheduler,
                             int minSdkVersionToUsePeriodicJobScheduler) {
        this.quinoaContext = quinoaContext;
        this.gcmNetworkManager = gcmNetworkManager;
        this.scheduledServiceManager = scheduledServiceManager;
        this.minSdkVersionToUseJobScheduler = minSdkVersionToUseJobScheduler;
        this.minSdkVersionToUsePeriodicJobScheduler = minSdkVersionToUsePeriodicJobScheduler;
    }

    /**
     * API levels 22 and 23 (LOLLIPOP_MR1 up to N) get delayed jobs, 24 and above get periodic
     * jobs, and anything older gets GCM tasks.
     */
    public static SenseJobScheduler buildForPeriodicServices(QuinoaContext quinoaContext) {
        return new SenseJobScheduler(quinoaContext,
                quinoaContext.getGcmNetworkManager(),
                new ScheduledServiceManager(quinoaContext, new TimeHelper()),
                Build.VERSION_CODES.LOLLIPOP_MR1, Build.VERSION_CODES.N);
    }

    /**
     * Both thresholds are O (API 26), so devices at 26 or above use periodic jobs, older ones use
     * GCM, and the legacy delayed route is never chosen.
     */
    public static SenseJobScheduler buildForVisitDetector(QuinoaContext quinoaContext) {
        return new SenseJobScheduler(quinoaContext,
                quinoaContext.getGcmNetworkManager(),
                new ScheduledServiceManager(quinoaContext, new TimeHelper()),
                Build.VERSION_CODES.O, Build.VERSION_CODES.O);
    }

    /**
     * SCHEDULE GCM TASK SERVICES
     */
    private void scheduleGcmTaskService(SenseJobRequest senseJobRequest, long delaySecs) {
        // Example: a delay of 100 s adds a one-off task, while a delay of 3 s skips it; the
        // periodic task below is queued in both cases.
        if(delaySecs >= GCM_TASK_START_WINDOW_MULTIPLIER) {
            scheduleOneoffGcmTask(senseJobRequest, delaySecs);
        }

        schedulePeriodicGcmTask(senseJobRequest);
    }

    private void scheduleJobWithGcmTask(SenseJobRequest senseJobRequest) {
        // ScheduledServiceManager derives the delay from the tag and the interval, and that delay
        // decides whether a one-off task is queued.
        long delaySecs = scheduledServiceManager.computeFirstFireInSeconds(senseJobRequest.getTag(), senseJobRequest.getIntervalSecs());
        TRACER.trace("Scheduling " + senseJobRequest.getTag() + " GCM task to start in " + delaySecs +
                " secs from now at interval " + senseJobRequest.getIntervalSecs() + " secs");

        scheduleGcmTaskService(senseJobRequest, delaySecs);
    }

    /**
     * SCHEDULE JOBS
     */

    private void scheduleJobWithLatestJobSchedulerApi(SenseJobRequest senseJobRequest) {
        // Reached only when SDK_INT is at or above the periodic threshold; getPendingJob, used
        // next, is an API 24 call.
        JobInfo jobInfo = JobSchedulerTaskHelper.buildPeriodicTask(senseJobRequest, quinoaContext);

        JobInfo currentJobInfo = quinoaContext.getJobScheduler().getPendingJob(jobInfo.getId());

        // Only the interval is compared. A pending job with the same id and interval is left
        // untouched, so a change to another setting alone does not cause a reschedule; any other
        // pending job with this id is replaced below.
        if (currentJobInfo != null && currentJobInfo.getIntervalMillis() == jobInfo.getIntervalMillis()) {
            TRACER.trace("Job " + currentJobInfo.getService().getClassName() +
                    " already scheduled with interval " + currentJobInfo.getIntervalMillis() + "ms");
            return;
        }

        // JobScheduler.schedule replaces any pending job that has the same id.
        quinoaContext.getJobScheduler().schedule(jobInfo);
        TRACER.trace("Scheduling Job " + jobInfo.getService().getClassName() +
                " with latest JobScheduler API with interval " + jobInfo.getIntervalMillis() + "ms");
        // The DEBUG event with the tag is logged only when a job was actually scheduled, not on
        // the early return.
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, SenseJobScheduler.class, senseJobRequest.getTag());
    }

    private void scheduleJobWithLegacyJobSchedulerApi(SenseJobRequest senseJobRequest) {
        // The pending job with the same id counts as unchanged only when both its minimum latency
        // and its deadline match the newly built job.
        JobInfo jobInfo = JobSchedulerTaskHelper.buildDelayedTask(senseJobRequest, quinoaContext);

        // Scanning getAllPendingJobs avoids getPendingJob, which needs API 24; with
        // buildForPeriodicServices this route runs on API 22 and 23.
        List<JobInfo> jobs = quinoaContext.getJobScheduler().getAllPendingJobs();
        for (JobInfo job : jobs) {
            if (jobInfo.getId() == job.getId()) {
                if(job.getMinLatencyMillis() == jobInfo.getMinLatencyMillis() &&
                        job.getMaxExecutionDelayMillis() == jobInfo.getMaxExecutionDelayMillis()) {
                    TRACER.trace("Job " + job.getService().getClassName() + " already scheduled with min latency " +
                            job.getMinLatencyMillis() + "ms at deadline " + job.getMaxExecutionDelayMillis() + "ms");
                    return;
                }
            }
        }

        TRACER.trace("Scheduling job " + jobInfo.getService().getClassName() +
                " with legacy JobScheduler API with min latency " + jobInfo.getMinLatencyMillis() +
                "ms at deadline " + jobInfo.getMaxExecutionDelayMillis() + "ms");

        // Cancel runs before schedule so that a pending job with this id but different timing is
        // removed first.
        quinoaContext.getJobScheduler().cancel(jobInfo.getId());
        quinoaContext.getJobScheduler().schedule(jobInfo);
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.DEBUG, SenseJobScheduler.class, senseJobRequest.getTag());
    }

    /**
     * INDIVIDUAL GCM TASK SERVICES
     */
    private void scheduleOneoffGcmTask(SenseJobRequest senseJobRequest, long delaySecs) {
        // The task may start anywhere from four fifths of the delay up to the full delay, using
        // integer division: 100 s gives a window of 80 to 100 s, 7 s gives 6 to 7 s, and 5 s gives
        // 4 to 5 s.
        long minimumDelaySecs = delaySecs - (delaySecs / GCM_TASK_START_WINDOW_MULTIPLIER);

        @SuppressWarnings("ConstantConditions")
        OneoffTask oneoffTask = GcmNetworkManagerHelper.buildDelayedOneoffTask(
                senseJobRequest.getGcmTaskServiceClass(), senseJobRequest.getTag(),
                senseJobRequest.getBundle(), minimumDelaySecs, delaySecs,
                senseJobRequest.isUpdateCurrent(), senseJobRequest.getNetworkTypeRequired());

        gcmNetworkManager.schedule(oneoffTask);
    }

    private void schedulePeriodicGcmTask(SenseJobRequest senseJobRequest) {
        PeriodicTask task = GcmNetworkManagerHelper.buildPeriodicTask(senseJobRequest.getGcmTaskServiceClass(),
                senseJobRequest.getTag(), senseJobRequest.getIntervalSecs(), senseJobRequest.isUpdateCurrent(),
                                                                        senseJobRequest.getNetworkTypeRequired(), senseJobRequest.getBundle());
        gcmNetworkManager.schedule(task);
    }

    /**
     * INSTANT TRIGGERS
     */
    private void triggerInstantGcmTask(Class<? extends BaseGcmTaskService> gcmTaskServiceClass, Bundle extras) {
        // The GCM service is started directly through startService with the instant-run action,
        // bypassing GcmNetworkManager, so no scheduling or network constraint is applied.
        Intent intent = quinoaContext.createIntent(gcmTaskServiceClass);
        intent.setAction("action_instant_run");

        intent.putExtras(extras);

        TRACER.trace("Triggering " + gcmTaskServiceClass.getSimpleName() + " instantly.");
        quinoaContext.startService(intent);
    }

    private void triggerInstantJob(Class<? extends BaseJobService> jobServiceClass, Bundle extras, boolean needsCharging, boolean needsDeviceIdle) {
        // JobInfo extras must be a PersistableBundle, so the Bundle is converted first; the
        // charging and idle flags are passed to the builder.
        JobInfo jobInfo = JobSchedulerTaskHelper.buildOneShotJobInfo(jobServiceClass, BundleUtil.toPersistableBundle(extras),
                quinoaContext, needsCharging, needsDeviceIdle);

        TRACER.trace("Triggering " + jobInfo.getService().getClassName() + " instantly.");
        quinoaContext.getJobScheduler().schedule(jobInfo);
    }

    /**
     * PUBLIC METHODS
     **/

    public boolean shouldUseAnyJobSchedulerApi() {
        return Build.VERSION.SDK_INT >= minSdkVersionToUseJobScheduler;
    }

    public boolean shouldUseLegacyJobSchedulerApi() {
        // True only in the half-open range from minSdkVersionToUseJobScheduler up to, but not
        // including, minSdkVersionToUsePeriodicJobScheduler; that range is empty when both are
        // equal.
        return Build.VERSION.SDK_INT >= minSdkVersionToUseJobScheduler &&
                Build.VERSION.SDK_INT < minSdkVersionToUsePeriodicJobScheduler;
    }

    private boolean shouldUseLatestJobSchedulerApi() {
        return Build.VERSION.SDK_INT >= minSdkVersionToUsePeriodicJobScheduler;
    }

    /**
     * Legacy is tested first. Because it excludes SDK levels at or above the periodic threshold,
     * the two JobScheduler branches never overlap, and GCM takes every other case.
     */
    public void scheduleJob(SenseJobRequest senseJobRequest) {
        if (shouldUseLegacyJobSchedulerApi()) {
            scheduleJobWithLegacyJobSchedulerApi(senseJobRequest);
        } else if (shouldUseLatestJobSchedulerApi()) {
            scheduleJobWithLatestJobSchedulerApi(senseJobRequest);
        } else {
            scheduleJobWithGcmTask(senseJobRequest);
        }
    }

    public void scheduleSingleGcmTask(Class<? extends BaseGcmTaskService> gcmTaskServiceClass,
                                      String serviceTag, Bundle extras, int networkTypeRequired,
                                      boolean updateCurrent) {
        // scheduleOneoffGcmTask reads only the GCM class, tag, bundle, update flag and network
        // type, so the interval, job class and charging flag do not affect this request.
        SenseJobRequest senseJobRequest = new SenseJobRequest(0L, updateCurrent, null, gcmTaskServiceClass,
                serviceTag, networkTypeRequired, false, extras);

        // The fixed delay of GCM_TASK_START_WINDOW_MULTIPLIER seconds gives a start window of 4 to
        // 5 seconds; this path ignores the SDK thresholds and always uses GCM.
        scheduleOneoffGcmTask(senseJobRequest, GCM_TASK_START_WINDOW_MULTIPLIER);
    }

    public void scheduleSingleJob(Class<? extends BaseJobService> jobServiceClass, Bundle extras,
                                  boolean needsCharging, boolean needsDeviceIdle) {
        // Below the JobScheduler threshold nothing is queued; unlike triggerInstantly, this method
        // has no GCM fallback.
        if(shouldUseAnyJobSchedulerApi()) {
            triggerInstantJob(jobServiceClass, extras, needsCharging, needsDeviceIdle);
        }
    }

    public void triggerInstantly(Class<? extends BaseJobService> jobServiceClass,
                                  Class<? extends BaseGcmTaskService> gcmTaskServiceClass,
                                  Bundle extras,
                                  boolean needsCharging, boolean needsDeviceIdle) {
        if(shouldUseAnyJobSchedulerApi()) {
            triggerInstantJob(jobServiceClass, extras, needsCharging, needsDeviceIdle);
        } else {
            triggerInstantGcmTask(gcmTaskServiceClass, extras);
        }
    }

    public void cancelJob(Class<? extends BaseJobService> jobServiceClass, Class<? extends BaseGcmTaskService> gcmTaskServiceClass) {
        // GCM tasks for the class are cancelled on every SDK level, before the threshold check.
        gcmNetworkManager.cancelAllTasks(gcmTaskServiceClass);

        if(shouldUseAnyJobSchedulerApi()) {
            // Both the one-shot id and the periodic id derived from the service class are
            // cancelled, so either kind of job for this class is removed.
            quinoaContext.getJobScheduler().cancel(JobSchedulerTaskHelper.getOneShotJobid(jobServiceClass));
            quinoaContext.getJobScheduler().cancel(JobSchedulerTaskHelper.getPeriodicJobid(jobServiceClass));
        }
    }
}
