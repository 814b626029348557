package com.talvato.android.quinoa_fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.FCMSettings;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import e.d.b.b.e.n.n;
import e.d.b.b.o.e_2;
import e.d.b.b.o.f_2;
import e.d.b.b.o.i_2;
import e.d.b.b.o.k;
import e.d.d.h_2;
import e.d.d.t.d0;
import e.d.d.t.j;
import e.d.d.t.v;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Registers a FirebaseApp from the SDK's FCM settings, manages topic subscriptions on it, and
 * routes incoming topic messages. Every public method rereads the settings and only traces when
 * they do not validate.
 */
public class Sense360Messaging {

    public static final String FIREBASE_INSTANCE_NAME = "quinoa-fcm";
    public static final String FIREBASE_INSTANCE_NAME_DEFAULT = "default";
    public static final String FIREBASE_TOPIC_PREFIX = "/topics/";

    public static final Tracer TRACER = new Tracer(Sense360Messaging.class.getSimpleName());

    /**
     * The API key and application id go through n.f before use, but the project id does not. Only
     * these three fields are filled, and the other four are null.
     */
    private h_2 getFirebaseOptions(FCMSettings fcmSettings) {
        String projectId = fcmSettings.getFirebaseProjectId();
        String apiKey = fcmSettings.getFirebaseApiKey();
        n.f(apiKey, "ApiKey must be set.");
        String applicationId = fcmSettings.getFirebaseAppId();
        n.f(applicationId, "ApplicationId must be set.");

        return new h_2(
                applicationId,
                apiKey,
                null,
                null,
                null,
                null,
                projectId
        );
    }

    /**
     * Returns the first registered app whose c.b equals applicationId. Returns null if none match
     * or no apps are registered. applicationId must be non-null, or equals throws.
     */
    private FirebaseApp getSense360FirebaseApp(Context context, String applicationId) {
        List<FirebaseApp> firebaseApps = FirebaseApp.b(context);
        for (FirebaseApp firebaseApp : firebaseApps) {
            firebaseApp.a();
            String appIdKey = firebaseApp.c.b;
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
                List<FirebaseApp> apps = FirebaseApp.b(context);
                if (apps.isEmpty()) {
                    String appName = "[DEFAULT]";
                    FirebaseApp.e(context, getFirebaseOptions(fcmSettings), appName);
                    logFirebaseInstance(FIREBASE_INSTANCE_NAME_DEFAULT);
                } else {
                    // The lookup is by application id, not by name. An app this method registered
                    // earlier as [DEFAULT] still counts, so it is not added a second time.
                    if (!isSense360FirebaseInstanceInitialized(context, fcmSettings.getFirebaseAppId())) {
                        String appName = FIREBASE_INSTANCE_NAME;
                        FirebaseApp.e(context, getFirebaseOptions(fcmSettings), appName);
                        logFirebaseInstance(FIREBASE_INSTANCE_NAME);
                    } else {
                        TRACER.trace("Skipping initializeFirebase, Sense360 Firebase was already initialized.");
                    }
                }
            } catch (Exception exception) {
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
            // Makes sure the app exists before the lookup below. Once the app is registered, this
            // only traces a skip.
            initializeFirebase(context);
            for (final String topic : fcmSettings.getFcmTopics()) {
                // The messaging instance is looked up again for each topic. A null result skips
                // that topic with a warning, and the loop continues.
                FirebaseMessaging instance = getSenseFirebaseMessagingInstance(context, fcmSettings);
                if (instance != null) {
                    i_2<d0> task = instance.f;
                    j subscribeRequest = new j(topic);
                    e.d.b.b.o.d0 backingTask = (e.d.b.b.o.d0) task;
                    if (backingTask == null) {
                        throw null;
                    }
                    // Chains subscribeRequest onto task f. The outcome is seen only through the
                    // two listeners below, which just trace it. Nothing is returned to the caller.
                    e.d.b.b.o.d0 completableTask = (e.d.b.b.o.d0) backingTask.j(k.a, subscribeRequest);
                    completableTask.c(k.a, new f_2<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            TRACER.trace("Successfully subscribed to topic " + topic);
                        }
                    });
                    completableTask.b(k.a, new e_2() {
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
     * Mirrors subscribeToTopics with the unsubscribe request. It also calls initializeFirebase
     * first, so it may register the app just to unsubscribe.
     */
    public void unsubscribeFromTopics(Context context) {
        FCMSettings fcmSettings = getFCMSettings(context);
        if (fcmSettings.validate()) {
            initializeFirebase(context);
            for (final String topic : fcmSettings.getFcmTopics()) {
                FirebaseMessaging instance = getSenseFirebaseMessagingInstance(context, fcmSettings);
                if (instance != null) {
                    i_2<d0> task = instance.f;
                    e.d.d.t.k unsubscribeRequest = new e.d.d.t.k(topic);
                    e.d.b.b.o.d0 backingTask = (e.d.b.b.o.d0) task;
                    if (backingTask == null) {
                        throw null;
                    }
                    e.d.b.b.o.d0 completableTask = (e.d.b.b.o.d0) backingTask.j(k.a, unsubscribeRequest);
                    completableTask.c(k.a, new f_2<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            TRACER.trace("Successfully unsubscribed from topic " + topic);
                        }
                    });
                    completableTask.b(k.a, new e_2() {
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
     * Builds a new QuinoaContext and SdkManager on every call, so settings are reread each time
     * rather than kept.
     */
    private FCMSettings getFCMSettings(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        return sdkManager.getFCMConfig().getSettings();
    }

    /**
     * Gets FirebaseMessaging for the Sense360 app by reflection on getInstance(FirebaseApp), made
     * accessible first. Any exception is traced and yields null.
     */
    private FirebaseMessaging getSenseFirebaseMessagingInstance(Context context, FCMSettings fcmSettings) {
        FirebaseMessaging messagingInstance = null;
        try {
            FirebaseApp sdkFirebaseApp = getSense360FirebaseApp(context, fcmSettings.getFirebaseAppId());
            Method getInstance = FirebaseMessaging.class.getDeclaredMethod("getInstance", new Class[]{FirebaseApp.class});
            getInstance.setAccessible(true);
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
     * instanceName is "default", FIREBASE_INSTANCE_NAME, or an "error: " text, and it is recorded
     * as a FIREBASE_INITIALIZED event.
     */
    private void logFirebaseInstance(String instanceName) {
        TRACER.trace("Firebase instantiated with name " + instanceName);
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.FIREBASE_INITIALIZED, Sense360Messaging.class.getSimpleName(), "logFirebaseInstance", instanceName);
    }

    /**
     * Chooses which MessageHandler to use based on the message topic
     * @param remoteMessage RemoteMessage from FCM
     */
    public void onMessageReceived(v remoteMessage, Context context) {
        String from = remoteMessage.c();
        if (from != null) {
            GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.FCM_MESSAGE_RECEIVED, Sense360Messaging.class.getSimpleName(), "onMessageReceived", from);
            // Only a from value starting with /topics/ is handed on. A null or other value falls
            // through to the noop trace. Settings are read only after the prefix matches.
            if (from.startsWith(FIREBASE_TOPIC_PREFIX)) {
                QuinoaContext quinoaContext = new QuinoaContext(context);
                FCMSettings fcmSettings = getFCMSettings(context);
                if (fcmSettings.validate()) {
                    new TopicsMessageHandler(quinoaContext, fcmSettings).handle(remoteMessage);
                } else {
                    TRACER.trace("FCM Settings is required to process fcm messages");
                }
                return;
            }
        }
        TRACER.trace("unknown message type received (noop)");
    }
}
