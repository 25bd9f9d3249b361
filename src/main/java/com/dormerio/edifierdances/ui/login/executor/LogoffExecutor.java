/*
 * Sends the given token, wrapped in a RefreshTokenRqBean, to the log-off URL; the result type is
 * Void and getResultType returns null.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.dormerio.edifierconnect.login.bean.RefreshTokenRqBean;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

/**
 * -- @ClassName: LogoffExecutor
 */
public class LogoffExecutor extends JsonServiceClientExecutor<RefreshTokenRqBean, Void> {

    public LogoffExecutor(String token) {
        super(URLConstants.logoff_URL, new RefreshTokenRqBean(token));
    }

    @Override
    protected Type getResultType() {
        return null;
    }
}
