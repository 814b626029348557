package com.talvato.android.quinoa.lib.testing;

import androidx.core.app.NotificationCompat;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;

/**
 * Posts the testing runs' progress and results on the testing notification channel.
 */
public class TestingNotifier {
    public final QuinoaContext quinoaContext;

    public TestingNotifier(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * A later notification with the same id replaces the earlier one, so each run shows its latest
     * step.
     */
    public void show(int notificationId, String title, String message) {
        Sense360Testing.createTestingNotificationChannel(quinoaContext);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(quinoaContext.getContext(), Sense360Testing.TESTING_NOTIFY_CHANNEL_ID)
                .setSmallIcon(new SdkManager(quinoaContext).getSurveyNotificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        quinoaContext.getNotificationManager().notify(notificationId, builder.build());
    }
}
