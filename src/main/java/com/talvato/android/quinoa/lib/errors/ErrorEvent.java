/*
 * Turns a Throwable into the serializable "error" record. The record holds the exception's class
 * name, its message and one backtrace line per stack frame, in the order getStackTrace() returns
 * them.
 */
package com.talvato.android.quinoa.lib.errors;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.errors.upload.fields.BacktraceLineField;

import java.util.ArrayList;
import java.util.List;

/**
 * One recorded error: its class, message and backtrace, in the "error" field of the upload.
 */
public class ErrorEvent
{
    @SerializedName("class")
    public final String className;
    @SerializedName("message")
    public final String message;
    @SerializedName("backtrace")
    public final List<BacktraceLineField> backtrace;

    public ErrorEvent(Throwable throwable)
    {
        // getName() gives the binary name, so a nested class appears with "$", as in Outer$Inner.
        className = throwable.getClass().getName();
        // A throwable created without a message leaves this null.
        message = throwable.getMessage();
        backtrace = new ArrayList<>();
        for (StackTraceElement element : throwable.getStackTrace())
        {
            // The line number is stored as a string. A negative value (-1 for unknown, -2 for a
            // native method) passes through unchanged, and the file name may be null.
            backtrace.add(new BacktraceLineField(element.getFileName(), String.valueOf(element.getLineNumber()),
                    element.getClassName() + "." + element.getMethodName()));
        }
    }
}
