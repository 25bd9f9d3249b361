package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: LoginOrRegisterRspBean
 * Login reply: the session token and the profile shown on the "Mein" tab.
 */
public class LoginOrRegisterRspBean {
    private String token;
    private int userId;
    private String name;
    private String mobile;
    private String nickname;
    private String headimgurl;

    public LoginOrRegisterRspBean() {
    }

    public LoginOrRegisterRspBean(String token, int userId, String name, String mobile) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.mobile = mobile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    @Override
    public String toString() {
        return "LoginOrRegisterRspBean{userId=" + userId + ", name=" + name + ", mobile=" + mobile
                + ", nickname=" + nickname + ", headimgurl=" + headimgurl + "}";
    }
}
