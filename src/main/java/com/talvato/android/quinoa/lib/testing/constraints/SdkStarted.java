/*
 * Constraint that passes while the SDK manager reports the SDK as started. It stores only the
 * manager, so each check follows later starts and stops.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.SdkManager;

/**
 * The SDK has been started and not stopped since.
 */
public class SdkStarted implements TestingConstraint {
    public final SdkManager sdkManager;

    public SdkStarted(SdkManager sdkManager) {
        this.sdkManager = sdkManager;
    }

    @Override
    public boolean isSatisfied() {
        return sdkManager.isSdkStarted();
    }

    @Override
    public String getErrorMessage() {
        return "The SDK is not started";
    }
}
