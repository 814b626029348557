/*
 * Turns each ErrorEvent into an ErrorPayload that carries device details, and posts it as JSON to
 * a configured url, one HTTP request per event. sendErrors drives the loop and createPayload
 * builds each payload. sendError serializes the payload with the shared Gson instance and runs the
 * call synchronously on an OkHttp client derived from the shared singleton. Any failure is passed
 * to an HttpExceptionHandler, so one failed upload does not stop the uploads that follow it.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.DeviceParamsInterceptor;
import com.talvato.android.quinoa.lib.errors.ErrorEvent;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorContextField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorNotifierField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorRequestField;
import com.talvato.android.quinoa.lib.errors.upload.fields.ErrorServerField;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ErrorUploader
{
    /**
     * The media type of the request body; the same string is also set as an explicit Content-Type
     * header.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final Tracer TRACER = new Tracer(ErrorUploader.class.getSimpleName());

    /**
     * Unlike the other fields this one is not final. It is read each time a client is built, so
     * the interceptor gets whatever context is set at that moment.
     */
    public QuinoaContext quinoaContext;
    public final String url;
    public final String userId;
    public final int gmsVersion;

    public ErrorUploader(final QuinoaContext quinoaContext,
                  final String url,
                  final String userId,
                  final int gmsVersion)
    {
        this.quinoaContext = quinoaContext;
        this.url = url;
        this.userId = userId;
        this.gmsVersion = gmsVersion;
    }

    private ErrorPayload createPayload(final ErrorEvent errorEvent)
    {
        // Records Build.MODEL as the device type and Build.VERSION.SDK_INT as the Android version,
        // alongside the stored gmsVersion.
        ErrorContextField contextField = new ErrorContextField(userId, 1,
                Build.MODEL,
                gmsVersion,
                Build.VERSION.SDK_INT);
        ErrorRequestField requestField = new ErrorRequestField(contextField);
        return new ErrorPayload(errorEvent, ErrorNotifierField.STANDARD,
                requestField, new ErrorServerField());
    }

    private void sendError(final ErrorPayload errorPayload)
    {
        // Catching Exception covers the checked security exceptions from getOkHttpClient, the
        // IOException from execute and any runtime failure, so this method never throws.
        try
        {
            OkHttpClient client = getOkHttpClient();
            final String jsonPayload = GlobalGson.INSTANCE.toJson(errorPayload);
            RequestBody body = RequestBody.create(JSON, jsonPayload);
            Request request = new Request.Builder()
                    .url(url)
                    .header("X-API-Key", "YOUR_API_KEY")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Accept", "application/json")
                    .post(body)
                    .build();
            // execute blocks the calling thread until the server answers, so this must not run on
            // the Android main thread.
            Response response = client.newCall(request).execute();
            TRACER.trace("HTTP Code is " + response.code());
            TRACER.trace("Body " + response.body().string());
        }
        catch(Exception exception)
        {
            getHttpExceptionHandler().handle(TRACER, exception);
        }
    }

    public HttpExceptionHandler getHttpExceptionHandler()
    {
        return new HttpExceptionHandler();
    }

    // Can throw all these type of exceptions
    public OkHttpClient getOkHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        // Each call builds a new client from the singleton's builder and adds a
        // DeviceParamsInterceptor for the current context. A client built through newBuilder
        // shares the singleton's connection pool and dispatcher.
        return OkHttpSingleton.getInstance()
                .getOkHttpClient()
                .newBuilder()
                .addInterceptor(new DeviceParamsInterceptor(quinoaContext))
                .build();
    }

    public void sendErrors(final ErrorEvent[] errors)
    {
        // An empty array sends nothing, and a null array throws NullPointerException at this loop.
        for(ErrorEvent errorEvent : errors)
        {
            sendError(createPayload(errorEvent));
        }
    }
}
