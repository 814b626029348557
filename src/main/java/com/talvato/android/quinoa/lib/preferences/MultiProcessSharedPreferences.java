/*
 * Implements the reading side of SharedPreferences by querying MultiProcessPreferencesProvider, so
 * each process sees the values held by the provider's process. Each getter builds a URI whose last
 * segment names the value type and runs it through queryUri. A matching helper then reads column 0
 * of the first row, closes the cursor, and falls back to the caller's default when there is no
 * cursor or no row. edit hands out an Editor for writes, while string sets, getAll and change
 * listeners throw UnsupportedOperationException.
 */
package com.talvato.android.quinoa.lib.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.Set;

/**
 * Shared preferences that can be shared across processes using a ContentProvider
 */
public class MultiProcessSharedPreferences implements SharedPreferences {
    public Context context;
    public String name;

    public MultiProcessSharedPreferences(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Reads the 1 or 0 the provider sends for booleans; any value above zero counts as true.
     */
    private boolean getBooleanValue(Cursor cursor, boolean defaultValue) {
        if (null == cursor) {
            return defaultValue;
        }
        boolean result = defaultValue;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0) > 0;
        }
        // Closed on every non-null path so each lookup releases its cursor before returning.
        cursor.close();
        return result;
    }

    private float getFloatValue(Cursor cursor, float defaultValue) {
        if (null == cursor) {
            return defaultValue;
        }
        float result = defaultValue;
        if (cursor.moveToFirst()) {
            result = cursor.getFloat(0);
        }
        cursor.close();
        return result;
    }

    private int getIntValue(Cursor cursor, int defaultValue) {
        if (null == cursor) {
            return defaultValue;
        }
        int result = defaultValue;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    private long getLongValue(Cursor cursor, long defaultValue) {
        if (null == cursor) {
            return defaultValue;
        }
        long result = defaultValue;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    private String getStringValue(Cursor cursor, String defaultValue) {
        if (null == cursor) {
            return defaultValue;
        }
        String result = defaultValue;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * The resolver reports an unknown authority with IllegalArgumentException, rethrown here as
     * IllegalStateException naming the provider class to register in the manifest; a null cursor
     * passes through to the helpers, which then return the default.
     */
    private Cursor queryUri(Uri uri) {
        Cursor cursor;

        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("Unknown authority " + MultiProcessPreferencesProvider.authority + "\n"
                    + "Have you properly added " + MultiProcessPreferencesProvider.class.getName() + " in your AndroidManifest.xml?");
        }

        return cursor;
    }

    @Override
    public boolean contains(String key) {
        // The "optional" type gives 1 only when the key exists and an empty cursor otherwise, so a
        // missing key reads as false.
        return getBooleanValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "optional")), false);
    }

    @Override
    public Editor edit() {
        // Each call makes a new Editor with an empty change map, so changes put into one editor
        // are not seen by another until applied.
        return new com.talvato.android.quinoa.lib.preferences.Editor(context, name);
    }

    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return getBooleanValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "boolean")), defaultValue);
    }

    @Override
    public float getFloat(final String key, final float defaultValue) {
        return getFloatValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "float")), defaultValue);
    }

    @Override
    public int getInt(final String key, final int defaultValue) {
        return getIntValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "integer")), defaultValue);
    }

    @Override
    public long getLong(final String key, final long defaultValue) {
        return getLongValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "long")), defaultValue);
    }

    @Override
    public String getString(final String key, final String defaultValue) {
        return getStringValue(queryUri(MultiProcessPreferencesProvider.getContentUri(context, name, key, "string")), defaultValue);
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defaultValue) {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Invalid operation");
    }
}
