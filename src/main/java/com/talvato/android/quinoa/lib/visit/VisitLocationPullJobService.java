package com.talvato.android.quinoa.lib.visit;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;

/**
 * Pulls one location for the visit detector with the request held in the job's extras, then
 * hands the schedule on to scheduleNextRun.
 */
public abstract class VisitLocationPullJobService extends BaseJobService {

    @Override
    public void doWork(JobParameters params) {
        // The location arrives later on the main thread; the job itself is done once it is asked for.
        VisitDetectorBuilder.build(getQuinoaContext()).requestLocation(VisitLocationRequest.from(params.getExtras()));
        jobFinished(params, false);
    }

    @Override
    public boolean stopWork(JobParameters params) {
        return false;
    }

    @Override
    public void rescheduleSelf(JobParameters params) {
        scheduleNextRun(params);
    }

    public abstract void scheduleNextRun(JobParameters params);
}
