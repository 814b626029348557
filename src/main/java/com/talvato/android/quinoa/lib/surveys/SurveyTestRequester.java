package com.talvato.android.quinoa.lib.surveys;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asks the server to insert a test survey for the current user. Its requests are signed and
 * addressed as SurveyAvailabilityDownloader's are.
 */
public class SurveyTestRequester extends SurveyAvailabilityDownloader {

    public static final Tracer TRACER = new Tracer(SurveyTestRequester.class.getSimpleName());

    public SurveyTestRequester(QuinoaContext quinoaContext, UserDataManager userDataManager, SurveyApiHelper surveyApiHelper) {
        super(quinoaContext, userDataManager, surveyApiHelper);
    }

    /**
     * Sends the request in the background; the callback gets the server's answer or the failure.
     *
     * @return false when the request could not be built, true once it is enqueued
     */
    public boolean enqueue(Callback callback) {
        try {
            HttpUrl url = buildUrl();
            TRACER.trace("Requesting a test survey from url " + url.newBuilder().removeAllQueryParameters("jwt").build());
            getOkHttpClient().newCall(new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}"))
                    .build()).enqueue(callback);
            return true;
        } catch (Exception e) {
            getHttpExceptionHandler().handle(TRACER, e);
            return false;
        }
    }

    @Override
    public String getBaseUrl() {
        return QuinoaSettingsManager.getInstance().getSurveyTestEndpoint();
    }
}
