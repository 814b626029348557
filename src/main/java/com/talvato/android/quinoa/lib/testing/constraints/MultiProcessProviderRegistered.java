/*
 * Constraint that asks the package manager for a content provider declared under this app's
 * authority, built as the package name plus the provider's suffix. Both the check and the error
 * message take that authority from getAuthority, so they always name the same string.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import android.content.Context;

import com.talvato.android.quinoa.lib.preferences.MultiProcessPreferencesProvider;

/**
 * The app's manifest declares the SDK's MultiProcessPreferencesProvider under the app's authority.
 */
public class MultiProcessProviderRegistered implements TestingConstraint {
    public final Context context;

    public MultiProcessProviderRegistered(Context context) {
        this.context = context;
    }

    public String getAuthority() {
        return context.getPackageName() + MultiProcessPreferencesProvider.AUTHORITY_SUFFIX;
    }

    @Override
    public boolean isSatisfied() {
        // resolveContentProvider returns null when no provider is declared under the authority;
        // the flags value 0 asks for no extra component details.
        return context.getPackageManager().resolveContentProvider(getAuthority(), 0) != null;
    }

    @Override
    public String getErrorMessage() {
        return "The provider " + MultiProcessPreferencesProvider.class.getName() + " with authority "
                + getAuthority() + " is not registered in the manifest";
    }
}
