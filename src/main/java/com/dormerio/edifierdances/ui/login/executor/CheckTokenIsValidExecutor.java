/*
 * Asks the token-validity URL whether the stored token is still valid and has the reply read as
 * CheckTokenRsqBean, using the runtime type kept by the static TypeReference.
 */
package com.dormerio.edifierdances.ui.login.executor;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.dormerio.edifierconnect.login.bean.RefreshTokenRqBean;
import com.dormerio.edifierdances.ui.login.bean.CheckTokenRsqBean;
import com.dormerio.edifierdances.utils.SharedPreferencesManger;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

/**
 * -- @ClassName: CheckTokenIsValidExecutor
 */
public class CheckTokenIsValidExecutor extends JsonServiceClientExecutor<RefreshTokenRqBean, CheckTokenRsqBean> {
    private static final TypeReference<CheckTokenRsqBean> TR = new TypeReference<CheckTokenRsqBean>() {
    };

    public CheckTokenIsValidExecutor() {
        // If no token is stored (TextUtils.isEmpty is true for null or ""), the string "1" is sent
        // instead, so the body never carries an empty token; otherwise shared preferences are read
        // a second time for the value.
        super(URLConstants.checkTokenIsValid, new RefreshTokenRqBean(TextUtils.isEmpty(SharedPreferencesManger.getString("token")) ? "1" : SharedPreferencesManger.getString("token")));
    }

    @Override
    protected Type getResultType() {
        return TR.getType();
    }
}
