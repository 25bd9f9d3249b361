// Stand-in for the outside web-view SDK (no package registry serves it): a FrameLayout around the
// platform android.webkit.WebView that hands every call on to it. Settings, history and clients are this
// SDK's own types wrapping the platform ones (the callers set, for one, an application cache that
// android.webkit.WebSettings no longer has, so its settings cannot be the platform class), and the
// platform web view loads the pages and calls the app's client overrides.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {
    private final android.webkit.WebView web;
    private WebSettings settings;
    private WebViewClient client;
    private WebChromeClient chromeClient;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        web = new android.webkit.WebView(context);
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebSettings getSettings() {
        if (settings == null) settings = new WebSettings(web.getSettings());
        return settings;
    }

    /** The SDK's own engine extension; none here, the platform web view renders. */
    public Object getX5WebViewExtension() {
        return null;
    }

    public void loadUrl(String url) {
        web.loadUrl(url);
    }

    public void reload() {
        web.reload();
    }

    public boolean canGoBack() {
        return web.canGoBack();
    }

    public void goBack() {
        web.goBack();
    }

    public boolean canGoBackOrForward(int steps) {
        return web.canGoBackOrForward(steps);
    }

    public void goBackOrForward(int steps) {
        web.goBackOrForward(steps);
    }

    public WebBackForwardList copyBackForwardList() {
        return new WebBackForwardList(web.copyBackForwardList());
    }

    public WebViewClient getWebViewClient() {
        return client;
    }

    public void setWebViewClient(final WebViewClient c) {
        client = c;
        web.setWebViewClient(c == null ? null : new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view,
                                                    android.webkit.WebResourceRequest request) {
                return c.shouldOverrideUrlLoading(WebView.this, request::getUrl);
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                c.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                c.onPageFinished(WebView.this, url);
            }
        });
    }

    public WebChromeClient getWebChromeClient() {
        return chromeClient;
    }

    public void setWebChromeClient(final WebChromeClient c) {
        chromeClient = c;
        web.setWebChromeClient(c == null ? null : new android.webkit.WebChromeClient() {
            @Override
            public boolean onShowFileChooser(android.webkit.WebView view,
                                             android.webkit.ValueCallback<Uri[]> callback,
                                             final android.webkit.WebChromeClient.FileChooserParams params) {
                return c.onShowFileChooser(WebView.this,
                        callback == null ? null : callback::onReceiveValue,
                        params == null ? null : new WebChromeClient.FileChooserParams() {
                            @Override
                            public Intent createIntent() {
                                return params.createIntent();
                            }
                        });
            }
        });
    }
}
