/*
 * Runs the same NotificationAvailabilityRefresherTask as the GCM service, but as a JobScheduler
 * job through BaseJobService's doWork, stopWork and rescheduleSelf hooks. doWork runs doJob
 * synchronously and then calls jobFinished without requesting a reschedule. rescheduleSelf asks
 * the periodic service scheduler to schedule this refresher again. The task keys its last
 * execution time on the GCM service's TAG, so both variants share one send interval.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationManager;
import android.app.job.JobParameters;

import com.talvato.android.quinoa.lib.BaseJobService;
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
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class NotificationAvailabilityRefresherJobService extends BaseJobService {

    @Override
    protected void doWork(final JobParameters params) {
        getNotificationAvailabilityRefresherTask().doJob();
        // jobFinished ends the job, so it comes only after doJob has returned; false requests no
        // retry of this run.
        jobFinished(params, false);
    }

    @Override
    protected boolean stopWork(final JobParameters params) {
        return false;
    }

    @Override
    protected void rescheduleSelf(final JobParameters params) {
        // Schedules the next availability check through the periodic service scheduler.
        createPeriodicServiceScheduler().scheduleNotificationAvailabilityRefresher();
    }

    /**
     * Builds the same collaborator graph as the GCM variant. One TimeHelper is shared by the task
     * and ScheduledServiceManager, one SurveyValidator by the notification manager and the task,
     * and the system NotificationManager by the channel creator and the sender. Here the
     * UserDataManager is constructed directly from the context instead of through a base class
     * hook.
     */
    NotificationAvailabilityRefresherTask getNotificationAvailabilityRefresherTask() {
        QuinoaContext quinoaContext = getQuinoaContext();
        SurveyValidator quinoaNotificationValidator = new SurveyValidator();
        SurveyNotificationManager quinoaNotificationManager = new SurveyNotificationManager(quinoaContext, quinoaNotificationValidator);
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE, notificationManager,
                notificationPrefsManager, notificationChannelCreator, sdkManager);
        NotificationRefresherController notificationRefresherController = new NotificationRefresherController(
                quinoaContext, ConfigProvider.INSTANCE);
        SurveyNotificationEventsManager quinoaNotificationEventsManager = new SurveyNotificationEventsManager(quinoaContext, new TimeHelper());
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        SurveyApiHelper surveyApiHelper = new SurveyApiHelper();
        SurveyAvailabilityDownloader surveyAvailabilityDownloader = new SurveyAvailabilityDownloader(quinoaContext, userDataManager, surveyApiHelper);
        return new NotificationAvailabilityRefresherTask(quinoaContext, timeHelper, scheduledServiceManager, sdkManager, quinoaNotificationManager, ConfigProvider.INSTANCE,
                quinoaNotificationValidator, notificationSender, notificationRefresherController, quinoaNotificationEventsManager, surveyAvailabilityDownloader);
    }
}
