package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: WechatTokenBean
 * The parts of the WeChat OAuth access_token reply that are used (Gson fills the fields).
 */
public class WechatTokenBean {
    private String access_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
