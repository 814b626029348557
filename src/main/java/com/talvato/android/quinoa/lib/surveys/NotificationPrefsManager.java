/*
 * Round-trips one NotificationPrefs object through Gson JSON stored under a single key; reads and
 * writes meet only in that string.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.surveys.external.NotificationPrefs;

/**
 * Retrieves and saves the app defined NotificationPrefs in multi-process shared preferences.
 */
public class NotificationPrefsManager {

    public static final String PREFS_STORE = "NotificationPrefsManager";
    public static final String PREFS_KEY = "notification_prefs";

    public SharedPreferences preferences;

    public NotificationPrefsManager(QuinoaContext quinoaContext) {
        preferences = quinoaContext.getMultiProcessSharedPreferences(PREFS_STORE);
    }

    public NotificationPrefs getNotificationPrefs() {
        String prefsStr = preferences.getString(PREFS_KEY, null);
        // A missing entry yields the INVALID_NOTIFICATION_PREFS sentinel instead of null;
        // NotificationSender.send compares against that sentinel.
        if (prefsStr == null) {
            return NotificationPrefs.INVALID_NOTIFICATION_PREFS;
        }
        return GlobalGson.INSTANCE.fromJson(prefsStr, NotificationPrefs.class);
    }

    public void saveNotificationPrefs(NotificationPrefs notificationPrefs) {
        String prefsStr = GlobalGson.INSTANCE.toJson(notificationPrefs);
        // apply writes asynchronously, and each save overwrites the previous value.
        preferences.edit().putString(PREFS_KEY, prefsStr).apply();
    }
}
