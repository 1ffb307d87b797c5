package com.xd.intl.payment.js;

/**
 * What the inline web pay page calls on the XDInlineWebPay bridge.
 */
public interface XDGInlineWebPayJavascriptInterface {
    /** The page submits the chosen channel and product (JSON of InlineWebPayJsCallbackParams). */
    void submitOrder(String params);

    void showToast(String text);
}
