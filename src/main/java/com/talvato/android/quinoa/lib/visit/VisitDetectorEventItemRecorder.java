/*
 * Wraps another recorder and passes each call on unchanged. Closing, rolling over and both kinds
 * of event writes are serialized across every instance through one static lock. Reading the active
 * file does not take the lock.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.IHaveHighFrequencyEventData;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

import java.io.File;

/**
 * Records into the visit detector's general event file. Every logger call builds its own recorder
 * on the same file, so writes go through one lock.
 */
public class VisitDetectorEventItemRecorder implements IRecordEventItems {
    /**
     * This is static because each logger call builds a new wrapper, and a per-instance lock would
     * not keep two wrappers on the same file apart.
     */
    private static final Object FILE_LOCK = new Object();

    public final IRecordEventItems innerRecorder;

    public VisitDetectorEventItemRecorder(IRecordEventItems innerRecorder) {
        this.innerRecorder = innerRecorder;
    }

    @Override
    public void closeFile() {
        synchronized (FILE_LOCK) {
            innerRecorder.closeFile();
        }
    }

    @Override
    public File getActiveFile() {
        // This reads without the lock; only the calls that write or change the file take it.
        return innerRecorder.getActiveFile();
    }

    @Override
    public void onEventOccured(ISourceEventData source, IHaveEventData data) {
        synchronized (FILE_LOCK) {
            // The single-r onEventOccured and the double-r onEventOccurred are separate interface
            // methods for normal and high-frequency data, and both take the same lock.
            innerRecorder.onEventOccured(source, data);
        }
    }

    @Override
    public void onEventOccurred(ISourceEventData source, IHaveHighFrequencyEventData data) {
        synchronized (FILE_LOCK) {
            innerRecorder.onEventOccurred(source, data);
        }
    }

    @Override
    public void rolloverFile(boolean loadCreatedFile) {
        synchronized (FILE_LOCK) {
            // Rolling over under the shared lock means no event write can land halfway through the
            // switch to a new file.
            innerRecorder.rolloverFile(loadCreatedFile);
        }
    }
}
