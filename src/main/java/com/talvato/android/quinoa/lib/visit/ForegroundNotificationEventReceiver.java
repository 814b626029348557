/*
 * Handles broadcasts from the foreground notification by matching the intent action against the
 * names of ForegroundNotificationType, after first broadcasting a request to close the system
 * dialogs. CLICK starts either an activity named by class in the extras or a launch intent carried
 * as a parcelable extra. MORE_INFO starts an activity named by class or DataOptOutWebViewActivity
 * with a URL. HIDE opens the system settings for one notification channel, and DELETE only logs.
 * All events except HIDE copy an optional "run_id" extra into their details before going to the
 * GeneralEventLogger singleton, and failures are reported through the static TRACER instead of
 * being thrown.
 */
package com.talvato.android.quinoa.lib.visit;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.talvato.android.quinoa.lib.BaseReceiver;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles intents from users clicking on the Foreground Notification
 *
 */
public class ForegroundNotificationEventReceiver extends BaseReceiver {

    /**
     * The constant names double as intent action strings: receive compares name() with
     * getAction(), so whoever builds the notification intents must set these exact names, and
     * renaming a constant changes which action is matched.
     */
    public enum ForegroundNotificationType{
        CLICK, DELETE, MORE_INFO, HIDE
    }

    /**
     * Extra keys read from the incoming intent; "url" and "activity" are also reused as keys in
     * the logged event details, and "url" is the extra handed to the web view activity.
     */
    public static final String MORE_INFO_URL_KEY = "url";
    public static final String MORE_INFO_ACTIVITY_KEY = "activity";
    public static final String LAUNCH_INTENT_KEY = "launch_intent";
    public static final String CUSTOM_ACTIVITY_NAME_KEY = "custom_activity";
    public static final String FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY = "foreground_notification_click_intent_key";

    public ForegroundNotificationEventReceiver() {
        super(ForegroundNotificationEventReceiver.class.getSimpleName());
    }

    /** @inheritDoc */
    @Override
    public void receive(final Context context, final Intent intent) {
        // close notification bar
        Intent closeNotificationIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Sent before dispatch, so the notification shade is closed for every action, including
        // unrecognised ones.
        context.sendBroadcast(closeNotificationIntent);
        // Calling equals on the constant means a null action just fails each comparison and
        // reaches the error branch instead of throwing.
        if (ForegroundNotificationType.CLICK.name().equals(intent.getAction())) {
            onNotificationClicked(context, intent);
        } else if (ForegroundNotificationType.DELETE.name().equals(intent.getAction())) {
            onNotificationCancelled(intent);
        } else if (ForegroundNotificationType.MORE_INFO.name().equals(intent.getAction())) {
            onMoreInfoClicked(context, intent);
        } else if (ForegroundNotificationType.HIDE.name().equals(intent.getAction())) {
            onHideClicked(context, intent);
        } else {
            TRACER.traceError(new RuntimeException("Unknown intent action passed in."));
        }
    }

    /**
     * Single access point to the logger for every event this receiver records.
     */
    public GeneralEventLogger generalEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    /**
     * Adds the entry only when extras exist and contain "run_id"; Bundle.getString yields null if
     * the stored value is not a String, so the map can then hold a null value.
     */
    private void addRunIdToEventDetailValues(Map<String, String> eventDetailValues, Intent intent){
        if (intent.getExtras() != null && intent.getExtras().containsKey("run_id")) {
            eventDetailValues.put("run_id", intent.getExtras().getString("run_id"));
        }
    }
    /**
     * Used for both MORE_INFO and CLICK custom-activity events; the eventType argument
     * distinguishes them, and the class name goes under the "activity" key.
     */
    private void logForegroundNotificationMoreInfoClickEventWithActivity(EventTypes eventType, String methodName,
                                                                         Intent intent, String activityName) {
        Map<String, String> eventDetailValues = new HashMap<>();
        addRunIdToEventDetailValues(eventDetailValues, intent);
        eventDetailValues.put(MORE_INFO_ACTIVITY_KEY, activityName);
        generalEventLogger().logNoLoc(eventType, ForegroundNotificationEventReceiver.class, methodName, eventDetailValues);
    }

    private void logForegroundNotificationMoreInfoClickEventWithUrl(EventTypes eventType, String methodName,
                                                                    Intent intent, String urlString) {
        Map<String, String> eventDetailValues = new HashMap<>();
        addRunIdToEventDetailValues(eventDetailValues, intent);
        eventDetailValues.put(MORE_INFO_URL_KEY, urlString);
        generalEventLogger().logNoLoc(eventType, ForegroundNotificationEventReceiver.class, methodName, eventDetailValues);
    }

    /**
     * Only an explicit component is recorded, as its class name; an implicit launch intent
     * produces details with just the optional run_id.
     */
    private void logForegroundNotificationClickEventWithIntent(EventTypes eventType, String methodName,
                                                               Intent intent, Intent launchIntent) {
        Map<String, String> eventDetailValues = new HashMap<>();
        addRunIdToEventDetailValues(eventDetailValues, intent);
        if (launchIntent.getComponent() != null) {
            eventDetailValues.put(LAUNCH_INTENT_KEY, launchIntent.getComponent().getClassName());
        }
        generalEventLogger().logNoLoc(eventType, ForegroundNotificationEventReceiver.class, methodName, eventDetailValues);
    }

