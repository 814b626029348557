package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.events.DirectoryLogZipper;
import com.talvato.android.quinoa.lib.events.EventItemWriterJson;
import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.helpers.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;

/**
 * File operations on a visit's event files: adding an event line and compressing a finished file
 * for upload.
 */
public class VisitEventFileUtils {

    public final FileUtil fileUtil;
    public final EventItemWriterJson eventItemWriter;

    public VisitEventFileUtils(FileUtil fileUtil, EventItemWriterJson eventItemWriter) {
        this.fileUtil = fileUtil;
        this.eventItemWriter = eventItemWriter;
    }

    /**
     * Appends the event as one JSON line, as EventItemRecorder writes it.
     */
    public void appendEvent(File file, ISourceEventData source, IHaveEventData data) throws IOException {
        StringWriter entry = new StringWriter();
        eventItemWriter.write(entry, source, data);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true))) {
            writer.write(entry.toString());
            writer.write("\n");
        }
    }

    /**
     * Replaces the file by its gzip archive, named as the uploader's own archives.
     */
    public void compress(File file, AppContext appContext) {
        new DirectoryLogZipper(file.getParentFile(), appContext.getAppId(), appContext.getUserId())
                .compressDirectory(Collections.singletonList(file), fileUtil);
    }
}
