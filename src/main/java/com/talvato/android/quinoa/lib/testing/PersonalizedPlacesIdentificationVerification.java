/*
 * Starts a one-off personalized places identification for a fixed test home. Constraints are
 * checked before anything is scheduled; a failure is traced, posted on the testing channel and
 * ends start without throwing, whereas DataCollectionVerification and FCMVerification let the
 * IllegalStateException reach their caller.
 */
package com.talvato.android.quinoa.lib.testing;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;

/**
 * Verifies the personalized places identification: runs it at once in verification mode with the
 * given place as the test home. A constraint not met is shown as a notification on the testing
 * channel instead.
 */
public class PersonalizedPlacesIdentificationVerification {
    public static final Tracer TRACER = new Tracer(PersonalizedPlacesIdentificationVerification.class.getSimpleName());
    public static final int NOTIFICATION_ID = 201410152;
    public static final String NOTIFICATION_TITLE = "Personalized places verification";

    public final QuinoaContext quinoaContext;
    public final double latitude;
    public final double longitude;
    public final TestingConstraint[] testingConstraints;

    public PersonalizedPlacesIdentificationVerification(QuinoaContext quinoaContext, double latitude, double longitude,
                                                        double radius, double spendingMinThreshold,
                                                        TestingConstraint... testingConstraints) {
        this.quinoaContext = quinoaContext;
        this.latitude = latitude;
        this.longitude = longitude;
        this.testingConstraints = testingConstraints;
    }

    public void start() {
        try {
            // Only IllegalStateException, which the checker throws for an unmet constraint, is
            // caught; any other exception still reaches the caller.
            TestingConstraintChecker.check(testingConstraints);
        } catch (IllegalStateException e) {
            TRACER.traceWarning("Personalized places verification not started: " + e.getMessage());
            // A new notifier is made per failure, and the fixed NOTIFICATION_ID keeps repeated
            // failures to a single notification.
            new TestingNotifier(quinoaContext).show(NOTIFICATION_ID, NOTIFICATION_TITLE, e.getMessage());
            return;
        }
        TRACER.trace("Identifying personalized places with test home " + latitude + "," + longitude);
        // The scheduler is built from the context on each call rather than injected, so every
        // start gets its own.
        PeriodicServiceScheduler periodicServiceScheduler = PeriodicServiceSchedulerBuilder.build(quinoaContext);
        periodicServiceScheduler.triggerInstantPersonalizedPlacesIdentification(true, false, latitude, longitude, 0, 0);
    }
}