    private void onHideClicked(Context context, Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
        // context, not an activity.
        Intent settingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, "com.talvato.android.quinoa.data_collection_channel")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Logged with an empty detail string, so unlike the other events no run_id is attached.
        generalEventLogger().logNoLoc(EventTypes.VD_FOREGROUND_NOTIFICATION_HIDE,
                ForegroundNotificationEventReceiver.class, "onHideClicked", "");
        context.startActivity(settingsIntent);
    }

    private void onMoreInfoClicked(Context context, Intent intent) {
        Intent targetIntent = null;
        // if there is a custom more info activity passed in use that, otherwise just open
        // the url in a web view, assumes a url for more info exists as a bundle in the intent
        if (intent.getExtras() != null && intent.getExtras().containsKey(MORE_INFO_ACTIVITY_KEY)) {
            String activityName = intent.getExtras().getString(MORE_INFO_ACTIVITY_KEY);
            if (activityName != null) {
                try {
                    // Needs a fully qualified name; LinkageError is caught as well, covering
                    // classes that are found but fail to link or initialise.
                    Class targetClass = Class.forName(activityName);
                    targetIntent = new Intent(context, targetClass)
                            .setAction(ForegroundNotificationType.MORE_INFO.name());
                    logForegroundNotificationMoreInfoClickEventWithActivity(EventTypes.VD_FOREGROUND_NOTIFICATION_MORE_INFO,
                            "onMoreInfoClicked", intent, activityName);
                } catch (ClassNotFoundException | LinkageError e) {
                    TRACER.traceError(new RuntimeException("Cannot find Class for custom More Info Activity"));
                }
            } else {
                TRACER.traceError(new RuntimeException("Cannot find Class for custom More Info Activity"));
            }
        } else if (intent.getExtras() != null && intent.getExtras().containsKey(MORE_INFO_URL_KEY)) {
            targetIntent = new Intent(context, DataOptOutWebViewActivity.class);
            String url = intent.getExtras().getString(MORE_INFO_URL_KEY);
            logForegroundNotificationMoreInfoClickEventWithUrl(EventTypes.VD_FOREGROUND_NOTIFICATION_MORE_INFO,
                    "onMoreInfoClicked", intent, url);
            targetIntent.putExtra(MORE_INFO_URL_KEY, url);
        } else {
            // With neither key present targetIntent stays null, so only the error is traced and no
            // activity opens.
            TRACER.traceError(new RuntimeException("onMoreInfoClicked: no extra url with key \"" + MORE_INFO_URL_KEY + "\"."));
        }
        if (targetIntent != null) {
            // NEW_TASK with CLEAR_TASK clears any existing task of the target activity before it
            // starts.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(targetIntent);
        }
    }

    private void onNotificationClicked(Context context, Intent intent) {
        // The click-intent key must be present even when a custom activity is named, although its
        // value is then ignored.
        if (intent.getExtras() != null && intent.getExtras().containsKey(FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY)) {
            if (intent.getExtras() != null && intent.getExtras().containsKey(CUSTOM_ACTIVITY_NAME_KEY)) {
                String activityName = intent.getExtras().getString(CUSTOM_ACTIVITY_NAME_KEY);
                Intent targetIntent = null;
                if (activityName != null) {
                    try {
                        // Same resolution and failure handling as the MORE_INFO path, but the
                        // started intent carries the CLICK action so the target can tell which
                        // button opened it.
                        Class targetClass = Class.forName(activityName);
                        targetIntent = new Intent(context, targetClass)
                                .setAction(ForegroundNotificationType.CLICK.name());
                        logForegroundNotificationMoreInfoClickEventWithActivity(EventTypes.VD_FOREGROUND_NOTIFICATION_CLICK,
                                "onNotificationClicked", intent, activityName);
                    } catch (ClassNotFoundException | LinkageError e) {
                        TRACER.traceError(new RuntimeException("Cannot find Class for custom Notification Clicked Activity"));
                    }
                } else {
                    TRACER.traceError(new RuntimeException("Cannot find Class for custom Notification Clicked Activity"));
                }
                if (targetIntent != null) {
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(targetIntent);
                }
            } else {
                // The parcelled intent is started as received, with whatever flags the sender set;
                // logging happens first, so the event is recorded even if startActivity then
                // fails.
                Intent launchIntent = intent.getExtras().getParcelable(FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY);
                logForegroundNotificationClickEventWithIntent(EventTypes.VD_FOREGROUND_NOTIFICATION_CLICK,
                        "onNotificationClicked", intent, launchIntent);
                context.startActivity(launchIntent);
            }
        } else {
            TRACER.traceError(new RuntimeException("onNotificationClicked: no extra intent with key \"" + FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY + "\"."));
        }
    }

    /**
     * Swiping the notification away starts nothing; it only records the cancel event with the
     * optional run_id.
     */
    private void onNotificationCancelled(Intent intent) {
        Map<String, String> eventDetailValues = new HashMap<>();
        addRunIdToEventDetailValues(eventDetailValues, intent);
        generalEventLogger().logNoLoc(EventTypes.VD_FOREGROUND_NOTIFICATION_CANCEL,
                ForegroundNotificationEventReceiver.class, "onNotificationCancelled", eventDetailValues);
    }

    public static final String TAG = ForegroundNotificationEventReceiver.class.getSimpleName();
    /**
     * Static, so it is ready before the first receive call and is shared by every instance of this
     * receiver.
     */
    public static final Tracer TRACER = new Tracer(TAG);
}
