/*
 * Collects stored survey notification events, folds them into one JSON object keyed by
 * notification id, and posts it to the survey metrics endpoint with an access id and a signed
 * token in the query string. uploadNotificationEvents drives each pass. It reads every event from
 * the events manager and lets addNotificationEventDataToMap fill the payload. executeRequest then
 * builds the URL through buildUrl and buildJwt and sends a blocking call, and wasSuccessful judges
 * the reply. Stored events are removed only after a successful reply or an empty payload; any
 * exception leaves them stored.
 */
package com.talvato.android.quinoa.lib.surveys;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.SecretKey;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEventUploaderTask {

    public static final Tracer TRACER = new Tracer(NotificationEventUploaderTask.class.getSimpleName());

    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    public static final String EXTRA_EVENT_TIMESTAMP = "extra_event_timestamp";
    public static final String EXTRA_EVENT_ACTION_ID = "extra_event_action_id";

    public static final String NOTIFICATION_CLICKED_KEY = "notification_clicked_utc";
    public static final String NOTIFICATION_SENT_KEY = "partner_notification_sent_utc";
    public static final String NOTIFICATION_CANCELED_KEY = "notification_canceled_utc";
    public static final String NOTIFICATION_REDIRECT_HANDLER_KEY = "notification_method_id";

    /**
     * Maps each known action id to the JSON key its time is written under. It is also the filter
     * in uploadNotificationEvents, so an action id absent here is never sent. The map is filled by
     * the instance initializer of an anonymous HashMap subclass.
     */
    public static final Map<Integer, String> EVENT_TYPE_KEYS = new HashMap<Integer, String>() {
        {
            put(SurveyNotificationEventType.ACTION_SENT.getActionId(), NOTIFICATION_SENT_KEY);
            put(SurveyNotificationEventType.ACTION_CLICKED.getActionId(), NOTIFICATION_CLICKED_KEY);
            put(SurveyNotificationEventType.ACTION_CANCELED.getActionId(), NOTIFICATION_CANCELED_KEY);
        }
    };

    public static final String TYPE_HEADER_PARAM = "typ";
    public static final String ALGORITHM_HEADER_PARAM = "alg";
    public static final String THIRD_PARTY_USER_ID_JWT_CLAIM = "third_party_user_id";
    public static final String APP_ID_JWT_CLAIM = "app_id";
    public static final String PLATFORM_JWT_CLAIM = "platform";

    public static final int SENSE360_REDIRECT_HANDLER_CODE = 1;
    public static final int APP_REDIRECT_HANDLER_CODE = 2;

    /**
     * Formats times with the pattern yyyy-MM-dd HH:mm:ss followed by a literal UTC. The static
     * block below sets the zone to UTC; without it the device's default zone would be printed
     * under a UTC label.
     */
    public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");

    static {
        DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final QuinoaContext quinoaContext;
    public final SurveyApiHelper surveyApiHelper;
    public final UserDataManager userDataManager;
    public final SurveyNotificationEventsManager notificationEventsManager;
    public final HttpExceptionHandler httpExceptionHandler;

    public NotificationEventUploaderTask(QuinoaContext quinoaContext, UserDataManager userDataManager,
                                  SurveyNotificationEventsManager notificationEventsManager,
                                  HttpExceptionHandler httpExceptionHandler, SurveyApiHelper surveyApiHelper) {
        this.quinoaContext = quinoaContext;
        this.userDataManager = userDataManager;
        this.notificationEventsManager = notificationEventsManager;
        this.httpExceptionHandler = httpExceptionHandler;
        this.surveyApiHelper = surveyApiHelper;
    }

    /**
     * Events with the same notification id share one inner object. For example, a sent and a
     * clicked event for id n become {n: {partner_notification_sent_utc: ...,
     * notification_clicked_utc: ...}}. Two events with the same id and action write the same key,
     * so whichever is processed last wins.
     */
    private void addNotificationEventDataToMap(JSONObject eventData, SurveyNotificationEvent event) throws JSONException {
        JSONObject notificationEvents;
        String notificationId = event.getNotificationId();

        if (eventData.has(notificationId)) {
            notificationEvents = eventData.getJSONObject(notificationId);
        } else {
            notificationEvents = new JSONObject();
            eventData.put(notificationId, notificationEvents);
        }

        String dateFormatted = DATE_FORMATTER.format(new Date(event.getEventTimestamp()));
        notificationEvents.put(getKey(event.getActionId()), dateFormatted);

        // A null handler adds no notification_method_id. The app handler string becomes 2 and the
        // other known string becomes 1. Any other string throws, which aborts the whole pass in
        // the caller's catch.
        String redirectHandler = event.getRedirectHandler();
        if (redirectHandler != null) {
            int redirectHandlerCode;
            switch (redirectHandler) {
                case NotificationSender.SENSE360_REDIRECT_HANDLER:
                    redirectHandlerCode = SENSE360_REDIRECT_HANDLER_CODE;
                    break;
                case NotificationSender.APP_REDIRECT_HANDLER:
                    redirectHandlerCode = APP_REDIRECT_HANDLER_CODE;
                    break;
                default:
                    throw new IllegalStateException("Invalid redirect handler code.");
            }
            notificationEvents.put(NOTIFICATION_REDIRECT_HANDLER_KEY, redirectHandlerCode);
        }
    }

    /**
     * Keys.hmacShaKeyFor rejects keys shorter than 256 bits, so the key text must give at least 32
     * bytes under the default charset used by getBytes. The platform claim is fixed at 2.
     */
    private String buildJwt(String userId, String appId) {
        String signingKey = surveyApiHelper.useSK(surveyApiHelper.getSK());
        SecretKey key = Keys.hmacShaKeyFor(signingKey.getBytes());

        return Jwts.builder()
                .setHeaderParam(ALGORITHM_HEADER_PARAM, "HS256")
                .setHeaderParam(TYPE_HEADER_PARAM, "JWT")
                .claim(THIRD_PARTY_USER_ID_JWT_CLAIM, userId)
                .claim(APP_ID_JWT_CLAIM, appId)
                .claim(PLATFORM_JWT_CLAIM, 2)
                .signWith(key, SignatureAlgorithm.HS256)
                .compact();
    }

    /**
     * HttpUrl.parse returns null for an unparsable endpoint, so newBuilder then throws. An empty
     * third-party user id throws before any token is signed. Both exceptions end up in
     * executeRequest's catch.
     */
    private HttpUrl buildUrl() throws Exception {
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(getBaseUrl()).newBuilder();
        httpUrlBuilder.addQueryParameter("access_id", surveyApiHelper.getAccessId());

        String thirdPartyUserId = userDataManager.getThirdPartyUserId();
        if (thirdPartyUserId.isEmpty()) {
            throw new Exception("Missing third_party_user_id, cannot generate HTTP request");
        }
        httpUrlBuilder.addQueryParameter("jwt", buildJwt(thirdPartyUserId, getAppId()));

        return httpUrlBuilder.build();
    }

    /**
     * Returns the raw response, or null when building the URL, creating the client or executing
     * the call throws; the exception goes to the HTTP exception handler instead of the caller.
     * call.execute blocks, so this cannot run on Android's main thread.
     */
    private Response executeRequest(JSONObject eventData) {
        try {
            HttpUrl url = buildUrl();
            // The query carries the access id and the signed token, so it is left out of the trace.
            TRACER.trace("Uploading survey metrics to url " + url.newBuilder().query(null).build());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), eventData.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            OkHttpClient okHttpClient = getOkHttpClient();
            Call call = okHttpClient.newCall(request);
            Response response = call.execute();
            TRACER.trace("HTTP Code is " + response.code());

            return response;
        } catch (Exception e) {
            httpExceptionHandler.handle(TRACER, e);
            return null;
        }
    }

    private String getKey(int eventType) {
        if (!EVENT_TYPE_KEYS.containsKey(eventType)) {
            throw new IllegalStateException("Invalid Quinoa notification event type.");
        }

        return EVENT_TYPE_KEYS.get(eventType);
    }

    /**
     * Counts as success only when the status is 2xx and the body parses to a JSON object whose
     * errors array is empty. A missing errors field, a non-JSON body or an unreadable body throws
     * inside the try and yields false. Each listed error is traced before returning false.
     * string() consumes the body, so it can be read only once.
     */
    private boolean wasSuccessful(Response response) {
        if (!response.isSuccessful()) {
            getTracer().trace("Error uploading survey metrics: " + response.code());
            return false;
        }

        try {
            final String json = response.body().string();
            JSONObject result = new JSONObject(json);
            JSONArray errors;
            errors = result.getJSONArray("errors");

            if (errors.length() > 0) {
                for (int i = 0; i < errors.length(); i++) {
                    getTracer().trace("Error uploading survey metrics: " + errors.getString(i));
                }
                return false;
            } else {
                getTracer().trace("Successfully uploaded survey metrics.");
                return true;
            }

        } catch (Exception e) {
            TRACER.traceError(e);
            return false;
        }
    }

    public String getAppId() {
        return quinoaContext.getAppId();
    }

    public String getBaseUrl() {
        QuinoaSettingsManager settingsManager = QuinoaSettingsManager.getInstance();
        return settingsManager.getSurveyMetricsEndpoint();
    }

    /**
     * newBuilder().build() gives a separate client that shares the singleton's connection pool and
     * dispatcher.
     */
    public OkHttpClient getOkHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        return OkHttpSingleton.getInstance().getOkHttpClient().newBuilder().build();
    }

    public Tracer getTracer() {
        return TRACER;
    }

    public String getUserId() {
        return userDataManager.getUserId();
    }

    /**
     * Every exception ends in the outer catch, so stored events are removed only after a confirmed
     * success or an empty payload.
     */
    public void uploadNotificationEvents(boolean forceUpload) {
        try {
            // Get all notification events
            Set<SurveyNotificationEvent> notificationEvents = notificationEventsManager.getAllNotificationEvents();
            JSONObject eventData = new JSONObject();

            // Convert to suitable JSON format
            for (SurveyNotificationEvent event : notificationEvents) {
                // Only action ids present in EVENT_TYPE_KEYS reach the payload; others are traced
                // by notification id and left out.
                if (EVENT_TYPE_KEYS.containsKey(event.getActionId())) {
                    addNotificationEventDataToMap(eventData, event);
                } else {
                    TRACER.trace("Leaving out quinoa notification event: " + event.getNotificationId());
                }
            }

            // Upload events
            boolean success = false;
            // An empty payload counts as success, so the store is still cleared even when every
            // event was filtered out.
            if (eventData.length() > 0) {
                Response response = executeRequest(eventData);
                success = wasSuccessful(response);
            } else {
                TRACER.trace("There are no survey metrics to upload.");
                success = true;
            }

            // Clear out the survey notification events once uploaded, or when there was nothing to upload.
            if (success) {
                // Passes the full set read at the start, so events skipped above for an unknown
                // action id are discarded together with the uploaded ones.
                notificationEventsManager.removeNotificationEvents(notificationEvents);
            }
        } catch (Exception e) {
            getTracer().traceError(e);
        }
    }
}
