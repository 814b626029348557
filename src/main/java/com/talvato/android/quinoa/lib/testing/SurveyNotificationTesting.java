package com.talvato.android.quinoa.lib.testing;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;

/**
 * Tests the survey notification: downloads the config for the SURVEY feature, then checks at once
 * for an available survey, which posts its notification. ConfigDownloadedReceiver continues the
 * run after the download.
 */
public class SurveyNotificationTesting {
    public static final Tracer TRACER = new Tracer(SurveyNotificationTesting.class.getSimpleName());
    public static final int NOTIFICATION_ID = 201410151;
    public static final String NOTIFICATION_TITLE = "Survey notification testing";

    public final QuinoaContext quinoaContext;
    public final PeriodicServiceScheduler periodicServiceScheduler;
    public final TestingConstraint[] testingConstraints;

    public SurveyNotificationTesting(QuinoaContext quinoaContext, PeriodicServiceScheduler periodicServiceScheduler,
                                     TestingConstraint... testingConstraints) {
        this.quinoaContext = quinoaContext;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.testingConstraints = testingConstraints;
    }

    /**
     * @throws IllegalStateException when a constraint is not met
     */
    public void start() {
        TestingConstraintChecker.check(testingConstraints);
        TRACER.trace("Starting survey notification testing");
        periodicServiceScheduler.triggerInstantConfigDownloading(true, TestingFeatureType.SURVEY);
    }

    public void scheduleNewNotificationCheckerAlarm() {
        TRACER.trace("Config downloaded, checking for a survey notification");
        periodicServiceScheduler.triggerInstantNotificationAvailabilityChecking();
    }

    public void showConfigDownloadFailedNotification() {
        new TestingNotifier(quinoaContext).show(NOTIFICATION_ID, NOTIFICATION_TITLE, "Failed to download config");
    }
}
