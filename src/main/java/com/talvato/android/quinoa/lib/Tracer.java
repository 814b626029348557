package com.talvato.android.quinoa.lib;

import android.util.Log;

/**
 * The SDK's logger: debug traces only while tracing is enabled; warnings, errors and production
 * debug logs always.
 */
public class Tracer
{
    private static volatile boolean enabled = false;

    private final String tag;

    public Tracer(String tag)
    {
        this.tag = tag;
    }

    public static void setEnabled(boolean isEnabled)
    {
        enabled = isEnabled;
    }

    public void trace(String message)
    {
        if (enabled)
        {
            Log.d(tag, message);
        }
    }

    public void traceWarning(String message)
    {
        Log.w(tag, message);
    }

    public void traceError(Exception exception)
    {
        Log.e(tag, String.valueOf(exception.getMessage()), exception);
    }

    public void traceProductionDebugLog(String message)
    {
        Log.i(tag, message);
    }
}
