/*
 * Handles messages sent through FCM topics: a message is acted on only if its sender ends with one
 * of the configured topics, and of those, only ones ending with the start-SDK topic name start the
 * SDK. Any exception thrown while checking or starting is traced and not rethrown.
 */
package com.talvato.android.quinoa_fcm;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.FCMSettings;

import com.google.firebase.messaging.RemoteMessage;

public class TopicsMessageHandler extends MessageHandler {

    public static final String SENSE360_START_SDK_TOPIC = "sense360_start_sdk_topic";

    public static final Tracer TRACER = new Tracer(TopicsMessageHandler.class.getSimpleName());

    public FCMSettings fcmSettings;

    public TopicsMessageHandler(QuinoaContext quinoaContext, FCMSettings fcmSettings) {
        super(quinoaContext);
        this.fcmSettings = fcmSettings;
    }

    private void handleStartSdkMessage() {
        TRACER.trace("Starting SDK after receiving a message from FMC Topic " + SENSE360_START_SDK_TOPIC);
        Sense360.start(quinoaContext.getContext(), false);
    }

    private boolean isFromStartSDKTopic(RemoteMessage message) {
        if (message != null) {
            // Suffix match: a sender of "/topics/sense360_start_sdk_topic" passes.
            if (message.getFrom().endsWith(SENSE360_START_SDK_TOPIC)) {
                return true;
            }
        } else {
            TRACER.trace("isFromStartSDKTopic: RemoteMessage is required");
        }
        return false;
    }

    private boolean isFromValidTopic(RemoteMessage message) {
        if (fcmSettings != null && message != null) {
            // Configured topics are matched against the end of the sender, so with topic "news" a
            // sender "/topics/news" passes; an empty topic list rejects every message.
            for (String topic : fcmSettings.getFcmTopics()) {
                if (message.getFrom().endsWith(topic)) {
                    return true;
                }
            }
        } else {
            TRACER.trace("FCM Settings is required to validate message topic");
        }
        return false;
    }

    @Override
    public void handle(RemoteMessage message) {
        try {
            // The start topic is checked only after the configured-topic check, so it must also be
            // among the FCM topics to have any effect.
            if (isFromValidTopic(message)) {
                if (isFromStartSDKTopic(message)) {
                    handleStartSdkMessage();
                }
            }
        } catch (Exception exception) {
            TRACER.traceError(exception);
        }
    }
}
