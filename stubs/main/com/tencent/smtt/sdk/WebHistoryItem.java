// Stand-in for the outside web-view SDK (no package registry serves it): one history entry of the
// platform web view.
package com.tencent.smtt.sdk;

public class WebHistoryItem {
    private final android.webkit.WebHistoryItem item;

    WebHistoryItem(android.webkit.WebHistoryItem item) {
        this.item = item;
    }

    public String getOriginalUrl() {
        return item.getOriginalUrl();
    }
}
