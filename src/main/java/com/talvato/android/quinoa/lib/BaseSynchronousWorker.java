/*
 * A worker base whose run is a single blocking work() call. It runs on WorkManager's background
 * executor and sets the returned future once, with the result or with failure. It inherits the SDK
 * availability gate and run logging from BaseAsynchronousWorker, and adds a finish or error
 * record.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;

import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * Base of the SDK's workers whose work() runs to its end on WorkManager's background executor.
 */
public abstract class BaseSynchronousWorker extends BaseAsynchronousWorker
{
    public BaseSynchronousWorker(Context context, WorkerParameters workerParameters)
    {
        super(context, workerParameters);
    }

    @Override
    public ListenableFuture<Result> startAsyncWork(final WorkerParameters workerParameters)
    {
        final SettableFuture<Result> future = SettableFuture.create();
        // The calling thread returns the unset future at once, and the executor thread completes
        // it later.
        getBackgroundExecutor().execute(() -> {
            try
            {
                Result result = work(workerParameters);
                // The finish record is written before the future is set, and logRecord catches its
                // own errors, so the result is always set after it.
                logRecord(EventTypes.SERVICE_FINISH, null);
                future.set(result);
            }
            catch (Exception ex)
            {
                logRecord(EventTypes.SERVICE_ERROR, ex.getMessage());
                tracer.traceError(ex);
                // A thrown exception becomes Result.failure(), which WorkManager does not retry.
                future.set(Result.failure());
            }
        });
        return future;
    }

    public abstract Result work(WorkerParameters workerParameters);

    public UserDataManager getUserDataManager(QuinoaContext quinoaContext)
    {
        return new UserDataManager(quinoaContext);
    }

    /**
     * The interval is read before the current start is saved, so it measures from the previous
     * start, not from this one.
     */
    public void logInterval(EventTypes logType, String serviceName, String method)
    {
        SdkManager sdkManager = new SdkManager(getQuinoaContext());
        long interval = sdkManager.getRealServiceStartInterval(serviceName);
        tracer.trace("Elapsed time since last " + serviceName + " service start: " + interval);
        GeneralEventLogger.INSTANCE.logNoLoc(logType, serviceName, method, "" + interval);
        sdkManager.saveRealServiceStartTime(serviceName);
    }
}
