/*
 * Turns the SDK's bind result into a bridge reply, so each onBindResult becomes one reply on the
 * page's callback function.
 */
package com.xd.intl.web.function

import com.xd.intl.common.base.XDGError
import com.xd.intl.common.callback.XDGBindResultCallback
import com.xd.intl.web.bean.WebBridgeResponse
import com.xd.intl.web.bridge.CallbackFunction

/**
 * Answers the page's "bind" call: {"success": true}, or {"success": false} with the error's message.
 */
internal class BindResultCallback(
    private val callbackFunction: CallbackFunction
) : XDGBindResultCallback {
    override fun onBindResult(isSuccess: Boolean, error: XDGError?) {
        if (isSuccess) {
            callbackFunction.callback(WebBridgeResponse.Success(data = mapOf("success" to true)))
        } else {
            // The failure reply still carries a "success" key (set to false), so the page can read
            // the same key either way. A null error falls back to the fixed message.
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    data = mapOf("success" to false),
                    message = error?.message ?: "bind failed"
                )
            )
        }
    }
}
