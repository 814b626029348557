/*
 * Reacts to a tap on the nudge notification. When the intentAction extra holds the click marker
 * set by NudgeSender, it logs a clicked event and opens this app's system details screen, where
 * permissions can be changed; any other value is only traced.
 */
package com.talvato.android.quinoa.lib.nudge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.talvato.android.quinoa.lib.components.EventTypes;

public class NudgeNotificationClickReceiver extends BaseNudgeNotificationReceiver {

    public NudgeNotificationClickReceiver() {
        super("NudgeNotificationClickReceiver");
    }

    @Override
    public void receiveAsync(Context context, Intent intent) {
        String action = intent.getStringExtra(NudgeSender.INTENT_ACTION);

        if (NudgeSender.CLICK_INTENT_ACTION.equals(action)) {
            tracer.trace("Nudge notification clicked");
            logEvent(EventTypes.PERMISSION_NUDGE_CLICKED, NudgeNotificationClickReceiver.class, "receiveAsync", "Nudge notification clicked");

            Intent openSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            openSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // A receiver has no activity context, so NEW_TASK is required to start an activity,
            // and CLEAR_TASK makes the settings screen begin a fresh task.
            openSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(openSettingsIntent);
        } else {
            tracer.trace("Invalid Intent received");
        }

    }
}
