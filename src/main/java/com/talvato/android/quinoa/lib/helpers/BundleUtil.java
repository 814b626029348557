/*
 * Converts a Bundle into a PersistableBundle by checking each value's type in turn and copying it
 * with the matching put method, recursing into nested bundles.
 */
package com.talvato.android.quinoa.lib.helpers;

import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Bundle conversions.
 */
public final class BundleUtil {

    /**
     * Private, so the class is used only through its static method.
     */
    private BundleUtil() {
    }

    /**
     * Copies the values a PersistableBundle can hold (strings, numbers, booleans, their arrays and
     * nested bundles); other values are left out, and so are booleans below API 22.
     */
    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        PersistableBundle result = new PersistableBundle();
        // A null bundle gives an empty PersistableBundle rather than null, so callers need no null
        // check.
        if (bundle == null) {
            return result;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values also take this branch and are stored as a null string, so their key is
            // kept.
            if (value == null || value instanceof String) {
                result.putString(key, (String) value);
            } else if (value instanceof Integer) {
                result.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                result.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                result.putDouble(key, (Double) value);
            } else if (value instanceof Boolean && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof String[]) {
                result.putStringArray(key, (String[]) value);
            } else if (value instanceof int[]) {
                result.putIntArray(key, (int[]) value);
            } else if (value instanceof long[]) {
                result.putLongArray(key, (long[]) value);
            } else if (value instanceof double[]) {
                result.putDoubleArray(key, (double[]) value);
            } else if (value instanceof boolean[] && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                result.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof Bundle) {
                // Recursion converts nested bundles with the same rules, so values they cannot
                // hold are left out at every depth.
                result.putPersistableBundle(key, toPersistableBundle((Bundle) value));
            }
        }
        // Values of any other type, such as Float, Short or Parcelable, match no branch and have
        // no entry here.
        return result;
    }
}
