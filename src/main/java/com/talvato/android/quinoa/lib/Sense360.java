package com.talvato.android.quinoa.lib;

import android.content.Context;

import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;
import com.talvato.android.quinoa_fcm.Sense360Messaging;

/**
 * The host app's entry to the SDK: start it, and opt the user out or back in.
 */
public final class Sense360 {

    public static final Tracer TRACER = new Tracer(Sense360.class.getSimpleName());

    /**
     * The SDK is started: it has a user id and its work is scheduled.
     */
    public static final int START_SUCCESS = 0;
    /**
     * No context was given; nothing was done.
     */
    public static final int START_ERROR_NO_CONTEXT = 1;
    /**
     * The user opted out; the SDK stays stopped until userOptIn is called.
     */
    public static final int START_ERROR_USER_OPTED_OUT = 2;
    /**
     * Starting failed, e.g. the work could not be scheduled; the error is traced.
     */
    public static final int START_ERROR = 3;

    private Sense360() {
    }

    /**
     * Starts the SDK: makes the user id if there is none, marks the SDK started and schedules its
     * periodic work. With startService the visit detection starts at once; otherwise it starts at
     * the next restart (RestartReceiver, the foreground service detector).
     *
     * @return one of the START_* codes
     */
    public static int start(Context context, boolean startService) {
        if (context == null) {
            return START_ERROR_NO_CONTEXT;
        }
        Sense360Internal.init(context);
        QuinoaContext quinoaContext = new QuinoaContext(context);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        if (sdkManager.isUserOptedOut()) {
            TRACER.trace("Not starting, the user opted out");
            return START_ERROR_USER_OPTED_OUT;
        }
        try {
            if (!new UserDataManager(quinoaContext).hasUserId()) {
                new DeviceServices(quinoaContext).generateAndSaveSenseId();
            }
            sdkManager.setSdkStarted(true);
            PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(quinoaContext);
            periodicServiceScheduler.enableAll();
            if (startService) {
                VisitDetectorBuilder.build(quinoaContext).restart();
            }
            new Sense360Messaging().subscribeToTopics(quinoaContext.getContext());
        } catch (RuntimeException e) {
            TRACER.traceError(e);
            return START_ERROR;
        }
        TRACER.trace("SDK started");
        return START_SUCCESS;
    }

    /**
     * Stops the SDK for good: cancels its work, stops the visit detection and unsubscribes its
     * topics. start() refuses to run until userOptIn is called.
     */
    public static void userOptOut(Context context) {
        Sense360Internal.init(context);
        QuinoaContext quinoaContext = new QuinoaContext(context);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        sdkManager.setUserOptedOut(true);
        sdkManager.setSdkStarted(false);
        PeriodicServiceSchedulerBuilder.build(quinoaContext).cancelAll();
        // The detector stops everything it runs once the SDK may no longer run.
        VisitDetectorBuilder.build(quinoaContext).restart();
        new Sense360Messaging().unsubscribeFromTopics(quinoaContext.getContext());
        TRACER.trace("User opted out, SDK stopped");
    }

    /**
     * Lets start() run again after an opt-out; the SDK itself is started by the next start().
     */
    public static void userOptIn(Context context) {
        new SdkManager(new QuinoaContext(context)).setUserOptedOut(false);
    }

    public static boolean isUserOptedOut(Context context) {
        return new SdkManager(new QuinoaContext(context)).isUserOptedOut();
    }
}
