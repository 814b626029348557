package com.talvato.android.quinoa.lib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

/**
 * Sense360 SDK internal implementation of Google Play Services GcmTaskService
 */
public abstract class BaseGcmTaskService extends GcmTaskService {

    /**
     * Intent action that makes onStartCommand run the task straight away on a worker thread
     * instead of through the scheduler.
     */
    public static final String ACTION_INSTANT_RUN = "action_instant_run";

    public final Tracer tracer;
    public SdkManager sdkManager;
    /**
     * Id of the current run. It is written under the service lock and shared by the log records of
     * that run.
     */
    public String jobRunId;

    /**
     * The tracer tag is the concrete subclass name, so traces show which service ran.
     */
    public BaseGcmTaskService() {
        tracer = new Tracer(getClass().getSimpleName());
    }

    /**
     * Runs the background task that implements this service's role
     *
     * @param taskParams The task parameters
     * @return The result of the invocation
     */
    @Override
    public int onRunTask(final TaskParams taskParams) {

        try {
            tracer.trace("onRunTask");

            // Locks on the service instance, the same monitor WorkerAsyncTask takes. A scheduled
            // run and an instant run of one service therefore never overlap or overwrite each
            // other's jobRunId.
            synchronized (this) {
                jobRunId = generateJobId();

                logRecord(EventTypes.SERVICE_START, "onRunTask", jobRunId, null);

                // A task whose tag contains "LogDeviceInfoAndCheckSdkState" runs even when the
                // service controller reports Sense360 unavailable.
                if (getServiceController(getQuinoaContext()).serviceIsAvailableForRunning()
                        || taskParams.getTag().contains("LogDeviceInfoAndCheckSdkState")) {

                    int taskResult = runTask(taskParams);
                    // Only a result of 0 is logged as success.
                    logResultRecord(taskResult == GcmNetworkManager.RESULT_SUCCESS);
                    logRecord(EventTypes.SERVICE_FINISH, "onRunTask", jobRunId, null);
                    return taskResult;
                } else {
                    logRecord(EventTypes.SERVICE_SKIP, "onRunTask", jobRunId, null);
                    tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
                }
            }
        } catch (Exception ex) {
            logRecord(EventTypes.SERVICE_ERROR, "onRunTask", jobRunId, ex.getMessage());
            tracer.traceError(ex);
        } catch (IncompatibleClassChangeError error) {
            logRecord(EventTypes.SERVICE_ERROR, "onRunTask", jobRunId, error.getMessage());
            tracer.traceError(new Exception(error));
        }

        // return failure if we're unable to run the appropriate action
        return GcmNetworkManager.RESULT_FAILURE;
    }

    public abstract int runTask(TaskParams taskParams);

    public String generateJobId() {
        return UUID.randomUUID().toString();
    }

    public abstract void destroyTask();

    public abstract void initializeTask(QuinoaContext quinoaContext);

