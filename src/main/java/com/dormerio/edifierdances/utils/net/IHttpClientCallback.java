/*
 * Receives the outcome of an asynchronous call: onFailure gets OkHttp's IOException, and
 * onResponse gets the reply already processed into a ResponseDataBean.
 */
package com.dormerio.edifierdances.utils.net;

import java.io.IOException;

import okhttp3.Call;

/**
 * Http Callback
 */
public interface IHttpClientCallback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, ResponseDataBean responseDataBean);
}
