/*
 * Gson target for the config download reply. It maps the JSON keys config, notification,
 * is_sdk_active, security and features onto the sensor config, a survey notification, an
 * SDK-active flag, the security config and per-feature configs. Fields the reply lacks stay null.
 * isSdkActive is a boxed Boolean, so a missing flag can be told apart from false.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.surveys.SurveyNotification;

import java.util.List;

public class ConfigDownloadResponse {

    @SerializedName("config") public SensorConfigDownloadResponse sensorConfigDownloadResponse;
    @SerializedName("notification") public SurveyNotification notification;
    @SerializedName("is_sdk_active") public Boolean isSdkActive;
    @SerializedName("security") public SecurityConfig securityConfig;
    @SerializedName("features") public List<FeatureConfig> featuresConfig;

    public List<FeatureConfig> getFeaturesConfig() {
        return featuresConfig;
    }

    public Boolean getIsSdkActive() {
        return isSdkActive;
    }

    public SensorConfigDownloadResponse getSensorConfigDownloadResponse() {
        return sensorConfigDownloadResponse;
    }

    public SurveyNotification getNotification() {
        return notification;
    }

    public SecurityConfig getSecurityConfig() {
        return securityConfig;
    }

    /**
     * Only the sensor config, the notification and the SDK flag are printed; the security and
     * feature configs are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConfigDownloadResponse{");
        sb.append("sensorConfigDownloadResponse=").append(sensorConfigDownloadResponse);
        sb.append(", notification=").append(notification);
        sb.append(", isSdkActive=").append(isSdkActive).append('}');
        return sb.toString();
    }

    /**
     * Equality and hashCode look only at the sensor config and the notification. Two replies that
     * differ only in the SDK flag, security or features therefore compare equal. Because the check
     * uses instanceof, subclass instances can also match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof ConfigDownloadResponse)) return false;

        ConfigDownloadResponse that = (ConfigDownloadResponse) o;

        if (sensorConfigDownloadResponse != null ? !sensorConfigDownloadResponse.equals(that.sensorConfigDownloadResponse) : that.sensorConfigDownloadResponse != null)
            return false;

        return notification != null ? notification.equals(that.notification) : that.notification == null;

    }

    @Override
    public int hashCode() {
        int result = sensorConfigDownloadResponse != null ? sensorConfigDownloadResponse.hashCode() : 0;
        result = 31 * result + (notification != null ? notification.hashCode() : 0);
        return result;
    }
}
