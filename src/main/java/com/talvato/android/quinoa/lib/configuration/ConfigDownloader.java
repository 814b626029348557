/*
 * Makes one blocking GET request to the config endpoint and parses the JSON body into a
 * ConfigDownloadResponse. Optional query flags come from the request. Any HTTP or parsing failure
 * is thrown to the caller; ConfigDownloaderController catches it and returns false.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the config for a user from the SDK server. The device parameters, user id included,
 * are added by DeviceParamsInterceptor.
 */
public class ConfigDownloader {
    public final QuinoaContext quinoaContext;

    public ConfigDownloader(QuinoaContext quinoaContext, SdkManager sdkManager) {
        this.quinoaContext = quinoaContext;
    }

    public ConfigDownloadResponse download(ConfigDownloadRequest request) throws Exception {
        // HttpUrl.get throws on a malformed endpoint string, so a bad configured endpoint fails
        // here before any request is made.
        HttpUrl.Builder url = HttpUrl.get(QuinoaSettingsManager.getInstance().getConfigEndpoint()).newBuilder();
        // Parameters are added only when their flags are set, so a plain request carries neither
        // testing_feature nor log_device_info.
        if (request.hasTestingFeature()) {
            url.addQueryParameter("testing_feature", String.valueOf(request.getTestingFeatureId()));
        }
        if (request.isLogDeviceInfoAndCheckSdkState()) {
            url.addQueryParameter("log_device_info", "true");
        }
        // newBuilder creates a separate client that shares the singleton's connection pool. The
        // interceptor applies only to this call, and the shared client is left unchanged.
        OkHttpClient client = OkHttpSingleton.getInstance().getOkHttpClient().newBuilder()
                .addInterceptor(new DeviceParamsInterceptor(quinoaContext))
                .build();
        // try-with-resources closes the response, and with it the body, on every path, including
        // the HTTP error path.
        try (Response response = client.newCall(new Request.Builder().url(url.build()).get().build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Config download failed with HTTP " + response.code());
            }
            // Gson returns null for an empty body, and the controller treats a null response as a
            // failed download.
            return GlobalGson.INSTANCE.fromJson(response.body().string(), ConfigDownloadResponse.class);
        }
    }
}
