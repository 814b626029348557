package com.talvato.android.quinoa.lib.visit;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.components.EventTypes;

/**
 * Location pull job for the stationary state. Unless it ran as the immediate job, it
 * reschedules itself through the {@link StationaryJobScheduler}.
 */
public class StationaryLocationPullJobService extends VisitLocationPullJobService {

    public StationaryJobScheduler getStationaryJobScheduler() {
        return new StationaryJobScheduler(getQuinoaContext());
    }

    @Override
    public void scheduleNextRun(JobParameters params) {
        logInterval(EventTypes.INTERVAL_STATIONARY_LOCATION_PULL_JOB_SERVICE, StationaryLocationPullJobService.class.getSimpleName(), "scheduleNextRun");
        StationaryJobScheduler stationaryJobScheduler = getStationaryJobScheduler();
        // The immediate job is one-shot. Periodic jobs chain by passing their own extras on, which
        // carry the index that rescheduleSingleJob flips.
        if (params.getJobId() == stationaryJobScheduler.getImmediateJobId()) {
            tracer.trace("No rescheduling since immediate job id.");
        } else {
            tracer.trace("Rescheduling job.");
            stationaryJobScheduler.rescheduleSingleJob(params.getExtras());
        }
    }
}
