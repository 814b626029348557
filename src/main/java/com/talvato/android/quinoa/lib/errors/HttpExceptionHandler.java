package com.talvato.android.quinoa.lib.errors;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

/**
 * Network failures are expected while offline and only warned about; anything else is an error.
 */
public class HttpExceptionHandler
{
    public void handle(Tracer tracer, Exception exception)
    {
        if (exception instanceof IOException)
        {
            tracer.traceWarning("Network request failed: " + exception);
        }
        else
        {
            tracer.traceError(exception);
        }
    }
}
