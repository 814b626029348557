/*
 * Logs a permission-nudge canceled event when the nudge notification is dismissed. The marker is
 * read from the intentAction extra set by NudgeSender's cancel intent, not from the intent's
 * action, and any other value is only traced.
 */
package com.talvato.android.quinoa.lib.nudge;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.components.EventTypes;

public class NudgeNotificationCancelReceiver extends BaseNudgeNotificationReceiver {

    public NudgeNotificationCancelReceiver() {
        super("NudgeNotificationCancelReceiver");
    }

    @Override
    public void receiveAsync(Context context, Intent intent) {
        String action = intent.getStringExtra(NudgeSender.INTENT_ACTION);

        if (NudgeSender.CANCEL_INTENT_ACTION.equals(action)) {
            tracer.trace("Nudge notification canceled");
            logEvent(EventTypes.PERMISSION_NUDGE_CANCELED, NudgeNotificationCancelReceiver.class, "receiveAsync", "Nudge notification canceled");
        } else {
            tracer.trace("Invalid Intent received");
        }
    }
}
