/*
 * Lazily creates one OkHttpClient with a 15-second connect timeout and a 30-second read timeout,
 * so every request shares its connection pool and settings.
 */
package com.veldera.tigervpn.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One HTTP client for every JSONReader request.
 */
public class OkHttpClientSingleton {
    private static OkHttpClientSingleton instance;
    private final OkHttpClient client;

    private OkHttpClientSingleton() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * synchronized, so concurrent first calls build only one client.
     */
    public static synchronized OkHttpClientSingleton getInstance() {
        if (instance == null) instance = new OkHttpClientSingleton();
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
