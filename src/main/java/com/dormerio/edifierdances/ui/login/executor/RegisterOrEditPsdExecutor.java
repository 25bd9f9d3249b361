/*
 * Sends phone, password and verification code to a URL chosen by the caller, so one executor can
 * serve any endpoint that takes a RegisterRqBean, and reads the reply as LoginOrRegisterRspBean.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.alibaba.fastjson.TypeReference;
import com.dormerio.edifierconnect.login.bean.RegisterRqBean;
import com.dormerio.edifierdances.ui.login.bean.LoginOrRegisterRspBean;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;

import java.lang.reflect.Type;

/**
 * -- @ClassName: RegisterOrEditPsdExecutor
 */
public class RegisterOrEditPsdExecutor extends JsonServiceClientExecutor<RegisterRqBean, LoginOrRegisterRspBean> {

    private static final TypeReference<LoginOrRegisterRspBean> TR = new TypeReference<LoginOrRegisterRspBean>() {
    };

    public RegisterOrEditPsdExecutor(String url, String phone, String password, String vervodeCode) {
        super(url, new RegisterRqBean(phone, password, vervodeCode));
    }

    @Override
    protected Type getResultType() {
        return TR.getType();
    }
}
