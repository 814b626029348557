package com.talvato.android.quinoa.lib.surveys.external;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Notification preferences defined by the app, such as the channel survey notifications are
 * posted on. Stored as JSON by NotificationPrefsManager.
 */
public class NotificationPrefs {

    /**
     * Returned when no prefs are stored; callers compare against it with equals.
     */
    public static final NotificationPrefs INVALID_NOTIFICATION_PREFS = new NotificationPrefs(null);

    @SerializedName("channel_id")
    public String channelId;

    public NotificationPrefs(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificationPrefs)) return false;
        NotificationPrefs that = (NotificationPrefs) o;
        return Objects.equals(channelId, that.channelId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelId);
    }
}
