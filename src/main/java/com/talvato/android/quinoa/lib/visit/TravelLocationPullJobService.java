package com.talvato.android.quinoa.lib.visit;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.components.EventTypes;

/**
 * Location pull job for the traveling state. Unless it ran as the immediate job, it
 * reschedules itself through the {@link TravelJobScheduler}.
 */
public class TravelLocationPullJobService extends VisitLocationPullJobService {

    public TravelJobScheduler getTravelJobScheduler() {
        return new TravelJobScheduler(getQuinoaContext());
    }

    @Override
    public void scheduleNextRun(JobParameters params) {
        logInterval(EventTypes.INTERVAL_TRAVEL_LOCATION_PULL_JOB_SERVICE, TravelLocationPullJobService.class.getSimpleName(), "scheduleNextRun");
        TravelJobScheduler travelJobScheduler = getTravelJobScheduler();
        // The immediate job is one-shot. Periodic jobs chain by passing their own extras on, which
        // carry the index that rescheduleSingleJob flips.
        if (params.getJobId() == travelJobScheduler.getImmediateJobId()) {
            tracer.trace("No rescheduling since immediate job id.");
        } else {
            tracer.trace("Rescheduling job.");
            travelJobScheduler.rescheduleSingleJob(params.getExtras());
        }
    }
}
