/*
 * WorkManager worker that builds a ForegroundServiceDetectorTask and runs its check once per
 * execution, reporting success whether or not the visit detector was restarted. The task is
 * assembled fresh on each run from a newly built VisitDetector, a new TimeHelper and a threshold
 * read from the visit-detector general config.
 */
package com.talvato.android.quinoa.lib.visit.foregroundservice.detector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

/**
 * Worker to check whether an Arrival Foreground service is running and to restart the VisitDetector if required
 */
public class ForegroundServiceDetectorWorker extends BaseSynchronousWorker {
    public final static String TAG = "ForegroundServiceDetectorWorker";

    public ForegroundServiceDetectorWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result work(@NonNull WorkerParameters workerParameters) {
        final QuinoaContext quinoaContext = getQuinoaContext();
        ForegroundServiceDetectorTask task = getForegroundServiceDetectorTask(quinoaContext);
        task.checkAndRestartVisitDetector(quinoaContext);
        // Success is returned in every path that completes; a restart, a skipped restart and an
        // absent start time all end here.
        return new ListenableWorker.Result.Success();
    }

    /**
     * Public and non-final, so a subclass can substitute its own task.
     */
    @NonNull
    public ForegroundServiceDetectorTask getForegroundServiceDetectorTask(QuinoaContext quinoaContext) {
        final VisitDetector visitDetector = VisitDetectorBuilder.build(quinoaContext);
        // Reads travelAndArrivalForegroundTimeoutMs under VISIT_DETECTOR, with the task's default
        // threshold passed as the fallback, then unboxes the Long with longValue().
        final long threshold = ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.VISIT_DETECTOR,
                "travelAndArrivalForegroundTimeoutMs",
                Long.valueOf(ForegroundServiceDetectorTask.DEFAULT_FOREGROUND_SERVICE_RUNNING_THRESHOLD_MS)).longValue();
        return new ForegroundServiceDetectorTask(visitDetector, new TimeHelper(), threshold);
    }
}
