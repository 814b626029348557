/*
 * Produces notification builders tied to a low-importance channel with sound, lights and vibration
 * turned off, and gives each builder the library's action icon. On Android 8.0 (API 26) and later,
 * create() registers that channel with the system before returning the builder, so anything posted
 * from the builder has a channel to land on.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.talvato.android.quinoa.lib.R;

import androidx.core.app.NotificationCompat;

public class ActionNotificationChannelBuilder implements NotificationBuilderFactory {
    public Context context;
    public static final String CHANNEL_NAME = "Sense360 Informative Notifications";
    public static final String CHANNEL_ID = "com.talvato.android.quinoa.actions_channel";

    public ActionNotificationChannelBuilder(Context context) {
        this.context = context;
    }

    @Override
    public NotificationCompat.Builder create() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        // Channels exist only from API 26, so below that no channel is registered. Registration
        // runs on every call, and registering an ID that already exists does not reset the
        // importance the user may have changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, CHANNEL_ID, CHANNEL_NAME);
        }

        // small icon
        builder.setSmallIcon(R.drawable.ic_actions_channel);

        return builder;
    }

    private void createNotificationChannel(Context context, String channelId, String channelName) {
        NotificationManager notificationManager = getNotificationManager(context);

        final int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, importance);
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);

        notificationManager.createNotificationChannel(channel);
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
