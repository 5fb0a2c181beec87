// Stand-in for the JsBridge library on X5's WebView. The page calls a handler by loading
// "jsbridge://<handler>/<callbackId>?data=<url-encoded>", and answers a native call with
// "jsbridge://_response/<callbackId>?data=<url-encoded>". Native answers and calls reach the page as
// JavaScript run in the WebView: window.JsBridge._respond(id, data) and window.JsBridge._call(name, data, id).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    static final String SCHEME = "jsbridge";
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responses = new HashMap<>();
    private int nextId;

    public BridgeWebView(Context context) {
        super(context);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * Sends the call at once, while the library holds calls made before the first page finishes
     * loading and sends them then.
     */
    public void callHandler(String name, String data, CallBackFunction callback) {
        String id = "";
        if (callback != null) {
            id = "native_" + (++nextId);
            responses.put(id, callback);
        }
        run("window.JsBridge._call(" + JSONObject.quote(name) + "," + JSONObject.quote(data) + "," + JSONObject.quote(id) + ")");
    }

    boolean handleUrl(String url) {
        if (url == null || !url.startsWith(SCHEME + "://")) return false;
        Uri uri = Uri.parse(url);
        String name = uri.getHost();
        final String id = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        String data = uri.getQueryParameter("data");
        if ("_response".equals(name)) {
            CallBackFunction callback = responses.remove(id);
            if (callback != null) callback.onCallBack(data);
            return true;
        }
        BridgeHandler handler = handlers.get(name);
        if (handler != null) {
            handler.handler(data, new CallBackFunction() {
                @Override
                public void onCallBack(String response) {
                    run("window.JsBridge._respond(" + JSONObject.quote(id) + "," + JSONObject.quote(response) + ")");
                }
            });
        }
        return true;
    }

    private void run(final String script) {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }
}
