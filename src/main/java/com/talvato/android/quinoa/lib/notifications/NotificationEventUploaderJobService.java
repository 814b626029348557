/*
 * Runs the notification event upload as a JobScheduler job. doWork reads the verification flag
 * from the job extras, runs the upload synchronously, and then finishes the job without a
 * reschedule request. The next run is scheduled through rescheduleSelf by the periodic service
 * scheduler. Collaborators are built fresh per run, matching the GCM variant.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.surveys.NotificationEventUploaderTask;
import com.talvato.android.quinoa.lib.surveys.SurveyApiHelper;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationEventsManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class NotificationEventUploaderJobService extends BaseJobService {

    @Override
    protected void doWork(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // A missing key reads as false, the same default the GCM variant uses.
        boolean verifyDataCollectionEnabled = extras.getBoolean("data_collection_verification_extra", false);

        getNotificationEventUploaderTask().uploadNotificationEvents(verifyDataCollectionEnabled);
        // Called only after the upload returns, with false requesting no retry.
        jobFinished(params, false);
    }

    @Override
    protected boolean stopWork(final JobParameters params) {
        return false;
    }

    @Override
    protected void rescheduleSelf(final JobParameters params) {
        createPeriodicServiceScheduler().scheduleNotificationUploading();
    }

    NotificationEventUploaderTask getNotificationEventUploaderTask() {
        UserDataManager userDataManager = new UserDataManager(getQuinoaContext());
        SurveyNotificationEventsManager eventsManager = new SurveyNotificationEventsManager(getQuinoaContext(), new TimeHelper());
        HttpExceptionHandler httpExceptionHandler = new HttpExceptionHandler();
        SurveyApiHelper surveyApiHelper = new SurveyApiHelper();

        return new NotificationEventUploaderTask(getQuinoaContext(), userDataManager,
                eventsManager, httpExceptionHandler, surveyApiHelper);
    }
}
