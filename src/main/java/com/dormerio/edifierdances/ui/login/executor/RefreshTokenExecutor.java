/*
 * Sends a token to the refresh-token URL and has the reply read as RefreshTokenRsqBean, whose
 * runtime type the static TypeReference supplies.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.alibaba.fastjson.TypeReference;
import com.dormerio.edifierconnect.login.bean.RefreshTokenRqBean;
import com.dormerio.edifierdances.ui.login.bean.RefreshTokenRsqBean;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

/**
 * -- @ClassName: RefreshTokenExecutor
 */
public class RefreshTokenExecutor extends JsonServiceClientExecutor<RefreshTokenRqBean, RefreshTokenRsqBean> {

    private static final TypeReference<RefreshTokenRsqBean> TR = new TypeReference<RefreshTokenRsqBean>() {
    };

    /**
     * The token comes from the caller, not from shared preferences, and null or empty values are
     * passed on as they are.
     */
    public RefreshTokenExecutor(String token) {
        super(URLConstants.refreshToken_URL, new RefreshTokenRqBean(token));
    }

    @Override
    protected Type getResultType() {
        return TR.getType();
    }
}
