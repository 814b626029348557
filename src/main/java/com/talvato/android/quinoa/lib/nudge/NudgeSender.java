/*
 * Nudges the user toward granting location and activity recognition, through the system permission
 * dialog, a notification, or both. permissionNudge checks the current grants, asks the activity to
 * request whichever requested permissions are missing, and may then post a notification through
 * showPermissionNotification. That path makes sure the permission channel exists, builds the
 * notification and posts it under one fixed ID. A tap or dismissal broadcasts to the click or
 * cancel receiver, which recognises it by the INTENT_ACTION extra defined here.
 */
package com.talvato.android.quinoa.lib.nudge;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.R;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.surveys.NotificationChannelCreator;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class NudgeSender {

    /**
     * Request code handed to requestPermissions. The activity's permission result callback
     * receives it back and can use it to identify this request.
     */
    public static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Fixed ID, so a new nudge replaces any nudge still shown instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 20200311;
    public static final String PERMISSION_CHANNEL_ID = "com.talvato.android.quinoa.permission_notification_channel";
    public static final String PERMISSION_CHANNEL_NAME = "Permission Notifications";
    public static final Tracer TRACER = new Tracer("NudgeSender");

    /**
     * Values for the INTENT_ACTION extra. The receivers compare this extra, not the intent's
     * action, against these values.
     */
    public static final String CLICK_INTENT_ACTION = "click_action";
    public static final String CANCEL_INTENT_ACTION = "cancel_action";
    public static final String INTENT_ACTION = "intentAction";
    public QuinoaContext quinoaContext;

    public NudgeSender(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    public Notification buildNotification(String nudgeText, String nudgeTitle,
                                          SdkManager sdkManager) {
        // The base builder comes from the shared context, and the icon, texts, style, channel and
        // intents set below are applied on top of it.
        NotificationCompat.Builder builder = quinoaContext.createNotificationBuilder();
        int notificationIcon = getNotificationIcon(sdkManager);
        // small icon
        builder.setSmallIcon(notificationIcon);

        builder.setContentTitle(nudgeTitle);
        builder.setContentText(nudgeText);
        // BigTextStyle lets the full text show when the notification is expanded, while
        // setContentText gives the collapsed single line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

        style.bigText(nudgeText);
        builder.setStyle(style);
        builder.setAutoCancel(true);

        // channel id
        builder.setChannelId(PERMISSION_CHANNEL_ID);

        Context context = quinoaContext.getContext();
        // content intent
        builder.setContentIntent(buildClickIntent(context));

        PendingIntent cancelIntent = buildCancelIntent(context);
        // delete intent
        builder.setDeleteIntent(cancelIntent);

        return builder.build();
    }

    /**
     * Uses request code 0 like the click intent, but targets a different receiver class, so the
     * two stay separate PendingIntents. FLAG_ONE_SHOT makes it usable once, and
     * FLAG_UPDATE_CURRENT replaces the extras of a matching existing one.
     */
    public PendingIntent buildCancelIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, NudgeNotificationCancelReceiver.class)
                        .putExtra(INTENT_ACTION, CANCEL_INTENT_ACTION),
                PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
    }

    public PendingIntent buildClickIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, NudgeNotificationClickReceiver.class)
                        .putExtra(INTENT_ACTION, CLICK_INTENT_ACTION),
                PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Picks the icon in fallback order, treating 0 as unset: the SDK manager's survey icon, then
     * the foreground service config's icon, then the library default. For example, a survey icon
     * of 0 with a config icon of 0, or with a null config, gives R.drawable.ic_survey_default.
     */
    public int getNotificationIcon(SdkManager manager) {
        int surveyIcon = manager.getSurveyNotificationIcon();
        if (surveyIcon == 0) {
            ForegroundServiceConfig config = manager.getForegroundServiceConfig();
            if (config != null && config.getNotificationIconId() != 0) {
                surveyIcon = config.getNotificationIconId();
            } else {
                surveyIcon = R.drawable.ic_survey_default;
            }
        }
        return surveyIcon;
    }

    /**
     * Logs without location through the shared general event logger.
     */
    public void logEvent(EventTypes event, Class<?> aClass, String methodName, String message) {
        GeneralEventLogger.INSTANCE.logNoLoc(event, aClass, methodName, message);
    }

    /**
     * All three grants are read once up front. They decide both which permissions are requested
     * and whether the notification follows.
     */
    public void permissionNudge(Activity activity,
                                PermissionChecker permissionChecker,
                                boolean shouldRequestLocationPermission,
                                boolean shouldShowNotification,
                                boolean shouldRequestActivityRecognition,
                                String nudgeTitle, String nudgeText,
                                SdkManager sdkManager) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        boolean isLocationGranted = permissionChecker.isForegroundLocationGranted(quinoaContext.getContext());
        boolean isBackgroundLocationGranted = permissionChecker.isBackgroundLocationGranted(quinoaContext.getContext());
        boolean isActivityRecognitionGranted = permissionChecker.isActivityRecognitionGranted(quinoaContext.getContext());

        // Location permissions are added only when the caller asks for them, and each one only if
        // it is missing. From Android 11 on, background location is asked for only once foreground
        // location is granted, as the system ignores the two in one request.
        if (shouldRequestLocationPermission) {
            // For example, on API 30 with nothing granted, only fine location is added. On API 29
            // with nothing granted, the list becomes background location then fine location.
            if (!isBackgroundLocationGranted && (isLocationGranted || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                permissionsToRequest.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (!isLocationGranted) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        // Activity recognition is added independently of location, whenever it is asked for and
        // missing.
        if (!isActivityRecognitionGranted && shouldRequestActivityRecognition) {
            permissionsToRequest.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }

        // An empty list means nothing needs asking, so no dialog is started and no prompt event is
        // logged.
        if (permissionsToRequest.size() > 0) {
            showPermissionsPrompts(activity, permissionsToRequest);
        } else {
            TRACER.trace("NudgeSender not showing prompts, all permissions granted");
        }

        // The notification depends on background location or activity recognition being missing,
        // not on what was just requested. So it can be posted while the dialog is also showing, or
        // even when shouldRequestActivityRecognition is false.
        if ((!isBackgroundLocationGranted || !isActivityRecognitionGranted) && shouldShowNotification) {
            showPermissionNotification(nudgeText, nudgeTitle, sdkManager);
        }
    }

    /**
     * Posts the nudge notification without checking any grants. Its argument order differs from
     * showPermissionNotification's.
     */
    public void permissionNudgeNotification(SdkManager sdkManager, String nudgeText,
                                            String nudgeTitle) {
        showPermissionNotification(nudgeText, nudgeTitle, sdkManager);
    }

    public void showPermissionNotification(String nudgeText, String nudgeTitle,
                                           SdkManager sdkManager) {
        // Posting happens only on API 26 and later. Below that the method just traces, and no sent
        // event is logged.
        NotificationManager notificationManager = quinoaContext.getNotificationManager();
        NotificationChannelCreator creator = new NotificationChannelCreator(notificationManager);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel existingChannel = notificationManager.getNotificationChannel(PERMISSION_CHANNEL_ID);

            // Creation is attempted only when the system has no channel with this ID, and then at
            // default importance.
            if (existingChannel == null) {
                creator.createChannelIfNotCreatedAndOnAtLeastOreo(PERMISSION_CHANNEL_ID, PERMISSION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            }

            notificationManager.notify(NOTIFICATION_ID, buildNotification(nudgeText, nudgeTitle, sdkManager));
            TRACER.trace("Nudge notification sent");
            logEvent(EventTypes.PERMISSION_NUDGE_SENT, NudgeSender.class, "showPermissionNotification", "Nudge notification sent");
        } else {
            TRACER.trace("Not showing permission notification < API Level 26");
        }
    }

    /**
     * Logs the prompt event, then hands the permissions to the system dialog as an array under
     * PERMISSION_REQUEST_CODE.
     */
    public void showPermissionsPrompts(Activity activity, List<String> permissionsToRequest) {
        logEvent(EventTypes.PERMISSION_NUDGE_SENT_PROMPT, NudgeSender.class, "showPermissionsPrompts", "Nudge permission prompt sent");
        ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), PERMISSION_REQUEST_CODE);
    }

}
