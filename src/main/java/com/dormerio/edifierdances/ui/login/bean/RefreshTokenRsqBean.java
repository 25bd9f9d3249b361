package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: RefreshTokenRsqBean
 * Reply of the token refresh: the new token.
 */
public class RefreshTokenRsqBean {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
