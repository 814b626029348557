package com.talvato.android.quinoa.lib.helpers.gson;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * JsonWriter helpers.
 */
public final class GsonHelper {

    private GsonHelper() {
    }

    /**
     * Writes the name/value pair only when the value is not null.
     */
    public static void writeIfPresent(JsonWriter jsonWriter, String name, String value) throws IOException {
        if (value != null) {
            jsonWriter.name(name).value(value);
        }
    }

    /**
     * Writes the name/value pair only when the value is not null.
     */
    public static void writeIfPresent(JsonWriter jsonWriter, String name, Long value) throws IOException {
        if (value != null) {
            jsonWriter.name(name).value(value);
        }
    }
}
