/*
 * A base receiver that runs the subclass's receiveAsync on a new thread named after the subclass.
 * goAsync keeps the broadcast open until that thread ends. The SDK is initialised on the calling
 * thread before anything else happens.
 */
package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the SDK's receivers whose work may block: receiveAsync() runs on a worker thread while
 * the broadcast is kept pending.
 */
public abstract class BaseAsyncReceiver extends BroadcastReceiver
{
    public final Tracer tracer;

    public BaseAsyncReceiver(String tag)
    {
        tracer = new Tracer(tag);
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Sense360Internal.init(context);
        // Taken before the thread starts, because goAsync must be called within onReceive.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try
            {
                receiveAsync(context, intent);
            }
            catch (Exception ex)
            {
                tracer.traceError(ex);
            }
            finally
            {
                // Runs in finally, so the broadcast is released whether receiveAsync returns or
                // throws.
                if (pendingResult != null)
                {
                    pendingResult.finish();
                }
            }
        }, getClass().getSimpleName()).start();
    }

    public abstract void receiveAsync(Context context, Intent intent);
}
