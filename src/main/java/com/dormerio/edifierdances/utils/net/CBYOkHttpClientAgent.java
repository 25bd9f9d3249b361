/*
 * Keeps one OkHttp client for the net package behind a lazily created singleton. init builds the
 * client with 30-second connect, read and write timeouts and must run before getOkHttpClient,
 * which otherwise throws a NullPointerException with the message "OkHttpClient Not Init".
 * getOkHttpClient returns null while isNotAllowExec is true. close cancels the client's calls but
 * keeps the client.
 */
package com.dormerio.edifierdances.utils.net;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * OkHttp
 */
public class CBYOkHttpClientAgent {

    final private static String TAG = CBYOkHttpClientAgent.class.getSimpleName();

    private static CBYOkHttpClientAgent instance = null;

    private static OkHttpClient okHttpClient = null;

    private boolean notAllowExec;

    private static final int TIME_PINT_INTERVAL = 1;

    private static final int TIME_WRITE = 30;
    private static final int TIME_READ = 30;
    private static final int TIME_OUT_CONNECT = 30;

    /**
     * 单例获取Agent对象
     *
     * @return CBYOkHttpClientAgent
     */
    public static CBYOkHttpClientAgent getInstance() {
        // Double-checked locking: the outer test skips the lock once the agent exists, and the
        // inner one stops two threads that both saw null from each creating an agent.
        if (instance == null) {
            synchronized (CBYOkHttpClientAgent.class) {
                if (instance == null) {
                    instance = new CBYOkHttpClientAgent();
                }
            }
        }
        return instance;
    }

    private CBYOkHttpClientAgent() {
    }

    public void init() {
        // Each call replaces the static client; calls made on an earlier client are not reached by
        // a later close.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT_CONNECT, TimeUnit.SECONDS)
                .readTimeout(TIME_READ, TimeUnit.SECONDS)
                .writeTimeout(TIME_WRITE, TimeUnit.SECONDS).build();
    }

    public OkHttpClient getOkHttpClient() {

        if (isNotAllowExec()) {
            return null;
        }

        return Objects.requireNonNull(okHttpClient, "OkHttpClient Not Init");
    }

    public boolean isNotAllowExec() {
        return notAllowExec;
    }

    public void close() {
        if (okHttpClient != null) {
            // cancelAll cancels both queued and running calls on this client's dispatcher.
            okHttpClient.dispatcher().cancelAll();
        }
    }

    public void setNotAllowExec(boolean notAllowExec) {
    }
}
