/*
 * Runs the survey notification availability and refresh check as a GcmNetworkManager task. runTask
 * builds a NotificationAvailabilityRefresherTask and calls doJob, which makes every show, refresh
 * or skip decision; this class only wires collaborators and reports success. Its TAG is also the
 * key under which that task stores and reads the last execution time. The JobService variant runs
 * the same task with the same key, so both share one interval clock.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.surveys.NotificationChannelCreator;
import com.talvato.android.quinoa.lib.surveys.NotificationPrefsManager;
import com.talvato.android.quinoa.lib.surveys.NotificationRefresherController;
import com.talvato.android.quinoa.lib.surveys.NotificationSender;
import com.talvato.android.quinoa.lib.surveys.SurveyApiHelper;
import com.talvato.android.quinoa.lib.surveys.SurveyAvailabilityDownloader;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationEventsManager;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationManager;
import com.talvato.android.quinoa.lib.surveys.SurveyValidator;

/**
 * This service is run to check if a survey is available for the user.
 * If it is, then update the notification and send it out, saving the execution time and the event.
 * This also handles refreshing notifications at designated intervals.
 */
public class NotificationAvailabilityRefresherGcmService extends BaseGcmTaskService {
    /**
     * NotificationAvailabilityRefresherTask uses this as the ScheduledServiceManager key for its
     * last execution time. Renaming this class therefore changes the key and drops the stored
     * timestamp.
     */
    public static final String TAG = NotificationAvailabilityRefresherGcmService.class.getSimpleName();

    @Override
    public int runTask(final TaskParams taskParams) {
        getNotificationAvailabilityRefresherTask().doJob();

        // Success is reported even when doJob skipped or sent nothing, since doJob returns no
        // status.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void initializeTask(final QuinoaContext quinoaContext) {
    }

    @Override
    public void destroyTask() {
    }

    /**
     * Assembles a new object graph on each run. One TimeHelper is shared by the task and its
     * ScheduledServiceManager, and one SurveyValidator by the notification manager and the task.
     * The system NotificationManager is shared by the channel creator and the sender, while the
     * events manager gets its own TimeHelper. ConfigProvider.INSTANCE is the single config source
     * handed to the sender, the refresh controller and the task.
     */
    NotificationAvailabilityRefresherTask getNotificationAvailabilityRefresherTask() {
        QuinoaContext quinoaContext = getQuinoaContext();
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        SurveyValidator quinoaNotificationValidator = new SurveyValidator();
        SurveyNotificationManager quinoaNotificationManager = new SurveyNotificationManager(quinoaContext, quinoaNotificationValidator);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE, notificationManager,
                notificationPrefsManager, notificationChannelCreator, sdkManager);
        NotificationRefresherController notificationRefresherController = new NotificationRefresherController(quinoaContext, ConfigProvider.INSTANCE);
        SurveyNotificationEventsManager quinoaNotificationEventsManager = new SurveyNotificationEventsManager(quinoaContext, new TimeHelper());
        SurveyApiHelper surveyApiHelper = new SurveyApiHelper();
        // The user data manager comes from the base class hook rather than being constructed here,
        // unlike the JobService variant.
        SurveyAvailabilityDownloader surveyAvailabilityDownloader = new SurveyAvailabilityDownloader(quinoaContext, getUserDataManager(quinoaContext), surveyApiHelper);

        return new NotificationAvailabilityRefresherTask(quinoaContext, timeHelper, scheduledServiceManager, sdkManager,
                quinoaNotificationManager, ConfigProvider.INSTANCE, quinoaNotificationValidator,
                notificationSender, notificationRefresherController, quinoaNotificationEventsManager, surveyAvailabilityDownloader);
    }
}
