package com.talvato.android.quinoa.lib.testing;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the libraries the SDK is built on are on the app's class path.
 */
public class LibraryChecker {

    /**
     * One class of each library the SDK calls.
     */
    public static final String[] REQUIRED_CLASSES = {
            "androidx.work.WorkManager",
            "androidx.core.app.NotificationCompat",
            "com.google.android.gms.common.GoogleApiAvailability",
            "com.google.android.gms.tasks.Task",
            "com.google.android.gms.location.LocationServices",
            "com.google.gson.Gson",
            "okhttp3.OkHttpClient",
            "io.jsonwebtoken.Jwts"
    };

    /**
     * The Firebase classes the SDK's FCM part calls.
     */
    public static final String[] FIREBASE_CLASSES = {
            "com.google.firebase.FirebaseApp",
            "com.google.firebase.messaging.FirebaseMessaging",
            "com.google.firebase.messaging.FirebaseMessagingService"
    };

    public boolean isClassPresent(String className) {
        try {
            Class.forName(className, false, LibraryChecker.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * @return the given classes that are not on the class path, in order
     */
    public List<String> getMissingClasses(String... classNames) {
        List<String> missing = new ArrayList<>();
        for (String className : classNames) {
            if (!isClassPresent(className)) {
                missing.add(className);
            }
        }
        return missing;
    }

    public List<String> getMissingLibraries() {
        return getMissingClasses(REQUIRED_CLASSES);
    }

    public List<String> getMissingFirebaseLibraries() {
        return getMissingClasses(FIREBASE_CLASSES);
    }
}
