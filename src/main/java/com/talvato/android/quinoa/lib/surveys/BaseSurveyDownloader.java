package com.talvato.android.quinoa.lib.surveys;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.SecretKey;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class BaseSurveyDownloader {
    public final SurveyApiHelper surveyApiHelper;

    public static final String ALGORITHM_HEADER_PARAM = "alg";
    public static final String TYPE_HEADER_PARAM = "typ";

    public static final String PLATFORM_JWT_CLAIM = "platform";
    public static final String THIRD_PARTY_USER_ID_JWT_CLAIM = "third_party_user_id";
    public static final String APP_ID_JWT_CLAIM = "app_id";

    public BaseSurveyDownloader(SurveyApiHelper surveyApiHelper) {
        this.surveyApiHelper = surveyApiHelper;
    }

    /**
     * Create and sign a JSON Web Token (JWT)
     *
     * @param thirdPartyUserId the third party user ID
     * @param appId            the app ID
     * @return the signed, url safe construct
     */
    public String getJwt(String thirdPartyUserId, String appId) {
        // The values returned by getSK pass through useSK, giving a string. Its bytes, in the platform
        // default charset, become the HMAC key, and Keys.hmacShaKeyFor rejects anything shorter
        // than 32 bytes with WeakKeyException.
        int[] sk = surveyApiHelper.getSK();
        String skString = surveyApiHelper.useSK(sk);
        SecretKey hmacKey = Keys.hmacShaKeyFor(skString.getBytes());

        // Adds the claims third_party_user_id, app_id and platform with the fixed value 2.
        // compact() returns the header.payload.signature form, base64url encoded.
        return Jwts.builder()
                .setHeaderParam(ALGORITHM_HEADER_PARAM, "HS256")
                .setHeaderParam(TYPE_HEADER_PARAM, "JWT")
                .claim(THIRD_PARTY_USER_ID_JWT_CLAIM, thirdPartyUserId)
                .claim(APP_ID_JWT_CLAIM, appId)
                .claim(PLATFORM_JWT_CLAIM, 2)
                .signWith(hmacKey, SignatureAlgorithm.HS256)
                .compact();
    }

    /**
     * The endpoint this downloader calls; subclasses return their own.
     */
    public String getBaseUrl() {
        return surveyApiHelper.getBaseUrl();
    }

    public OkHttpClient getOkHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        OkHttpClient okHttpClient = OkHttpSingleton.getInstance().getOkHttpClient();
        // newBuilder gives this caller its own client while sharing the singleton's connection
        // pool and dispatcher.
        return okHttpClient.newBuilder().build();
    }

    /**
     * The parsed body of a 2xx answer, else null.
     */
    public <T> T parseJson(Tracer tracer, Response response, Class<T> type) throws IOException {
        tracer.trace("HTTP Code is " + response.code());
        String responseString = response.body().string();
        if (!response.isSuccessful()) {
            tracer.traceWarning("Received bad response with status code " + response.code() + ": " + responseString);
            return null;
        }
        tracer.trace("Received response: " + responseString);
        return GlobalGson.INSTANCE.fromJson(responseString, type);
    }

    public HttpExceptionHandler getHttpExceptionHandler() {
        return new HttpExceptionHandler();
    }
}
