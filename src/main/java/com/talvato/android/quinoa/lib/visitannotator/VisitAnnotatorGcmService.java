/*
 * Runs visit annotation as a GCM task. runTask reads the data-collection-verification flag from
 * the task extras, sets tracing to match and loads the sensor config, stopping early with a
 * success code when no config exists. With a config, it builds the user data manager, an
 * AppContext of parent type VISIT, an event source and a VisitAnnotatorTask, then runs the task
 * and turns its boolean result into a GCM result code. runTask gets these collaborators through
 * public methods, so a subclass can replace any of them.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

public class VisitAnnotatorGcmService extends BaseGcmTaskService {

    public static final String TAG = VisitAnnotatorGcmService.class.getSimpleName();

    public VisitAnnotatorGcmService() {}

    @Override
    public void initializeTask(QuinoaContext context) {
        // do nothing
    }

    @Override
    public int runTask(TaskParams taskParams) {
        logInterval(EventTypes.INTERVAL_VISIT_ANNOTATOR_GCM_SERVICE, VisitAnnotatorGcmService.class.getSimpleName(), "runTask");
        boolean dataCollectionVerification = false;
        // If taskParams.getExtras() is null or lacks the key, verification stays off.
        if (taskParams.getExtras() != null && taskParams.getExtras().getBoolean("data_collection_verification_extra", false)) {
            dataCollectionVerification = true;
        }

        // Tracing is switched through a static call on Tracer, and each run sets it from its own
        // flag, so tracing follows the verification mode of the current run.
        Tracer.setEnabled(dataCollectionVerification);

        QuinoaContext quinoaContext = getQuinoaContext();
        // The config is read on every run, because initializeTask keeps no state.
        SensorConfigSettings sensorConfigSettings = loadConfig();

        // A missing config returns RESULT_SUCCESS, the same value as a successful run.
        if (sensorConfigSettings == null) {
            tracer.trace("No config found visit annotating job skipped.");
            return GcmNetworkManager.RESULT_SUCCESS;
        }

        UserDataManager userDataManager = getUserDataManager(quinoaContext);
        AppContext appContext = getApplicationContext(quinoaContext, sensorConfigSettings, userDataManager);
        // The event source is named with this class's TAG.
        GenericEventItemSource eventItemSource = new GenericEventItemSource(appContext, TAG);

        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);
        VisitAnnotatorTask visitAnnotatorTask = getVisitAnnotatorTask(quinoaContext,
                                                                        VisitAnnotatorManager.build(quinoaContext, eventItemSource, userDataManager),
                                                                        periodicServiceScheduler);

        // Returns RESULT_SUCCESS when the task succeeds and RESULT_FAILURE when it does not. No
        // other value is returned.
        return visitAnnotatorTask.doJob(dataCollectionVerification) ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }

    @Override
    public void destroyTask() {
        // do nothing
    }

    /**
     * Needs a non-null config, which runTask guarantees by returning early; the user id, the
     * third-party id and the ad info all come from the same UserDataManager.
     */
    public AppContext getApplicationContext(QuinoaContext quinoaContext, SensorConfigSettings sensorConfigSettings, UserDataManager userDataManager) {
        return new AppContext.Builder(sensorConfigSettings.getConfigId(), quinoaContext.getAppId(),
                quinoaContext.getAppVersion(), userDataManager.getUserId(), ParentEventTypes.VISIT)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }

    /**
     * A new ScheduledServiceManager is built on every call, and events go to the REGULAR event
     * directory.
     */
    public VisitAnnotatorTask getVisitAnnotatorTask(QuinoaContext quinoaContext, VisitAnnotatorManager visitAnnotatorManager, PeriodicServiceScheduler periodicServiceScheduler) {
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, new TimeHelper());
        return new VisitAnnotatorTask(visitAnnotatorManager, DataCollectionVerificationBuilder.build(quinoaContext),
                                        new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR)),
                                        periodicServiceScheduler, scheduledServiceManager);
    }

    public PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext) {
        return PeriodicServiceSchedulerBuilder.build(quinoaContext);
    }

    public SensorConfigSettings loadConfig() {
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        // Returns null when there is no status result, and otherwise whatever settings the result
        // holds, so the null check in runTask covers both cases.
        return configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }
}
