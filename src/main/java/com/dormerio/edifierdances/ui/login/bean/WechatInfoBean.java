package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: WechatInfoBean
 * The parts of the WeChat userinfo reply that are used (Gson fills the fields).
 */
public class WechatInfoBean {
    private String nickname;
    private String headimgurl;
    private String unionid;

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }
}
