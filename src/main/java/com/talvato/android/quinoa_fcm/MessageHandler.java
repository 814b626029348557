/*
 * Base for FCM message handlers: each holds a context and an SDK manager, and a subclass
 * implements handle for one received message.
 */
package com.talvato.android.quinoa_fcm;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;

import com.google.firebase.messaging.RemoteMessage;

public abstract class MessageHandler {
    public final QuinoaContext quinoaContext;
    public final SdkManager sdkManager;

    public MessageHandler(QuinoaContext quinoaContext) {
        // Builds a new SdkManager from the same context when none is passed in.
        this(quinoaContext, new SdkManager(quinoaContext));
    }

    public MessageHandler(QuinoaContext quinoaContext, SdkManager sdkManager) {
        this.quinoaContext = quinoaContext;
        this.sdkManager = sdkManager;
    }

    public abstract void handle(RemoteMessage remoteMessage);
}
