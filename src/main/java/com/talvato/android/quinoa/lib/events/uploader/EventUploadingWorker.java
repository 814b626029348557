package com.talvato.android.quinoa.lib.events.uploader;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;

/**
 * Runs EventUploadingTask; "data_collection_force_upload_extra" also uploads the general event
 * file being written. A failed upload is retried by WorkManager.
 */
public class EventUploadingWorker extends BaseSynchronousWorker {
    public EventUploadingWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result work(WorkerParameters workerParameters) {
        boolean forceUpload = workerParameters.getInputData().getBoolean("data_collection_force_upload_extra", false);
        return new EventUploadingTask(getQuinoaContext()).uploadEvents(forceUpload) ? Result.success() : Result.retry();
    }
}
