package com.talvato.android.quinoa.lib.testing;

import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;

/**
 * Checks the constraints of a testing run in order and stops at the first one not met.
 */
public final class TestingConstraintChecker {

    private TestingConstraintChecker() {
    }

    /**
     * @throws IllegalStateException with the constraint's message when one is not met
     */
    public static void check(TestingConstraint... constraints) {
        if (constraints == null) {
            return;
        }
        for (TestingConstraint constraint : constraints) {
            if (constraint != null && !constraint.isSatisfied()) {
                throw new IllegalStateException(constraint.getErrorMessage());
            }
        }
    }
}
