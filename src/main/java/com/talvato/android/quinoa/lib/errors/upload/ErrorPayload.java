/*
 * Holds the four parts of one error report. Gson turns it into a JSON object with the keys
 * "notifier", "error", "request" and "server", taken from the SerializedName annotations rather
 * than the Java field names. Every field is final and set once in the constructor, and equality
 * compares all four fields.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.errors.ErrorEvent;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorNotifierField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorRequestField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorServerField;

public class ErrorPayload
{
    @SerializedName("notifier")
    public final ErrorNotifierField notifierField;

    @SerializedName("error")
    public final ErrorEvent errorField;

    @SerializedName("request")
    public final ErrorRequestField requestField;

    @SerializedName("server")
    public final ErrorServerField errorServerField;

    /**
     * The parameter order differs from the field order: the error event comes first, then the
     * notifier, request and server parts.
     */
    public ErrorPayload(ErrorEvent errorField, ErrorNotifierField notifierField,
                 ErrorRequestField requestField, ErrorServerField errorServerField)
    {
        this.errorField = errorField;
        this.notifierField = notifierField;
        this.requestField = requestField;
        this.errorServerField = errorServerField;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // The instanceof test lets an instance of a subclass compare equal to a plain ErrorPayload
        // with the same fields.
        if (!(o instanceof ErrorPayload))
        {
            return false;
        }

        ErrorPayload that = (ErrorPayload) o;

        // Each comparison is null-safe. Two nulls count as equal, while a null and a non-null
        // value do not.
        if (notifierField != null ? !notifierField.equals(that.notifierField) : that.notifierField != null)
        {
            return false;
        }
        if (errorField != null ? !errorField.equals(that.errorField) : that.errorField != null)
        {
            return false;
        }
        if (requestField != null ? !requestField.equals(that.requestField) : that.requestField != null)
        {
            return false;
        }
        // The condition is negated twice, so the method returns true only when errorServerField
        // also matches.
        return !(errorServerField != null ? !errorServerField.equals(that.errorServerField) : that.errorServerField != null);
    }

    @Override
    public int hashCode()
    {
        // Combines the field hashes in the same order as equals, using 0 for a null field, so
        // equal payloads get equal hashes. For example, a payload with all four fields null hashes
        // to 0.
        int result = notifierField != null ? notifierField.hashCode() : 0;
        result = 31 * result + (errorField != null ? errorField.hashCode() : 0);
        result = 31 * result + (requestField != null ? requestField.hashCode() : 0);
        result = 31 * result + (errorServerField != null ? errorServerField.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "ErrorPayload{" +
                "notifierField=" + notifierField +
                ", errorField=" + errorField +
                ", requestField=" + requestField +
                ", errorServerField=" + errorServerField +
                '}';
    }
}
