/*
 * A base for JobScheduler services. onStartJob initialises the SDK and returns false at once when
 * the SDK may not run. Otherwise it starts a thread that calls doWork and then rescheduleSelf, and
 * returns true so the job stays open. If either throws, the error is traced and the job is
 * finished without a retry. On success, finishing the job is left to the subclass's methods.
 */
package com.talvato.android.quinoa.lib;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;

import java.util.HashMap;

/**
 * Base of the SDK's JobScheduler services: doWork() runs on a worker thread while the SDK is
 * available, then the job hands its schedule on through rescheduleSelf().
 */
public abstract class BaseJobService extends JobService
{
    /**
     * getClass() in a field initialiser already gives the runtime subclass, so each service traces
     * under its own name.
     */
    public final Tracer tracer = new Tracer(getClass().getSimpleName());

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        Sense360Internal.init(getApplicationContext());
        if (!ServiceControllerBuilder.build(getQuinoaContext()).serviceIsAvailableForRunning())
        {
            tracer.traceWarning("Skipping job because Sense360 is not available to run.");
            // Returning false tells JobScheduler that no work is still running, so the job is
            // treated as over.
            return false;
        }
        new Thread(() -> {
            try
            {
                doWork(params);
                // Runs only after doWork returns normally; a throw from doWork skips the
                // reschedule.
                rescheduleSelf(params);
            }
            catch (Exception ex)
            {
                tracer.traceError(ex);
                // False asks JobScheduler not to reschedule this job by its retry policy.
                jobFinished(params, false);
            }
        }, getClass().getSimpleName()).start();
        // True means the work goes on in the background, so the job stays open until jobFinished
        // is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // The subclass's return value decides whether JobScheduler should reschedule the stopped
        // job.
        return stopWork(params);
    }

    protected abstract void doWork(JobParameters params);

    protected abstract boolean stopWork(JobParameters params);

    protected abstract void rescheduleSelf(JobParameters params);

    public QuinoaContext getQuinoaContext()
    {
        return new QuinoaContext(getApplicationContext());
    }

    public PeriodicServiceScheduler createPeriodicServiceScheduler()
    {
        return PeriodicServiceSchedulerBuilder.build(getQuinoaContext());
    }

    public SensorConfigSettings loadConfig()
    {
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        // Returns null when no config status result is available yet, so callers must check for
        // null.
        return configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }

    public void logInterval(EventTypes logType, String serviceName, String method)
    {
        SdkManager sdkManager = new SdkManager(getQuinoaContext());
        // The interval is read before the new start time is saved. Saving first would make it
        // measure from this same start.
        long interval = sdkManager.getRealServiceStartInterval(serviceName);
        tracer.trace("Elapsed time since last " + serviceName + " service start: " + interval);
        // The interval is passed as a string built by concatenating it with an empty string.
        GeneralEventLogger.INSTANCE.logNoLoc(logType, serviceName, method, "" + interval);
        sdkManager.saveRealServiceStartTime(serviceName);
    }

    public void logResultRecord(boolean result)
    {
        try
        {
            HashMap<String, String> datapointData = new HashMap<>();
            datapointData.put("job_type", "JobService");
            datapointData.put("success", Boolean.toString(result));
            // Exceptions from building or logging the record are caught below, so a failed record
            // never reaches the job thread.
            GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.SERVICE_RESULT, getClass(), "doWork", datapointData);
        }
        catch (Exception ex)
        {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + ex.getMessage());
        }
    }
}
