package com.talvato.android.quinoa.lib.testing.constraints;

/**
 * A condition the device or the SDK must meet before a testing run starts.
 */
public interface TestingConstraint {

    boolean isSatisfied();

    /**
     * What to tell the tester when the constraint is not met.
     */
    String getErrorMessage();
}
