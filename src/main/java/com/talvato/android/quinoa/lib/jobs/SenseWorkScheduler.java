/*
 * Turns work requests into WorkManager calls and logs each scheduling or cancellation through
 * GeneralEventLogger before WorkManager is called. A SenseWorkRequest is first built into a
 * periodic or one-time request, and a one-time one is then handed to the overload that takes a
 * built OneTimeWorkRequest. Every schedule logs a map from buildMap holding the request id, short
 * worker name and, when positive, its period and initial delay; the WorkManager instance is
 * fetched from QuinoaContext on each call.
 */
package com.talvato.android.quinoa.lib.jobs;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Schedules and cancels work through the WorkManager API.
 */
public class SenseWorkScheduler {
    public final QuinoaContext quinoaContext;
    public final Tracer tracer;
    public GeneralEventLogger generalEventLogger;

    /**
     * Creates a scheduler
     * @param aQuinoaContext The application context
     */
    public SenseWorkScheduler(final QuinoaContext aQuinoaContext, GeneralEventLogger aGeneralEventLogger) {
        this.quinoaContext = aQuinoaContext;
        this.tracer = new Tracer(SenseWorkScheduler.class.getSimpleName());
        this.generalEventLogger = aGeneralEventLogger;
    }

    /**
     * Cancel all the work for a certain work tag
     * @param aWorkTag given to class extends BaseAsynchronousWorker
     */
    public void cancelWorkByTag(String aWorkTag) {
        this.tracer.trace("Canceling all work by tag: " + aWorkTag);

        // The cancellation event is logged before cancelAllWorkByTag runs, so it is recorded even
        // if no work carries that tag.
        generalEventLogger.logNoLoc(EventTypes.WORKER_CANCEL, SenseWorkScheduler.class.getSimpleName(), "cancelWorkByTag", aWorkTag);

        quinoaContext.getWorkManager().cancelAllWorkByTag(aWorkTag);
    }

    private String getWorkerName(WorkRequest aWorkRequest) {
        String workerName = "";

        try {
            // Keeps the text after the last dot of the worker's fully qualified class name, e.g.
            // a.b.UploadWorker gives UploadWorker; any exception is traced and leaves the name
            // empty, so logging does not fail because of it.
            String[] workerNameArray = aWorkRequest.getWorkSpec().workerClassName.split("\\.");
            workerName = workerNameArray[workerNameArray.length - 1];
        } catch(Exception e) {
            tracer.traceError(e);
        }

        return workerName;
    }

    public void scheduleOneTimeUniqueWork(OneTimeWorkRequest aWorkRequest, ExistingWorkPolicy aPolicy, String aUniqueWorkName) {
        tracer.trace("Scheduling one time unique work " + aWorkRequest.getWorkSpec().workerClassName + " with WorkManager API.");


        // Period is 0 because one-time work has none, so buildMap leaves the period key out.
        Map<String, String> workerParameters = buildMap(aWorkRequest, 0, aWorkRequest.getWorkSpec().initialDelay);

        generalEventLogger.logNoLoc(EventTypes.WORKER_SCHEDULE, SenseWorkScheduler.class, "scheduleOneTimeWork", workerParameters);

        WorkManager workManager = quinoaContext.getWorkManager();
        // The given policy decides what happens when work named aUniqueWorkName is already
        // enqueued.
        workManager.enqueueUniqueWork(aUniqueWorkName, aPolicy, aWorkRequest);
    }

    /**
     * Schedule a one time work request to be executed on a background thread by WorkManager API
     * @param aWorkRequest A workRequest for a BaseAsynchronousWorker
     */
    public void scheduleOneTimeWork(OneTimeWorkRequest aWorkRequest) {
        tracer.trace("Scheduling one time work " + aWorkRequest.getWorkSpec().workerClassName + " with WorkManager API. ");

        Map<String, String> workerParameters = buildMap(aWorkRequest, 0, aWorkRequest.getWorkSpec().initialDelay);

        generalEventLogger.logNoLoc(EventTypes.WORKER_SCHEDULE, SenseWorkScheduler.class, "scheduleOneTimeWork", workerParameters);

        WorkManager workManager = quinoaContext.getWorkManager();
        // Plain enqueue keeps no unique name, so calling this twice queues two independent runs.
        workManager.enqueue(Collections.singletonList(aWorkRequest));

    }

