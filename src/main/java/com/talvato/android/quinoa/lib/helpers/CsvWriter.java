package com.talvato.android.quinoa.lib.helpers;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the fields of one CSV row, separated by commas. The caller ends the row.
 */
public class CsvWriter {

    public final Writer writer;
    public boolean firstField = true;

    public CsvWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(float value) {
        writeField(String.valueOf(value));
    }

    public void write(long value) {
        writeField(String.valueOf(value));
    }

    /**
     * A null value is written as an empty field; a value holding a comma, quote or line break is
     * quoted.
     */
    public void write(String value) {
        if (value == null) {
            writeField("");
        } else if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            writeField("\"" + value.replace("\"", "\"\"") + "\"");
        } else {
            writeField(value);
        }
    }

    private void writeField(String field) {
        try {
            if (!firstField) {
                writer.write(',');
            }
            writer.write(field);
            firstField = false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
