/*
 * Constraint over the code returned by one SDK start call, fixed when the constraint is built.
 * Only the success code passes. The error message explains the two known failure codes and prints
 * the raw number for any other value, including success.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.Sense360;

/**
 * The code Sense360.start returned says the SDK started.
 */
public class ValidSdkStartResultCode implements TestingConstraint {
    public final int resultCode;

    public ValidSdkStartResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public boolean isSatisfied() {
        return resultCode == Sense360.START_SUCCESS;
    }

    @Override
    public String getErrorMessage() {
        switch (resultCode) {
            case Sense360.START_ERROR_NO_CONTEXT:
                return "The SDK was started without a context";
            case Sense360.START_ERROR_USER_OPTED_OUT:
                return "The SDK did not start, the user opted out";
            default:
                return "The SDK failed to start, result code " + resultCode;
        }
    }
}
