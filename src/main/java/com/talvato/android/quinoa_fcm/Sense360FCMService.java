/*
 * Firebase messaging service that sets up the SDK and the Sense360 Firebase app when it is
 * created, then passes each received message, with the application context, to a Sense360Messaging
 * instance.
 */
package com.talvato.android.quinoa_fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvato.android.quinoa.lib.Sense360Internal;

public class Sense360FCMService extends FirebaseMessagingService {

    /**
     * Sense360Messaging has no instance fields, so this object carries no state between calls and
     * each call rereads the FCM settings.
     */
    public Sense360Messaging sense360Messaging = new Sense360Messaging();

    @Override
    public void onCreate() {
        super.onCreate();
        // As in the SDK's other entry points: the event logger and the tracer need the context.
        Sense360Internal.init(getApplicationContext());

        sense360Messaging.initializeFirebase(getApplicationContext());
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        sense360Messaging.onMessageReceived(remoteMessage, getApplicationContext());
    }

}
