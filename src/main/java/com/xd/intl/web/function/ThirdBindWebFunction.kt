/*
 * Starts account binding for a login type named by a web page, through the bridge function bind.
 * The handler resolves the type from the payload's loginEntryType field. It then invokes the
 * bindByType method of the XDAccount service, passing a BindResultCallback that wraps the bridge
 * callback. Any exception from parsing or from the service call becomes a Failed response.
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

internal class ThirdBindWebFunction : IWebFunction {
    override fun getName(): String = "bind"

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
            IscServiceManager.service("XDAccount").method<Any>("bindByType")
                .call(
                    loginEntryType,
                    BindResultCallback(callbackFunction)
                )
        }.onFailure {
            // Failures carry success false in data, with the exception message or a default
            // message.
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    data = mapOf(
                        "success" to false
                    ),
                    message = it.message ?: "bind failed"
                )
            )
        }
    }
}
