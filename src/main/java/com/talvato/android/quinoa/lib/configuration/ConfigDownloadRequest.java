/*
 * Immutable value describing one config download request: the user id, an optional testing feature
 * id and whether the run logs device info and checks SDK state. equals and hashCode both use all
 * three fields, so requests holding the same values compare equal and hash alike.
 */
package com.talvato.android.quinoa.lib.configuration;

public class ConfigDownloadRequest {

    public final String userId;
    public final int testingFeatureId;
    public final boolean logDeviceInfoAndCheckSdkState;

    public ConfigDownloadRequest(String userId, int testingFeatureId, boolean logDeviceInfoAndCheckSdkState) {
        this.userId = userId;
        this.testingFeatureId = testingFeatureId;
        this.logDeviceInfoAndCheckSdkState = logDeviceInfoAndCheckSdkState;
    }

    public int getTestingFeatureId() {
        return testingFeatureId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * An id of 0 stands for no testing feature, the same 0 that ConfigDownloadTask sends to the
     * download controller when it has none.
     */
    public boolean hasTestingFeature() {
        return testingFeatureId != 0;
    }

    public boolean isLogDeviceInfoAndCheckSdkState() {
        return logDeviceInfoAndCheckSdkState;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConfigDownloadRequest{");
        sb.append("userId='").append(userId).append('\'');
        sb.append(", testingFeatureId=").append(testingFeatureId);
        sb.append(", logDeviceInfoAndCheckSdkState=").append(logDeviceInfoAndCheckSdkState).append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        ConfigDownloadRequest that = (ConfigDownloadRequest) o;

        if (testingFeatureId != that.testingFeatureId) return false;

        if (logDeviceInfoAndCheckSdkState != that.logDeviceInfoAndCheckSdkState) return false;

        return userId != null ? userId.equals(that.userId) : that.userId == null;

    }

    @Override
    public int hashCode() {
        // A null userId contributes 0. Example: userId null, id 5 and flag true give 31*0+5 = 5,
        // then 31*5 + 1231 = 1386.
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + testingFeatureId;
        result = 31 * result + new Boolean(logDeviceInfoAndCheckSdkState).hashCode();
        return result;
    }
}
