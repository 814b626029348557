package com.talvato.android.quinoa.lib.visit.external;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Hook for the host application; changes it makes to the builder apply to the SDK's foreground
 * service notifications.
 */
public interface NotificationConfigurator {
    /**
     * Allows the application to modify the foreground service notifications created by the SDK.
     *
     * @param context             the context
     * @param notificationBuilder the builder of the notification to configure
     */
    void configure(Context context, NotificationCompat.Builder notificationBuilder);
}
