package com.talvato.android.quinoa.lib.playservices.activity;

import android.app.PendingIntent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;

import f.c.a.b.e.m.c;
import f.c.a.b.e.m.k.r;
import f.c.a.b.e.n.q;
import f.c.a.b.j.a1;
import f.c.a.b.j.x0;
import f.c.a.b.j.y0;
import f.c.a.b.o.e0;
import f.c.a.b.o.e_2;
import f.c.a.b.o.i_2;
import f.c.a.b.o.k;

import java.util.Date;

/**
 * Delivers activity recognition updates to a PendingIntent through the activity recognition client
 * held by the QuinoaContext.
 */
public class ActivityClientHandlerV3 implements IActivityClientHandler {

// ------------------------------------------>

    public static final Tracer TRACER = new Tracer(ActivityClientHandlerV3.class.getSimpleName());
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
        // Lazily creates one shared instance. The lock makes sure concurrent first callers do not
        // create two instances.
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
        // Without the activity permission no request is made. Only a warning is traced, and unlike
        // the location handler no denied event is logged.
        if (hasActivityPermission(quinoaContext)) {
            TRACER.trace("Start activity monitoring via PendingIntent: " + pendingIntent + " at interval " + detectionIntervalInMilliseconds + "ms");
            c client = quinoaContext.getActivityRecognitionClient();
            if (client == null) {
                // A null client ends the call with a NullPointerException.
                throw null;
            }
            // A negative detection interval is rejected before any request is built.
            q.b(detectionIntervalInMilliseconds >= 0L, "intervalMillis can't be negative.");
            q.l(detectionIntervalInMilliseconds != Long.MIN_VALUE, "Must set intervalMillis.");
            a1 activityRequest = new a1(detectionIntervalInMilliseconds, true, null, null, null, false, null, 0L, null);
            activityRequest.u = client.b;
            r.a callBuilder = new r.a<>();
            callBuilder.a = new y0(activityRequest, pendingIntent);
            callBuilder.d = 2401;
            i_2 startBuilder = client.c(1, callBuilder.a());
            // Start failures are only logged as a connection-failure event. They are never
            // rethrown, so the caller is not told that monitoring did not start.
            e_2 failureListener = new e_2() {
                @Override
                public void onFailure(Exception e) {
                    generalEventLogger.log(new GenericEventData(new Date(), EventTypes.GOOGLE_CLIENT_CONNECTION_FAILED), false);
                }
            };
            e0 startTask = (e0) startBuilder;
            if (startTask == null) {
                throw null;
            }
            startTask.b(k.a, failureListener);
        } else {
            TRACER.traceWarning("User has not granted activity permission.");
        }
    }

    @Override
    public void stopMonitoringActivity(QuinoaContext quinoaContext, PendingIntent pendingIntent) {
        // Stopping does not check the permission, and no listener observes the result of the stop
        // call.
        TRACER.trace("Stop activity monitoring via PendingIntent: " + pendingIntent);
        c client = quinoaContext.getActivityRecognitionClient();
        if (client == null) {
            throw null;
        }
        r.a callBuilder = new r.a<>();
        callBuilder.a = new x0(pendingIntent);
        callBuilder.d = 2402;
        client.c(1, callBuilder.a());
    }

// ------------------------------------------>

    private boolean hasActivityPermission(QuinoaContext quinoaContext) {
        return permissionUtils.isPermissionGranted(quinoaContext.getContext(), ACTIVITY_PERMISSION);
    }
}
