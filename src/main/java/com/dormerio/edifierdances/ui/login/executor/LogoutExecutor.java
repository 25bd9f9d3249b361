/*
 * Sends the given token, wrapped in a RefreshTokenRqBean, to the log-out URL; the result type is
 * Void and getResultType returns null.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.dormerio.edifierconnect.login.bean.RefreshTokenRqBean;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

/**
 * -- @ClassName: LogoutExecutor
 */
public class LogoutExecutor extends JsonServiceClientExecutor<RefreshTokenRqBean, Void> {
    public LogoutExecutor(String token) {
        super(URLConstants.logOut_URL, new RefreshTokenRqBean(token));
    }

    @Override
    protected Type getResultType() {
        return null;
    }

}
