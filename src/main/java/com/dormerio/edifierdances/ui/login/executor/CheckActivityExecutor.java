/*
 * Describes a JSON service call to the check-activity URL whose request body is fixed when the
 * executor is built: the literal type "seckill" plus the token stored in shared preferences at
 * that moment. The response is mapped to CheckActivityRsqBean through the static TypeReference,
 * and createRequest overrides the parent hook with null.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.alibaba.fastjson.TypeReference;
import com.dormerio.edifierconnect.login.bean.CheckActivityRqBean;
import com.dormerio.edifierdances.ui.login.bean.CheckActivityRsqBean;
import com.dormerio.edifierdances.utils.SharedPreferencesManger;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * -- @ClassName: CheckActivityExecutor
 */
public class CheckActivityExecutor extends JsonServiceClientExecutor<CheckActivityRqBean, CheckActivityRsqBean> {
    private static final TypeReference<CheckActivityRsqBean> TR = new TypeReference<CheckActivityRsqBean>() {
    };

    public CheckActivityExecutor() {
        // The token is read once, here, so a token saved after this executor is created is not
        // sent by it.
        super(URLConstants.checkActivity_URL, new CheckActivityRqBean("seckill", SharedPreferencesManger.getString("token")));
    }

    @Override
    protected Type getResultType() {
        return TR.getType();
    }

    @Override
    protected Request createRequest() {
        return null;
    }
}
