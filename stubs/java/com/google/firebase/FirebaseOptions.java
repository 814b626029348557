// Stand-in for com.google.firebase.FirebaseOptions (firebase-common).
// The SDK's Firebase use (quinoa_fcm) needs Google's servers and the Play services app, which
// these machines lack, so the Firebase classes it calls are replaced. These are the options the
// SDK builds from its FCM settings (application id, API key, project id).
package com.google.firebase;

public final class FirebaseOptions {

    private final String applicationId;
    private final String projectId;

    private FirebaseOptions(String applicationId, String projectId) {
        this.applicationId = applicationId;
        this.projectId = projectId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        return "FirebaseOptions[applicationId=" + applicationId + ", projectId=" + projectId + "]";
    }

    public static final class Builder {
        private String applicationId;
        private String projectId;

        public Builder() {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = notEmpty(applicationId, "ApplicationId must be set.");
            return this;
        }

        public Builder setApiKey(String apiKey) {
            notEmpty(apiKey, "ApiKey must be set.");
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(notEmpty(applicationId, "ApplicationId must be set."), projectId);
        }

        private static String notEmpty(String value, String message) {
            if (value == null || value.isEmpty()) {
                throw new IllegalArgumentException(message);
            }
            return value;
        }
    }
}
