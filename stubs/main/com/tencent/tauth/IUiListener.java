// Stand-in for the outside social sign-in SDK (no package registry serves it): the answer of a sign-in
// or user-info call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
