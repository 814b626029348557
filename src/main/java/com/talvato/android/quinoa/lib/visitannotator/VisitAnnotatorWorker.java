/*
 * Runs one visit annotation pass as a WorkManager job. While holding
 * EventUploadingTask.EVENT_FILES_LOCK, it reads the verification flag from the input data and sets
 * tracing to match. It then requires a loaded sensor config and builds a fresh VisitAnnotatorTask
 * with all of its collaborators. The outcome maps to a Result: no config gives failure, a failed
 * pass gives retry, and anything else gives success. Nothing is kept between runs.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingTask;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * WorkManager counterpart of VisitAnnotatorJobService, running the same VisitAnnotatorTask under
 * the event files lock.
 */
public class VisitAnnotatorWorker extends BaseSynchronousWorker {

    public static final String TAG = VisitAnnotatorWorker.class.getSimpleName();

    public VisitAnnotatorWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result work(WorkerParameters workerParameters) {
        // Synchronizes on the same monitor as every other block that locks EVENT_FILES_LOCK in
        // this process, so this pass and those blocks never work on the event files at the same
        // time.
        synchronized (EventUploadingTask.EVENT_FILES_LOCK) {
            // Input data without the key counts as a regular run.
            boolean dataCollectionVerification = workerParameters.getInputData().getBoolean("data_collection_verification_extra", false);
            // Set on every run, so a regular run turns tracing back off after a verification run.
            Tracer.setEnabled(dataCollectionVerification);

            QuinoaContext quinoaContext = getQuinoaContext();
            ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
            // A missing status result and a result without sensor settings both lead to the skip
            // below.
            SensorConfigSettings sensorConfigSettings = configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
            if (sensorConfigSettings == null) {
                tracer.trace("No config found visit annotating skipped.");
                // Failure rather than retry, so WorkManager does not rerun this request. A missing
                // config ends it until the work is scheduled again.
                return Result.failure();
            }

            UserDataManager userDataManager = getUserDataManager(quinoaContext);
            // Events written through this source carry the worker's TAG and an AppContext built
            // from the current config and user data.
            GenericEventItemSource eventItemSource = new GenericEventItemSource(buildAppContext(quinoaContext, sensorConfigSettings, userDataManager), TAG);
            VisitAnnotatorTask visitAnnotatorTask = new VisitAnnotatorTask(
                    VisitAnnotatorManager.build(quinoaContext, eventItemSource, userDataManager),
                    DataCollectionVerificationBuilder.build(quinoaContext),
                    new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR)),
                    PeriodicServiceSchedulerBuilder.build(quinoaContext),
                    new ScheduledServiceManager(quinoaContext, new TimeHelper()));
            // A pass that had a file throw asks WorkManager to retry later with backoff. A pass in
            // which files were only left pending still succeeds.
            return visitAnnotatorTask.doJob(dataCollectionVerification) ? Result.success() : Result.retry();
        }
    }

    /**
     * The same AppContext as VisitAnnotatorJobService builds.
     */
    public AppContext buildAppContext(QuinoaContext quinoaContext, SensorConfigSettings sensorConfigSettings, UserDataManager userDataManager) {
        // Combines the config id, the app id and version, the user id and the VISIT parent event
        // type with the third-party id and the ad id and limit-ad-tracking flag from
        // UserDataManager.
        return new AppContext.Builder(sensorConfigSettings.getConfigId(), quinoaContext.getAppId(),
                quinoaContext.getAppVersion(), userDataManager.getUserId(), ParentEventTypes.VISIT)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }
}
