/*
 * A WorkManager worker that builds a SurveyAvailabilityNotificationRefresherTask from newly
 * created collaborators and runs one doJob pass. Its TAG is the key the task stamps after a pass,
 * kept separate from the task's own send-interval tag.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class SurveyAvailabilityNotificationRefresherWorker extends BaseSynchronousWorker {

    public static final String TAG = "SurveyAvailabilityNotificationRefresherWorker";

    public SurveyAvailabilityNotificationRefresherWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result work(WorkerParameters params) {
        // doJob, including its blocking HTTP call, finishes before any result is returned.
        getNotificationAvailabilityRefresherTask().doJob();
        // Success is returned for every pass that returns normally, skipped ones included, so
        // WorkManager does not retry them.
        return new ListenableWorker.Result.Success();
    }

    public SurveyAvailabilityNotificationRefresherTask getNotificationAvailabilityRefresherTask() {
        // Each call builds a new object graph, so nothing held in these objects' fields carries
        // over from one run to the next. Some pieces are shared: surveyValidator goes to both the
        // notification manager and the task, timeHelper to the scheduler and the task, sdkManager
        // to the sender and the task, and ConfigProvider.INSTANCE to every consumer.
        QuinoaContext quinoaContext = getQuinoaContext();
        SurveyValidator surveyValidator = new SurveyValidator();
        SurveyNotificationManager surveyNotificationManager = new SurveyNotificationManager(quinoaContext, surveyValidator);
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationPrefsManager notificationPrefsManager = new NotificationPrefsManager(quinoaContext);
        NotificationChannelCreator notificationChannelCreator = new NotificationChannelCreator(notificationManager);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        NotificationSender notificationSender = new NotificationSender(quinoaContext, ConfigProvider.INSTANCE, notificationManager, notificationPrefsManager, notificationChannelCreator, sdkManager);
        NotificationRefresherController notificationRefresherController = new NotificationRefresherController(quinoaContext, ConfigProvider.INSTANCE);
        // Gets its own TimeHelper instead of the shared one.
        SurveyNotificationEventsManager eventsManager = new SurveyNotificationEventsManager(quinoaContext, new TimeHelper());
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        // A new SurveyApiHelper reads the endpoint from settings on each call, so the sandbox
        // choice follows the current configuration.
        SurveyAvailabilityDownloader surveyAvailabilityDownloader = new SurveyAvailabilityDownloader(quinoaContext, userDataManager, new SurveyApiHelper());
        return new SurveyAvailabilityNotificationRefresherTask(quinoaContext, timeHelper, scheduledServiceManager, sdkManager, surveyNotificationManager, ConfigProvider.INSTANCE, surveyValidator, notificationSender, notificationRefresherController, eventsManager, surveyAvailabilityDownloader);
    }
}
