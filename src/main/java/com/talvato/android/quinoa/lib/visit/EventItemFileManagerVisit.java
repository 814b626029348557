/*
 * Adapts the per-visit file bookkeeping of VisitEventsInfoKeeper to the event-file interface.
 * Every call forwards the same parent correlation id, visit id and visit type, so one instance
 * always addresses a single visit's record. getCurrentFile adds a check that the stored name still
 * points to an existing file.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.events.IManageEventItemFiles;

import java.io.File;

/**
 * Keeps track of the file one visit's events are recorded into, through VisitEventsInfoKeeper.
 */
public class EventItemFileManagerVisit implements IManageEventItemFiles {

    public final VisitEventsInfoKeeper visitEventsInfoKeeper;
    public final String parentCorrelationId;
    public final long visitId;
    public final VisitType visitType;

    public EventItemFileManagerVisit(VisitEventsInfoKeeper visitEventsInfoKeeper, String parentCorrelationId, long visitId, VisitType visitType) {
        this.visitEventsInfoKeeper = visitEventsInfoKeeper;
        this.parentCorrelationId = parentCorrelationId;
        this.visitId = visitId;
        this.visitType = visitType;
    }

    @Override
    public File getCurrentFile() {
        String fileName = getCurrentFileName();
        // With no stored name there is nothing to check on disk, so the caller gets null directly.
        if (fileName == null) {
            return null;
        }
        File file = new File(fileName);
        if (file.exists()) {
            return file;
        }
        // A name whose file no longer exists is cleared from the keeper, so later calls return
        // null at the name check without touching the disk.
        resetFileName();
        return null;
    }

    @Override
    public String getCurrentFileName() {
        return visitEventsInfoKeeper.getCurrentFileName(parentCorrelationId, visitId, visitType);
    }

    @Override
    public void resetFileName() {
        visitEventsInfoKeeper.resetFileName(parentCorrelationId, visitId, visitType);
    }

    @Override
    public void saveCurrentFileName(String filename) {
        visitEventsInfoKeeper.saveCurrentFileName(parentCorrelationId, visitId, visitType, filename);
    }
}
