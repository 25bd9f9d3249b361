// Stand-in for the outside social sign-in SDK (no package registry serves it): a failed call.
package com.tencent.tauth;

public class UiError {
    public String errorMessage;
}
