/*
 * Satisfied when LibraryChecker finds none of its FIREBASE_CLASSES missing from the class path.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.testing.LibraryChecker;

/**
 * The Firebase libraries the SDK's FCM part needs are on the class path.
 */
public class HasProperFirebaseLibraries implements TestingConstraint {
    public final LibraryChecker libraryChecker;

    public HasProperFirebaseLibraries() {
        this.libraryChecker = new LibraryChecker();
    }

    @Override
    public boolean isSatisfied() {
        return libraryChecker.getMissingFirebaseLibraries().isEmpty();
    }

    @Override
    public String getErrorMessage() {
        // Runs the lookup again and prints the missing names in order, for example
        // [com.google.firebase.FirebaseApp] when only that class is absent.
        return "Firebase libraries required for FCM are missing: " + libraryChecker.getMissingFirebaseLibraries();
    }
}
