// Stand-in for the JsBridge library (X5 variant): the client that intercepts the page's bridge URLs.
package com.github.lzyzsd.jsbridge;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView bridge;

    public BridgeWebViewClient(BridgeWebView bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return bridge.handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
    }
}
