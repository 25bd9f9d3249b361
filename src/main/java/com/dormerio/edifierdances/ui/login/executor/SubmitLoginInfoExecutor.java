/*
 * Submits gender and birthday to the login-info URL together with the stored token and name; the
 * result type is Void and getResultType returns null.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.dormerio.edifierconnect.login.bean.SubmitLoginInfoBean;
import com.dormerio.edifierdances.utils.SharedPreferencesManger;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

/**
 * -- @ClassName: SubmitLoginInfoExecutor
 */
public class SubmitLoginInfoExecutor extends JsonServiceClientExecutor<SubmitLoginInfoBean, Void> {
    public SubmitLoginInfoExecutor(String gender,String birthday) {
        // The token and name are read from shared preferences when the executor is constructed,
        // not when the call runs.
        super(URLConstants.submitLoginInfo_URL, new SubmitLoginInfoBean(
                SharedPreferencesManger.getString("token"),
                gender,
                birthday,
                SharedPreferencesManger.getString("name")));
    }

    @Override
    protected Type getResultType() {
        return null;
    }
}
