package com.talvato.android.quinoa.lib.notifications;

import e.g.e.i_2;

/**
 * Supplies a notification builder already set up for its channel.
 */
public interface NotificationBuilderFactory {

    i_2 create();

}
