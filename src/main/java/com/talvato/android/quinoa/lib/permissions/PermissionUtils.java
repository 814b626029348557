/*
 * Wraps a single ContextCompat permission check.
 */
package com.talvato.android.quinoa.lib.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public boolean isPermissionGranted(Context context, String permission) {
        // Only PERMISSION_GRANTED gives true, and a denied permission gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
