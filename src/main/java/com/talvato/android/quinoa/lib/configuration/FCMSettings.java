/*
 * Holds the project id, API key, app id and topic list, read from JSON under snake_case names. It
 * also checks that the three identifier strings are usable.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FCMSettings {

    @SerializedName("firebase_project_id")
    public final String firebaseProjectId;
    @SerializedName("firebase_api_key")
    public final String firebaseApiKey;
    @SerializedName("firebase_app_id")
    public final String firebaseAppId;
    @SerializedName("fcm_topics")
    public final List<String> fcmTopics;

    /**
     * Gives null identifiers, so validate returns false, and an empty topic list rather than null.
     */
    public FCMSettings() {
        this(null, null, null, new ArrayList<String>());
    }

    public FCMSettings(String firebaseProjectId, String firebaseApiKey, String firebaseAppId, List<String> fcmTopics) {
        this.firebaseProjectId = firebaseProjectId;
        this.firebaseApiKey = firebaseApiKey;
        this.firebaseAppId = firebaseAppId;
        this.fcmTopics = fcmTopics;
    }

    public List<String> getFcmTopics() {
        return fcmTopics;
    }

    public String getFirebaseApiKey() {
        return firebaseApiKey;
    }

    public String getFirebaseAppId() {
        return firebaseAppId;
    }

    public String getFirebaseProjectId() {
        return firebaseProjectId;
    }

    @Override
    public String toString() {
        return "FCMSettings{" +
                "firebaseProjectId='" + firebaseProjectId + '\'' +
                ", firebaseApiKey='" + firebaseApiKey + '\'' +
                ", firebaseAppId='" + firebaseAppId + '\'' +
                ", fcmTopics=" + fcmTopics +
                '}';
    }

    /**
     * Requires each of the three identifiers to be non-null and non-blank after trimming, e.g. "
     * " fails. The topic list is not checked, so an empty list still passes.
     */
    public boolean validate() {

        if (firebaseProjectId == null || firebaseProjectId.trim().length() <= 0) {
            return false;
        }

        if (firebaseApiKey == null || firebaseApiKey.trim().length() <= 0) {
            return false;
        }

        if (firebaseAppId == null || firebaseAppId.trim().length() <= 0) {
            return false;
        }

        return true;

    }

}
