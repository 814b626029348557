/*
 * Mutable holder for the options of the arrival foreground services: enabled flag, whether tapping
 * opens the app, title, message, notification id and icon, persistence, and optional activity
 * class names. The overloaded constructors fill different subsets of these fields, and the two
 * pass methods set the icon id and launch activity name after construction. A notification id of
 * -1 means no id was chosen, and persistence is honoured only when a real id is set. equals and
 * hashCode compare the same fields, which leave out notificationPersistent.
 */
package com.talvato.android.quinoa.lib.visit.foregroundservice;

/**
 * Configuration object used to pass configuration options to the
 * arrival FG services.
 */
public class ForegroundServiceConfig {

    /**
     * Sentinel meaning no explicit id; because isNotificationIdSpecified compares against it,
     * passing -1 to a constructor also counts as unspecified.
     */
    public static final int DEFAULT_NOTIFICATION_ID = -1;

    /**
     * Boxed, so the no-arg constructor leaves it null and getEnabled can return null to callers.
     */
    public Boolean enabled;
    /**
     * Boxed as well; openAppOnClick turns a null here into false.
     */
    public Boolean clickOpensApp;
    public String title;
    public String message;
    public int notificationId;
    public int notificationIconId;
    public boolean notificationPersistent;
    public String customMoreInfoActivityName;
    public String customLaunchActivityName;

    /**
     * Leaves the Boolean and String fields null and every int at 0, so notificationId is 0 rather
     * than DEFAULT_NOTIFICATION_ID and therefore counts as specified.
     */
    public ForegroundServiceConfig() {}

    /**
     * The id falls back to DEFAULT_NOTIFICATION_ID; the icon id stays 0 and persistence false
     * unless passNotificationIconId or a field write changes them.
     */
    public ForegroundServiceConfig(boolean enabled, boolean clickOpensApp, String title, String message) {
        this.enabled = enabled;
        this.clickOpensApp = clickOpensApp;
        this.title = title;
        this.message = message;
        this.notificationId = DEFAULT_NOTIFICATION_ID;
        this.customMoreInfoActivityName = null;
    }

    public ForegroundServiceConfig(boolean enabled, boolean clickOpensApp, String title, String message, int notificationId) {
        this.enabled = enabled;
        this.clickOpensApp = clickOpensApp;
        this.title = title;
        this.message = message;
        this.notificationId = notificationId;
        this.customMoreInfoActivityName = null;
    }

    /**
     * Sets the icon id directly but leaves notificationPersistent false.
     */
    public ForegroundServiceConfig(boolean enabled, boolean clickOpensApp, String title, String message, int notificationId, String customMoreInfoActivityName, int notificationIconId) {
        this.enabled = enabled;
        this.clickOpensApp = clickOpensApp;
        this.title = title;
        this.message = message;
        this.notificationId = notificationId;
        this.customMoreInfoActivityName = customMoreInfoActivityName;
        this.notificationIconId = notificationIconId;
    }

    public ForegroundServiceConfig(boolean enabled, boolean clickOpensApp, String title, String message, int notificationId, String customMoreInfoActivityName, int notificationIconId, boolean notificationPersistent) {
        this.enabled = enabled;
        this.clickOpensApp = clickOpensApp;
        this.title = title;
        this.message = message;
        this.notificationId = notificationId;
        this.customMoreInfoActivityName = customMoreInfoActivityName;
        this.notificationIconId = notificationIconId;
        this.notificationPersistent = notificationPersistent;
    }

    /**
     * Like the four-argument constructor, with the id at DEFAULT_NOTIFICATION_ID, but also records
     * the more-info activity name.
     */
    public ForegroundServiceConfig(boolean enabled, boolean clickOpensApp, String title, String message, String customMoreInfoActivityName) {
        this.enabled = enabled;
        this.clickOpensApp = clickOpensApp;
        this.title = title;
        this.message = message;
        this.notificationId = DEFAULT_NOTIFICATION_ID;
        this.customMoreInfoActivityName = customMoreInfoActivityName;
    }

    public void passNotificationIconId(int notificationIconId) {
        this.notificationIconId = notificationIconId;
    }

    public void passCustomLaunchActivityName(String customLaunchActivityName) {
        this.customLaunchActivityName = customLaunchActivityName;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public boolean isNotificationIdSpecified() {
        return DEFAULT_NOTIFICATION_ID != notificationId;
    }

    public int getNotificationIconId() {
        return notificationIconId;
    }

    /**
     * Needs both a specified id and the flag: id -1 with the flag true gives false, while id 5
     * with the flag true gives true.
     */
    public boolean isNotificationPersistent() {
        return isNotificationIdSpecified() && notificationPersistent;
    }

    public String getCustomMoreInfoActivityName() {
        return customMoreInfoActivityName;
    }

    public String getCustomLaunchActivityName() {
        return customLaunchActivityName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Null-safe unboxing: a null clickOpensApp reads as false instead of throwing.
     */
    public Boolean openAppOnClick() {
        return clickOpensApp != null && clickOpensApp;
    }

    /**
     * Leaves out notificationPersistent and customLaunchActivityName, so two configs differing
     * only there print identically.
     */
    @Override
    public String toString() {
        return "ForegroundServiceConfig{" +
                "enabled=" + enabled +
                ", clickOpensApp='" + clickOpensApp + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", notificationId=" + notificationId + '\'' +
                ", notificationIconId=" + notificationIconId + '\'' +
                ", customMoreInfoActivityName=" + customMoreInfoActivityName +
                '}';
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a plain
     * ForegroundServiceConfig; string and Boolean fields compare null-safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ForegroundServiceConfig.class != o.getClass()) return false;

        ForegroundServiceConfig that = (ForegroundServiceConfig) o;

        if (notificationId != that.notificationId) return false;
        if (notificationIconId != that.notificationIconId) return false;
        if (customMoreInfoActivityName != null ? !customMoreInfoActivityName.equals(that.customMoreInfoActivityName) : that.customMoreInfoActivityName != null) return false;
        if (customLaunchActivityName != null ? !customLaunchActivityName.equals(that.customLaunchActivityName) : that.customLaunchActivityName != null) return false;
        if (enabled != null ? !enabled.equals(that.enabled) : that.enabled != null) return false;
        if (clickOpensApp != null ? !clickOpensApp.equals(that.clickOpensApp) : that.clickOpensApp != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        return message != null ? message.equals(that.message) : that.message == null;
    }

    /**
     * Folds the same fields as equals with the usual 31 multiplier, counting null references as 0,
     * so equal configs always hash alike.
     */
    @Override
    public int hashCode() {
        int result = enabled != null ? enabled.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (clickOpensApp != null ? clickOpensApp.hashCode() : 0);
        result = 31 * result + notificationId;
        result = 31 * result + (customMoreInfoActivityName != null ? customMoreInfoActivityName.hashCode() : 0);
        result = 31 * result + notificationIconId;
        result = 31 * result + (customLaunchActivityName != null ? customLaunchActivityName.hashCode() : 0);
        return result;
    }
}
