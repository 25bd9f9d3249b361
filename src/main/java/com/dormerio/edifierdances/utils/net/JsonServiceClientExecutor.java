/*
 * Sends the param as a signed form post with the fields timestamp, sign and data, and parses reply
 * data into the type a subclass gives through getResultType. Without an IHttpClientCallback,
 * executePost blocks and returns the processed bean. With one, it enqueues the request and
 * delivers the bean from OkHttp's thread. createRequest and generateFormBody return null, so the
 * base class always uses setHeader and this encryptFormBody.
 */
package com.dormerio.edifierdances.utils.net;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.dormerio.edifierdances.utils.ZLY;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Json Post请求执行类
 *
 */
public abstract class JsonServiceClientExecutor<P, T> extends JsonClientExecutor<P> {

    final private static String TAG = "JsonServiceClientExec";

    private IHttpClientCallback clientCallback;

    public JsonServiceClientExecutor(String url, P param) {
        this(url, param, null);
    }

    public JsonServiceClientExecutor(String url, P param, IHttpClientCallback clientCallback) {
        super(url, param);
        this.clientCallback = clientCallback;
    }

    /**
     * 执行Post请求
     *
     * @param request request
     * @return 返回结果
     * @throws IOException IOException
     */
    protected ResponseDataBean executePost(Request request) throws IOException {

        // When a callback is given, execute returns null at once and the outcome arrives later
        // through clientCallback.
        if (clientCallback == null) {

            return processResponse(post(request));
        } else {

            // Here callback is this class's Callback field, not the inherited one.
            post(request, callback);
            return null;
        }
    }

    /**
     * 加密生成Body
     *
     * @param jsonText content
     * @return FormBody
     */
    protected FormBody encryptFormBody(String jsonText) {
        String timestamp = generateTimestamp();
        // With a null param the data field is left out, but sign is still computed from the null
        // text.
        if (jsonText == null) {
            return new FormBody.Builder()
                    .add("timestamp", timestamp)
                    .add("sign", ZLY.INSTANCE.md5ToStr(timestamp, jsonText))
                    .build();
        } else {
            return new FormBody.Builder()
                    .add("timestamp", timestamp)
                    .add("sign", ZLY.INSTANCE.md5ToStr(timestamp, jsonText))
                    .add("data", jsonText)
                    .build();
        }
    }

    /**
     * This field hides the inherited callback field. It adapts OkHttp's callback to
     * clientCallback, which it reaches through the enclosing instance.
     */
    Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {

            if (clientCallback != null) {
                clientCallback.onFailure(call, e);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            if (clientCallback != null) {
                // processResponse runs on OkHttp's thread, so clientCallback.onResponse runs there
                // too. An IOException while reading the body skips clientCallback.onResponse.
                ResponseDataBean responseDataBean = processResponse(response);
                clientCallback.onResponse(call, responseDataBean);
            }
        }
    };

    /**
     * 生成秒级时间戳
     *
     * @return String
     */
    protected String generateTimestamp() {

        // Whole seconds since the epoch, padded to ten digits: 1700000000123 ms becomes
        // "1700000000", and 999 seconds would give "0000000999".
        long timestamp = System.currentTimeMillis() / 1000;
        return String.format("%010d", timestamp);
    }

    @Override
    protected ResponseDataBean wrapResponseDataBean(ResponseDataBean responseDataBean) {
        // A null bean, which processResponse passes for an empty body, becomes a new failure bean
        // with errorcode 400 and no result.
        if (responseDataBean == null) {
            responseDataBean = new ResponseDataBean();
            responseDataBean.setErrorcode(RESULT_FAILED);
        } else {
            try {
                // Only beans marked by processResponse are parsed; the others pass through
                // unchanged.
                if (responseDataBean.isParseObject()) {
                    T result = JSON.parseObject(responseDataBean.getData(), getResultType());
                    responseDataBean.setResult(result);
                }
            } catch (Exception e) {
                Log.w(TAG, "Parse exception :" + e.getMessage());
                // Data that does not parse makes the bean a failure.
                responseDataBean.setErrorcode(RESULT_FAILED);
            }
        }

        return responseDataBean;
    }

    @Override
    protected Request createRequest() {
        return null;
    }

    @Override
    protected FormBody generateFormBody(P param) {
        // encryptFormBody here always builds a body, so execute reaches this only if a subclass
        // overrides encryptFormBody to return null.
        return null;
    }
}
