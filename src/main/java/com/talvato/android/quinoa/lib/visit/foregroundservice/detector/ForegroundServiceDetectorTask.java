/*
 * Restarts the visit detector when the arrival foreground service seems to have run longer than a
 * threshold. The service start time is read from a multi-process shared-preferences store, and the
 * mere presence of its key is taken to mean the service is running. Elapsed time is the current
 * time from TimeHelper minus that start time, compared strictly against the threshold given at
 * construction.
 */
package com.talvato.android.quinoa.lib.visit.foregroundservice.detector;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.visit.VisitDetector;

/**
 * Definition of the ForegroundServiceDetectorTask
 */
public class ForegroundServiceDetectorTask {

    /**
     * Default threshold built from 10800 seconds through TimeConstants;
     * ForegroundServiceDetectorWorker passes it as the fallback for its config lookup.
     */
    public static final long DEFAULT_FOREGROUND_SERVICE_RUNNING_THRESHOLD_MS = TimeConstants.MILLISECOND.fromSeconds(10800L);

    /**
     * Key and store name must match whatever records the start time; if the key is absent the
     * check does nothing.
     */
    public static final String ARRIVAL_FOREGROUND_SERVICE_START_TIME_KEY = "start_time";
    public static final String ARRIVAL_FOREGROUND_SERVICE_FILES_STORE = "arrival_foreground_detector_file_store";

    public static final Tracer TRACER = new Tracer(ForegroundServiceDetectorTask.class.getSimpleName());

    public final VisitDetector visitDetector;
    public final long serviceRunningTimeThresholdMs;
    public final TimeHelper timeHelper;

    public ForegroundServiceDetectorTask(VisitDetector visitDetector, TimeHelper timeHelper, long serviceRunningTimeThresholdMs) {
        this.visitDetector = visitDetector;
        this.timeHelper = timeHelper;
        this.serviceRunningTimeThresholdMs = serviceRunningTimeThresholdMs;
    }

    public void checkAndRestartVisitDetector(final QuinoaContext quinoaContext) {
        final SharedPreferences sharedPreferences = quinoaContext.getMultiProcessSharedPreferences(ARRIVAL_FOREGROUND_SERVICE_FILES_STORE);
        if (sharedPreferences.contains(ARRIVAL_FOREGROUND_SERVICE_START_TIME_KEY)) {
            // The 0 default is only a formality, since contains() was checked just before.
            final long serviceStartTimeMs = sharedPreferences.getLong(ARRIVAL_FOREGROUND_SERVICE_START_TIME_KEY, 0L);
            // Example: threshold 10800000, start 1000, now 10801500 gives 10800500 elapsed, which
            // exceeds the threshold, so the detector restarts.
            if (foregroundServiceRunningTooLong(serviceStartTimeMs)) {
                TRACER.trace("TravelAndArrivalForegroundService has been running > " + serviceRunningTimeThresholdMs + " ms. Restarting VD.");
                visitDetector.restart();
            } else {
                TRACER.trace("TravelAndArrivalForegroundService has been running < " + serviceRunningTimeThresholdMs + " ms. Not restarting VD.");
            }
        } else {
            TRACER.trace("No key present and thus service is not running.");
        }
    }

    private boolean foregroundServiceRunningTooLong(long startTimeMs) {
        final long currentTimeMs = timeHelper.getCurrentTimeInMills();
        // A start time later than now yields a negative elapsed time, which never exceeds a
        // non-negative threshold, so no restart follows.
        final long serviceRunningTimeMs = currentTimeMs - startTimeMs;
        TRACER.trace("serviceRunningTime=" + serviceRunningTimeMs + ",current Time=" + currentTimeMs + ",service start time=" + startTimeMs);
        // Strictly greater: elapsed time exactly equal to the threshold does not trigger a
        // restart.
        return serviceRunningTimeMs > serviceRunningTimeThresholdMs;
    }

}
