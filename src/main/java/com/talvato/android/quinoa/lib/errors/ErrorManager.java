/*
 * Stores the SDK's error events as one JSON list in multi-process shared preferences under a
 * single key. addError reads the list, appends one event and writes it back, while
 * getErrorsAndClear reads the list, removes the key and returns the events. Both hold one static
 * lock, so within a process each read-and-write finishes before the next starts.
 */
package com.talvato.android.quinoa.lib.errors;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK's errors until ErrorUploadingWorker uploads them.
 */
public class ErrorManager
{
    public static final String STORE_NAME = "sense360_errors";
    public static final String ERRORS_KEY = "errors";
    /**
     * Static, so every ErrorManager instance in the process waits on the same lock, not just its
     * own.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    public ErrorManager(QuinoaContext quinoaContext)
    {
        preferences = quinoaContext.getMultiProcessSharedPreferences(STORE_NAME);
    }

    private List<ErrorEvent> getErrors()
    {
        String json = preferences.getString(ERRORS_KEY, null);
        // A missing key yields a new empty list, so addError can always append and
        // getErrorsAndClear returns an empty array.
        return json == null ? new ArrayList<>() : GlobalGson.INSTANCE.fromJson(json, new TypeToken<List<ErrorEvent>>() {}.getType());
    }

    public void addError(Throwable throwable)
    {
        synchronized (LOCK)
        {
            List<ErrorEvent> errors = getErrors();
            errors.add(new ErrorEvent(throwable));
            // commit writes synchronously before the lock is released, so the next read under the
            // lock sees this event.
            preferences.edit().putString(ERRORS_KEY, GlobalGson.INSTANCE.toJson(errors)).commit();
        }
    }

    public ErrorEvent[] getErrorsAndClear()
    {
        synchronized (LOCK)
        {
            List<ErrorEvent> errors = getErrors();
            // The key is removed rather than set to an empty list, and getErrors treats that
            // missing key as empty.
            preferences.edit().remove(ERRORS_KEY).commit();
            return errors.toArray(new ErrorEvent[0]);
        }
    }
}
