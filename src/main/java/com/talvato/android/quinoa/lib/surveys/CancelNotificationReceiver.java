/*
 * Handles a dismissed notification: it broadcasts a NOTIFICATION_CANCELED action to clients, then
 * records an ACTION_CANCELED event carrying the notification ID and redirect handler key from the
 * intent extras.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;

public class CancelNotificationReceiver extends BaseNotificationReceiver {
    public static final Tracer TRACER = new Tracer("CancelNotificationReceiver");

    public CancelNotificationReceiver() {
        super("CancelNotificationReceiver");
    }

    @Override
    public void receiveAsync(Context context, Intent intent) {
        TRACER.trace("Notification cancelled");

        notifyClients(context, new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CANCELED"));

        QuinoaContext quinoaContext = getQuinoaContext(context);
        // Either extra may be absent, in which case null is passed into the event.
        String notificationId = intent.getStringExtra("extra_notification_id");
        String predefinedHandlerKey = intent.getStringExtra("extra_redirect_handler");

        saveEvent(quinoaContext, notificationId, SurveyNotificationEventType.ACTION_CANCELED.getActionId(), predefinedHandlerKey);
    }
}
