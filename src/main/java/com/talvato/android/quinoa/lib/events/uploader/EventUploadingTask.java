/*
 * Runs one event upload pass for every event item type while holding a process-wide lock. For each
 * type it lists the regular files, drops the two still being written, and compresses the rest with
 * DirectoryLogZipper. It then posts every zipped file in that directory and deletes each one the
 * server accepts. The pass returns true only if every zip of every type was accepted. Any
 * exception stops the remaining types and returns false.
 */
package com.talvato.android.quinoa.lib.events.uploader;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.DeviceParamsInterceptor;
import com.talvato.android.quinoa.lib.events.DirectoryLogZipper;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileManagerPersistent;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitEventsInfoKeeper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the finished event files: each is gzipped, posted to the server's event endpoint under
 * its type's remote directory, and removed once the server took it. A failed upload keeps the
 * file for the next run. Files still being recorded into stay; the general event file being written
 * is finished first on a forced upload.
 */
public class EventUploadingTask {
    /**
     * Held for the whole pass, so two uploads in this process never zip or delete the same files
     * at once.
     */
    public static final Object EVENT_FILES_LOCK = new Object();
    public static final Tracer TRACER = new Tracer(EventUploadingTask.class.getSimpleName());
    /**
     * Content type sent with each zipped file.
     */
    public static final MediaType GZIP = MediaType.parse("application/gzip");

    public final QuinoaContext quinoaContext;

    public EventUploadingTask(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    public boolean uploadEvents(boolean forceUpload) {
        synchronized (EVENT_FILES_LOCK) {
            if (forceUpload) {
                // Runs before the file lists are read, so the general events recorded so far end
                // up in a finished file that this pass can upload.
                GeneralEventLogger.INSTANCE.rolloverFile();
            }
            // The visit detector's open file is read once and then removed from every type's list,
            // because it is still being written.
            File current = new EventItemFileManagerPersistent(quinoaContext, VisitDetector.TAG).getCurrentFile();
            String userId = new UserDataManager(quinoaContext).getUserId();
            // Set to false when a zip is rejected, but the loops go on, so the other zips are
            // still tried in this pass.
            boolean allUploaded = true;
            try {
                // Derived from the shared client so it reuses its connection pool, with a
                // DeviceParamsInterceptor added for these requests only.
                OkHttpClient client = OkHttpSingleton.getInstance().getOkHttpClient().newBuilder()
                        .addInterceptor(new DeviceParamsInterceptor(quinoaContext))
                        .build();
                for (EventItemTypes type : EventItemTypes.values()) {
                    EventItemFileDirectory directory = new EventItemFileDirectory(quinoaContext.getEventDirectory(type));
                    // Copied so the removals below change only a list this method owns.
                    Collection<File> finished = new ArrayList<>(directory.getFiles(EventItemFileTypes.REGULAR));
                    // If getCurrentFile returned null, nothing is removed.
                    finished.remove(current);
                    // the file a visit's sensors are still recording into
                    finished.remove(new File(quinoaContext.getMultiProcessSharedPreferences(VisitEventsInfoKeeper.STORE_PREFIX + type.name())
                            .getString(VisitEventsInfoKeeper.CURRENT_FILE_KEY, "")));
                    // Only the finished files are compressed. Zips left from an earlier failed
                    // pass are still in the directory, so the loop below picks them up along with
                    // the new ones.
                    new DirectoryLogZipper(directory.getDirectory(), quinoaContext.getAppId(), userId).compressDirectory(finished, new FileUtil());
                    for (File zip : directory.getFiles(EventItemFileTypes.ZIPPED)) {
                        if (upload(client, type, zip)) {
                            // A zip is deleted only after a successful reply, so a rejected zip
                            // stays for the next pass.
                            zip.delete();
                        } else {
                            allUploaded = false;
                        }
                    }
                }
            } catch (Exception e) {
                // A connection failure or any other exception ends the pass for all remaining
                // types, and the files not yet uploaded stay on disk.
                TRACER.traceWarning("Event upload failed: " + e);
                return false;
            }
            return allUploaded;
        }
    }

    private boolean upload(OkHttpClient client, EventItemTypes type, File zip) throws Exception {
        // For example, a zip named x.gz is posted to the endpoint, extended by the type's remote
        // directory as a path segment, with name=x.gz as the query.
        HttpUrl url = HttpUrl.get(QuinoaSettingsManager.getInstance().getEventUploadEndpoint()).newBuilder()
                .addPathSegment(type.getRemoteDirectory())
                .addQueryParameter("name", zip.getName())
                .build();
        // try-with-resources closes the response so its connection can return to the pool. A
        // network failure in execute throws up to uploadEvents.
        try (Response response = client.newCall(new Request.Builder().url(url).post(RequestBody.create(GZIP, zip)).build()).execute()) {
            TRACER.trace("Uploaded " + zip.getName() + ": HTTP " + response.code());
            // Any 2xx code counts as accepted, and every other code keeps the zip.
            return response.isSuccessful();
        }
    }
}
