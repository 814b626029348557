/*
 * Uploads stored survey notification events as a GcmNetworkManager task. runTask reads an optional
 * verification flag from the task extras. It then builds a fresh NotificationEventUploaderTask
 * with new user data, events, HTTP error and API helpers, and runs it. RESULT_SUCCESS is returned
 * whatever the upload did, and the initialize and destroy hooks do nothing.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.surveys.NotificationEventUploaderTask;
import com.talvato.android.quinoa.lib.surveys.SurveyApiHelper;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationEventsManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * This is a GCMTaskService that is used to upload unsent notification events
 * saved in persistent storage.
 */
public class NotificationEventUploaderGcmService extends BaseGcmTaskService {
    public static final String TAG = NotificationEventUploaderGcmService.class.getSimpleName();

    @Override
    public void initializeTask(final QuinoaContext quinoaContext) {
    }

    @Override
    public void destroyTask() {
    }

    @Override
    public int runTask(final TaskParams taskParams) {
        Bundle bundle = taskParams.getExtras();
        // Stays false both when the task has no extras bundle and when the bundle lacks the key;
        // the null check covers the first case.
        boolean dataCollectionEnabledVerification = false;

        if (bundle != null) {
            dataCollectionEnabledVerification = bundle.getBoolean("data_collection_verification_extra", dataCollectionEnabledVerification);
        }

        getNotificationEventUploaderTask().uploadNotificationEvents(dataCollectionEnabledVerification);

        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Builds the same collaborators as the JobService variant, as a new graph on every run.
     */
    NotificationEventUploaderTask getNotificationEventUploaderTask() {
        UserDataManager userDataManager = new UserDataManager(getQuinoaContext());
        SurveyNotificationEventsManager eventsManager = new SurveyNotificationEventsManager(getQuinoaContext(), new TimeHelper());
        HttpExceptionHandler httpExceptionHandler = new HttpExceptionHandler();
        SurveyApiHelper surveyApiHelper = new SurveyApiHelper();

        return new NotificationEventUploaderTask(getQuinoaContext(), userDataManager,
                eventsManager, httpExceptionHandler, surveyApiHelper);
    }
}
