/*
 * Sets up a Firebase app from the SDK's FCM settings, subscribes or unsubscribes the device to the
 * configured topics, and routes incoming topic messages to a TopicsMessageHandler. Settings are
 * read afresh through a new SdkManager on every call that needs them, and when they fail
 * validation the method only traces. The subscribe and unsubscribe paths call initializeFirebase
 * first, so an app whose application id matches the settings is registered before a
 * FirebaseMessaging instance is looked up for it. Outcomes are only traced or logged as events;
 * none are returned to callers.
 */
package com.talvato.android.quinoa_fcm;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.FCMSettings;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.lang.reflect.Method;
import java.util.List;

public class Sense360Messaging {

    /**
     * Name given to the extra app added when other Firebase apps are already registered.
     */
    public static final String FIREBASE_INSTANCE_NAME = "quinoa-fcm";
    /**
     * Only a label for the logged event; the app itself is registered under "[DEFAULT]".
     */
    public static final String FIREBASE_INSTANCE_NAME_DEFAULT = "default";
    /**
     * Senders that start with this prefix are treated as topic messages in onMessageReceived.
     */
    public static final String FIREBASE_TOPIC_PREFIX = "/topics/";

    public static final Tracer TRACER = new Tracer(Sense360Messaging.class.getSimpleName());

    /**
     * The builder requires a non-empty API key and application id but not a project id. Only
     * these three fields are filled, and the other four are null.
     */
    private FirebaseOptions getFirebaseOptions(FCMSettings fcmSettings) {
        String projectId = fcmSettings.getFirebaseProjectId();
        String apiKey = fcmSettings.getFirebaseApiKey();
        String applicationId = fcmSettings.getFirebaseAppId();

        return new FirebaseOptions.Builder().setApiKey(apiKey).setApplicationId(applicationId).setProjectId(projectId).build();
    }

    /**
     * Returns the first registered app with this application id. Returns null if none match
     * or no apps are registered. applicationId must be non-null, or equals throws.
     */
    private FirebaseApp getSense360FirebaseApp(Context context, String applicationId) {
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
        for (FirebaseApp firebaseApp : firebaseApps) {
            String appIdKey = firebaseApp.getOptions().getApplicationId();
            if (applicationId.equals(appIdKey)) {
                return firebaseApp;
            }
        }
        return null;
    }

    /**
     * Initializes the Sense360 FirebaseApp with the provided FCM settings.
     * If no Firebase app exists yet, it is initialized as the default app.
     */
    public void initializeFirebase(Context context) {
        FCMSettings fcmSettings = getFCMSettings(context);
        if (fcmSettings.validate()) {
            try {
                List<FirebaseApp> apps = FirebaseApp.getApps(context);
                // With no apps registered, the Sense360 app takes the default name; otherwise the
                // existing apps are kept and a second, named app is added unless one with the same
                // application id is already there.
                if (apps.isEmpty()) {
                    String appName = "[DEFAULT]";
                    FirebaseApp.initializeApp(context, getFirebaseOptions(fcmSettings), appName);
                    logFirebaseInstance(FIREBASE_INSTANCE_NAME_DEFAULT);
                } else {
                    // The check is by application id, not by name, so an existing default app with
                    // the same id also counts. Example: on a second call after the default app was
                    // created, apps is non-empty and the id matches, so nothing is created.
                    if (!isSense360FirebaseInstanceInitialized(context, fcmSettings.getFirebaseAppId())) {
                        String appName = FIREBASE_INSTANCE_NAME;
                        FirebaseApp.initializeApp(context, getFirebaseOptions(fcmSettings), appName);
                        logFirebaseInstance(FIREBASE_INSTANCE_NAME);
                    } else {
                        TRACER.trace("Skipping initializeFirebase, Sense360 Firebase was already initialized.");
                    }
                }
            } catch (Exception exception) {
                // Any failure, such as initializeApp rejecting a name already in use, is traced
                // and logged as an event named "error: " plus the message, and is not rethrown.
                TRACER.traceWarning("Error initializing firebase", exception);
                logFirebaseInstance("error: " + exception.getMessage());
            }
        } else {
            TRACER.trace("Initializing firebase without FCM Settings");
        }
    }

