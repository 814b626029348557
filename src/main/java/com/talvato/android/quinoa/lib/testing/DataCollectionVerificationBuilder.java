/*
 * Assembles a DataCollectionVerification, replacing each null collaborator with a default: a
 * scheduler from PeriodicServiceSchedulerBuilder, the LocationClientHandlerV3 and
 * GoogleApiAvailability singletons, and a new TestingNotifier. The QuinoaContext and the
 * constraints are passed through as given.
 */
package com.talvato.android.quinoa.lib.testing;

import com.google.android.gms.common.GoogleApiAvailability;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.playservices.location.ILocationClientHandler;
import com.talvato.android.quinoa.lib.playservices.location.LocationClientHandlerV3;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;

/**
 * Builds a DataCollectionVerification; null collaborators get their defaults.
 */
public final class DataCollectionVerificationBuilder {

    /**
     * For the later steps of a run, which check no constraints.
     */
    public static DataCollectionVerification build(QuinoaContext quinoaContext) {
        // The five nulls fill every slot up to testManager, and the varargs arrive as a
        // zero-length array, so start would check no constraints.
        return build(quinoaContext, null, null, null, null, null);
    }

    public static DataCollectionVerification build(QuinoaContext quinoaContext,
                                                   PeriodicServiceScheduler periodicServiceScheduler,
                                                   ILocationClientHandler locationClientHandler,
                                                   GoogleApiAvailability googleApiAvailability,
                                                   TestingNotifier testingNotifier,
                                                   TestManager testManager,
                                                   TestingConstraint... testingConstraints) {
        // A default is made only for a slot that is null, so a caller can inject any subset of
        // collaborators.
        return new DataCollectionVerification(
                quinoaContext,
                periodicServiceScheduler != null ? periodicServiceScheduler : PeriodicServiceSchedulerBuilder.build(quinoaContext),
                locationClientHandler != null ? locationClientHandler : LocationClientHandlerV3.getInstance(),
                googleApiAvailability != null ? googleApiAvailability : GoogleApiAvailability.getInstance(),
                testingNotifier != null ? testingNotifier : new TestingNotifier(quinoaContext),
                testingConstraints);
    }
}
