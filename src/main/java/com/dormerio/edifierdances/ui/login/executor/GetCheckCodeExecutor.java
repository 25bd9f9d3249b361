/*
 * Requests a verification code from the SMS code URL, sending phone, code type, a code and an id
 * in the body; the result type is Void and getResultType returns null.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.dormerio.edifierconnect.login.bean.GetVercodeRqBean;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * -- @ClassName: GetCheckCodeExecutor
 */
public class GetCheckCodeExecutor extends JsonServiceClientExecutor<GetVercodeRqBean, Void> {
    private final static String TAG = "GetCheckCodeExecutor";

    public GetCheckCodeExecutor(String phone, @VercodeType int type, String code, String id) {
        // type should be one of the VercodeType constants and is sent as its decimal string, e.g.
        // login (2) becomes "2".
        super(URLConstants.sendSMSCodeNew_URL, new GetVercodeRqBean(phone, String.valueOf(type), code, id));
    }

    @Override
    protected Request createRequest() {
        return null;
    }

    @Override
    protected Type getResultType() {
        return null;
    }
}
