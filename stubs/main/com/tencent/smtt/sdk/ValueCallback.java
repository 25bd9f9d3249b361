// Stand-in for the outside web-view SDK (no package registry serves it): a value handed back to the page.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
