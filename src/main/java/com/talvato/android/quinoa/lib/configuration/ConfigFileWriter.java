package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the config file that ConfigFileReader reads. The new content goes to a temporary file
 * first, so a reader never sees half a config.
 */
public class ConfigFileWriter {

    public void write(File file, ConfigSettingsStatusResult configSettingsStatusResult) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            writer.write(GlobalGson.INSTANCE.toJson(configSettingsStatusResult));
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Could not replace " + file);
        }
    }
}
