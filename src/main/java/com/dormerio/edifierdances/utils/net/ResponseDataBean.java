package com.dormerio.edifierdances.utils.net;

/**
 * Reply envelope of the account API: errorcode (0 = success), errormsg and data, the payload as
 * JSON text. result holds data parsed into the executor's result type.
 */
public class ResponseDataBean<T> {
    /**
     * Not 0: a bean that no reply filled in (HTTP error, no response) is a failure.
     */
    private int errorcode = -1;
    private String errormsg;
    private String data;
    private boolean parseObject;
    private T result;

    public int getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isParseObject() {
        return parseObject;
    }

    public void setParseObject(boolean parseObject) {
        this.parseObject = parseObject;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return errorcode == JsonClientExecutor.RESULT_SUCCESS;
    }
}
