/*
 * Pairs a loaded config result with an optional survey notification. The status, settings and
 * SDK-active queries are forwarded to the wrapped result, so that result must be non-null for them
 * to work. The one-argument constructor leaves the notification null.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.surveys.SurveyNotification;

public class ConfigUpdate {

    public final ConfigSettingsStatusResult configSettingsStatusResult;
    public final SurveyNotification notification;

    public ConfigUpdate(final ConfigSettingsStatusResult configSettingsStatusResult) {
        this(configSettingsStatusResult, null);
    }

    public ConfigUpdate(final ConfigSettingsStatusResult configSettingsStatusResult, final SurveyNotification notification) {
        this.configSettingsStatusResult = configSettingsStatusResult;
        this.notification = notification;
    }

    public ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        return configSettingsStatusResult;
    }

    public SurveyNotification getNotification() {
        return notification;
    }

    public SensorConfigSettings getSensorConfigSettings() {
        return configSettingsStatusResult.getSensorConfigSettings();
    }

    public ConfigSettingsStatus getStatus() {
        return configSettingsStatusResult.getStatus();
    }

    public boolean hasSdkActiveValue() {
        return configSettingsStatusResult.hasSdkActiveValue();
    }

    public boolean isSdkActive() {
        return configSettingsStatusResult.isSdkActive();
    }

    /**
     * True when the wrapped result carries no sensor settings, e.g. one built with the status-only
     * constructor.
     */
    public boolean loggingDeviceInfoOnly() {
        return (getSensorConfigSettings() == null);
    }
}