    /**
     * This subscribe the current device to Sense360 Topics in FCM
     */
    public void subscribeToTopics(Context context) {
        FCMSettings fcmSettings = getFCMSettings(context);
        if (fcmSettings.validate()) {
            // Registers the app the settings describe before the messaging instance is looked up
            // for it.
            initializeFirebase(context);
            for (final String topic : fcmSettings.getFcmTopics()) {
                // The instance is looked up again for each topic; a null result only skips this
                // topic with a warning.
                FirebaseMessaging instance = getSenseFirebaseMessagingInstance(context, fcmSettings);
                if (instance != null) {
                    // Subscribes to the topic. The outcome is seen only through the
                    // two listeners below, which just trace it. Nothing is returned to the caller.
                    Task<Void> completableTask = instance.subscribeToTopic(topic);
                    // Both listeners run on the main thread once the task completes.
                    completableTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            TRACER.trace("Successfully subscribed to topic " + topic);
                        }
                    });
                    completableTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            TRACER.traceError(exception);
                        }
                    });

                } else {
                    TRACER.traceWarning("No FirebaseMessaging found for Sense360 when subscribeToTopics");
                }
            }
        } else {
            TRACER.trace("No topics found, FCM Settings is required");
        }
    }

    /**
     * Same steps as subscribeToTopics (settings check, app initialization, per-topic lookup) but
     * calls unsubscribeFromTopic; results are only traced.
     */
    public void unsubscribeFromTopics(Context context) {
        FCMSettings fcmSettings = getFCMSettings(context);
        if (fcmSettings.validate()) {
            initializeFirebase(context);
            for (final String topic : fcmSettings.getFcmTopics()) {
                FirebaseMessaging instance = getSenseFirebaseMessagingInstance(context, fcmSettings);
                if (instance != null) {
                    Task<Void> completableTask = instance.unsubscribeFromTopic(topic);
                    completableTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            TRACER.trace("Successfully unsubscribed from topic " + topic);
                        }
                    });
                    completableTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            TRACER.traceError(exception);
                        }
                    });
                } else {
                    TRACER.traceWarning("No FirebaseMessaging found for Sense360 when unsubscribeFromTopics");
                }
            }
        } else {
            TRACER.trace("Cannot unsubscribe from FCM Topics without FCM Settings");
        }
    }

    /**
     * Builds a new QuinoaContext and SdkManager on each call, so nothing is kept between calls in
     * this class.
     */
    private FCMSettings getFCMSettings(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        return sdkManager.getFCMConfig().getSettings();
    }

    /**
     * Finds the app by application id, then calls FirebaseMessaging.getInstance(FirebaseApp) by
     * reflection; setAccessible lets the call go through even if that method is not public. Any
     * exception, for example the method not being found, is traced and yields null.
     */
    private FirebaseMessaging getSenseFirebaseMessagingInstance(Context context, FCMSettings fcmSettings) {
        FirebaseMessaging messagingInstance = null;
        try {
            FirebaseApp sdkFirebaseApp = getSense360FirebaseApp(context, fcmSettings.getFirebaseAppId());
            Method getInstance = FirebaseMessaging.class.getDeclaredMethod("getInstance", new Class[]{FirebaseApp.class});
            getInstance.setAccessible(true);
            // The receiver given to invoke is null because getInstance is static.
            messagingInstance = (FirebaseMessaging) getInstance.invoke(null, new Object[] { sdkFirebaseApp });
        } catch (Exception exception) {
            TRACER.traceError(exception);
        }

        return messagingInstance;
    }

    private boolean isSense360FirebaseInstanceInitialized(Context context, String applicationId) {
        return getSense360FirebaseApp(context, applicationId) != null;
    }

    /**
     * Traces the name and logs a FIREBASE_INITIALIZED event without location, passing the name as
     * the last argument; the error path reuses this with an "error: " prefix.
     */
    private void logFirebaseInstance(String instanceName) {
        TRACER.trace("Firebase instantiated with name " + instanceName);
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.FIREBASE_INITIALIZED, Sense360Messaging.class.getSimpleName(), "logFirebaseInstance", instanceName);
    }

    /**
     * Chooses which MessageHandler to use based on the message topic
     * @param remoteMessage RemoteMessage from FCM
     */
    public void onMessageReceived(RemoteMessage remoteMessage, Context context) {
        // A null sender falls through to the unknown-message trace.
        String from = remoteMessage.getFrom();
        if (from != null) {
            GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.FCM_MESSAGE_RECEIVED, Sense360Messaging.class.getSimpleName(), "onMessageReceived", from);
            // Example: a sender of "/topics/sense360_start_sdk_topic" takes this branch; a sender
            // without the prefix is traced as unknown.
            if (from.startsWith(FIREBASE_TOPIC_PREFIX)) {
                QuinoaContext quinoaContext = new QuinoaContext(context);
                FCMSettings fcmSettings = getFCMSettings(context);
                if (fcmSettings.validate()) {
                    // A new handler is built for each message with the validated settings; it
                    // decides whether the topic is configured and acts on it.
                    new TopicsMessageHandler(quinoaContext, fcmSettings).handle(remoteMessage);
                } else {
                    TRACER.trace("FCM Settings is required to process fcm messages");
                }
                // Returning here keeps topic messages, handled or not, from reaching the
                // unknown-message trace.
                return;
            }
        }
        TRACER.trace("unknown message type received (noop)");
    }
}
