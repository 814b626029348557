/*
 * Supplies a fresh notification builder preconfigured by the implementing class.
 */
package com.talvato.android.quinoa.lib.notifications;

import androidx.core.app.NotificationCompat;

public interface NotificationBuilderFactory {

    NotificationCompat.Builder create();

}
