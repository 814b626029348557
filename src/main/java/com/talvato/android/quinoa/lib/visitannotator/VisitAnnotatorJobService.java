/*
 * Runs visit annotation as a JobScheduler job. doWork holds EventUploadingTask.EVENT_FILES_LOCK
 * for the whole run, reads the verification flag from the job extras, sets tracing and loads the
 * config. When a config exists, it builds the same chain as the GCM service: user data manager, an
 * AppContext of parent type VISIT, an event source and a VisitAnnotatorTask. Each outcome is
 * recorded with logResultRecord, and the job is then finished without a reschedule request.
 * rescheduleSelf queues the next visit-annotating run unless verification mode is on.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingTask;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class VisitAnnotatorJobService extends BaseJobService {

    public static final String TAG = VisitAnnotatorJobService.class.getSimpleName();
    public VisitAnnotatorJobService() {}

    @Override
    public void doWork(JobParameters job) {
        logInterval(EventTypes.INTERVAL_VISIT_ANNOTATOR_JOB_SERVICE, VisitAnnotatorJobService.class.getSimpleName(), "doWork");
        // While the shared event-files lock is held, any other code that synchronizes on it waits
        // until annotation ends.
        synchronized (EventUploadingTask.EVENT_FILES_LOCK) {
            // A missing key defaults to false, which is normal mode.
            boolean dataCollectionVerification = job.getExtras().getBoolean("data_collection_verification_extra", false);
            Tracer.setEnabled(dataCollectionVerification);

            QuinoaContext quinoaContext = getQuinoaContext();
            SensorConfigSettings sensorConfigSettings = loadConfig();

            // Without a config, the run is recorded as unsuccessful and finished at once, still
            // inside the lock.
            if (sensorConfigSettings == null) {
                logResultRecord(false);
                tracer.trace("No config found visit annotating job skipped.");
                jobFinished(job, false);
                return;
            }

            UserDataManager userDataManager = getUserDataManager(quinoaContext);
            AppContext appContext = getApplicationContext(quinoaContext, sensorConfigSettings, userDataManager);
            GenericEventItemSource eventItemSource = new GenericEventItemSource(appContext, TAG);

            VisitAnnotatorTask visitAnnotatorTask = getVisitAnnotatorTask(quinoaContext,
                                                                            VisitAnnotatorManager.build(quinoaContext, eventItemSource, userDataManager),
                                                                            createPeriodicServiceScheduler());

            boolean success = visitAnnotatorTask.doJob(dataCollectionVerification);
            logResultRecord(success);
            // jobFinished is called with wantsReschedule set to false after both success and
            // failure, so this call never asks JobScheduler to retry a failed run.
            jobFinished(job, false);
        }
    }

    @Override
    public boolean stopWork(JobParameters job) {
        return false;
    }

    @Override
    public void rescheduleSelf(JobParameters job) {
        boolean dataCollectionVerification = job.getExtras().getBoolean("data_collection_verification_extra", false);
        if (!dataCollectionVerification) {
            createPeriodicServiceScheduler().scheduleVisitAnnotating();
        }
    }

    /**
     * A new UserDataManager is created on each call.
     */
    public UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    public AppContext getApplicationContext(QuinoaContext quinoaContext, SensorConfigSettings sensorConfigSettings, UserDataManager userDataManager) {
        return new AppContext.Builder(sensorConfigSettings.getConfigId(), quinoaContext.getAppId(),
                quinoaContext.getAppVersion(), userDataManager.getUserId(), ParentEventTypes.VISIT)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }

    /**
     * As in the GCM service, a new ScheduledServiceManager is built on every call, and events go
     * to the REGULAR event directory.
     */
    public VisitAnnotatorTask getVisitAnnotatorTask(QuinoaContext quinoaContext, VisitAnnotatorManager visitAnnotatorManager, PeriodicServiceScheduler periodicServiceScheduler) {
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, new TimeHelper());
        return new VisitAnnotatorTask(visitAnnotatorManager, DataCollectionVerificationBuilder.build(quinoaContext),
                                        new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR)),
                                        periodicServiceScheduler, scheduledServiceManager);
    }
}
