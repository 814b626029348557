package com.talvato.android.quinoa.lib.testing;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;

/**
 * Manager that sets and gets information from a multi-process shared preferences store in order to
 * allow setting preferences that can be later used by other processes.
 */
public class TestManager {
    /**
     * Name of the shared store that other processes open; renaming it makes any flag already saved
     * unreadable.
     */
    public static final String SDK_STORE = "QuinoaSdkTestManager";
    private static final String KEY_DISABLE_INTERNATIONAL_SHUTOFF = "disable_international_shutoff";
    public static final Tracer TRACER = new Tracer(TestManager.class.getSimpleName());

    public SharedPreferences preferences;
    public QuinoaContext quinoaContext;

    public TestManager(QuinoaContext quinoaContext) {
        // Multi-process preferences let other SDK processes see a flag set from the testing UI.
        preferences = quinoaContext.getMultiProcessSharedPreferences(SDK_STORE);
        this.quinoaContext = quinoaContext;
    }

    /**
     * Disables the international shutoff property in the shared preferences to allow for international testing.
     */
    public void disableInternationalShutoff() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_DISABLE_INTERNATIONAL_SHUTOFF, true);
        // apply writes asynchronously; the value is visible in memory at once, but may not be on
        // disk yet.
        editor.apply();
        TRACER.traceWarning("International Shutoff has been disabled to allow for international testing");
    }

    /**
     * Enables the international shutoff property in the shared preferences.
     */
    public void enableInternationalShutoff() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_DISABLE_INTERNATIONAL_SHUTOFF, false);
        editor.apply();
        TRACER.traceWarning("International Shutoff has been enabled.");
    }

    /**
     * Gets the international shutoff check.
     *
     * @return true if the international shutoff has been disabled, otherwise false
     */
    public boolean isInternationalShutoffDisabled() {
        // The store is fetched again on each read rather than using the field; the default false
        // means an absent key leaves the shutoff active.
        SharedPreferences sharedPreferences = quinoaContext.getMultiProcessSharedPreferences(SDK_STORE);
        return sharedPreferences.getBoolean(KEY_DISABLE_INTERNATIONAL_SHUTOFF, false);
    }
}
