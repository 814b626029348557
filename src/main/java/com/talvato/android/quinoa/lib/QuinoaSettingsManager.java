/*
 * Builds the server endpoint URLs as one base URL plus a fixed relative path. The base is read
 * from the application's manifest meta-data on every call, through the statically held application
 * context, so nothing is cached and a changed value is picked up at once.
 */
package com.talvato.android.quinoa.lib;

import android.os.Bundle;

/**
 * The SDK server's endpoints. Their base URL is the app's manifest meta-data
 * "com.talvato.quinoa.server_url".
 */
public class QuinoaSettingsManager
{
    public static final String SERVER_URL_META_DATA = "com.talvato.quinoa.server_url";

    private static final QuinoaSettingsManager INSTANCE = new QuinoaSettingsManager();

    public static QuinoaSettingsManager getInstance()
    {
        return INSTANCE;
    }

    public String getServerUrl()
    {
        Bundle metaData = new QuinoaContext(Sense360Internal.getApplicationContext()).getApplicationMetaData();
        String url = metaData.getString(SERVER_URL_META_DATA, "");
        // A slash is appended only when missing: base "a/b" gives "a/b/config", and an absent key
        // gives "" and therefore "/config".
        return url.endsWith("/") ? url : url + "/";
    }

    public String getConfigEndpoint()
    {
        return getServerUrl() + "config";
    }

    public String getEventUploadEndpoint()
    {
        return getServerUrl() + "events";
    }

    public String getSurveyAvailabilityEndpoint()
    {
        return getServerUrl() + "surveys/availability";
    }

    public String getSurveyMetricsEndpoint()
    {
        return getServerUrl() + "surveys/metrics";
    }

    public String getSurveyGeofencesEndpoint()
    {
        return getServerUrl() + "surveys/geofences";
    }

    public String getSurveyGeofenceNotifyEndpoint()
    {
        return getServerUrl() + "surveys/geofences/notify";
    }

    public String getSurveyTestEndpoint()
    {
        return getServerUrl() + "surveys/test";
    }
}
