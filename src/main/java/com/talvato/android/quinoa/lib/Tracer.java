/*
 * Each instance logs under its own tag through android.util.Log, and one static flag, set by
 * setEnabled, gates trace() for every instance at once. traceError also passes the exception to
 * ErrorManager once an application context has been stored.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.util.Log;

import com.talvato.android.quinoa.lib.errors.ErrorManager;

/**
 * The SDK's logger: debug traces only while tracing is enabled; warnings, errors and production
 * debug logs always. Errors are also kept for upload by ErrorManager.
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

    public void traceWarning(String message, Exception exception)
    {
        Log.w(tag, message, exception);
    }

    public void traceError(Exception exception)
    {
        // String.valueOf turns a null exception message into the text "null".
        Log.e(tag, String.valueOf(exception.getMessage()), exception);
        Context context = Sense360Internal.getApplicationContext();
        if (context != null)
        {
            try
            {
                new ErrorManager(new QuinoaContext(context)).addError(exception);
            }
            catch (RuntimeException e)
            {
                // Failures here are logged directly with Log.e rather than through traceError,
                // which would call ErrorManager again, and they are not rethrown to the caller.
                Log.e(tag, "Could not keep the error for upload", e);
            }
        }
    }

    public void traceProductionDebugLog(String message)
    {
        Log.i(tag, message);
    }
}
