/*
 * Serves named SharedPreferences files to other processes through content URIs shaped as
 * authority/name/key/type. getContentUri builds those URIs, and init fills the shared static
 * authority, base URI and matcher, either lazily on first use or in onCreate. insert writes a
 * ContentValues batch into the named file and delete clears the whole file. query returns a
 * one-column cursor whose single value is read with the getter that the type segment picks. A URI
 * that doesn't match throws IllegalArgumentException, which the client classes rethrow as a
 * missing-provider message.
 */
package com.talvato.android.quinoa.lib.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

public class MultiProcessPreferencesProvider extends ContentProvider {
    public static final String AUTHORITY_SUFFIX = ".provider.quinoapreferences";
    public static final int MATCH_DATA = 0x10000;
    public static String authority;
    public static Uri baseUri;
    public static UriMatcher matcher;

    public static Uri getContentUri(Context context, String name, String key, String type) {
        if (null == baseUri) {
            init(context);
        }
        return baseUri.buildUpon()
                .appendPath(name)
                .appendPath(key)
                .appendPath(type)
                .build();
    }

    public static void init(Context context) {
        authority = context.getPackageName() + AUTHORITY_SUFFIX;
        baseUri = Uri.parse("content://" + authority);
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each asterisk matches any single segment, so every operation reads name, key and type by
        // position 0, 1 and 2.
        matcher.addURI(authority, "*/*/*", MATCH_DATA);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Only the name segment matters here: every key in that file is cleared regardless of the
        // key and type segments, and 0 is returned however many were removed.
        if (MATCH_DATA == matcher.match(uri)) {
            String name = uri.getPathSegments().get(0);
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.commit();
        } else {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        Uri newUri;
        if (MATCH_DATA == matcher.match(uri)) {
            String name = uri.getPathSegments().get(0);
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Each value's boxed class picks the setter. Any other class, such as Double or a byte
            // array, throws before apply, so nothing from that batch is written.
            for (Map.Entry<String, Object> objectEntry : initialValues.valueSet()) {
                Object value = objectEntry.getValue();
                String key = objectEntry.getKey();
                if (null == value) {
                    editor.remove(key);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else {
                    throw new IllegalArgumentException("Unsupported type " + uri);
                }
            }
            editor.apply();
            newUri = null;
        } else {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return newUri;
    }

    /**
     * Make sure that the content provider has been initialized.
     *
     * @return always true.
     */
    @Override
    public boolean onCreate() {
        // Skipped when getContentUri already ran init in this process, since the statics are
        // shared.
        if (null == matcher) {
            init(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        if (MATCH_DATA == matcher.match(uri)) {
            String name = uri.getPathSegments().get(0);
            String key = uri.getPathSegments().get(1);
            String type = uri.getPathSegments().get(2);

            // The single column is named after the key and gets no row when the key is absent, so
            // the client falls back to its default.
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{key});
            try {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);

                if (sharedPreferences.contains(key)) {
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    Object value;

                    if ("string".equals(type)) {
                        value = sharedPreferences.getString(key, null);
                    } else if ("boolean".equals(type)) {
                        // Booleans travel as 1 or 0 because the client reads them with getInt and
                        // tests for greater than zero.
                        value = sharedPreferences.getBoolean(key, false) ? 1 : 0;
                    } else if ("long".equals(type)) {
                        value = sharedPreferences.getLong(key, 0);
                    } else if ("integer".equals(type)) {
                        value = sharedPreferences.getInt(key, 0);
                    } else if ("float".equals(type)) {
                        value = sharedPreferences.getFloat(key, 0);
                    } else if ("optional".equals(type)) {
                        // This is always 1 because the branch runs only when the key exists; a
                        // missing key yields an empty cursor, which contains reads as false.
                        value = sharedPreferences.contains(key) ? 1 : 0;
                    } else {
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                    rowBuilder.add(value);
                }
            } catch (OutOfMemoryError outOfMemory) {
                // Ignored; the cursor is returned as it is.
            }

            return matrixCursor;
        } else {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Invalid operation");
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }
}
