/*
 * Drives a data collection test run as a series of step methods, each posting its progress and
 * then handing off to a scheduler job, the location puller or the visit service; the next step is
 * called from outside once that work is done. The instance holds only final collaborators and no
 * run state, so each step can run on a separately built instance. Only start checks the
 * constraints and Play services.
 */
package com.talvato.android.quinoa.lib.testing;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.playservices.location.ILocationClientHandler;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;
import com.talvato.android.quinoa.lib.verification.VerificationLocationCallback;
import com.talvato.android.quinoa.lib.verification.VerificationLocationPuller;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.IFinishCallback;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitIntentMarshaller;
import com.talvato.android.quinoa.lib.visit.VisitType;

import java.util.UUID;

/**
 * Verifies that the SDK collects data, step by step, each step reported on the testing channel:
 * config download (DATA_COLLECTION) → ConfigDownloadedReceiver → triggerLocationPulling → a
 * location → triggerFakeVisit → the post-visit sensors of a FAKE arrival → finish → visit
 * annotating → triggerEventUploading.
 */
public class DataCollectionVerification implements IFinishCallback {
    public static final Tracer TRACER = new Tracer(DataCollectionVerification.class.getSimpleName());
    /**
     * Every step posts under this id, so each new message replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 201410150;
    public static final String NOTIFICATION_TITLE = "Data collection verification";

    public final QuinoaContext quinoaContext;
    public final PeriodicServiceScheduler periodicServiceScheduler;
    public final ILocationClientHandler locationClientHandler;
    public final GoogleApiAvailability googleApiAvailability;
    public final TestingNotifier testingNotifier;
    /**
     * May be empty or null; TestingConstraintChecker treats both as no constraints.
     */
    public final TestingConstraint[] testingConstraints;

    public DataCollectionVerification(QuinoaContext quinoaContext,
                                      PeriodicServiceScheduler periodicServiceScheduler,
                                      ILocationClientHandler locationClientHandler,
                                      GoogleApiAvailability googleApiAvailability,
                                      TestingNotifier testingNotifier,
                                      TestingConstraint... testingConstraints) {
        this.quinoaContext = quinoaContext;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.locationClientHandler = locationClientHandler;
        this.googleApiAvailability = googleApiAvailability;
        this.testingNotifier = testingNotifier;
        this.testingConstraints = testingConstraints;
    }

    /**
     * @throws IllegalStateException when a constraint is not met
     * @throws GooglePlayServicesNotAvailableException when Play services, which the location
     *                                                 pulling runs on, is not usable
     */
    public void start() throws GooglePlayServicesNotAvailableException {
        // Constraints are checked first, so an unmet one throws before Play services is queried or
        // any notification is posted.
        TestingConstraintChecker.check(testingConstraints);
        int status = googleApiAvailability.isGooglePlayServicesAvailable(quinoaContext.getContext());
        // Any status other than SUCCESS, even one the user could resolve, ends the run, with the
        // status carried in the exception.
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        showNotification("Downloading config", true);
        // The DATA_COLLECTION feature type tags this download so that, once it completes, the run
        // moves on to location pulling.
        periodicServiceScheduler.triggerInstantConfigDownloading(true, TestingFeatureType.DATA_COLLECTION);
    }

    public void triggerLocationPulling() {
        showNotification("Config downloaded, pulling a location", true);
        // A new puller and callback are made on each call; the location goes to that callback,
        // which is not given this object.
        new VerificationLocationPuller(quinoaContext, locationClientHandler, new VerificationLocationCallback(quinoaContext))
                .triggerLocationPulling();
    }

    /**
     * Starts the post-visit sensors for a FAKE arrival, which has no location of its own.
     */
    public void triggerFakeVisit() {
        showNotification("Location received, recording a test visit", true);
        // One timestamp is taken and passed in each of the constructor's long positions, along
        // with a new random UUID string for every run.
        long now = System.currentTimeMillis();
        Visit visit = new Visit(now, null, null, null, now, now, UUID.randomUUID().toString(), null,
                DetectType.LOCATION, false);
        visit.setVisitType(VisitType.FAKE);
        // The visit is turned into an Intent and started as a service; once its sensors finish,
        // finish below is the next step.
        quinoaContext.startService(new VisitIntentMarshaller(quinoaContext).createIntent(visit));
    }

    /**
     * Called when the post-visit sensors of the test visit have finished.
     */
    @Override
    public void finish() {
        showNotification("Test visit recorded, annotating it", true);
        // Once annotating is done, triggerEventUploading is the final step.
        periodicServiceScheduler.triggerInstantVisitAnnotating(true);
    }

    /**
     * Called when the test visit has been annotated.
     */
    public void triggerEventUploading() {
        showNotification("Test visit annotated, uploading the events", true);
        periodicServiceScheduler.triggerInstantEventUploading(true, true);
    }

    public void showNotification(String message, boolean success) {
        TRACER.traceProductionDebugLog("Data collection verification: " + message);
        // Success keeps the plain title, while failure appends "failed"; every step in this class
        // passes true. The message also goes to the production debug log.
        testingNotifier.show(NOTIFICATION_ID, success ? NOTIFICATION_TITLE : NOTIFICATION_TITLE + " failed", message);
    }
}
