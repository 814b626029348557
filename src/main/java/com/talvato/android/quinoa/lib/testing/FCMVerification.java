package com.talvato.android.quinoa.lib.testing;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;

/**
 * Verifies the FCM setup: downloads the config for the FCM feature; ConfigDownloadedReceiver then
 * logs whether the downloaded FCM settings are valid.
 */
public class FCMVerification {
    public static final Tracer TRACER = new Tracer(FCMVerification.class.getSimpleName());

    public final PeriodicServiceScheduler periodicServiceScheduler;
    public final TestingConstraint[] testingConstraints;

    public FCMVerification(PeriodicServiceScheduler periodicServiceScheduler, TestingConstraint... testingConstraints) {
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.testingConstraints = testingConstraints;
    }

    /**
     * @throws IllegalStateException when a constraint is not met
     * @throws GooglePlayServicesNotAvailableException when Play services, which FCM runs on, is
     *                                                 not usable
     */
    public void start() throws GooglePlayServicesNotAvailableException {
        TestingConstraintChecker.check(testingConstraints);
        int status = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(periodicServiceScheduler.senseWorkScheduler.quinoaContext.getContext());
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        TRACER.traceProductionDebugLog("FCM Verification: downloading config");
        periodicServiceScheduler.triggerInstantConfigDownloading(true, TestingFeatureType.FCM);
    }
}