    /**
     * Simple wrapper for logging EventState records
     *
     * @param eventType  The eventtype to be logged
     * @param methodName The method for which the event is being logged
     */
    private void logRecord(EventTypes eventType, String methodName, String jobRunId, String errorMessage) {
        // Every failure is swallowed, so a logging problem never aborts or changes the result of
        // the task. A null jobRunId or errorMessage is stored as a null value.
        try {
            HashMap<String, String> datapointData = new HashMap<>();
            datapointData.put("job_type", "GcmTask");
            datapointData.put("job_run_id", jobRunId);
            datapointData.put("error_message", errorMessage);

            getGeneralEventLogger().logNoLoc(eventType, getClass(), methodName, datapointData);
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "logRecordFailed: " + ex.getMessage());
        }
    }

    public void logResultRecord(boolean result) {
        try {
            HashMap<String, String> datapointData = new HashMap<>();
            datapointData.put("job_type", "GcmTask");
            datapointData.put("job_run_id", jobRunId);
            datapointData.put("error_message", null);
            datapointData.put("success", Boolean.toString(result));

            getGeneralEventLogger().logNoLoc(EventTypes.SERVICE_RESULT, getClass(), "onRunTask", datapointData);
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "logRecordFailed: " + ex.getMessage());
        }
    }

    public GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed SDK init is only traced and the service is still created.
        try {
            initSense360();
        } catch (Exception ex) {
            tracer.traceError(ex);
        }
    }

    public void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        try {
            destroyTask();
        } catch (Exception ex) {
            tracer.traceError(ex);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        try {
            QuinoaContext quinoaContext = getQuinoaContext();
            ServiceController serviceController = getServiceController(quinoaContext);
            // The task is reinitialized only while the service controller reports Sense360
            // available. Otherwise it is skipped and nothing is retried here.
            if (serviceController.serviceIsAvailableForRunning()) {
                tracer.trace("Reinitializing task: Sense360 service is available for running");
                initializeTask(quinoaContext);
            } else {
                tracer.trace("NOT reinitializing task: Sense360 service is NOT available for running.");
            }
        } catch (Exception ex) {
            tracer.traceError(ex);
        }
    }

    public SdkManager getSdkManager() {
        if (sdkManager == null) {
            sdkManager = new SdkManager(getQuinoaContext());
        }
        return sdkManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is answered by stopping this start and not asking for a restart.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_INSTANT_RUN.equals(action)) {
            Bundle bundle = intent.getExtras();
            // Instant runs skip the onRunTask path, so they write no SERVICE_* records and leave
            // jobRunId unchanged.
            runOnWorkerThread(bundle, startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void runOnWorkerThread(Bundle bundle, int startId) {
        String tag = this.getClass().getSimpleName();
        new WorkerAsyncTask(bundle, startId, tag, this).execute();
    }

    public QuinoaContext getQuinoaContext() {
        // A fresh QuinoaContext is built on every call.
        return new QuinoaContext(getApplicationContext());
    }

    public ServiceController getServiceController(QuinoaContext context) {
        return ServiceControllerBuilder.build(context);
    }

    public UserDataManager getUserDataManager(QuinoaContext context) {
        return new UserDataManager(context);
    }

    /**
     * Log the interval since this type of service last started
     */
    public void logInterval(EventTypes logType, String serviceName, String method) {
        // The interval is read before the new start time is saved, so it measures the gap since
        // the previous start. Swapping these steps would always log the time since now.
        long interval = getSdkManager().getRealServiceStartInterval(serviceName);
        tracer.trace("Elapsed time since last " + serviceName + " service start: " + interval);
        GeneralEventLogger.INSTANCE.logNoLoc(logType, serviceName, method, "" + interval);
        getSdkManager().saveRealServiceStartTime(serviceName);
    }

    /**
     * Run the service we were designed to execute, making sure it is called on a worker thread
     */
    public static class WorkerAsyncTask extends AsyncTask<Void, Void, Void> {

        public final int startId;
        public final Bundle bundle;
        public final String tag;
        public final Tracer tracer;
        public final WeakReference<BaseGcmTaskService> baseGcmTaskServiceRef;

        public WorkerAsyncTask(Bundle bundle, int startId, String tag, BaseGcmTaskService service) {
            tracer = new Tracer(WorkerAsyncTask.class.getSimpleName());
            this.startId = startId;
            this.bundle = bundle;
            this.tag = tag;
            this.baseGcmTaskServiceRef = new WeakReference<>(service);
        }

        @Override
        public Void doInBackground(Void... params) {
            BaseGcmTaskService baseGcmTaskService = this.baseGcmTaskServiceRef.get();

            try {
                // Same monitor as onRunTask, so the two paths run one at a time.
                synchronized (baseGcmTaskServiceRef.get()) {
                    if (baseGcmTaskService.getServiceController(baseGcmTaskService.getQuinoaContext())
                            .serviceIsAvailableForRunning()) {

                        // Builds the task parameters from this service's class name and the intent
                        // extras.
                        baseGcmTaskService.runTask(new TaskParams(tag, bundle));
                    } else {
                        tracer.traceWarning("Skipping task execution because Sense360 is not available to run.");
                    }
                }
            } catch (Exception ex) {
                tracer.traceError(ex);
            } catch (IncompatibleClassChangeError error) {
                tracer.traceError(new Exception(error));
            } finally {
                // Always stops with this startId, so a newer start request keeps the service
                // running.
                baseGcmTaskService.stopSelf(startId);
            }

            return null;
        }
    }


    public void setJobRunIdForTesting(String jobRunId) {
        this.jobRunId = jobRunId;
    }
}
