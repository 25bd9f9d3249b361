// Stand-in for the outside web-view SDK (no package registry serves it): the request handed to
// WebViewClient.shouldOverrideUrlLoading, taken from the platform's request.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    Uri getUrl();
}
