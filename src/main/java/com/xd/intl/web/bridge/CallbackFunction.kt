package com.xd.intl.web.bridge

import com.xd.intl.web.bean.WebBridgeResponse

/**
 * Hands a web function's reply back to the page that called it.
 */
fun interface CallbackFunction {
    fun callback(response: WebBridgeResponse)
}
