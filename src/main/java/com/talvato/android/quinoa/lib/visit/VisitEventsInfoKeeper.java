package com.talvato.android.quinoa.lib.visit;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

import java.io.File;
import java.io.IOException;

/**
 * Keeps, per event item type, the file the current visit records into and, for each file to be
 * annotated, the parent correlation id of its visit. Only one visit records at a time, so a new
 * visit takes over the current file entry.
 */
public class VisitEventsInfoKeeper {

    public static final String STORE_PREFIX = "VisitEventsInfoKeeper_";
    public static final String CURRENT_VISIT_KEY = "current_visit";
    public static final String CURRENT_FILE_KEY = "current_file";
    public static final String PARENT_CORRELATION_ID_PREFIX = "parent_correlation_id_";

    public final SharedPreferences preferences;
    public final VisitEventFileUtils visitEventFileUtils;

    public VisitEventsInfoKeeper(QuinoaContext quinoaContext, EventItemTypes eventItemType, VisitEventFileUtils visitEventFileUtils) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(STORE_PREFIX + eventItemType.name());
        this.visitEventFileUtils = visitEventFileUtils;
    }

    private String getVisitKey(String parentCorrelationId, long visitId, VisitType visitType) {
        return parentCorrelationId + "_" + visitId + "_" + visitType;
    }

    /**
     * @return the file this visit records into, or null if it has none
     */
    public String getCurrentFileName(String parentCorrelationId, long visitId, VisitType visitType) {
        if (!getVisitKey(parentCorrelationId, visitId, visitType).equals(preferences.getString(CURRENT_VISIT_KEY, null))) {
            return null;
        }
        return preferences.getString(CURRENT_FILE_KEY, null);
    }

    public void saveCurrentFileName(String parentCorrelationId, long visitId, VisitType visitType, String fileName) {
        SharedPreferences.Editor editor = preferences.edit()
                .putString(CURRENT_VISIT_KEY, getVisitKey(parentCorrelationId, visitId, visitType))
                .putString(CURRENT_FILE_KEY, fileName);
        File file = new File(fileName);
        if (EventItemFileTypes.TO_BE_ANNOTATED.is(file)) {
            editor.putString(PARENT_CORRELATION_ID_PREFIX + file.getName(), parentCorrelationId);
        }
        editor.apply();
    }

    public void resetFileName(String parentCorrelationId, long visitId, VisitType visitType) {
        if (getVisitKey(parentCorrelationId, visitId, visitType).equals(preferences.getString(CURRENT_VISIT_KEY, null))) {
            preferences.edit().remove(CURRENT_VISIT_KEY).remove(CURRENT_FILE_KEY).apply();
        }
    }

    /**
     * @return the parent correlation id of the visit a file to be annotated belongs to, or null
     */
    public String getParentCorrelationId(File file) {
        return preferences.getString(PARENT_CORRELATION_ID_PREFIX + file.getName(), null);
    }

    /**
     * Appends the annotation to the file and compresses it for upload; the file is forgotten.
     */
    public void annotate(File file, ISourceEventData source, IHaveEventData annotation) throws IOException {
        visitEventFileUtils.appendEvent(file, source, annotation);
        visitEventFileUtils.compress(file, source.getAppContext());
        preferences.edit().remove(PARENT_CORRELATION_ID_PREFIX + file.getName()).apply();
    }
}
