/*
 * Runs one annotation pass over every file of type TO_BE_ANNOTATED in the event directory, calling
 * VisitAnnotatorManager.annotate on each and counting the files it accepts. A failure on one file
 * marks the run as failed, but the remaining files are still tried. The pass then records its
 * execution times in ScheduledServiceManager under TAG. It finishes by handing over either to the
 * verification, or to an immediate upload when at least one file was annotated.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;

import java.io.File;

/**
 * Annotates the visit files waiting in the event directory; annotated files are uploaded at once.
 * A verification run hands on to the verification's upload step, or reports its failure.
 */
public class VisitAnnotatorTask {

    public static final String TAG = VisitAnnotatorTask.class.getSimpleName();
    public static final Tracer TRACER = new Tracer(TAG);

    public final VisitAnnotatorManager visitAnnotatorManager;
    public final DataCollectionVerification dataCollectionVerification;
    public final EventItemFileDirectory eventItemFileDirectory;
    public final PeriodicServiceScheduler periodicServiceScheduler;
    public final ScheduledServiceManager scheduledServiceManager;

    public VisitAnnotatorTask(VisitAnnotatorManager visitAnnotatorManager, DataCollectionVerification dataCollectionVerification,
                              EventItemFileDirectory eventItemFileDirectory, PeriodicServiceScheduler periodicServiceScheduler,
                              ScheduledServiceManager scheduledServiceManager) {
        this.visitAnnotatorManager = visitAnnotatorManager;
        this.dataCollectionVerification = dataCollectionVerification;
        this.eventItemFileDirectory = eventItemFileDirectory;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.scheduledServiceManager = scheduledServiceManager;
    }

    /**
     * @return false if a file could not be annotated
     */
    public boolean doJob(boolean dataCollectionVerificationRun) {
        // Cleared by any exception from annotate. It decides both the success timestamp and the
        // return value.
        boolean success = true;
        int annotated = 0;
        for (File file : eventItemFileDirectory.getFiles(EventItemFileTypes.TO_BE_ANNOTATED)) {
            try {
                // A false result, meaning the visit is still pending, counts neither as annotated
                // nor as a failure, so the file is simply tried again on a later run.
                if (visitAnnotatorManager.annotate(file)) {
                    annotated++;
                }
            } catch (Exception e) {
                // Catching Exception rather than only IOException keeps one bad file from ending
                // the loop.
                TRACER.traceError(e);
                success = false;
            }
        }
        TRACER.trace("Annotated " + annotated + " visit file(s)");
        // The last execution time is saved on every run, and the last success time only on a run
        // in which no file threw.
        scheduledServiceManager.saveLastExecutionTime(TAG);
        if (success) {
            scheduledServiceManager.saveLastSuccessExecutionTime(TAG);
        }
        // A verification run never triggers the instant upload below. It calls the verification's
        // upload step on success even when no file was annotated.
        if (dataCollectionVerificationRun) {
            if (success) {
                dataCollectionVerification.triggerEventUploading();
            } else {
                dataCollectionVerification.showNotification("Visit annotation failed", false);
            }
        } else if (annotated > 0) {
            // Annotated visits go up without waiting for the next scheduled upload.
            periodicServiceScheduler.triggerInstantEventUploading(false, false);
        }
        // False means at least one file threw. VisitAnnotatorWorker turns this into a retry.
        return success;
    }
}
