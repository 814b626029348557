/*
 * Supplies the notification receivers' collaborators through overridable factory methods, sends
 * client broadcasts and records notification events. Subclasses call notifyClients to broadcast an
 * action intent and saveEvent to store a SurveyNotificationEvent stamped with the current time.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.talvato.android.quinoa.lib.BaseAsyncReceiver;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import com.google.android.gms.gcm.GcmNetworkManager;

public abstract class BaseNotificationReceiver extends BaseAsyncReceiver {

    public BaseNotificationReceiver(String tag) {
        super(tag);
    }

    /**
     * Each factory returns a new object per call; overriding one replaces that collaborator
     * wherever this class asks for it.
     */
    public QuinoaContext getQuinoaContext(Context context) {
        return new QuinoaContext(context);
    }

    public TimeHelper getTimeHelper() {
        return new TimeHelper();
    }

    public GcmNetworkManager getGcmNetworkManager(QuinoaContext quinoaContext) {
        return quinoaContext.getGcmNetworkManager();
    }

    public SurveyNotificationEventsManager getQuinoaNotificationEventsManager(QuinoaContext quinoaContext) {
        return new SurveyNotificationEventsManager(quinoaContext, new TimeHelper());
    }

    public void notifyClients(Context context, Intent clientIntent) {
        QuinoaContext quinoaContext = getQuinoaContext(context);
        PackageInfo packageInfo = quinoaContext.getPackageInfo();
        // With package info the broadcast is limited to that package; without it the intent goes
        // out unrestricted.
        if (null != packageInfo) {
            clientIntent.setPackage(packageInfo.packageName);
        }
        quinoaContext.sendBroadcast(clientIntent);
    }

    public void saveEvent(QuinoaContext quinoaContext, String notificationId, int types) {
        saveEvent(quinoaContext, notificationId, types, null);
    }

    public void saveEvent(final QuinoaContext quinoaContext, final String notificationId, final int types, final String predefinedHandlerKey) {
        SurveyNotificationEventsManager manager = getQuinoaNotificationEventsManager(quinoaContext);
        TimeHelper timeHelper = getTimeHelper();
        // The timestamp comes from getTimeHelper, so an override of that method controls it.
        SurveyNotificationEvent event = new SurveyNotificationEvent(notificationId, types, timeHelper.getCurrentTimeInMills(), predefinedHandlerKey);
        manager.saveNotificationEvent(event);
    }
}
