/*
 * Starts a third-party login for a web page through the bridge function auth. The loginEntryType
 * name from the payload is resolved and passed to the loginByType method of the XDAccount service.
 * A LoginResultCallback goes along with it and receives both the bridge callback and the resolved
 * type.
 */
package com.xd.intl.web.function

import com.tds.common.isc.IscServiceManager
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.web.bean.WebBridgeResponse
import com.xd.intl.web.bridge.CallbackFunction
import com.xd.intl.web.bridge.IBridgeWebView
import com.xd.intl.web.bridge.IWebFunction
import org.json.JSONObject

internal class ThirdLoginWebFunction : IWebFunction {
    override fun getName(): String = "auth"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        runCatching {
            val loginEntryType = LoginEntryType.getLoginEntryTypeByName(
                JSONObject(data).optString("loginEntryType")
            )
            IscServiceManager.service("XDAccount")
                .method<Any>("loginByType")
                .call(
                    loginEntryType,
                    LoginResultCallback(callbackFunction, loginEntryType)
                )
        }.onFailure {
            // Unlike bind, this Failed response carries only a message, which defaults to error.
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    message = it.message ?: "error"
                )
            )
        }
    }
}
