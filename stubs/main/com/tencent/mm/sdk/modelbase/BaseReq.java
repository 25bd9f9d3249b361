// Stand-in for the outside chat-app sign-in SDK (no package registry serves it): a request to the chat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
