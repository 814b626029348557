/*
 * Fetches survey availability for the current user over HTTP and turns the reply into a
 * Sense360Survey. buildUrl adds the access id, the app id, a fixed platform value and a JWT to the
 * endpoint. download then sends a GET through the inherited OkHttp client and passes the response
 * to parseResponse, which parses a successful body and broadcasts it to the app's own package. Any
 * exception while building or sending goes to the inherited HTTP exception handler and becomes a
 * fallback survey, so a null result comes only from parseResponse.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class SurveyAvailabilityDownloader extends BaseSurveyDownloader {

    public static final Tracer TRACER = new Tracer(SurveyAvailabilityDownloader.class.getSimpleName());

    public final QuinoaContext quinoaContext;
    public final UserDataManager userDataManager;

    public final SurveyApiHelper surveyApiHelper;

    public SurveyAvailabilityDownloader(QuinoaContext quinoaContext, UserDataManager userDataManager, SurveyApiHelper surveyApiHelper) {
        super(surveyApiHelper);
        this.quinoaContext = quinoaContext;
        this.userDataManager = userDataManager;
        this.surveyApiHelper = surveyApiHelper;
    }

    public HttpUrl buildUrl() throws Exception {
        // HttpUrl.parse returns null for a malformed endpoint, so the next line throws and
        // download falls into its catch.
        HttpUrl parsedHttpUrl = HttpUrl.parse(getBaseUrl());
        HttpUrl.Builder builder = parsedHttpUrl.newBuilder();
        builder.addQueryParameter("access_id", surveyApiHelper.getAccessId());
        String thirdPartyUserId = userDataManager.getThirdPartyUserId();
        // Checked after access_id is added but before the other parameters, so an empty user id
        // aborts the whole request; download catches the exception.
        if (thirdPartyUserId.isEmpty()) {
            throw new Exception("Missing third_party_user_id, cannot generate HTTP request");
        }
        String appId = quinoaContext.getAppId();
        builder.addQueryParameter("app_id", appId);
        builder.addQueryParameter("platform", "2");
        // The inherited getJwt builds the token from the same user id and app id that the query
        // carries.
        builder.addQueryParameter("jwt", getJwt(thirdPartyUserId, appId));
        return builder.build();
    }

    public Sense360Survey download() {
        try {
            HttpUrl url = buildUrl();
            // Only a copy without the jwt parameter is logged, so the token does not reach the
            // trace output.
            TRACER.trace("Getting survey from url " + url.newBuilder().removeAllQueryParameters("jwt").build());
            return parseResponse(getOkHttpClient().newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .build()).execute());
        } catch (Exception e) {
            getHttpExceptionHandler().handle(TRACER, e);
            // Returned instead of null, so callers get a survey object even when no request could
            // be made.
            return new Sense360Survey(null, Boolean.FALSE, null, null, null, 0, null, null);
        }
    }

    private Sense360Survey parseResponse(Response response) {
        String responseString = "";
        Sense360Survey survey = null;
        try {
            TRACER.trace("HTTP Code is " + response.code());
            // The body can be read only once, so it is kept as a string for both the log line and
            // Gson.
            responseString = response.body().string();
            if (response.isSuccessful()) {
                TRACER.trace("Received response: " + responseString);
                // Gson returns null for an empty body; in that case a null survey is broadcast and
                // returned.
                survey = GlobalGson.INSTANCE.fromJson(responseString, Sense360Survey.class);
                // The broadcast runs only after a successful parse; if it throws, the parsed
                // survey is still returned because it was already assigned.
                sendBroadcast(survey);
            } else {
                TRACER.traceWarning("Received bad response with status code " + response.code() + ": " + responseString);
            }
        }
        catch (Exception e) {
            TRACER.traceError(e);
        }
        // Null for non-2xx codes and for read or parse failures.
        return survey;
    }

    private void sendBroadcast(Sense360Survey survey){
        Intent intent = new Intent();
        intent.setAction("com.talvato.intent.action.SURVEY_DOWNLOAD");
        intent.putExtra("survey", survey);
        PackageInfo packageInfo = quinoaContext.getPackageInfo();
        if (packageInfo != null) {
            // Delivery is limited to the app's own package when package info is known; otherwise
            // the broadcast is implicit.
            intent.setPackage(packageInfo.packageName);
        }

        quinoaContext.sendBroadcast(intent);
        TRACER.trace("Broadcast com.talvato.intent.action.SURVEY_DOWNLOAD sent.");
    }

    @Override
    public String getBaseUrl() {
        return QuinoaSettingsManager.getInstance().getSurveyAvailabilityEndpoint();
    }
}
