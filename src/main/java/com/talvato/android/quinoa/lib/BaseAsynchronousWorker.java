/*
 * A base for WorkManager workers that gates each run on whether the SDK may run. startWork
 * initialises the SDK, gives the run a fresh id and logs its start. It then either hands off to
 * the subclass's startAsyncWork or logs a skip and returns a finished future. Because the run id
 * is set before the first record, each run's records share one id.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base of the SDK's WorkManager workers. Work runs only while the SDK is available, except for
 * the log-device-info run that checks the SDK's state; each run is logged.
 */
public abstract class BaseAsynchronousWorker extends ListenableWorker
{
    /**
     * An input-data flag. When it is true, the run goes ahead even while the SDK is not available.
     */
    public static final String LOG_DEVICE_INFO_AND_CHECK_SDK_STATE = "LogDeviceInfoAndCheckSdkState";

    public final Tracer tracer;
    public final WorkerParameters workerParameters;
    /**
     * Written at the start of each run and read by logRecord, so records from different runs carry
     * different ids.
     */
    public String jobRunId;

    public BaseAsynchronousWorker(Context context, WorkerParameters workerParameters)
    {
        super(context, workerParameters);
        this.workerParameters = workerParameters;
        tracer = new Tracer(getClass().getSimpleName());
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork()
    {
        Sense360Internal.init(getApplicationContext());
        jobRunId = UUID.randomUUID().toString();
        logRecord(EventTypes.SERVICE_START, null);
        // The availability check comes first; the input flag is read only when the SDK is not
        // available.
        if (getServiceController(getQuinoaContext()).serviceIsAvailableForRunning()
                || workerParameters.getInputData().getBoolean(LOG_DEVICE_INFO_AND_CHECK_SDK_STATE, false))
        {
            return startAsyncWork(workerParameters);
        }
        logRecord(EventTypes.SERVICE_SKIP, null);
        tracer.traceWarning("Skipping work because Sense360 is not available to run.");
        // A skipped run returns a future already set to success, so WorkManager counts the run as
        // done and does not retry it.
        SettableFuture<Result> skipped = SettableFuture.create();
        skipped.set(Result.success());
        return skipped;
    }

    public abstract ListenableFuture<Result> startAsyncWork(WorkerParameters workerParameters);

    public void logRecord(EventTypes eventType, String errorMessage)
    {
        try
        {
            HashMap<String, String> datapointData = new HashMap<>();
            datapointData.put("job_type", "Worker");
            datapointData.put("job_run_id", jobRunId);
            // When there is no error the message is null, and HashMap accepts null values.
            datapointData.put("error_message", errorMessage);
            GeneralEventLogger.INSTANCE.logNoLoc(eventType, getClass(), "startWork", datapointData);
        }
        catch (Exception ex)
        {
            // Logging failures are caught and written to the platform log, so a broken record
            // never fails the work.
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + ex.getMessage());
        }
    }

    /**
     * Builds a new wrapper on each call. It is public and non-final, so a subclass can return its
     * own.
     */
    public QuinoaContext getQuinoaContext()
    {
        return new QuinoaContext(getApplicationContext());
    }

    public ServiceController getServiceController(QuinoaContext quinoaContext)
    {
        return ServiceControllerBuilder.build(quinoaContext);
    }
}
