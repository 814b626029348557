/*
 * Buffers preference changes in a ContentValues map and sends them to
 * MultiProcessPreferencesProvider through the content resolver, so writes land in the provider's
 * process. The put methods and remove only fill the map. Either apply or commit then sends the
 * whole map in one insert, while clear issues an immediate delete of the named file.
 */
package com.talvato.android.quinoa.lib.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class Editor implements SharedPreferences.Editor {
    public Context context;
    /**
     * Holds the pending writes keyed by preference name; the provider's insert picks the typed
     * setter from each value's boxed class, and a null value from remove becomes a key removal.
     */
    public ContentValues values = new ContentValues();
    public String name;
    /**
     * Set by a successful clear; apply then skips the insert while the map is empty, since the
     * delete already did the work.
     */
    public boolean wasClearCalled;

    public Editor(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    private void notifyContentProviderNotInManifest() {
        throw new IllegalStateException("Unknown authority " + MultiProcessPreferencesProvider.authority + "\n"
                + "Have you properly added " + MultiProcessPreferencesProvider.class.getName() + " in your AndroidManifest.xml?");
    }

    @Override
    public void apply() {

        if (!wasClearCalled || values.size() > 0) {
            try {
                // The "key" and "type" segments only fill the three-segment pattern the provider
                // matches; insert reads just the file name segment.
                context.getContentResolver().insert(MultiProcessPreferencesProvider.getContentUri(context, name, "key", "type"), values);
            } catch (IllegalArgumentException exception) {
                notifyContentProviderNotInManifest();
            }
        }
    }

    @Override
    public Editor clear() {
        try {
            context.getContentResolver().delete(MultiProcessPreferencesProvider.getContentUri(context, name, "key", "type"), null, null);
            wasClearCalled = true;
        } catch (IllegalArgumentException exception) {
            notifyContentProviderNotInManifest();
        }
        return this;
    }

    @Override
    public boolean commit() {
        // Delegates to apply, so the result is true whatever the provider did with the values.
        apply();
        return true;
    }

    public ContentValues getContentValues() {
        return values;
    }

    @Override
    public Editor putBoolean(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Editor putFloat(String key, float value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Editor putInt(String key, int value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Editor putLong(String key, long value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Editor putString(String key, String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public android.content.SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public Editor remove(String key) {
        values.putNull(key);
        return this;
    }
}
