package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the SDK's receivers: runs receive() on the main thread with the SDK initialised, and logs
 * what it throws.
 */
public abstract class BaseReceiver extends BroadcastReceiver
{
    public final Tracer tracer;
    private Context context;

    public BaseReceiver(String tag)
    {
        tracer = new Tracer(tag);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context.getApplicationContext();
        try
        {
            Sense360Internal.init(context);
            receive(context, intent);
        }
        catch (Exception ex)
        {
            tracer.traceError(ex);
        }
    }

    public abstract void receive(Context context, Intent intent);

    public QuinoaContext getQuinoaContext()
    {
        return new QuinoaContext(context != null ? context : Sense360Internal.getApplicationContext());
    }
}
