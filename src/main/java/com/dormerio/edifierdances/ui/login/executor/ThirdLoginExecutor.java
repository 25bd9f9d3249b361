/*
 * Sends a third-party login made of platform, openid, access token and name to the third-login
 * URL, and reads the reply as ThirdLoginRsqBean, which is the login response plus one additional
 * integer.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.alibaba.fastjson.TypeReference;
import com.dormerio.edifierconnect.login.bean.ThirdLoginRqBean;
import com.dormerio.edifierdances.ui.login.bean.ThirdLoginRsqBean;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

/**
 * -- @ClassName: ThirdLoginExecutor
 */
public class ThirdLoginExecutor extends JsonServiceClientExecutor<ThirdLoginRqBean, ThirdLoginRsqBean> {
    private static final TypeReference<ThirdLoginRsqBean> TR = new TypeReference<ThirdLoginRsqBean>() {
    };

    public ThirdLoginExecutor(String platform, String openid, String accesstoken, String name) {
        super(URLConstants.thirdLogin_URL, new ThirdLoginRqBean(platform, openid, accesstoken, name));
    }

    @Override
    protected Type getResultType() {
        return TR.getType();
    }
}
