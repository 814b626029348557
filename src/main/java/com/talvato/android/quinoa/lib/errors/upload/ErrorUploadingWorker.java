/*
 * A WorkManager worker that builds an ErrorUploadingTask from new collaborators and runs one
 * upload pass. The context, the tracer and the user data manager come from BaseSynchronousWorker.
 * The factory methods here are public, so they can be overridden.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

public class ErrorUploadingWorker extends BaseSynchronousWorker
{
    public static final String TAG = ErrorUploadingWorker.class.getSimpleName();

    public ErrorUploadingWorker(Context appContext, WorkerParameters params)
    {
        super(appContext, params);
    }

    public ErrorManager getErrorManager(final QuinoaContext quinoaContext)
    {
        return new ErrorManager(quinoaContext);
    }

    public ErrorUploadingTask getErrorUploadingTask()
    {
        // getQuinoaContext is called once for each collaborator, and each one receives the value
        // returned at that moment.
        return new ErrorUploadingTask(getErrorManager(getQuinoaContext()),
                new DeviceServices(getQuinoaContext()),
                getUserDataManager(getQuinoaContext()),
                tracer,
                getScheduledServiceManager(getQuinoaContext()),
                getQuinoaContext());
    }

    public ScheduledServiceManager getScheduledServiceManager(final QuinoaContext context)
    {
        return new ScheduledServiceManager(context, new TimeHelper());
    }

    @Override
    public ListenableWorker.Result work(WorkerParameters workerParameters)
    {
        // Returns Success even when the task skipped the upload or single posts failed, because
        // those failures are handled inside the uploader. WorkManager therefore does not retry
        // this work.
        getErrorUploadingTask().uploadErrors();
        return new ListenableWorker.Result.Success();
    }
}
