// Stand-in for com.google.android.gms.gcm.GcmTaskService (play-services-gcm).
// play-services-gcm is not served by the Maven registry, and the Play services app that starts
// these services when a task is due is absent. The service still runs a task when started with
// an Intent of action SERVICE_ACTION_EXECUTE_TASK carrying the extras EXTRA_TAG (String) and
// EXTRA_EXTRAS (Bundle): onRunTask runs on a worker thread, the result is reported to the
// GcmNetworkManager record, and the start is stopped. SERVICE_ACTION_INITIALIZE calls
// onInitializeTasks on the same thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";

    /** Stand-in only: extra keys of a SERVICE_ACTION_EXECUTE_TASK start. */
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_EXTRAS = "extras";

    // Its own lock: the SDK's BaseGcmTaskService holds the service's monitor while a task runs.
    private final Object executorLock = new Object();
    private ExecutorService executor;

    /** Runs one task; returns GcmNetworkManager.RESULT_SUCCESS, RESULT_RESCHEDULE or RESULT_FAILURE. */
    public abstract int onRunTask(TaskParams params);

    /** Called when scheduled tasks may have been lost and should be scheduled again. */
    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent == null ? null : intent.getAction();
        if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
            final String tag = intent.getStringExtra(EXTRA_TAG);
            final Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
            executor().execute(new Runnable() {
                @Override
                public void run() {
                    int result = GcmNetworkManager.RESULT_FAILURE;
                    try {
                        result = onRunTask(new TaskParams(tag, extras));
                    } finally {
                        GcmNetworkManager.getInstance(GcmTaskService.this).taskFinished(GcmTaskService.this.getClass().getName(), tag, result);
                        stopSelf(startId);
                    }
                }
            });
        } else if (SERVICE_ACTION_INITIALIZE.equals(action)) {
            executor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        onInitializeTasks();
                    } finally {
                        stopSelf(startId);
                    }
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (executorLock) {
            if (executor != null) {
                // Runs already handed over still finish.
                executor.shutdown();
                executor = null;
            }
        }
        super.onDestroy();
    }

    private ExecutorService executor() {
        synchronized (executorLock) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, GcmTaskService.this.getClass().getSimpleName() + "-task");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
            return executor;
        }
    }
}
