// Stand-in for the outside web-view SDK (no package registry serves it): browser-side callbacks. WebView
// hands the platform client's calls on to these.
package com.tencent.smtt.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebChromeClient {
    /** false: no chooser shown, the page gets no files. */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        return false;
    }

    public abstract static class FileChooserParams {
        public abstract Intent createIntent();

        /** The picked file of a chooser's answer; null when cancelled or nothing was picked. */
        public static Uri[] parseResult(int resultCode, Intent data) {
            Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            return uri == null ? null : new Uri[]{uri};
        }
    }
}
