package com.talvato.android.quinoa.lib;

import android.content.Context;

/**
 * Holds the application context for SDK parts that are started without one.
 */
public class Sense360Internal
{
    private static Context applicationContext;

    public static void init(Context context)
    {
        if (context != null)
        {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getApplicationContext()
    {
        return applicationContext;
    }
}
