/*
 * Logs in to the account-login URL with a name and a secret, and has the reply read as
 * LoginOrRegisterRspBean through the static TypeReference; createRequest overrides the parent hook
 * with null.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.alibaba.fastjson.TypeReference;
import com.dormerio.edifierconnect.login.bean.LoginRqBean;
import com.dormerio.edifierdances.ui.login.bean.LoginOrRegisterRspBean;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * -- @ClassName: LoginExecutor
 */
public class LoginExecutor extends JsonServiceClientExecutor<LoginRqBean, LoginOrRegisterRspBean> {

    private static final TypeReference<LoginOrRegisterRspBean> TR = new TypeReference<LoginOrRegisterRspBean>() {
    };

    public LoginExecutor(String name, String password, boolean vercodeLogin) {
        // vercodeLogin true sends type "code" and false sends "pwd"; name and password are passed
        // on unchanged in either case.
        super(URLConstants.accountLogin_URL, new LoginRqBean(vercodeLogin ? "code" : "pwd", name, password));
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
