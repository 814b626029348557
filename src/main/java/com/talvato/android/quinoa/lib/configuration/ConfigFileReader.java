/*
 * Loads the stored config from a path in two steps. loadJsonString reads the raw UTF-8 text, then
 * loadFromJson parses it with the shared Gson instance into a ConfigSettingsStatusResult. Each
 * failure is traced and turned into null instead of being thrown.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the config file written by ConfigFileWriter. Returns null when the file is missing or
 * unreadable, so callers fall back to their defaults.
 */
public class ConfigFileReader {
    public static final Tracer TRACER = new Tracer("ConfigFileReader");

    public ConfigSettingsStatusResult loadFromJson(String path) {
        String json = loadJsonString(path);
        if (json == null) {
            return null;
        }
        try {
            return GlobalGson.INSTANCE.fromJson(json, ConfigSettingsStatusResult.class);
        } catch (Exception e) {
            TRACER.traceError(e);
            return null;
        }
    }

    public String loadJsonString(String path) {
        File file = new File(path);
        // isFile() is false for a missing path and for a directory, so both are handled as "no
        // config".
        if (!file.isFile()) {
            TRACER.trace("No config file at " + path);
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length taken at this moment.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            int n;
            // A single read may return fewer bytes than requested, so reading continues until the
            // buffer is full or the stream ends with -1.
            while (read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0) {
                read += n;
            }
            // The text is decoded as UTF-8, the same charset ConfigFileWriter uses to write it.
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            TRACER.traceError(e);
            return null;
        }
    }
}
