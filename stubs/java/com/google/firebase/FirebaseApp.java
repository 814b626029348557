// Stand-in for com.google.firebase.FirebaseApp (firebase-common).
// The SDK's Firebase use (quinoa_fcm) needs Google's servers and the Play services app, which
// these machines lack, so the Firebase classes it calls are replaced. This keeps the named apps
// initialised in the process, each with its options, as the SDK registers and looks them up.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    /** Registers an app under name; a name already in use is an error. */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (context == null || options == null || name == null) {
            throw new NullPointerException("context, options and name must not be null");
        }
        String trimmed = name.trim();
        synchronized (APPS) {
            if (APPS.containsKey(trimmed)) {
                throw new IllegalStateException("FirebaseApp name " + trimmed + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(trimmed, options);
            APPS.put(trimmed, app);
            return app;
        }
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            return new ArrayList<>(APPS.values());
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            return app;
        }
    }

    /** Forgets every app, so a test can initialise them afresh. */
    public static void clearInstancesForTest() {
        synchronized (APPS) {
            APPS.clear();
        }
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "FirebaseApp[name=" + name + ", options=" + options + "]";
    }
}
