/*
 * Extends the login-or-register response with one extra integer; the five-argument constructor
 * passes token, user id, name and mobile to the parent constructor and keeps only the fifth value
 * here.
 */
package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: ThirdLoginRsqBean
 */
public class ThirdLoginRsqBean extends LoginOrRegisterRspBean {
    private int additional;

    public ThirdLoginRsqBean() {
    }

    public ThirdLoginRsqBean(String token, int userId, String name, String mobile, int additional) {
        super(token, userId, name, mobile);
        this.additional = additional;
    }

    public int getAdditional() {
        return additional;
    }

    public void setAdditional(int additional) {
        this.additional = additional;
    }
}
