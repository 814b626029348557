/*
 * Runs the survey notification event upload as a background job: work reads one boolean input,
 * builds a task with fresh collaborators and runs a single synchronous upload pass.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class NotificationEventUploaderWorker extends BaseSynchronousWorker {

    public static final String TAG = NotificationEventUploaderWorker.class.getSimpleName();

    public NotificationEventUploaderWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result work(WorkerParameters workerParams) {
        // Defaults to false when the input data lacks the key, and is handed on as forceUpload.
        boolean dataCollectionVerificationExtra = workerParams.getInputData().getBoolean("data_collection_verification_extra", false);
        getNotificationEventUploaderTask().uploadNotificationEvents(dataCollectionVerificationExtra);
        // Success is reported whatever happened, because uploadNotificationEvents returns nothing
        // and catches its own errors; the job never asks to be retried.
        return ListenableWorker.Result.success();
    }

    /**
     * Builds new managers, an exception handler and an API helper on every call.
     */
    public NotificationEventUploaderTask getNotificationEventUploaderTask() {
        QuinoaContext quinoaContext = getQuinoaContext();
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        SurveyNotificationEventsManager notificationEventsManager = new
                SurveyNotificationEventsManager(quinoaContext, new TimeHelper());
        return new NotificationEventUploaderTask(quinoaContext, userDataManager, notificationEventsManager,
                new HttpExceptionHandler(), new SurveyApiHelper());
    }
}
