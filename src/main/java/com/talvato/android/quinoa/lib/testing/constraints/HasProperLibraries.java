/*
 * Constraint that passes when the library checker reports no missing libraries. Its error message
 * shows the same missing list, so a failed check tells the tester which libraries to add.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.testing.LibraryChecker;

/**
 * The libraries the SDK is built on are on the class path.
 */
public class HasProperLibraries implements TestingConstraint {
    public final LibraryChecker libraryChecker;

    public HasProperLibraries(LibraryChecker libraryChecker) {
        this.libraryChecker = libraryChecker;
    }

    @Override
    public boolean isSatisfied() {
        return libraryChecker.getMissingLibraries().isEmpty();
    }

    @Override
    public String getErrorMessage() {
        // The missing list is asked for again here rather than kept from isSatisfied, so the
        // message shows the checker's answer at the moment the message is built.
        return "Libraries required by the SDK are missing: " + libraryChecker.getMissingLibraries();
    }
}
