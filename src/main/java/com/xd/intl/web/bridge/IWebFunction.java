package com.xd.intl.web.bridge;

/**
 * A native function a page calls by name through window._xd_jsbridge.invoke; it answers through
 * the callback function, once.
 */
public interface IWebFunction {
    String getName();

    void handler(IBridgeWebView webView, String data, CallbackFunction callbackFunction);
}
