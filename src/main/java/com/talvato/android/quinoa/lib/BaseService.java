/*
 * A base service that hands its lifecycle calls on to abstract hooks in the subclass. It
 * initialises the SDK and builds the shared context before create runs. onStartCommand stops
 * location updates and calls finish when the intent is null or the SDK may not run, and otherwise
 * forwards to startCommand. create, startCommand and destroy are wrapped so that what they throw
 * is traced rather than thrown on.
 */
package com.talvato.android.quinoa.lib;

import android.app.Service;
import android.content.Intent;

import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

/**
 * Base of the SDK's services: hands the lifecycle on to the subclass with the SDK initialised,
 * logs what it throws, and stops the service when the SDK may not run.
 */
public abstract class BaseService extends Service
{
    public final Tracer tracer = new Tracer(getClass().getSimpleName());
    public QuinoaContext quinoaContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Sense360Internal.init(getApplicationContext());
        // Built before create() so the subclass can use quinoaContext there.
        quinoaContext = new QuinoaContext(getApplicationContext());
        try
        {
            create();
        }
        catch (Exception ex)
        {
            tracer.traceError(ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // A null intent is treated like an unavailable SDK, so the service stops its location
            // updates and finishes instead of doing work.
            if (intent == null || !ServiceControllerBuilder.build(getQuinoaContext()).serviceIsAvailableForRunning())
            {
                tracer.traceWarning("Stopping: Sense360 is not available to run.");
                stopLocationUpdates();
                finish();
            }
            else
            {
                startCommand(intent, flags, startId);
            }
        }
        catch (Exception ex)
        {
            tracer.traceError(ex);
        }
        // Always START_NOT_STICKY, so the system does not recreate the service on its own after it
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        try
        {
            destroy();
        }
        catch (Exception ex)
        {
            tracer.traceError(ex);
        }
        finally
        {
            // In finally, so the framework's onDestroy runs even when destroy() throws.
            super.onDestroy();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // lowMemory and trimMemory are not wrapped, so anything they throw goes on to the caller.
        lowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        trimMemory(level);
    }

    public QuinoaContext getQuinoaContext()
    {
        // Falls back to a new wrapper when called before onCreate has set the field.
        return quinoaContext != null ? quinoaContext : new QuinoaContext(getApplicationContext());
    }

    public GeneralEventLogger getGeneralEventLogger()
    {
        return GeneralEventLogger.INSTANCE;
    }

    public abstract void create();

    public abstract void startCommand(Intent intent, int flags, int startId);

    public abstract void stopLocationUpdates();

    public abstract void finish();

    public abstract void destroy();

    public abstract void lowMemory();

    public abstract void trimMemory(int level);
}