    /**
     * Schedule a periodic work request by WorkManager API
     * @param aRequest A workRequest for a BaseAsynchronousWorker
     */
    public void schedulePeriodicWork(SenseWorkRequest aRequest) {
        // KEEP by default: if periodic work with the same unique name exists it stays and this
        // request is dropped; replaceCurrent switches to REPLACE further down.
        ExistingPeriodicWorkPolicy comparisonPolicy = ExistingPeriodicWorkPolicy.KEEP;

        WorkRequest.Builder periodicRequestBuilder =
                new PeriodicWorkRequest.Builder(aRequest.getWorkerClass(),
                        aRequest.getIntervalSecs(), TimeUnit.SECONDS);
        periodicRequestBuilder.setConstraints(aRequest.getConstraints());

        WorkRequest.Builder finalBuilder = periodicRequestBuilder
                .setInputData(aRequest.getData())
                .addTag(aRequest.getTag());

        // Only a positive delay is applied, so 0 or a negative value leaves the request with no
        // initial delay.
        if (aRequest.getInitialDelaySec() > 0) {
            finalBuilder.setInitialDelay(aRequest.getInitialDelaySec(), TimeUnit.SECONDS);
        }

        // The cast holds because the builder was created as a PeriodicWorkRequest.Builder.
        PeriodicWorkRequest periodicRequest = (PeriodicWorkRequest) finalBuilder.build();

        // For the log only: the interval is shown in milliseconds, e.g. 900 s appears as 900000ms.
        tracer.trace("Scheduling work " + aRequest.getWorkerClass().getName() +
                " with WorkManager API with interval " +
                TimeUnit.MILLISECONDS.convert(aRequest.getIntervalSecs(), TimeUnit.SECONDS)
                + "ms");

        comparisonPolicy = aRequest.isReplaceCurrent() ? ExistingPeriodicWorkPolicy.REPLACE : comparisonPolicy;

        // The logged period is in seconds as given in the request, while the initial delay comes
        // from the built WorkSpec.
        Map<String, String> workerParameters = buildMap(periodicRequest, aRequest.getIntervalSecs(), periodicRequest.getWorkSpec().initialDelay);

        generalEventLogger.logNoLoc(EventTypes.WORKER_SCHEDULE, SenseWorkScheduler.class, "schedulePeriodicWork", workerParameters);

        WorkManager workManager = quinoaContext.getWorkManager();
        // The unique name is the worker's simple class name, not the tag, so two requests for the
        // same worker class share one slot and the policy decides which survives.
        String uniqueJobName = aRequest.getWorkerClass().getSimpleName();
        workManager.enqueueUniquePeriodicWork(uniqueJobName, comparisonPolicy, periodicRequest);
    }

    /**
     * Builds the parameter map attached to scheduling events; period and delay are omitted unless
     * greater than 0, so a one-time request without delay yields just the id and name.
     */
    private Map<String, String> buildMap(WorkRequest aWorkRequest, long workPeriod, long initialDelay) {
        Map<String, String> workerParameters = new HashMap<>();
        workerParameters.put(JobLoggingConstants.KEY_WORK_ID, aWorkRequest.getStringId());
        workerParameters.put(JobLoggingConstants.KEY_WORK_NAME, getWorkerName(aWorkRequest));
        if (workPeriod > 0) {
            workerParameters.put(JobLoggingConstants.KEY_WORK_PERIOD, "" + workPeriod);
        }
        if (initialDelay > 0) {
            workerParameters.put(JobLoggingConstants.KEY_WORK_INITIAL_DELAY, "" + initialDelay);
        }
        return workerParameters;
    }

    /**
     * Same flow as the three-argument overload, with name, policy and request read from the
     * holder.
     */
    public void scheduleOneTimeUniqueWork(SenseOnetimeUniqueWorkRequest aOnetimeUniqueWorkRequest) {
        tracer.trace("Scheduling one time unique work "
                + aOnetimeUniqueWorkRequest.getWorkRequest().getWorkSpec().workerClassName + " with WorkManager API.");

        Map<String, String> workerParameters =
                buildMap(aOnetimeUniqueWorkRequest.getWorkRequest(), 0,
                        aOnetimeUniqueWorkRequest.getWorkRequest().getWorkSpec().initialDelay);

        generalEventLogger.logNoLoc(EventTypes.WORKER_SCHEDULE, SenseWorkScheduler.class,
                "scheduleOneTimeWork", workerParameters);

        WorkManager workManager = quinoaContext.getWorkManager();
        workManager.enqueueUniqueWork(aOnetimeUniqueWorkRequest.getName(),
                aOnetimeUniqueWorkRequest.getExistingWorkPolicy(),
                aOnetimeUniqueWorkRequest.getWorkRequest());
    }

    /**
     * Schedule a one time work request to be executed on a background thread by WorkManager API
     * @param aRequest A workRequest for a BaseAsynchronousWorker
     */
    public void scheduleOneTimeWork(SenseWorkRequest aRequest) {
        // Only worker class, constraints, data, tag and initial delay are carried over; the result
        // goes through the plain scheduleOneTimeWork overload, so it is enqueued without a unique
        // name.
        OneTimeWorkRequest.Builder oneTimeRequestBuilder =
                new OneTimeWorkRequest.Builder(aRequest.getWorkerClass());
        oneTimeRequestBuilder.setConstraints(aRequest.getConstraints());

        oneTimeRequestBuilder = oneTimeRequestBuilder
                .setInputData(aRequest.getData())
                .addTag(aRequest.getTag());

        if (aRequest.getInitialDelaySec() > 0) {
            oneTimeRequestBuilder.setInitialDelay(aRequest.getInitialDelaySec(), TimeUnit.SECONDS);
        }

        OneTimeWorkRequest oneTimeRequest = oneTimeRequestBuilder.build();
        scheduleOneTimeWork(oneTimeRequest);

    }
}
