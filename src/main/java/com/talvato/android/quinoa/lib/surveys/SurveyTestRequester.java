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
 * Asks the server to insert a test survey for the current user.
 */
public class SurveyTestRequester extends BaseSurveyDownloader {

    public static final Tracer TRACER = new Tracer(SurveyTestRequester.class.getSimpleName());

    public final QuinoaContext quinoaContext;
    public final UserDataManager userDataManager;

    public SurveyTestRequester(QuinoaContext quinoaContext, UserDataManager userDataManager, SurveyApiHelper surveyApiHelper) {
        super(surveyApiHelper);
        this.quinoaContext = quinoaContext;
        this.userDataManager = userDataManager;
    }

    /**
     * Throws when the third-party user id is empty or the token cannot be signed.
     */
    public HttpUrl buildUrl() throws Exception {
        HttpUrl.Builder builder = HttpUrl.parse(getBaseUrl()).newBuilder();
        builder.addQueryParameter("access_id", surveyApiHelper.getAccessId());
        String thirdPartyUserId = userDataManager.getThirdPartyUserId();
        if (thirdPartyUserId.isEmpty()) {
            throw new Exception("Missing third_party_user_id, cannot generate HTTP request");
        }
        String appId = quinoaContext.getAppId();
        builder.addQueryParameter("app_id", appId);
        builder.addQueryParameter("platform", "2");
        builder.addQueryParameter("jwt", getJwt(thirdPartyUserId, appId));
        return builder.build();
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
