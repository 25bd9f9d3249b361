/*
 * Base for executors that send one POST and turn the JSON reply into a ResponseDataBean. execute
 * serializes the param with fastjson, then asks the subclass for a body (encryptFormBody, falling
 * back to generateFormBody) and a request (createRequest, falling back to setHeader), and passes
 * the request to executePost. Subclasses send it through one of the two post methods, which both
 * record the call so onDestroy can cancel it. Replies go through processResponse, which ends in
 * the subclass's wrapResponseDataBean. Every client is fetched from the CBYOkHttpClientAgent
 * singleton.
 */
package com.dormerio.edifierdances.utils.net;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Json Post请求执行类
 */
public abstract class JsonClientExecutor<P> implements IExecutor<ResponseDataBean> {

    private static final String TAG = JsonClientExecutor.class.getSimpleName();
    protected static final String PARAM_KEY = "key";
    protected static final int RESULT_SUCCESS = 0;
    protected static final int RESULT_FAILED = 400;

    protected String url;
    protected P param;
    /**
     * Holds only the most recent call made by either post method; each post overwrites it.
     */
    protected Call call;
    protected IHttpClientCallback callback;

    public JsonClientExecutor(String url, P param) {
        this.url = url;
        this.param = param;
    }

    @Override
    public ResponseDataBean execute() {
        // Any exception, including an unchecked one from a subclass or a missing client, is logged
        // and becomes a null result, so callers also see null when executePost itself returns
        // null.
        try {
            // 加密Param Json为FormBody参数
            String jsonText = paramJsonText();
            Log.w(TAG, "Request Param JsonText :" + jsonText);
            FormBody body = encryptFormBody(jsonText);
            if (body == null) {
                body = generateFormBody(param);
            }
            // 生成Request
            Request request = createRequest();
            if (request == null) {
                request = setHeader(body);
            }
            return executePost(request);
        } catch (IOException e) {
            Log.w(TAG, " IOException : " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, " Exception : " + e.getMessage());
        }
        return null;
    }

    /**
     * 加密生成Body
     *
     * @param paramJsonText content
     * @return FormBody
     */
    protected abstract FormBody encryptFormBody(String paramJsonText);

    /**
     * 生成Form body
     *
     * @param param param
     * @return FormBody
     */
    protected abstract FormBody generateFormBody(P param);

    /**
     * 创建Request
     *
     * @return Request
     */
    protected abstract Request createRequest();

    /**
     * 执行Post请求
     *
     * @param request request
     * @throws IOException IO Exception
     */
    protected abstract ResponseDataBean executePost(Request request) throws IOException;

    /**
     * 包装返回的数据
     *
     * @param responseDataBean resonse databean
     * @return ResponseDataBean
     */
    protected abstract ResponseDataBean wrapResponseDataBean(ResponseDataBean responseDataBean);

    /**
     * 设置Header
     *
     * @param body body
     * @return Request
     */
    protected Request setHeader(FormBody body) {
        // Content-Length is read from the body, so a null body fails here with a
        // NullPointerException, which execute catches.
        Log.w(TAG, "Request url = " + url);
        return new Request.Builder()
                .header("ORIGIN", URLConstants.getWeb())
                .header("User-Agent", "Android")
                .header("Accept", "application/json")
                .header("Content-type", "application/json")
                .header("Content-Length", String.valueOf(body.contentLength()))
                .url(url).post(body)
                .tag(url).build();
    }

    protected Response post(Request request) throws IOException {

        OkHttpClient okHttpClient = createAgent();

        // A null client means the agent refuses execution; processResponse turns the resulting
        // null into an empty bean passed through wrapResponseDataBean.
        if (okHttpClient == null) {
            return null;
        }
        call = okHttpClient.newCall(request);
        // Blocks the current thread until the response arrives or a timeout throws IOException.
        return call.execute();
    }

    protected void post(Request request, Callback callback) {
        OkHttpClient okHttpClient = createAgent();

        // With no client nothing is enqueued, so neither method of the callback runs.
        if (okHttpClient == null)
            return;

        call = okHttpClient.newCall(request);

        // enqueue runs the request on OkHttp's dispatcher threads and reports to the callback
        // there.
        call.enqueue(callback);
    }

    /**
     * 处理返回的数据
     *
     * @param response response
     * @return Response Body Data
     */
    protected ResponseDataBean processResponse(Response response) throws IOException {
        // A null response, a failed status or a missing body all yield this fresh empty bean,
        // which still goes through wrapResponseDataBean; an empty body yields the failure bean.
        ResponseDataBean responseDataBean = new ResponseDataBean();
        Log.w(TAG, " Response : " + response);
        if (response != null) {
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // string() reads the whole body into memory, and the body cannot be read again
                    // afterwards.
                    String dataJson = responseBody.string();

                    Log.w(TAG, " Response dataJson : " + dataJson);

                    responseDataBean = JSON.parseObject(dataJson, ResponseDataBean.class);
                    // An empty body parses to null, which becomes the failure bean.
                    if (responseDataBean == null) return wrapResponseDataBean(null);

                    String data = responseDataBean.getData();

                    // Both conditions must hold to mark the bean for parsing. For example,
                    // errorcode 0 with data "" is returned unparsed and keeps errorcode 0.
                    if (responseDataBean.getErrorcode() == RESULT_SUCCESS
                            && data != null && !data.isEmpty()) {
                        responseDataBean.setParseObject(true);
                        Log.w(TAG, " Response Data :" + data);
                    } else {
                        responseDataBean.setParseObject(false);
                        Log.w(TAG, " responseBody is null ");
                    }
                    // 关闭responseBody资源
                    response.body().close();
                }
            } else {
                // A non-2xx response is closed unread to free its connection, and the fresh empty
                // bean is wrapped instead.
                response.close();
            }
            return wrapResponseDataBean(responseDataBean);
        }


        return wrapResponseDataBean(responseDataBean);
    }

    /**
     * 生成ParamJsonText
     *
     * @return ParamJsonText
     */
    protected String paramJsonText() {
        // A null param gives null text, so encryptFormBody must accept null.
        if (param == null) {
            return null;
        } else {
            // toJSON turns the bean into a fastjson structure, and its toString is the JSON text.
            return JSONObject.toJSON(param).toString();
        }
    }

    protected abstract Type getResultType();

    /**
     * Looked up on every post, so a client rebuilt by a later init is picked up. This can return
     * null or throw, as getOkHttpClient does.
     */
    protected OkHttpClient createAgent() {

        return CBYOkHttpClientAgent.getInstance().getOkHttpClient();
    }

    /**
     * Cancels only the latest call, because each post overwrites the call field.
     */
    public void onDestroy() {
        if (call != null) {
            call.cancel();
        }
    }
}
