/*
 * Starts and stops Play Services activity-recognition updates, which are delivered to a
 * PendingIntent the caller supplies, through one lazily created shared handler. Starting requires
 * the activity-recognition permission, checked through the injected PermissionUtils; without it,
 * only a warning is traced and nothing is requested. Request failures are reported later, on the
 * main thread, as a connection-failed event. Stopping is keyed on the PendingIntent, so callers
 * pass the same one they used to start.
 */
package com.talvato.android.quinoa.lib.playservices.activity;

import android.app.PendingIntent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.Date;

public class ActivityClientHandlerV3 implements IActivityClientHandler {

// ------------------------------------------>

    public static final Tracer TRACER = new Tracer(ActivityClientHandlerV3.class.getSimpleName());
    /**
     * Guards construction of theInstance in getInstance; it is held only while the handler is
     * being built.
     */
    public static final Object INSTANCE_LOCK = new Object();

    /**
     * Permission required to access the ActivityRecognitionApi on Google Play Services.
     */
    public static final String ACTIVITY_PERMISSION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

// ------------------------------------------>

    public final PermissionUtils permissionUtils;
    public final GeneralEventLogger generalEventLogger;

// ------------------------------------------>

    public static ActivityClientHandlerV3 theInstance;

// ------------------------------------------>

    public ActivityClientHandlerV3(PermissionUtils permissionUtils, GeneralEventLogger generalEventLogger) {
        this.permissionUtils = permissionUtils;
        this.generalEventLogger = generalEventLogger;
    }

// ------------------------------------------>

    public static IActivityClientHandler getInstance() {
        // The unlocked check skips locking once the handler exists; the second check inside the
        // lock stops a thread that waited on the lock from building another handler after the
        // first one finished.
        if (theInstance == null) {
            synchronized (INSTANCE_LOCK) {
                if (theInstance == null) {
                    theInstance = new ActivityClientHandlerV3(new PermissionUtils(), GeneralEventLogger.INSTANCE);
                }
            }
        }

        return theInstance;
    }

// ------------------------------------------>

    @Override
    public void startMonitoringActivity(QuinoaContext quinoaContext, long detectionIntervalInMilliseconds, PendingIntent pendingIntent) {
        if (hasActivityPermission(quinoaContext)) {
            TRACER.trace("Start activity monitoring via PendingIntent: " + pendingIntent + " at interval " + detectionIntervalInMilliseconds + "ms");
            // The returned task completes later; this method returns right after attaching the
            // listener, so callers never see the outcome directly.
            Task<Void> startTask = quinoaContext.getActivityRecognitionClient().requestActivityUpdates(detectionIntervalInMilliseconds, pendingIntent);
            OnFailureListener failureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    generalEventLogger.log(new GenericEventData(new Date(), EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED), false);
                }
            };
            // The listener runs on the main thread and only logs a GOOGLE_CLIENT_CONNECTION_FAILED
            // event stamped with the current time; the exception itself is dropped.
            startTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureListener);
        } else {
            TRACER.traceWarning("User has not granted activity permission.");
        }
    }

    @Override
    public void stopMonitoringActivity(QuinoaContext quinoaContext, PendingIntent pendingIntent) {
        TRACER.trace("Stop activity monitoring via PendingIntent: " + pendingIntent);
        // There is no permission check here, so a stop is always attempted, and the returned task
        // is not observed.
        quinoaContext.getActivityRecognitionClient().removeActivityUpdates(pendingIntent);
    }

// ------------------------------------------>

    private boolean hasActivityPermission(QuinoaContext quinoaContext) {
        return permissionUtils.isPermissionGranted(quinoaContext.getContext(), ACTIVITY_PERMISSION);
    }
}
