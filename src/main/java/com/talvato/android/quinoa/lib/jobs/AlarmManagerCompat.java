/*
 * Wraps an AlarmManager so callers can cancel alarms and set exact or inexact ones without
 * checking the SDK level themselves; each set method picks the call the running platform offers.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * A compat class to ensure compatibility with SDK version.
 */
public class AlarmManagerCompat {

    public AlarmManager alarmManager;

    public AlarmManagerCompat(@NonNull AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    public void cancel(PendingIntent pendingIntent) {
        alarmManager.cancel(pendingIntent);
    }

    /**
     * From Android 6.0 (API 23) the while-idle variant is used so the alarm can still fire while
     * the device is in Doze; older versions fall back to plain setExact.
     */
    public void setExact(int type, long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            alarmManager.setExact(type, triggerAtMillis, operation);
        }
    }

    /**
     * Same version split as setExact, but inexact timing lets the system batch the alarm.
     */
    public void setInexact(int type, long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }
}
