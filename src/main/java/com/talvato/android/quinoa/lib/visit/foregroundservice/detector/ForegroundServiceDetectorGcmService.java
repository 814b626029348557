/*
 * Runs as a scheduled task that checks on the visit detector through a
 * ForegroundServiceDetectorTask. Each run gets the context, builds a fresh task through
 * getForegroundServiceDetectorTask and calls its checkAndRestartVisitDetector. The task is built
 * from a VisitDetector made from the context, a TimeHelper and a threshold taken from the visit
 * detector configuration. No state is kept between runs.
 */
package com.talvato.android.quinoa.lib.visit.foregroundservice.detector;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

public class ForegroundServiceDetectorGcmService extends BaseGcmTaskService {

    public static final String TAG = ForegroundServiceDetectorGcmService.class.getSimpleName();

    /**
     * Nothing is set up or torn down here, since every run builds what it needs inside runTask.
     */
    @Override
    public void initializeTask(QuinoaContext context) {
        // unused
    }

    @Override
    public void destroyTask() {
        // unused
    }

    @Override
    public int runTask(TaskParams taskParams) {
        QuinoaContext context = getQuinoaContext();
        // Built anew on each run, so the detector and threshold reflect the current context and
        // configuration.
        ForegroundServiceDetectorTask foregroundServiceDetectorTask = getForegroundServiceDetectorTask(context);
        foregroundServiceDetectorTask.checkAndRestartVisitDetector(context);
        // The run is never reported back for retry or rescheduling.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Create a new instance of {@link ForegroundServiceDetectorTask}
     */
    ForegroundServiceDetectorTask getForegroundServiceDetectorTask(QuinoaContext context) {
        VisitDetector detector = VisitDetectorBuilder.build(context);
        // The threshold is looked up on every run under the travelAndArrivalForegroundTimeoutMs
        // key, with the task's default constant given as the fallback value.
        long threshold = ConfigProvider.INSTANCE.getGeneralConfigValue(
                GeneralConfigType.VISIT_DETECTOR,
                "travelAndArrivalForegroundTimeoutMs",
                Long.valueOf(ForegroundServiceDetectorTask.DEFAULT_FOREGROUND_SERVICE_RUNNING_THRESHOLD_MS)).longValue();

        return new ForegroundServiceDetectorTask(
                detector,
                new TimeHelper(),
                threshold
                );
    }
}
