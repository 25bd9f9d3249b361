/*
 * Holds the result of a token-validity check as one integer flag, set through the one-argument
 * constructor or the setter.
 */
package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: CheckTokenRsqBean
 */
public class CheckTokenRsqBean {
    private int isInvalid;

    public CheckTokenRsqBean() {
    }

    public CheckTokenRsqBean(int isInvalid) {
        this.isInvalid = isInvalid;
    }

    public int getIsInvalid() {
        return isInvalid;
    }

    public void setIsInvalid(int isInvalid) {
        this.isInvalid = isInvalid;
    }
}
