/*
 * Handles a tapped notification by reading the survey URL, notification ID and handler key from
 * the intent extras and recording one event for the tap. When a URL is present, clients get a
 * NOTIFICATION_CLICKED broadcast carrying it, and the URL opens in a browser only for the handler
 * keys checked below. A missing or empty URL is recorded as INVALID_NOTIFICATION with no broadcast
 * and no browser.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class ClickNotificationReceiver extends BaseNotificationReceiver {
    public static final Tracer TRACER = new Tracer("ClickNotificationReceiver");

    public ClickNotificationReceiver() {
        super("ClickNotificationReceiver");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void receiveAsync(Context context, Intent intent) {
        TRACER.trace("Notification clicked");

        QuinoaContext quinoaContext = getQuinoaContext(context);

        SurveyNotificationEventType eventType;
        String predefinedHandlerKey = intent.getStringExtra("extra_redirect_handler");
        String surveyUrl = intent.getStringExtra("extra_survey_url");
        String notificationId = intent.getStringExtra("extra_notification_id");

        if (TextUtils.isEmpty(surveyUrl)) {
            eventType = SurveyNotificationEventType.INVALID_NOTIFICATION;
        } else {
            // A null key or the single literal key here opens the browser; any other key skips it
            // but still broadcasts and records a click.
            if (null == predefinedHandlerKey || predefinedHandlerKey.equals("sense360")) {
                openSurveyUrlInBrowser(context, surveyUrl);
            }

            Intent clientIntent = new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED");
            clientIntent.putExtra("survey_url", surveyUrl);

            notifyClients(context, clientIntent);

            eventType = SurveyNotificationEventType.ACTION_CLICKED;
        }

        saveEvent(quinoaContext, notificationId, eventType.getActionId(), predefinedHandlerKey);
    }

    public UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    private void openSurveyUrlInBrowser(Context context, String surveyUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl));
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK,
        // available from API 11 as the TargetApi annotation reflects, clears any existing task
        // before the viewer starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
