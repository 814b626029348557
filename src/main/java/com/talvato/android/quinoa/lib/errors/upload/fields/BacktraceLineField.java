/*
 * A value type for one stack frame: the file, the line number held as a string, and the method. It
 * writes itself out as three JSON name/value pairs through IWriteEventDetails. Equality and
 * hashing cover all three fields.
 */
package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.events.IWriteEventDetails;

import java.io.IOException;

public class BacktraceLineField implements IWriteEventDetails
{
    public static final Tracer TRACER = new Tracer(BacktraceLineField.class.getSimpleName());

    public final String number;
    public final String file;
    public final String method;

    /**
     * The parameters come in the order file, number, method, which differs from the field order.
     * All three are strings, so swapping two of them still compiles.
     */
    public BacktraceLineField(final String file, final String number, final String method)
    {
        this.file = file;
        this.number = number;
        this.method = method;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof BacktraceLineField)) return false;

        BacktraceLineField that = (BacktraceLineField) o;

        // The comparisons are null-safe, and instanceof lets subclass instances compare equal.
        if (number != null ? !number.equals(that.number) : that.number != null) return false;
        if (file != null ? !file.equals(that.file) : that.file != null) return false;
        return !(method != null ? !method.equals(that.method) : that.method != null);

    }

    public String getFile() {
        return file;
    }

    public String getMethod() {
        return method;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public int hashCode()
    {
        // With all three fields null, each step adds 0 to 31 times 0, so the result is 0.
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + (file != null ? file.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BacktraceLineField{" +
                "number='" + number  + '\'' +
                ", file='" + file + '\'' +
                ", method='" + method + '\'' +
                '}';
    }

    @Override
    public void writeDetails(JsonWriter jsonWriter) {
        try {
            // Writes only name/value pairs, never beginObject or endObject, so the caller must
            // already have opened an object on the writer.
            jsonWriter.name("number").value(number)
                    .name("file").value(file)
                    .name("method").value(method);
        } catch (IOException e) {
            // The IOException is traced and not rethrown, so after a partial write the writer may
            // lack some of the three pairs.
            TRACER.traceError(e);
        }
    }
}
