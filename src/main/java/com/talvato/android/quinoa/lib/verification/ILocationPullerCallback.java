package com.talvato.android.quinoa.lib.verification;

/**
 * Told how a verification location pull ended.
 */
public interface ILocationPullerCallback {

    void onLocationUnavailability();

    /**
     * @param wasSuccessful whether a location arrived
     */
    void onLocationResult(boolean wasSuccessful);
}
