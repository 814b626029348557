package com.talvato.android.quinoa.lib.helpers;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okhttp3.OkHttpClient;

/**
 * One OkHttpClient for the whole SDK, so all requests share its connection pool and threads.
 * Callers derive their own clients from it with newBuilder().
 */
public final class OkHttpSingleton {

    private static final OkHttpSingleton INSTANCE = new OkHttpSingleton();

    private OkHttpClient okHttpClient;

    private OkHttpSingleton() {
    }

    public static OkHttpSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * Built on first use. The declared security exceptions are the ones callers handle; the
     * default client's set-up raises none of them.
     */
    public synchronized OkHttpClient getOkHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }
}
