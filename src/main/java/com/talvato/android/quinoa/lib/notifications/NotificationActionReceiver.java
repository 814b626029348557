/*
 * Handles broadcasts from the permission notification's tap and dismiss actions by branching on
 * the intent's action string. A tap opens this app's system details screen, where permissions can
 * be changed. A dismissal, or any other action, is only traced.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.talvato.android.quinoa.lib.BaseAsyncReceiver;

public class NotificationActionReceiver extends BaseAsyncReceiver {
    public NotificationActionReceiver() {
        super("NotificationActionReceiver");
    }

    @Override
    public void receiveAsync(Context context, Intent intent) {
        String action = intent.getAction();

        if (NotificationIntent.ACTION_OPEN_APP_SETTINGS.equals(action)) {
            tracer.trace("Opening app settings from a notification");

            Intent openSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            openSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is needed because a receiver's context is not an activity, and CLEAR_TASK
            // makes the settings screen start in a fresh task.
            openSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(openSettingsIntent);

        } else if (NotificationIntent.ACTION_LOG_NOTIFICATION_CANCEL.equals(action)) {
            tracer.trace("Notification canceled");
        } else {
            tracer.trace("Invalid Intent received");
        }
    }
}
